/*
 * Hosts the follow-list fragment under a bar with back, reset and follow-all buttons. The two list
 * buttons only forward to allPushCallBack, which the fragment supplies; while it is unset they do
 * nothing.
 */
package com.cmcm.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;

/**
 * Notification settings: the followed broadcasters whose live pushes are on or off
 * (NotificationFollowFra), with buttons that turn all of them on again or off.
 */
public class NotificationManagerAct extends BaseActivity {

    /** Set by the hosted NotificationFollowFra; acts on its list. */
    public AllPushCallBack allPushCallBack;

    /**
     * Always adds FLAG_ACTIVITY_NEW_TASK, so any Context, not only an activity, can open the
     * screen.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, NotificationManagerAct.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notification_manager);
        findViewById(R.id.notifi_manager_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.notifi_manager_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allPushCallBack != null) {
                    allPushCallBack.onReset();
                }
            }
        });
        findViewById(R.id.notifi_manager_follow_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allPushCallBack != null) {
                    allPushCallBack.onFollowAll();
                }
            }
        });
        // When the activity is recreated, the fragment manager restores the fragment itself;
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.notifi_manager_container, new NotificationFollowFra())
                    .commit();
        }
    }

    /**
     * The bulk actions the activity forwards from its reset and follow-all buttons to the list.
     */
    public interface AllPushCallBack {
        void onReset();

        void onFollowAll();
    }
}
