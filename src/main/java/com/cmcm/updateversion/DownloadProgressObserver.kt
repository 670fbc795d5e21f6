/*
 * Turns HttpDownload state callbacks into percent progress and a final success or failure on the
 * manager's callback, deleting the partial file on failure. It reads the manager's httpDownload on
 * every call, so it goes quiet once that is null or cancelled.
 */
package com.cmcm.updateversion

import com.cm.show.pages.photo.camera.sticker.http.Download
import com.cmcm.util.UIUtil

class DownloadProgressObserver : Download.DownloadObserver {

    private var manager: DownLoadVersionManager
    private var versionName = ""
    private var dstPath = ""

    constructor(manager: DownLoadVersionManager,versionName:String,dstPath:String) {
        this.manager = manager
        this.versionName = versionName
        this.dstPath = dstPath
    }

    override fun onStateChanged(state: Int, code: Int, value: Int, extra: Any?) {
        if (manager.httpDownload == null || manager.httpDownload!!.isCancelled()) {
            return
        }
        val totoal = manager.httpDownload!!.getContentLength()!!
        when (state) {
            // progress update
            2 -> {
                // Bytes so far over the content length, as a percentage clamped to 0..100; for
                // example, 512 of 2048 gives 25.
                var progress = (value * 1.0f / totoal * 100f).toInt()
                progress = Math.max(progress, 0)
                progress = Math.min(100, progress)
                manager.callback ?.onProgress(progress)
            }
            // download finished, code 1000 means success
            3 -> {
                if (code == 1000) {
                    manager.callback?.onDownloadComplete(this.versionName, this.dstPath)
                } else {
                    UIUtil.FileUtils.deleteFile(this.dstPath)
                    manager.callback?.onDownloadFailed(this.dstPath)
                }
            }
            else -> {
            }
        }
    }

}
