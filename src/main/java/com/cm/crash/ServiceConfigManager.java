/*
 * Keeps app settings and counters in one SharedPreferences file, reached through a lazily created
 * singleton. Each feature accessor builds a key, often by joining a fixed word with a user, group
 * or ad id, and passes it to one of the typed get/set helpers. Every instance method reads the
 * prefs field, so getInstance must run first. Int and string writes commit on the spot, while long
 * and boolean writes hand the editor to SharePreferenceUtil.saveEditor. Getters return their
 * default when a key was never written.
 */
package com.cm.crash;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class ServiceConfigManager {

    public static interface IAppStatus {

    }

    private static Context appContext;
    private static ServiceConfigManager instance = null;
    final private Map<String, Object> cache = new HashMap<String, Object>();

    private String prefsName = null;
    private SharedPreferences prefs = null;

    public final String getMd5() {
        return getStringPref("md5", "");
    }

    /**
     * One int per uid under its own key; getGreetMsgNotDisturbStatus reads it back and gives 0
     * when unset.
     */
    public final void setGreetMsgNotDisturbStatus(String uid, int isOpen) {
        setIntPref("greet_msg_not_disturb_status_" + uid, isOpen);
    }

    public final int getGreetMsgNotDisturbStatus(String uid) {
        return getIntPref("greet_msg_not_disturb_status_" + uid, 0);
    }

    /**
     * Both times go into one string joined by "_", so start 1000 and end 2000 are stored as
     * "1000_2000".
     */
    public final void setGreetMsgNotDisturbEveryday(String uid, long startTime, long endTime) {
        setStringPref("greet_msg_not_disturb_everyday_10_" + uid, startTime + "_" + endTime);
    }

    /**
     * The key joins its parts with no separators: type "a", placementId "p1" and duration 15 give
     * "aad_video_replay_timestampp115". The getter below builds the same key and returns 0 when
     * unset.
     */
    public final void setAdVideoReplayTimestamp(String type, String placementId, int duration, long time) {
        setLongPref(type + "ad_video_replay_timestamp" + placementId + duration, time);
    }

    public final long getAdVideoReplayTimestamp(String type, String placementId, int duration) {
        return getLongPref(type + "ad_video_replay_timestamp" + placementId + duration, 0);
    }

    public final long getContactsLatestUpdateTimestamp(String uid) {
        return getLongPref("contacts_latest_update_timestamp" + uid, 0);
    }

    public final String getThirdRegHead() {
        return getStringPref("third_reg_head", "");
    }

    public final String getLastLoginEmail() {
        return getStringPref("last_login_email", "");
    }

    public final long getLastTimeMomentMsg() {
        // Defaults to the current time, so an unset value reads as "now" rather than 0.
        return getLongPref("last_time_moment_msg", System.currentTimeMillis());
    }

    public final String getAdSplashVal() {
        return getStringPref("ad_splash_val", "");
    }

    /**
     * Defaults to 22 when unset; getNotifiEndHour defaults to 8.
     */
    public final int getNotifiStartHour() {
        return this.getIntPref("notifi_start_hour", 22);
    }

    public final int getNotifiEndHour() {
        return this.getIntPref("notifi_end_hour", 8);
    }

    public final String getQueryFollowingType() {
        return this.getStringPref("query_following_type", "0");
    }

    /**
     * The argument is turned into its application context before the check, so the singleton never
     * keeps the caller's own context. The second null check inside the lock stops two racing first
     * callers from each building an instance. cx must not be null.
     */
    public static ServiceConfigManager getInstance(Context cx) {
        Context ctx = cx.getApplicationContext();
        if (instance == null) {
            synchronized (ServiceConfigManager.class) {
                if (instance == null) {
                    instance = new ServiceConfigManager(ctx.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * commit writes synchronously, and its boolean result is ignored.
     */
    public final void setIntPref(String key, int value) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt(key, value);
        prefEditor.commit();
    }

    public final int getIntPref(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    /**
     * For a package "com.x" the file is "com.x_preferences", the same name Android gives an app's
     * default shared preferences. It is opened with MODE_MULTI_PROCESS.
     */
    private ServiceConfigManager(Context ctx) {
        prefsName = new String(ctx.getPackageName() + "_preferences");
        prefs = ctx.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Unset slots read as 0, so they are filled first, in the order one, two, three. On ties the
     * earlier slot wins. Example: one=500, two=0, three=300 makes two the smallest, so two gets
     * stime.
     */
    public final void saveCrashTime(long stime) {
        //在三个时间中找出最旧的一个，用新的崩溃时间替换它
        long stimeOne = getLongPref("recent_crash_time_one", 0);
        long stimeTwo = getLongPref("recent_crash_time_two", 0);
        long stimeThree = getLongPref("recent_crash_time_three", 0);
        String crashTimeKey;
        if (stimeOne <= stimeTwo && stimeOne <= stimeThree) {
            crashTimeKey = "recent_crash_time_one";

        } else if (stimeTwo <= stimeOne && stimeTwo <= stimeThree) {
            crashTimeKey = "recent_crash_time_two";

        } else {
            crashTimeKey = "recent_crash_time_three";
        }
        setLongPref(crashTimeKey, stime);
    }

    public final long getLongPref(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    /**
     * Unlike setIntPref and setStringPref, this hands the editor to SharePreferenceUtil.saveEditor
     * instead of calling commit itself.
     */
    public final void setLongPref(String key, long value) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong(key, value);
        SharePreferenceUtil.saveEditor(prefEditor);
    }

    public final String getStringPref(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public final void setStringPref(String key, String value) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(key, value);
        prefEditor.commit();
    }

    public final void setBooleanPref(String key, boolean value) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(key, value);
        SharePreferenceUtil.saveEditor(prefEditor);
    }

    public final boolean getBooleanPref(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }


    public final String getLoginSid() {
        return getStringPref("com.cm.show.LOGIN_SID_INIT", "");
    }

    public final String getRecommendIsNewUser() {
        return getStringPref("recommend_is_new_user1", "");
    }

    public final String getDbRedunChaterIds() {
        return getStringPref("db_redun_chater_ids", "");
    }

    /**
     * The stored value wins; the literal address is only the fallback when nothing is stored.
     */
    public final String getDebugServerUrl() {
        return getStringPref("debug_server_url", "http://qa.sv.example");
    }

    public final boolean getRecordShareSaveVideo(String uid) {
        return getBooleanPref("record_share_save_video" + uid, true);
    }

    /**
     * Its first and last string arguments join in the same order as getKeyedInt's:
     * setKeyedInt("x", true, 5, "y") writes key "xytrue", which getKeyedInt("x", true, "y") reads
     * back. It gives -1 when unset, and markKeyedOne writes 1 to that same key.
     */
    public final void setKeyedInt(String key2, boolean login, int value, String key1) {
        setIntPref(key2 + key1 + login, value);
    }

    public final int getKeyedInt(String key1, boolean login, String key2) {
        return getIntPref(key1 + key2 + login, -1);
    }

    public final void markKeyedOne(String key1, boolean login, String key2) {
        setIntPref(key1 + key2 + login, 1);
    }

    public final void setGroupShareTime(String gid, String toGid, long time) {
        setLongPref(gid + "group_share_time" + toGid, time);
    }

    public final long getGroupShareTime(String gid, String toGid) {
        return getLongPref(gid + "group_share_time" + toGid, 0);
    }

    /**
     * isMatchVideoStatus defaults to true, so a uid reads as enabled until this writes false for
     * it.
     */
    public final void disableMatchVideoStatus(String uid) {
        setBooleanPref(uid + "match_video_status", false);
    }

    public final boolean isMatchVideoStatus(String uid) {
        return getBooleanPref(uid + "match_video_status", true);
    }

    public final long getAtTime(String login, String targetAccount) {
        return this.getLongPref("at_time" + login + targetAccount, 0);
    }

    /**
     * Defaults to 2 when unset. setAtCount ignores any count and always writes 2 for the
     * login/target pair.
     */
    public final int getAtCount(String login, String targetAccount) {
        return this.getIntPref("at_count" + login + targetAccount, 2);
    }

    public final void setAtCount(String login, String targetAccount) {
        this.setIntPref("at_count" + login + targetAccount, 2);
    }

    public final String getVideoNewSelect() {
        return this.getStringPref("video_new_select", "-1");
    }

    public final void markNewUserFollow(String uid) {
        setBooleanPref(uid + "new_user_follow", true);
    }

    public final boolean getProfileClose(String uid) {
        return getBooleanPref("profile_close" + uid, true);
    }

    public final void setProfileClose(String uid, boolean b) {
        setBooleanPref("profile_close" + uid, b);
    }

    public final void setAppLan(int lan) {
        setIntPref("app_lan", lan);
    }

    /**
     * -2 is returned when no install type has been stored.
     */
    public final int getNewUserInstallType() {
        return getIntPref("new_user_install_type", -2);
    }

    private static IAppStatus appStatus;

    /**
     * Kept in a static field, shared by the whole process and not tied to the singleton.
     */
    public static void setAppStatus(IAppStatus status) {
        appStatus = status;
    }

    public final String getNewUserMaterialId() {
        return this.getStringPref("NEW_USER_MATERIAL_ID", "");
    }

    /** When the crash handler's remote config was last applied. */
    public final void setConfigTime(long time) {
        setLongPref("crash_config_time", time);
    }
}
