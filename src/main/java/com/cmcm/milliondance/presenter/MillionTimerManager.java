/*
 * Holds the shared state of a countdown: a handler that receives the tick messages, the thread it
 * runs on, and the callback told of each tick and of the finish. The handler and thread are public
 * and not set here, so scheduleTick does nothing until a handler is assigned. release() clears
 * both fields.
 */
package com.cmcm.milliondance.presenter;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class MillionTimerManager {

    public Handler handler;

    public HandlerThread thread;

    TimerCallback callback;

    public MillionTimerManager(TimerCallback callback) {
        this.callback = callback;
    }

    public final void release() {
        if (handler != null) {
            // A null token removes every pending tick, so no late message reaches the callback
            // after release.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (thread != null) {
            // quitSafely lets messages already due finish before the looper stops, but drops
            // delayed ones.
            thread.quitSafely();
            thread = null;
        }
    }

    public final void scheduleTick(long millisUntilFinished) {
        if (handler == null) {
            return;
        }
        final Message msg = handler.obtainMessage();
        msg.obj = millisUntilFinished;
        msg.what = 1;
        // Ticks are one second apart; with a start value of 3 the callback sees 2, 1, 0 over three
        // seconds.
        handler.sendMessageDelayed(msg, 1000);
    }

    public interface TimerCallback {
        void onTick(long millisUntilFinished);

        void onFinish();
    }
}
