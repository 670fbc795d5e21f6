package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.util.OnClientErrorListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A source of a live stream (camera codec, microphone) that feeds the sender.
 */
public abstract class KsyMediaSource {
    protected final AtomicBoolean mRunning = new AtomicBoolean(false);
    protected OnClientErrorListener mOnClientErrorListener;

    public void setOnClientErrorListener(OnClientErrorListener listener) {
        mOnClientErrorListener = listener;
    }

    public abstract void prepare();

    public abstract void start();

    public abstract void stop();

    public abstract void release();
}
