package com.cmcm.dmc.sdk.report;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Connection to the advertising-id service; getBinder waits (off the main thread) until it is
 * connected.
 */
public class AdIdServiceConnection implements ServiceConnection {

    private final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binders.offer(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    public IBinder getBinder() throws InterruptedException {
        return binders.take();
    }
}
