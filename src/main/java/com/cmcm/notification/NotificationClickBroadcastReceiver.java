/*
 * Reopens a tapped notification's stored intent, from the value_intent extra, in
 * NotificationCommonAct.
 */
package com.cmcm.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.cmcm.util.LogUtils;

/**
 * 处理Notification的点击事件
 */
public class NotificationClickBroadcastReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null)
        {
            Parcelable parcelable = intent.getParcelableExtra("value_intent");
            if (parcelable != null)
            {
                // The cast requires the extra to be an Intent. setClass keeps its extras but
                // retargets it, and NEW_TASK is needed when a receiver starts an activity.
                Intent targetIntent = (Intent) parcelable;
                targetIntent.setClass(context, NotificationCommonAct.class);
                targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(targetIntent);
            }
        }
        LogUtils.trace();
    }
}
