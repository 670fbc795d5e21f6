/*
 * Reacts to push broadcasts. After starting the push log it reads the action, and for the URL-jump
 * action it opens the url extra in the first installed activity that can show it.
 */
package com.torrovex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.cm.common.run.BackgroundThreadPool;
import com.torrovex.push.push.CMPushLog;

import java.util.List;

public class PushNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The log service starts before the null checks, so it runs for every broadcast, including
        // empty ones.
        CMPushLog.getInstance();
        CMPushLog.initPushService();

        if (context == null || intent == null) {
            return;
        }

        String pushId = intent.getStringExtra("extra_push_id");
        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (action.equals("com.cmcm.shorts.push.ACTION_PUSH_URL_JUMP")) {
            String url = intent.getStringExtra(PushDefine.MessageKey.url);
            if (!TextUtils.isEmpty(url)) {
                final Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Starting an activity from a receiver's context needs NEW_TASK, because there is
                // no calling activity task to join.
                urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which
                // are the ones a plain view intent would launch.
                List<ResolveInfo> browser = context.getPackageManager().queryIntentActivities(
                        urlIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (browser != null && !browser.isEmpty()) {
                    // Each candidate is pinned by its explicit class name and tried in the order
                    // the package manager returned. The loop stops at the first launch that does
                    // not throw, and if every try fails nothing opens.
                    for (ResolveInfo info : browser) {
                        if (info.activityInfo != null && !TextUtils.isEmpty(info.activityInfo.name)) {
                            urlIntent.setClassName(info.activityInfo.packageName,
                                    info.activityInfo.name);
                            if (ComponentUtils.tryStartActivity(context, urlIntent)) {
                                break;
                            }
                        }
                    }
                }
            }
        } else if (action.equals("com.cmcm.shorts.push.ACTION_PUSH_PAGE_JUMP")) {
            intent.getIntExtra("extra_page_id", 0);
        }

        if (!TextUtils.isEmpty(pushId)) {
            BackgroundThreadPool.execute(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }
}
