/*
 * Runnable that downloads a URL into a file through HttpDownload, passing the file's absolute path
 * and the observer that receives the download's progress and result.
 */
package com.torrovex.cmvideo.chat.util;

import com.torrovex.push.http.Download;
import com.torrovex.push.http.HttpDownload;

import java.io.File;

public final class DownloadTask implements Runnable {
    final ChatRecordManager manager;
    final HttpDownload download;
    final String url;
    final File file;
    final Download.DownloadObserver observer;

    public DownloadTask(ChatRecordManager manager, HttpDownload download, String url, File file, Download.DownloadObserver observer) {
        this.manager = manager;
        this.download = download;
        this.url = url;
        this.file = file;
        this.observer = observer;
    }

    @Override
    public final void run() {
        // Runs on whatever thread executes the task; the download call happens there.
        download.downloadToFile(url, file.getAbsolutePath(), observer);
    }
}
