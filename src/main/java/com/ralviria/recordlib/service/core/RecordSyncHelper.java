package com.ralviria.recordlib.service.core;

/**
 * The clock audio and video of a live stream share: milliseconds since the first call.
 */
public class RecordSyncHelper {
    private static final RecordSyncHelper sInstance = new RecordSyncHelper();

    private long mStartNanos = -1;

    public static RecordSyncHelper getInstance() {
        return sInstance;
    }

    public synchronized long getPresentationTimeMS() {
        long now = System.nanoTime();
        if (mStartNanos < 0) {
            mStartNanos = now;
        }
        return (now - mStartNanos) / 1000000L;
    }

    /**
     * Starts the clock again at the next call.
     */
    public synchronized void clear() {
        mStartNanos = -1;
    }
}
