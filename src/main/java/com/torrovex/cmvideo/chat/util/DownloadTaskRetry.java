/*
 * Runnable that makes one HttpDownload.downloadToFile call for the URL into the file's absolute
 * path. ChatMsgSegmentManager submits it to the background pool after creating the empty segment
 * file.
 */
package com.torrovex.cmvideo.chat.util;

import com.torrovex.push.http.Download;
import com.torrovex.push.http.HttpDownload;

import java.io.File;

public final class DownloadTaskRetry implements Runnable {
    final ChatRecordManager manager;
    final HttpDownload download;
    final String url;
    final File file;
    final Download.DownloadObserver observer;

    public DownloadTaskRetry(ChatRecordManager manager, HttpDownload download, String url, File file, Download.DownloadObserver observer) {
        this.manager = manager;
        this.download = download;
        this.url = url;
        this.file = file;
        this.observer = observer;
    }

    @Override
    public final void run() {
        // run makes a single download call with no loop of its own; what happens on failure is up
        // to HttpDownload and the observer.
        download.downloadToFile(url, file.getAbsolutePath(), observer);
    }
}
