/*
 * Handles the check-in broadcast by reading two cloud-config values: an on/off switch (default 1)
 * and a comma-separated day list (default "1,3,7"). When the switch is 1, the list is non-empty,
 * the stored notification preference (default true) is on and the application reports no stopped
 * activities, it starts MainService with the check-in action. The day list is passed to the
 * service as a string list extra.
 */
package com.cmcm.user.checkin.presenter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.app.infoc.MainService;
import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;

import java.util.ArrayList;

public class CheckInReceiver extends BroadcastReceiver {
    public static final String className = CheckInReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.cmcm.shorts.receiver.checkin")) {
            int coin = CloudConfigExtra.getIntValue(Integer.valueOf(2), "task_popup",
                    "task_notification_show", 1);
            String days = CloudConfigExtra.getStringValue(Integer.valueOf(2), "task_popup", "notification_day", "1,3,7");
            ArrayList<String> listDay = new ArrayList<>();
            if(!TextUtils.isEmpty(days)){
                // Entries stay raw strings, not parsed or trimmed; "1,3,7" becomes ["1","3","7"].
                String[] dayArray = days.split(",");
                for(int i = 0; i < dayArray.length; i++){
                    listDay.add(dayArray[i]);
                }
            }
            // All four conditions must hold; a config value other than 1 disables the notification
            // even when days are configured.
            if(coin == 1 && listDay.size() != 0
                    && ServiceConfigManager.getInstance(BloodEyeApplication.getInstance())
                            .getBooleanPref("notifi_manager_sp_notifi_is_opened", true)
                    && BloodEyeApplication.getInstance().countStoppedActivities() == 0) {
                Intent intent1 = new Intent(context, MainService.class);
                intent1.setAction("action_check_in");
                intent1.putStringArrayListExtra("params_notification_days", listDay);
                context.startService(intent1);
            }

        }
    }
}
