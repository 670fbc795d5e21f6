/*
 * On each start command, shows a local follow-guide notification when three checks pass: the user
 * is logged in, follows three or fewer accounts, and GuideManager allows the guide. After showing
 * it, the service records in that manager's per-key preferences when the first such notification
 * happened.
 */
package com.cmcm.notification;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.guide.GuideManager;

/**
 * 关注引导
 */
public class GuideFollowService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AccountManager.getInstance().isLoggedIn() && AccountManager.getInstance().getCurrentAccount().following <= 3 && GuideManager.getInstance().shouldShowNotiGuide()) {
            NotificationCommon.showLocalNotify(3, BloodEyeApplication.getInstance().getString(R.string.guide_follow_noti_title), BloodEyeApplication.getInstance().getString(R.string.guide_follow_noti_content));
            GuideManager manager = GuideManager.getInstance();
            if (AccountManager.getInstance().isLoggedIn()) {
                manager.updateGuideKey();
                // The preference file name comes from guideKey, refreshed just above, so the
                // record is kept per key and stored in the manager's shared prefs field.
                manager.prefs = manager.context.getSharedPreferences(manager.guideKey, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = manager.prefs.edit();
                // -1 means no first time is recorded yet. Example: on the first run firstTime is
                // -1, so the current time is stored and count goes from 0 to 1. On later runs
                // firstTime is already set, nothing is put, and count stays 1.
                long firstTime = manager.prefs.getLong("noti_first_time", -1L);
                int count = manager.prefs.getInt("noti_count", 0);
                // 首次提醒时记录时间与次数
                if (firstTime == -1L) {
                    editor.putLong("noti_first_time", System.currentTimeMillis());
                    count++;
                    editor.putInt("noti_count", count);
                }
                // commit writes synchronously on this thread; when nothing was put it changes
                // nothing.
                editor.commit();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
