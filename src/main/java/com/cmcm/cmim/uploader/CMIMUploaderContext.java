package com.cmcm.cmim.uploader;

/**
 * The state of one file upload: who uploads what (account, app, service, type, suffix, path, size,
 * MD5), the upload token, the bytes written so far, the times of each step, and the listener.
 */
public class CMIMUploaderContext {
    public String userId;
    public String appId;
    public String appKey;
    public String fService;
    public String fType;
    public String fSuffix;
    public String filePath;
    public String fMd5;
    public long fileSize;
    public long uploadedSize;

    public CMIMUploadTokenModel tokenModel;
    public CMIMUploadListener listener;

    public long startTime;
    public long tokenTime;
    public long uploadStartTime;
    public long writeStartTime;
    public long responseTime;
    public long endTime;

    volatile boolean cancelled;
    private boolean failed;

    public final boolean isCancelled() {
        return cancelled;
    }

    /** Ends the upload as failed; the listener hears of it once. */
    public final synchronized void fail() {
        if (failed) {
            return;
        }
        failed = true;
        endTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onFailure();
        }
    }
}
