package com.cm.common.run;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread with a looper for file and database work, run in the order posted.
 */
public class IOThreadHandler {

    private static HandlerThread thread;
    private static Handler handler;

    private IOThreadHandler() {}

    public static synchronized HandlerThread getInstance() {
        if (thread == null) {
            thread = new HandlerThread("IOThreadHandler");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return thread;
    }

    public static void post(Runnable r) {
        getInstance();
        handler.post(r);
    }
}
