/*
 * Key-value settings store for the app, backed by one private SharedPreferences file named after
 * the package with "_a" appended. A single lazily created instance is reached through getInstance,
 * which builds it from the application object. Typed save and get helpers wrap the file, and the
 * named accessors build their keys on top of those helpers. Many accessors append the current
 * user's uid from AccountManager, so each account keeps its own flags. Others, such as the
 * privacy, area and version keys, are shared by all accounts.
 */
package com.cmcm.user.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountManager;

public class ConfigManager {
    private static long sessionTime;

    private ConfigManager(Context context) {
        // Takes the application context from whatever context is passed, so the instance keeps no
        // reference to a shorter-lived context.
        prefs = context.getApplicationContext().getSharedPreferences(context.getPackageName()+"_a", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager(BloodEyeApplication.getInstance());
        }
        return instance;
    }

    private static ConfigManager instance;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    /**
     * Each save takes a fresh editor and hands it to SharePreferenceUtil.apply.
     */
    public final void saveLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        SharePreferenceUtil.apply(editor);
    }

    public final long getLong(String key) {
        // Returns 0 when the key is absent; there is no caller-supplied default for longs.
        return prefs.getLong(key, 0);
    }

    public final void saveInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        SharePreferenceUtil.apply(editor);
    }

    public final int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public final String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public final void saveString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        SharePreferenceUtil.apply(editor);
    }

    public final void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        SharePreferenceUtil.apply(editor);
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public final boolean isChristmasMin(){
        // The key is the prefix followed by the uid, so uid 42 reads "config_christmas_min42". It
        // is false until setChristmasMin stores true.
        return getBoolean("config_christmas_min"+ AccountManager.getInstance().getUid(), false);
    }
    public final void setChristmasMin(boolean isFirst){
        saveBoolean("config_christmas_min"+ AccountManager.getInstance().getUid(), isFirst);
    }

    /**
     * Whether the castle is clicked for the first time
     * @param isGetCastle: true = get castle; false = send castle
     */
    public final boolean isFirstCastle(boolean isGetCastle) {
        // Returns true until setFirstCastle runs for the same type and user, and false after that.
        // The get and send flags use separate keys.
        return getBoolean((isGetCastle ? "config_first_get_castle" : "config_first_send_castle")+ AccountManager.getInstance().getUid(), true);
    }

    public final void setFirstCastle(boolean isGetCastle) {
        saveBoolean((isGetCastle ? "config_first_get_castle" : "config_first_send_castle")+ AccountManager.getInstance().getUid(), false);
    }

    public final boolean getFestivalFlag(boolean isGetFestival) {
        // True until setFestivalFlag stores false, per user, as isFirstCastle.
        return getBoolean((isGetFestival ? "config_first_get_festival" : "config_first_send_festival") + AccountManager.getInstance().getUid(), true);
    }

    public final void setFestivalFlag(boolean isGetFestival) {
        saveBoolean((isGetFestival ? "config_first_get_festival" : "config_first_send_festival") + AccountManager.getInstance().getUid(), false);
    }

    public final boolean isDanmakuThink(){
        return getBoolean("config_danmaku_isthink"+ AccountManager.getInstance().getUid(), false);
    }

    public final void setDanmakuThink(boolean isThink){
        saveBoolean("config_danmaku_isthink"+ AccountManager.getInstance().getUid(), isThink);
    }

    public final String getTransTextLang(String id) {
        // Keyed by the id passed in, not by user, so all accounts share it. Returns an empty
        // string when nothing has been stored.
        return getString("cofig_trans_text_lang" + id, "");
    }

    public final void resetFreeMineShow() {
        saveBoolean("config_free_mine_show" + AccountManager.getInstance().getUid(), false);
    }

    /*guide for match live like*/
    public final boolean isMatchLiveLikeGuide() {
        // True while the stored int is 0, which includes the key never having been written.
        return getInt("match_live_like_guide", 0) == 0;
    }

    /*second guide for match live like*/
    public final boolean isMatchLiveLikeGuideTwo() {
        return getInt("match_live_like_guide_two", 0) == 0;
    }

    public final void setPrivacy(boolean isChoose) {
        // The privacy, hide and close-friends settings below use fixed keys without the uid, so
        // all accounts on the device share them.
        saveBoolean("setting_privacy_config", isChoose);
    }

    public final void setPrivacyUser(boolean isChoose) {
        saveBoolean("setting_privacy_user_config", isChoose);
    }

    public final void setHide(boolean isChoose) {
        saveBoolean("setting_hide_config", isChoose);
    }

    public final void setCloseFriends(boolean isChoose) {
        saveBoolean("setting_close_friends_config", isChoose);
    }

    public final String getAreaConfig() {
        // Falls back to "A_US" when no area has been saved.
        return getString("setting_area_config", "A_US");
    }

    public final void setChatFirstShow() {
        // Only ever stores true, so isChatFirstShow stays true after the first call.
        saveBoolean("chat_first_show", true);
    }

    public final boolean isChatFirstShow() {
        return getBoolean("chat_first_show", false);
    }

    /**
     * Pairs with isFirstSendCocMsg, which defaults to true, so that flag reads true until this
     * stores false.
     */
    public final void clearFirstSendCocMsg() {
        saveBoolean("is_first_send_coc_msg", false);
    }

    public final boolean isFirstSendCocMsg() {
        return getBoolean("is_first_send_coc_msg", true);
    }

    public final void clearFirstSendCocMsgCuss() {
        saveBoolean("is_first_send_coc_msg_cuss", false);
    }

    public final boolean isFirstSendCocMsgCuss() {
        return getBoolean("is_first_send_coc_msg_cuss", true);
    }

    public final boolean isChatDetailSwitchOn(String cocids) {
        // True only for a stored 1. A missing key reads 0, and any other int saved by
        // setChatDetailSwitch, such as 2, also reads false.
        return getInt("chat_detail_switch" + cocids, 0) == 1;
    }

    public final void setChatDetailSwitch(String cocids, int isSwitch) {
        saveInt("chat_detail_switch" + cocids, isSwitch);
    }

    /**
     * dance props show;
     */
    public final void setDancePropsUsedGid(String gid) {
        saveString("danceprops_used_gid_" + AccountManager.getInstance().getUid(), gid);
    }

    public final String getDancePropsUsedGid() {
        return getString("danceprops_used_gid_" + AccountManager.getInstance().getUid(), "");
    }

    /**
     * first sign dialog flag, default "0".
     */
    public final String getFirstSignDialog() {
        // Returns the string "0" when nothing is stored for this user.
        return getString("is_first_sign_dialog_" + AccountManager.getInstance().getUid(), "0");
    }

    public final boolean isHomeGuideGetCos() {
        // True when nothing has been stored for this user.
        return getBoolean("show_home_guide_get_cos_" + AccountManager.getInstance().getUid(), true);
    }

    public final boolean isUserWalletGuide() {
        return getBoolean("show_user_wallet_guide_" + AccountManager.getInstance().getUid(), true);
    }

    public final void clearUserInviteEarnCosGuide() {
        saveBoolean("show_user_invite_earn_cos_guide_" + AccountManager.getInstance().getUid(), false);
    }

    public final boolean isUserInviteEarnCosGuide(){
        return getBoolean("show_user_invite_earn_cos_guide_" + AccountManager.getInstance().getUid(), true);
    }

    /**
     * download version name
     */
    public final void setDownloadVersionName(String versionName) {
        saveString("set_download_version_name",versionName);
    }

    public final String getDownloadVersionName() {
        // Defaults to "-1" when no download version has been saved.
        return getString("set_download_version_name",  "-1");
    }

    /**
     * update version desc
     */
    public final void setUpdateVersionDesc(String desc) {
        saveString("set_update_version_desc",desc);
    }

    public final String getUpdateVersionDesc() {
        return getString("set_update_version_desc", "");
    }

    /**
     * update version show time
     */
    public final String getUpdateVersionTime() {
        // Stored and returned as a string, defaulting to "0".
        return getString("show_update_version_time", "0");
    }

    public final void setUpdateVersionTime(String time) {
        saveString("show_update_version_time", time);
    }

    public final Long getDoublePrizeToast() {
        // Boxes the primitive from getLong, so an absent key gives 0 and never null.
        return getLong("double_prize_toast_" + AccountManager.getInstance().getUid());
    }

    /**
     * show additional inviteCode or not;
     */
    public final void setAdditionalInviteCode(boolean show) {
        saveBoolean("show_additional_inviteCode_" + AccountManager.getInstance().getUid(), show);
    }

    /**
     * task table guide ;
     */
    public final void clearTaskTableGuide() {
        saveBoolean("show_task_table_guide_" + AccountManager.getInstance().getUid(), false);
    }

    public final boolean isTaskTableGuide(){
        return getBoolean("show_task_table_guide_" + AccountManager.getInstance().getUid(), true);
    }

    /**
     * save gift code;
     */
    public final void setGiftPack(String code) {
        saveString("show_gift_pack_" + AccountManager.getInstance().getUid(), code);
    }

    public final String getGiftPack() {
        return getString("show_gift_pack_" + AccountManager.getInstance().getUid(), "");
    }

    public final long getEnterSplashTime() {
        // Returns 0 when no splash time has been stored for this user.
        return getLong("enter_splash_time_" + AccountManager.getInstance().getUid());
    }

    /**
     * Admob ad show count
     */
    public final void setAdmobShowCount(int showCount) {
        // The count is kept per user, so each uid has its own stored value, and getAdmobShowCount
        // returns 0 if none is stored.
        saveInt("admob_show_count_"+ AccountManager.getInstance().getUid(), showCount);
    }

    /**
     * @return Admob ad show count
     */
    public final int getAdmobShowCount() {
        return getInt("admob_show_count_"+ AccountManager.getInstance().getUid(), 0);
    }

}
