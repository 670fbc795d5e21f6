/*
 * Copies a video to a local file. It takes the player's cached copy when one exists and the
 * network URL otherwise. startDownload prepares an empty target file and queues the transfer on a
 * lazily created background thread. The download observer moves to the main thread before it
 * reports progress, success or error through the callback given at construction.
 */
package com.cmcm.shortvideo;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.cm.common.run.MainThreadHandler;
import com.cm.show.pages.photo.camera.sticker.http.Download;
import com.cm.show.pages.photo.camera.sticker.http.HttpDownload;
import com.cmcm.kewlplayer.VideoCacheMgr;
import com.cmcm.util.UIUtil;
import com.ralviria.recordlib.service.util.LogHelper;

public class DownLoadVideoManager {
    static final String TAG = DownLoadVideoManager.class.getSimpleName();
    public HttpDownload downloader;
    public Handler handler;
    private Context context;
    private HandlerThread handlerThread;
    /**
     * May be null; every use is guarded, so a null callback just silences reports.
     */
    DownLoadCallback callback;

    public DownLoadVideoManager(Context context, DownLoadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static class DownLoadInfo {
        public String url;
        public String savePath;

    }

    public final boolean startDownload(final DownLoadInfo downLoadInfo) {
        if (TextUtils.isEmpty(downLoadInfo.url)) {
            LogHelper.d(TAG, " downLoadUrl is empty");
            if (callback != null) {
                callback.onError();
            }
            return false;
        }

        // Any exception from the cache lookup is swallowed, which leaves the empty path so the
        // code falls back to the network URL.
        String cachePath = "";
        try {
            cachePath = VideoCacheMgr.getInstance(context).getCachePath(downLoadInfo.url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The return value is true when the source is the network URL and false when it is a
        // cached copy.
        boolean bOnline = false;
        if (TextUtils.isEmpty(cachePath)) {
            cachePath = downLoadInfo.url;
            bOnline = true;
        } else {
            bOnline = false;
        }

        final String srcUrl = cachePath;

        final String savePath = downLoadInfo.savePath;
        // Deleting and then recreating leaves an empty file at savePath, so leftover bytes from an
        // earlier run are gone before writing starts.
        if (UIUtil.FileUtils.fileExists(savePath)) {
            UIUtil.FileUtils.deleteFile(savePath);
        }
        UIUtil.FileUtils.createFile(savePath);
        if (!UIUtil.FileUtils.fileExists(savePath)) {
            if (callback != null) {
                callback.onError();
            }
            return bOnline;
        }

        downloader = new HttpDownload();
        final Download.DownloadObserver observer = new Download.DownloadObserver() {
            @Override
            public void onStateChanged(final int state, final int errorCode, final int downloadedSize, Object error) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Once the downloader is cancelled, results stop reaching the callback.
                        if (downloader == null) return;
                        if (downloader != null && downloader.isCancelled()) {
                            return;
                        }

                        int percent = 0;
                        long size = downloader.contentLength;
                        // 3: 下载结束
                        if (state == 3) {
                            if (callback == null) return;
                            // 1000: 下载成功
                            if (errorCode == 1000) {
                                // Progress 100 is sent before success so a progress display
                                // completes first.
                                callback.onProgress(100);
                                callback.onSuccess(savePath);
                            }  else {
                                callback.onError();
                            }
                        // 2: 下载中
                        } else if (state == 2) {
                            if (size != 0) {
                                // Example: 250 of 1000 bytes gives 25. A content length of 0
                                // leaves 0, and the clamps keep the value in 0..100.
                                percent = (int) (((float) downloadedSize / size) * 100);
                                percent = Math.max(percent, 0);
                                percent = Math.min(percent, 100);
                            }
                            if (callback != null) {
                                callback.onProgress(percent);
                            }
                        }
                    }
                });
            }
        };

        // The thread is created once per manager and reused, so later downloads queue behind
        // earlier ones on the same looper.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("download_short");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        // The local copy binds the queued task to this call's downloader even if a later
        // startDownload replaces the field.
        final HttpDownload currentDownloader = downloader;
        handler.post(new Runnable() {
            @Override
            public void run() {
                currentDownloader.download(srcUrl, savePath, observer);
            }
        });
        return bOnline;
    }

    public interface DownLoadCallback {
        void onProgress(int progress);

        void onError();

        void onSuccess(String path);
    }
}
