/*
 * Repeats a cloud config pull every three hours through an alarm. The singleton is built when the
 * class loads. It registers a receiver for a package-scoped broadcast action on the application
 * context and gets the alarm service. Calling scheduleDelayTask arms a one-shot alarm. When the
 * alarm fires, the receiver pulls config and re-arms it, so one initial call keeps the cycle
 * going.
 */
package com.cmcm.shorts.utils.cloudconfig;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cmcm.BloodEyeApplication;
import com.ijinshan.cloudconfig.deepcloudconfig.PullCloudConfig;

public class ConfigHolder {
  private static ConfigHolder instance = new ConfigHolder();
  private Context context = BloodEyeApplication.getInstance();
  private AlarmManager alarmManager;
  private DelayTaskReceiver receiver;

  private ConfigHolder() {
    if (receiver == null) {
      receiver = new DelayTaskReceiver();
      IntentFilter filter = new IntentFilter();
      filter.addAction("ss_delay_task_action");
      context.registerReceiver(receiver, filter);
    }

    if (alarmManager == null) {
      alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
  }

  public static ConfigHolder getInstance() {
    return instance;
  }

  public final void scheduleDelayTask() {
    Intent intent = new Intent();
    intent.setAction("ss_delay_task_action");
    intent.setPackage(context.getPackageName());
    // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so a second call
    // replaces the pending alarm rather than adding another.
    PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT);
    // Wall-clock RTC alarm set 3*60*60*1000 = 10,800,000 ms from now.
    alarmManager.set(AlarmManager.RTC,
        System.currentTimeMillis() + 3 * 60 * 60 * 1000,
        pi);
  }

  final class DelayTaskReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      if (intent != null) {
        String intentAction = intent.getAction();
        if (!"ss_delay_task_action".equals(intentAction)) {
          return;
        }

        PullCloudConfig.getInstance().pullConfig();
        scheduleDelayTask();
      }
    }
  }
}
