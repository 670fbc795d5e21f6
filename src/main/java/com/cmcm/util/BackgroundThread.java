/*
 * Runs posted work on a single shared HandlerThread that is started lazily. getHandler and post
 * both take the class lock before calling ensureStarted, so only one thread and one handler are
 * ever created.
 */
package com.cmcm.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class BackgroundThread extends HandlerThread {
    private static BackgroundThread instance;
    private static Handler handler;

    public BackgroundThread() {
        super("BackgroundThread", Process.THREAD_PRIORITY_DEFAULT);
    }

    /**
     * The caller must hold the class lock. getLooper blocks until the new thread has created its
     * looper, so the handler is always bound to a live looper.
     */
    private static void ensureStarted() {
        if (instance == null) {
            instance = new BackgroundThread();
            instance.start();
            handler = new Handler(instance.getLooper());
        }
    }

    public static Handler getHandler() {
        synchronized (BackgroundThread.class) {
            ensureStarted();
            return handler;
        }
    }

    public static void post(Runnable runnable) {
        synchronized (BackgroundThread.class) {
            ensureStarted();
            handler.post(runnable);
        }
    }
}
