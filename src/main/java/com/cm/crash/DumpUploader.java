/*
 * Singleton holding the four upload tags and the busy flag shared with the upload thread.
 */
package com.cm.crash;

public class DumpUploader {
    static final String crashUploadTag = ConflictCommons.getDumpUrl();
    static final String mdUploadTag = ConflictCommons.getDumpUrlEn();
    static final String anrUploadTag = ConflictCommons.getAnrUrl();
    static final String dataAnrUploadTag = ConflictCommons.getAnrUrlCn();
    private static DumpUploader instance;
    /**
     * Guards uploading; the upload thread resets the flag to false while holding it.
     */
    Object lock;
    Boolean uploading;

    private DumpUploader() {
        this.uploading = Boolean.valueOf(false);
        this.lock = new Object();
    }

    /**
     * The static synchronized method and the inner block both lock DumpUploader.class, so the
     * instance is created once.
     */
    public static synchronized DumpUploader getInstance() {
        DumpUploader dumpUploader;
        synchronized (DumpUploader.class) {
            if (instance == null) {
                instance = new DumpUploader();
            }
            dumpUploader = instance;
        }
        return dumpUploader;
    }

}
