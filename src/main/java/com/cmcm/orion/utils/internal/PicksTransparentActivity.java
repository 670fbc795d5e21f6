/*
 * Shows an activity with no content of its own that stays open until the device is unlocked, then
 * closes itself. onCreate registers a receiver for ACTION_USER_PRESENT, and on that broadcast the
 * receiver unregisters itself and finishes the activity. If the activity closes first, onDestroy
 * unregisters the receiver instead.
 */
package com.cmcm.orion.utils.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class PicksTransparentActivity extends Activity {

    public static void start(Context context) {
        Intent intent = new Intent(context, PicksTransparentActivity.class);
        // A Service or Application context has no task for the new activity to join, so the launch
        // needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private UserPresentReceiver receiver = null;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if (receiver == null) {
            receiver = new UserPresentReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    final class UserPresentReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            boolean hasAction = Intent.ACTION_USER_PRESENT.equals(intent.getAction());
            try {
                if (hasAction) {
                    // receiver is the enclosing activity's field. Clearing it here stops onDestroy
                    // from unregistering the same receiver a second time.
                    if (receiver != null) {
                        context.unregisterReceiver(receiver);
                        receiver = null;
                    }
                    finish();
                }
            } catch (Exception e) {
            }
        }
    }
}
