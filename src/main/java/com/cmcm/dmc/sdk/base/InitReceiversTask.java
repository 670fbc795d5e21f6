/*
 * Starts the network side of the context: registers a connectivity receiver for connectivity
 * changes and a cloud configuration update action, creates the connectivity monitor, and marks the
 * context state as 1.
 */
package com.cmcm.dmc.sdk.base;

import android.content.IntentFilter;

import com.cmcm.dmc.sdk.receiver.ConnectivityMonitor;

final class InitReceiversTask implements Runnable
{
    @Override
    public final void run()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.cmplay.activesdk.cloud_cfg.update");
        
        // The receiver is kept in AppContext so ReleaseReceiversTask can unregister the same
        // instance later.
        AppContext.connectivityReceiver = new ConnectivityReceiver();
        AppContext.registerReceiver(AppContext.connectivityReceiver, filter);
        AppContext.connectivityMonitor = new ConnectivityMonitor();
        if (SdkEnvironment.debugEnabled)
            SdkLog.logDebug("ContextUtils", "WORKING");
        // State 1 is set only after the receiver and monitor exist.
        AppContext.setState(1);
    }
}
