/*
 * Puts the service into the foreground with a notification built from two string resources, so the
 * service keeps running while that notification is shown; binding is refused because onBind
 * returns null.
 */
package com.cmcm.notification;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;

/**
 * 开播
 */
public class GameUpliveService extends Service {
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
        Notification.Builder builder = new Notification.Builder(this);
        String title = BloodEyeApplication.getInstance().getString(R.string.guide_follow_noti_title);
        String content = BloodEyeApplication.getInstance().getString(R.string.live_game_broadcast_started);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.notification_logo);
        // Id 1 is used on every start command, so repeated starts replace the same notification
        // rather than adding new ones.
        startForeground(1, builder.build());
        return super.onStartCommand(intent, flags, startId);
    }
}
