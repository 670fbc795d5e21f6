/*
 * Tears down what InitReceiversTask set up, stops the current thread's message loop, and marks the
 * context state as 3.
 */
package com.cmcm.dmc.sdk.base;

import android.os.Looper;

final class ReleaseReceiversTask implements Runnable
{
    @Override
    public final void run()
    {
        if (AppContext.connectivityReceiver != null)
            AppContext.unregisterReceiver(AppContext.connectivityReceiver);
        // No null check here, so this must run after InitReceiversTask created the monitor.
        AppContext.connectivityMonitor.stop();
        // myLooper returns null on a thread without a Looper, so this task has to run on a looper
        // thread.
        Looper.myLooper().quit();
        AppContext.setState(3);
    }
}
