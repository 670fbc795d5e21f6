/*
 * Handles the broadcast for a cleared notification: sends push report 3 for types 0 and 7, then
 * drops the id from NotifiShowManager.
 */
package com.cmcm.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrovex.push.notification.NotifiShowManager;

public class NotificationClearBroadCastReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        // -1 marks a missing id and skips the removal; a missing type reads as 0, which still
        // sends the report.
        int notifyId = intent.getIntExtra("notification_id", -1);
        int notifType = intent.getIntExtra("noti_key_type", 0);
        
        // if clear by user notify push-event
        if (notifType == 0 || notifType == 7)
        {
            String requestId = intent.getStringExtra("gcm_key_push_id");
            NotificationCommon.sendPushReport(requestId, 3);
        }
        if (notifyId != -1)
        {
            NotifiShowManager.getInstance().removeNotiId(notifType, notifyId);
        }
    }
}
