package com.raldetix.mojif.bqlive.thread;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * The looper of the SDK's one background thread, started on first use.
 */
public class LooperProvider {
    private static HandlerThread sThread;

    public static synchronized Looper getLooper() {
        if (sThread == null) {
            sThread = new HandlerThread("BQLive_Worker");
            sThread.start();
        }
        return sThread.getLooper();
    }
}
