/*
 * Forwards each broadcast it receives to the single listener supplied at construction, without
 * reading the intent; a null listener makes it drop broadcasts.
 */
package com.torrovex.money.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onBroadcast();
        }
    }

    // Listener that's called when we receive broadcasts from the IAB
    public interface IabBroadcastListener {
        void onBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

}
