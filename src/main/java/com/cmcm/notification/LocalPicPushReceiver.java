/*
 * Starts LocalPicPushService when the local picture push broadcast arrives.
 */
package com.cmcm.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class LocalPicPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder sb = new StringBuilder();
        sb.append("LocalPicPushReceiver :: onReceive() params: context = [")
                .append(context).append("], intent = [").append(intent)
                .append("]");
        // A null intent or any other action does nothing.
        if (intent != null && TextUtils.equals("com.cmcm.shorts.local_pic_push_receiver", intent.getAction())) {
            LocalPicPushService.start();
        }
    }
}
