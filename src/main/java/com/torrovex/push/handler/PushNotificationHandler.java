/*
 * Turns an incoming push message into a local notification. It copies the common fields into a map
 * under notification keys and parses the action field as a number. Then, per action code, it adds
 * extra fields and checks preconditions, showing the notification only if every check passes.
 * Codes 100 to 110 are handled, and a missing, non-numeric, zero or other action drops the
 * message. Most codes also require a signed-in account.
 */
package com.torrovex.push.handler;

import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.notification.NotificationCommon;
import com.cmcm.user.account.AccountManager;
import com.torrovex.push.PushDefine;
import com.torrovex.push.push.gcm.GCMLog;
import com.torrovex.push.push.pushapi.IPushHandle;
import com.torrovex.push.push.pushapi.PushMessage;

import java.util.HashMap;
import java.util.Map;

public class PushNotificationHandler implements IPushHandle {
    @Override
    public final void handleMessage(PushMessage messageInfo) {
        GCMLog.getInstance();
        GCMLog.flushLog();
        // The map gets the shared fields before the action is known, so each case adds only its
        // own keys. A later put with the same key replaces the earlier value.
        Map<String, Object> notify = new HashMap<>();
        boolean haveMsg = false;
        if (messageInfo != null) {
            haveMsg = true;
            notify.put("gcm_key_push_id", messageInfo.getValue(PushDefine.MessageKey.pushId));
            notify.put("gcm_key_type", messageInfo.getValue(PushDefine.MessageKey.action));
            notify.put("gcm_key_title", messageInfo.getValue(PushDefine.MessageKey.title));
            notify.put("gcm_key_content", messageInfo.getValue(PushDefine.MessageKey.content));
            notify.put("gcm_key_source", messageInfo.getValue(PushDefine.MessageKey.source));
            notify.put("gcm_key_large_img_url", messageInfo.getValue(PushDefine.MessageKey.largeImgUrl));
            notify.put("gcm_key_large_img_collapse_url", messageInfo.getValue(PushDefine.MessageKey.urlLargeImgCollapse));
            notify.put("gcm_key_large_img_expanded_url", messageInfo.getValue(PushDefine.MessageKey.urlLargeImgExpand));
            notify.put("gcm_key_left_small_icon_url", messageInfo.getValue(PushDefine.MessageKey.urlLeftSmallIcon));
            notify.put("gcm_key_right_img_url", messageInfo.getValue(PushDefine.MessageKey.urlImgRight));
            notify.put("gcm_key_mult_lines", messageInfo.getValue(PushDefine.MessageKey.multLines));
            notify.put("gcm_key_unread_count", messageInfo.getValue(PushDefine.MessageKey.unreadCount));
        }
        // A null message leaves haveMsg false and returns here, so every message that reaches the
        // switch is non-null.
        if (!haveMsg) {
            return;
        }
        String action = messageInfo.getValue(PushDefine.MessageKey.action);
        GCMLog.getInstance();
        "PushNotificationHandler process action = ".concat(String.valueOf(action));
        GCMLog.flushLog();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        // A value that fails to parse, such as "abc", prints a stack trace and leaves actionInt at
        // 0. The zero check below then drops it, the same as an explicit "0".
        int actionInt = 0;
        try {
            actionInt = Integer.parseInt(action);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (actionInt == 0) {
            return;
        }
        // This flag marks that a case found what it needs; a case that leaves it false returns
        // without showing anything.
        boolean notifed = false;
        switch (actionInt) {
            // This needs a non-empty feed id. The vid, uid, image url and event type are passed
            // along even when they are empty.
            case 100:
                if (messageInfo != null) {
                    String uid = messageInfo.getValue(PushDefine.MessageKey.uid);
                    String vid = messageInfo.getValue(PushDefine.MessageKey.vid);
                    String feedId = messageInfo.getValue(PushDefine.MessageKey.feedId);
                    String eventType = messageInfo.getValue(PushDefine.MessageKey.eventType);

                    notify.put("gcm_key_vid", vid);
                    notify.put("gcm_key_uid", uid);
                    notify.put("gcm_key_image_url", messageInfo.getValue(PushDefine.MessageKey.url));
                    notify.put("gcm_key_feed_id", feedId);
                    notify.put("gcm_key_event_type", eventType);
                    if (!TextUtils.isEmpty(feedId)) {
                        notifed = true;
                    }
                }
                if (!notifed) {
                    return;
                }
                break;
            // Codes 101 and 102 carry only a url and need nothing else, so any url value, even an
            // empty one, goes to the notification.
            case 101:
                if (messageInfo != null) {
                    notifed = true;
                    notify.put("gcm_key_url", messageInfo.getValue(PushDefine.MessageKey.url));
                }
                if (!notifed) {
                    return;
                }
                break;
            case 102:
                if (messageInfo != null) {
                    notifed = true;
                    notify.put("gcm_key_url", messageInfo.getValue(PushDefine.MessageKey.url));
                }
                if (!notifed) {
                    return;
                }
                break;
            // This shows only to a signed-in user, with the uid and image url added.
            case 103:
                if (messageInfo != null) {
                    notifed = true;
                    notify.put("gcm_key_uid", messageInfo.getValue(PushDefine.MessageKey.uid));
                    notify.put("gcm_key_image_url", messageInfo.getValue(PushDefine.MessageKey.url));
                }
                if (!notifed) {
                    return;
                }
                if (!AccountManager.getInstance().isLoggedIn()) {
                    return;
                }
                break;
            // This works like 100 without the event type, but it also requires a signed-in user.
            case 104:
                if (messageInfo != null) {
                    String uid = messageInfo.getValue(PushDefine.MessageKey.uid);
                    String vid = messageInfo.getValue(PushDefine.MessageKey.vid);
                    String feedId = messageInfo.getValue(PushDefine.MessageKey.feedId);

                    notify.put("gcm_key_vid", vid);
                    notify.put("gcm_key_uid", uid);
                    notify.put("gcm_key_image_url", messageInfo.getValue(PushDefine.MessageKey.url));
                    notify.put("gcm_key_feed_id", feedId);
                    if (!TextUtils.isEmpty(feedId)) {
                        notifed = true;
                    }
                }
                if (!notifed) {
                    return;
                }
                if (!AccountManager.getInstance().isLoggedIn()) {
                    return;
                }
                break;
            // This needs a non-empty extra payload, which is passed on unchanged.
            case 105:
                if (messageInfo != null) {
                    String extra = messageInfo.getValue(PushDefine.MessageKey.extra);
                    if (!TextUtils.isEmpty(extra)) {
                        notifed = true;
                        notify.put("gcm_key_extra", extra);
                    }
                }
                if (!notifed) {
                    return;
                }
                break;
            // This adds the uid and requires a signed-in user.
            case 106:
                if (messageInfo != null) {
                    notifed = true;
                    notify.put("gcm_key_uid", messageInfo.getValue(PushDefine.MessageKey.uid));
                }
                if (!notifed) {
                    return;
                }
                if (!AccountManager.getInstance().isLoggedIn()) {
                    return;
                }
                break;
            // Codes 107, 108 and 110 add no fields of their own; they show the shared fields to
            // signed-in users only.
            case 107:
                if (messageInfo != null) {
                    notifed = true;
                }
                if (!notifed) {
                    return;
                }
                if (!AccountManager.getInstance().isLoggedIn()) {
                    return;
                }
                break;
            case 108:
                if (messageInfo != null) {
                    notifed = true;
                }

                if (!notifed) {
                    return;
                }
                if (!AccountManager.getInstance().isLoggedIn()) {
                    return;
                }
                break;
            // This requires a signed-in user, uses only the shared fields and skips the
            // notification while the app is in the foreground.
            case 109:
                if (!AccountManager.getInstance().isLoggedIn()) {
                    return;
                }
                if (BloodEyeApplication.isInForeground()) {
                    return;
                }
                break;
            case 110:
                if (messageInfo != null) {
                    notifed = true;
                }

                if (!notifed) {
                    return;
                }
                if (!AccountManager.getInstance().isLoggedIn()) {
                    return;
                }
                break;
            // Any other code, such as 99 or 111, returns without notifying.
            default:
                return;
        }
        // Only a case that breaks out of the switch reaches this point, and it passes the map
        // built above.
        NotificationCommon.showNotify(BloodEyeApplication.getInstance().getApplicationContext(), notify);
    }
}
