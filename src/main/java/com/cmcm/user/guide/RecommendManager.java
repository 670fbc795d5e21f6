/*
 * Static helpers for recommending users to new accounts. They keep comma-separated uid lists and
 * "uid|time" records in ServiceConfigManager string prefs, read notified lists and a new-user
 * flag, report tracer events, and queue a RecommendFollowMessage with HttpManager. The singleton
 * instance has no fields of its own.
 */
package com.cmcm.user.guide;

import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.guide.message.RecommendFollowMessage;
import com.cmcm.util.CloudConfigDefine;

public class RecommendManager {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile RecommendManager sInstance;
    public static RecommendManager getInstance() {
        if (sInstance == null) {
            synchronized (RecommendManager.class) {
                if (sInstance == null) {
                    sInstance = new RecommendManager();
                }
            }
        }
        return sInstance;
    }

    private RecommendManager(){
    }

    /**
     * Appends the current uid to the stored list without checking for duplicates. For example,
     * stored "a,b" with uid c becomes "a,b,c", and an empty store becomes "c".
     */
    public static void addCurrentUserToRecommend() {
        String currentUid = AccountManager.getInstance().getUid();

        String uidS = getRecommendUserList();
        if(!(uidS == null || TextUtils.isEmpty(uidS))){
            currentUid = uidS + "," + currentUid;
        }

        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref("recommend_is_new_user1", currentUid);
    }


    private static String getRecommendUserList() {
        return ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getRecommendIsNewUser();
    }

    /**
     * Rebuilds the list without every entry equal to userId, ignoring case. For example, "a,B,c"
     * with "b" becomes "a,c". If every entry matches, an empty string is stored.
     */
    public static void removeRecommendUser(String userId) {
        String uidS = getRecommendUserList();
        if(uidS == null || TextUtils.isEmpty(uidS)) {
            return;
        }

        String[] uids = uidS.split(",");
        if(uids.length <= 0) {
            return;
        }

        StringBuilder uidBuilder = new StringBuilder();
        boolean first = true;
        for(String uid : uids) {
            if(uid.equalsIgnoreCase(userId)) {
                continue;
            }

            if(first) {
                uidBuilder.append(uid);
                first = false;
            } else {
                uidBuilder.append(",").append(uid);
            }
        }

        uidS = uidBuilder.toString();
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref("recommend_is_new_user1", uidS);
    }

    /**
     * Adds a "uid|time" record to the comma-separated list. For example, "u1|100" followed by uid
     * u2 at time 200 becomes "u1|100,u2|200".
     */
    public static void saveNewUserRegistTime(long time) {
        String uid = AccountManager.getInstance().getUid();

        String uidS = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getStringPref("new_user_regist_time1", "");
        if(uidS != null && !TextUtils.isEmpty(uidS)) {
            uidS += ",";
            uidS += (uid + "|");
            uidS += String.valueOf(time);
        } else {
            uidS = uid + "|";
            uidS += String.valueOf(time);
        }

        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref("new_user_regist_time1", uidS);
    }

    public static String getNewUserNotifiedList() {
        return ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getStringPref("new_user_notified_list" ,"");
    }

    public static String getActUserNotifiedList() {
       return ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getStringPref("act_user_notified_list", "");
    }


    public static boolean isNewUserEnabled() {
        // Both the cloud switch and the local flag must be on; the flag is false when unset.
        return CloudConfigDefine.isNewUserEnterRoom() && ServiceConfigManager.getInstance(BloodEyeApplication.getInstance().getApplicationContext()).getBooleanPref("is_new_user", false);
    }

    public static void traceFollowShow(int followType) {
        new BaseTracerImpl("shorts_follow_show").putInt("follow_type", followType).report();
    }

    public static void traceFollowCount(int followType) {
        new BaseTracerImpl("shorts_follow_followcount").putInt("follow_type", followType).report();
    }

    /**
     * Results are not returned here; the callback is handed to the message that HttpManager runs.
     */
    public static void requestRecommendFollow(final int followType, final int quickList, final AsyncActionCallback callback) {
        RecommendFollowMessage message = new RecommendFollowMessage(followType, quickList, callback);
        HttpManager.getInstance().add(message);
    }

    public interface QueryCallback {
    }


}
