/*
 * Abstract base for the stream sources. It holds a running flag, an error listener and a
 * RecordSyncHelper taken from getInstance(). Subclasses implement the prepare, start, stop and
 * release lifecycle. The static helpers write integers big-endian into a byte array for building
 * tag headers.
 */
package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.util.OnClientErrorListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A source of a live stream (camera codec, microphone) that feeds the sender.
 */
public abstract class KsyMediaSource {
    protected final AtomicBoolean mRunning = new AtomicBoolean(false);
    protected OnClientErrorListener mOnClientErrorListener;
    protected final RecordSyncHelper mClockSync = RecordSyncHelper.getInstance();

    public void setOnClientErrorListener(OnClientErrorListener listener) {
        mOnClientErrorListener = listener;
    }

    public abstract void prepare();

    public abstract void start();

    public abstract void stop();

    public abstract void release();

    /** Writes value big-endian (as FLV wants) into the 2 bytes at offset. */
    protected static void int16ToByteArray(int value, byte[] buf, int offset) {
        buf[offset] = (byte) (value >> 8);
        buf[offset + 1] = (byte) value;
    }

    /**
     * Writes the low 24 bits big-endian into three bytes at offset; for example, 0x012345 becomes
     * 01 23 45. Any higher bits are dropped.
     */
    protected static void int24ToByteArray(int value, byte[] buf, int offset) {
        buf[offset] = (byte) (value >> 16);
        buf[offset + 1] = (byte) (value >> 8);
        buf[offset + 2] = (byte) value;
    }

    /**
     * The same as the 24-bit writer, but over four bytes with the most significant byte first.
     */
    protected static void int32ToByteArray(int value, byte[] buf, int offset) {
        buf[offset] = (byte) (value >> 24);
        buf[offset + 1] = (byte) (value >> 16);
        buf[offset + 2] = (byte) (value >> 8);
        buf[offset + 3] = (byte) value;
    }
}
