package com.alterel.base.crash.util.log;

import android.os.Handler;
import android.os.Looper;

/**
 * Watches the main thread: every few seconds it asks the main thread to answer, and when no
 * answer comes within the timeout the main thread is stuck (an ANR) and the listener gets the
 * main thread's stack and id. Watching starts with the first listener.
 */
public class AnrWatcher {

    public interface AnrListener {
        void onAnr(String stack, long thread);
    }

    private static final long TIMEOUT_MS = 5000;
    private static AnrWatcher instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile long ticks;
    private volatile AnrListener listener;
    private Thread watchdog;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            ticks++;
        }
    };

    public static synchronized AnrWatcher getInstance() {
        if (instance == null) {
            instance = new AnrWatcher();
        }
        return instance;
    }

    public synchronized void setListener(AnrListener listener) {
        this.listener = listener;
        if (watchdog == null) {
            watchdog = new Thread(new Runnable() {
                @Override
                public void run() {
                    watch();
                }
            }, "AnrWatcher");
            watchdog.setDaemon(true);
            watchdog.start();
        }
    }

    private void watch() {
        boolean reported = false;
        while (!Thread.currentThread().isInterrupted()) {
            long before = ticks;
            mainHandler.post(ticker);
            try {
                Thread.sleep(TIMEOUT_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (ticks == before) {
                // one report per stall; the next comes after the main thread moved again
                if (!reported && listener != null) {
                    Thread main = Looper.getMainLooper().getThread();
                    StringBuilder sb = new StringBuilder("main thread blocked for ").append(TIMEOUT_MS).append(" ms\n");
                    for (StackTraceElement e : main.getStackTrace()) {
                        sb.append("\tat ").append(e).append('\n');
                    }
                    listener.onAnr(sb.toString(), main.getId());
                }
                reported = true;
            } else {
                reported = false;
            }
        }
    }
}
