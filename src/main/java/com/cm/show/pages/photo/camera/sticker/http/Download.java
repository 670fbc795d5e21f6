package com.cm.show.pages.photo.camera.sticker.http;

public abstract class Download {

    protected DownloadObserver observer;
    protected String resultMessage;
    protected int downloadedSize;
    /**
     * Volatile so that cancel() from another thread is seen by the download loop. The loop checks
     * the flag after each chunk.
     */
    protected volatile boolean cancelled;
    protected String url;
    protected String path;

    public final void cancel() {
        cancelled = true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public interface DownloadObserver {

        /**
         * @param stateCode 状态：1 开始，2 下载中，3 结束
         * @param errorCode 结果码，1000 表示成功
         * @param downloadedSize 已下载的大小
         * @param message 下载结束后的结果消息，含异常报文等
         */
        void onStateChanged(int stateCode, int errorCode, int downloadedSize,
                Object message);
    }
}
