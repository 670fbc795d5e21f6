/*
 * Runs on the manager's HandlerThread looper, so the download starts off the calling thread. On
 * the manager's downloadMessage it starts the HttpDownload from srcPath to dstPath with the
 * observer; other messages are ignored.
 */
package com.cmcm.updateversion

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.cm.show.pages.photo.camera.sticker.http.Download

class VersionDownloadHandler: Handler {

    private var manager: DownLoadVersionManager
    private var srcPath = ""
    private var dstPath = ""
    private var observer: Download.DownloadObserver

    constructor(manager: DownLoadVersionManager,srcPath: String,
                dstPath: String,observer: Download.DownloadObserver, looper: Looper): super(looper) {
        this.manager = manager
        this.srcPath = srcPath
        this.dstPath = dstPath
        this.observer = observer
    }


    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        when (msg?.what) {
            manager.downloadMessage -> {
                // If cancel removed the message before delivery, or httpDownload is null, no
                // download starts.
                manager.httpDownload?.download(this.srcPath, this.dstPath, this.observer)
            }
            else -> {
            }
        }
    }
}
