/*
 * Counts down one unit per tick message on the given looper. Each message with what == 1 carries
 * the remaining count; the handler lowers it by one, clamps it at zero and reports it through the
 * manager's callback. It then queues the next tick through the manager, and at zero it fires
 * onFinish and releases the manager.
 */
package com.cmcm.milliondance.presenter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class MillionTimerHandler extends Handler {

    final MillionTimerManager manager;

    public MillionTimerHandler(MillionTimerManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what != 1) {
            return;
        }
        final Long millisLeft = ((Long)msg.obj) - 1;
        long millisLeftLocal = millisLeft;
        if (millisLeftLocal <= 0) {
            millisLeftLocal = 0;
        }
        if (manager.callback != null) {
            manager.callback.onTick(millisLeftLocal);
        }
        // The next tick is queued even at zero; release() below then removes this pending message
        // and drops the handler, so the countdown stops after one onTick(0).
        manager.scheduleTick(millisLeftLocal);
        if (millisLeftLocal == 0) {
            if (manager.callback != null) {
                manager.callback.onFinish();
            }
            manager.release();
        }
    }
}
