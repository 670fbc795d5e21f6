/*
 * Holds the state of one update-APK download: the HttpDownload, the result callback, and a
 * background HandlerThread with its Handler. UpdateVersionPresenter creates it, fills these
 * fields, starts the thread and posts downloadMessage. cancel stops the transfer and drops queued
 * messages. getDownloadPath works out where the APK goes, trying the app's external "Download"
 * files folder first, then the external cache, then the internal cache, and returns "" when none
 * is usable.
 */
package com.cmcm.updateversion

import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import com.cm.show.pages.photo.camera.sticker.http.HttpDownload
import com.cmcm.BloodEyeApplication
import com.cmcm.shorts.R
import java.io.File
import java.io.IOException

class DownLoadVersionManager {

    var httpDownload: HttpDownload? = null
    var callback: DownLoadCallback? = null
    var messageHandler: Handler? = null
    /**
     * Created but not started here; a Java thread can be started only once, so each manager serves
     * a single download.
     */
    var handlerThread = HandlerThread("updateVersion")
    /**
     * The only message code that VersionDownloadHandler acts on.
     */
    val downloadMessage = 0x01

    /**
     * The HandlerThread keeps running after this call; UpdateVersionPresenter.cancelDownload quits
     * it.
     */
    fun cancel() {
        if (null != httpDownload) {
            httpDownload!!.cancel()
        }
        if (null != messageHandler) {
            messageHandler?.removeCallbacksAndMessages(null)
        }
    }

    interface DownLoadCallback {
        fun onDownloadComplete(versionName: String, dstPath: String)
        fun onDownloadFailed(dstPath: String)
        fun onProgress(progress: Int)
    }

    companion object {

        val DIR_VERSION = "/Download"
        var APK_SUFFIX = ".apk"

        /**
         * The file name is the app name, "_", the version and ".apk"; for example, version "2.1.0"
         * gives "<app name>_2.1.0.apk" in the chosen folder.
         */
        fun getDownloadPath(versionName: String): String {
            var apkFile: String

            // The external branch is taken when storage is mounted or is not removable; otherwise
            // only the internal cache is tried.
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
                val publicFilesDir = BloodEyeApplication.getInstance().getExternalFilesDir(DIR_VERSION)
                if (null != publicFilesDir && !publicFilesDir.exists()) {
                    publicFilesDir.mkdirs()
                }
                if (null != publicFilesDir && publicFilesDir.isDirectory) {
                    apkFile = fileInDir(publicFilesDir, BloodEyeApplication.getInstance().resources.getString(R.string.app_name) +
                            '_' + versionName + APK_SUFFIX)

                } else {
                    val externalCacheDir = BloodEyeApplication.getInstance().externalCacheDir
                    if (null != externalCacheDir && !externalCacheDir.exists()) {
                        externalCacheDir.mkdirs()
                    }
                    if (externalCacheDir != null && externalCacheDir.isDirectory) {
                        apkFile = fileInDir(externalCacheDir, BloodEyeApplication.getInstance().resources.getString(R.string.app_name) +
                                "_" + versionName +APK_SUFFIX)
                    } else {
                        return ""
                    }
                }
            } else {
                val cacheDir = BloodEyeApplication.getInstance().cacheDir
                if (null != cacheDir && !cacheDir.exists()) {
                    cacheDir.mkdirs()
                }
                if (null != cacheDir && cacheDir.isDirectory) {
                    apkFile = fileInDir(cacheDir, BloodEyeApplication.getInstance().resources.getString(R.string.app_name) +
                            "_" + versionName + APK_SUFFIX)
                } else {
                    return ""
                }
            }
            return apkFile
        }

        /**
         * Compares canonical paths so that a name resolving outside dir, for example through "..",
         * gives "" instead of a path. The trailing separator stops a sibling folder that shares
         * the prefix from matching. An IOException also gives "".
         */
        private fun fileInDir(dir: File, name: String): String {
            val file = File(dir, name)
            return try {
                val base = dir.canonicalPath + File.separator
                if (file.canonicalPath.startsWith(base)) file.toString() else ""
            } catch (e: IOException) {
                ""
            }
        }
    }
}
