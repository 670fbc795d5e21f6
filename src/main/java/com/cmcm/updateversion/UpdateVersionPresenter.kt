/*
 * Drives the update download. startDownload replaces any earlier DownLoadVersionManager, creates
 * the destination file, and runs HttpDownload on the manager's own HandlerThread, with
 * DownloadProgressObserver reporting back here. On completion it records the version in
 * ConfigManager and posts an UpdateVersionEvent carrying the file path on EventBus. On failure or
 * cancel it quits the thread.
 */
package com.cmcm.updateversion

import android.text.TextUtils
import com.cm.show.pages.photo.camera.sticker.http.HttpDownload
import com.cmcm.updateversion.bean.UpdateVersionEvent
import com.cmcm.user.config.ConfigManager
import com.cmcm.util.UIUtil
import de.greenrobot.event.EventBus

class UpdateVersionPresenter : DownLoadVersionManager.DownLoadCallback {

    private var versionManager: DownLoadVersionManager? = null
    private var progress: Int = 0

    /*
   *开始下载
    */
    companion object {
        fun startDownload(presenter: UpdateVersionPresenter, srcPath: String, versionName: String) {
            // The old download is cancelled and its thread quit first; the new manager brings a
            // fresh, unstarted HandlerThread.
            presenter.cancelDownload()
            presenter.versionManager = DownLoadVersionManager()
            presenter.versionManager?.callback = presenter
            presenter.versionManager?.let { versionManager ->
                if (!TextUtils.isEmpty(srcPath) && !TextUtils.isEmpty(versionName)) {
                    val dstPath = DownLoadVersionManager.getDownloadPath(versionName)
                    if (!TextUtils.isEmpty(dstPath)) {
                        // If the file can't be created, the new manager stays assigned, but its
                        // thread is never started.
                        if (!UIUtil.FileUtils.createFile(dstPath)) {
                            return
                        }
                        versionManager.cancel()
                        versionManager.httpDownload = HttpDownload()
                        val observer = DownloadProgressObserver(versionManager, versionName, dstPath)
                        versionManager.handlerThread.start()
                        versionManager.messageHandler = VersionDownloadHandler(versionManager, srcPath, dstPath, observer, versionManager.handlerThread.looper)
                        versionManager.messageHandler?.sendEmptyMessage(versionManager.downloadMessage)
                        // "0" marks that no download is finished, so UpdateCheckCallback won't
                        // treat a partial file as complete until onDownloadComplete stores the
                        // real version.
                        ConfigManager.getInstance().setDownloadVersionName("0")
                    }
                }
            }
        }
    }

    fun cancelDownload() {
        if (versionManager != null) {
            versionManager?.cancel()
            versionManager?.handlerThread?.quit()
        }
        versionManager = null
    }

    /**
     * Only stored; nothing in this class reads it.
     */
    override fun onProgress(progress: Int) {
        this.progress = progress
    }

    /**
     * Also called directly by UpdateCheckCallback for an APK already on disk; versionManager may
     * then be null, and the quit is skipped.
     */
    override fun onDownloadComplete(versionName: String, dstPath: String) {
        ConfigManager.getInstance().setDownloadVersionName(versionName)
        EventBus.getDefault().post(UpdateVersionEvent(dstPath))
        versionManager?.handlerThread?.quit()
    }

    override fun onDownloadFailed(dstPath: String) {
        versionManager?.handlerThread?.quit()

    }
}
