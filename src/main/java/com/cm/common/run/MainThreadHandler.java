package com.cm.common.run;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper for the whole app.
 */
public class MainThreadHandler {

    private static Handler handler;

    private MainThreadHandler() {}

    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void post(Runnable r) {
        getHandler().post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        getHandler().postDelayed(r, delayMillis);
    }

    public static void removeCallbacks(Runnable r) {
        getHandler().removeCallbacks(r);
    }

    /** Runs r at once when called on the main thread, else posts it there. */
    public static void runOnUiThread(Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            post(r);
        }
    }

    public static void runOnMainThread(Runnable r) {
        runOnUiThread(r);
    }

    public static void postOnMainThread(Runnable r) {
        post(r);
    }

    public static void postToMain(Runnable r) {
        post(r);
    }

    public static void postToMainThread(Runnable r) {
        post(r);
    }
}
