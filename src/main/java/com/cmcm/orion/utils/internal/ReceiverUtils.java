/*
 * Relays screen-off and screen-on broadcasts to each VastListener in the shared static list.
 * register() lazily creates one receiver instance, shared across calls, and registers it with the
 * given context for both actions. onReceive then walks the list in order and calls onScreenOff or
 * onScreenOn.
 */
package com.cmcm.orion.utils.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cmcm.orion.picks.impl.VastListener;

import java.util.ArrayList;
import java.util.List;

public class ReceiverUtils extends BroadcastReceiver {

    private static ReceiverUtils instance;

    public static List<VastListener> listeners = new ArrayList<>();

    private static final Object lock = new Object();


    public static void removeListener(VastListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }

    }



    @Override
    public void onReceive(Context context, Intent intent) {
        String act = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(act)) {
            // Any other action matches neither branch and does nothing.
            for (VastListener o : listeners) {
                o.onScreenOff();
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(act)) {
            for (VastListener o : listeners) {
                o.onScreenOn();
            }
        }
    }
    
    public static void register(Context context) {
        // With a null context nothing is registered and the shared instance is not created.
        if (context == null) return;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        if (instance == null) {
            instance = new ReceiverUtils();
        }
        context.registerReceiver(instance,intentFilter);
    }
}
