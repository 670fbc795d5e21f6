/*
 * Static helpers for account teardown, device email lookup and analytics reports. logout and
 * clearAccountState run the same teardown steps: release the database when idle, unregister push,
 * reset follow and red-point state, and reset the follower counters in ConfigManager. logout also
 * copies the current account, starts the login screen and finishes the given activity.
 * getPreferredEmail reads device accounts through getAccounts and filters them with isEmail. Each
 * report method builds one tracer event with fixed keys and sends it.
 */
package com.cmcm.util;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.app.infoc.LoginBaseTracerImp;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.letter.Presenter.FollowManager;
import com.cmcm.letter.Presenter.HomePageRedPointPresenter;
import com.cmcm.letter.data.DatabaseHelper;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.torrovex.push.PushRegisterMananger;

public class AccountUtil {
    public static void logout(Activity activity) {
        AccountManager.getInstance().getCurrentAccount().copy();
        ILoginRunner.autoLogin(BloodEyeApplication.getInstance());

        DatabaseHelper.getInstance(BloodEyeApplication.getInstance()).releaseIfIdle();
        LoginMainActivity.startClearTask(activity);
        PushRegisterMananger.getInstance().unregister();
        FollowManager.getInstance().reset();
        HomePageRedPointPresenter.release();
        resetFollowState();
        activity.finish();
    }

    /**
     * Performs the same teardown as logout but without the account copy, the login screen or
     * finishing an activity, so it needs no Activity.
     */
    public static void clearAccountState() {
        ILoginRunner.autoLogin(BloodEyeApplication.getInstance());
        DatabaseHelper.getInstance(BloodEyeApplication.getInstance()).releaseIfIdle();
        PushRegisterMananger.getInstance().unregister();
        FollowManager.getInstance().reset();
        HomePageRedPointPresenter.release();
        resetFollowState();
    }

    /**
     * Writes -1 to last_followers_tag and 0 to new_follower_delta_count; both teardown paths call
     * this last.
     */
    private static void resetFollowState() {
        ConfigManager.getInstance().saveInt("last_followers_tag", -1);
        ConfigManager.getInstance().saveInt("new_follower_delta_count", 0);
    }

    /**
     * Any exception from the system AccountManager, such as a SecurityException when account
     * access is not granted, is swallowed and null is returned. getPreferredEmail treats null as
     * having no accounts.
     */
    private static Account[] getAccounts(Context context) {
        android.accounts.AccountManager am = android.accounts.AccountManager.get(context);
        Account[] accounts = null;
        try {
            accounts = am.getAccounts();
        } catch (Exception e) {
        }

        return accounts;
    }

    public static String getPreferredEmail(Context context) {
        String gmailAcount = "";
        String hotmailAcount = "";
        String yangoAcount = "";
        String otherAcount = "";
        Account[] accounts = getAccounts(context);
        String[] mAccount = null;
        if (accounts != null) {
            mAccount = new String[accounts.length];

            for (int i = 0; i < accounts.length; ++i) {
                Account account = accounts[i];
                mAccount[i] = account.name;
            }
        }

        // Each name must be non-empty and pass isEmail. It is lowercased before the domain checks,
        // so matching ignores case. lastIndexOf != -1 accepts the domain text anywhere in the
        // name.
        if (mAccount != null) {
            String name = "";
            String[] names = mAccount;
            int length = names.length;

            for (int i = 0; i < length; ++i) {
                name = names[i];
                if (!TextUtils.isEmpty(name) && isEmail(name)) {
                    name = name.toLowerCase();
                    // Only the first gmail address is kept. A later one fails the empty check and
                    // falls through to the catch-all slot.
                    if (TextUtils.isEmpty(gmailAcount) && -1 != name.lastIndexOf("@gmail.com")) {
                        gmailAcount = name;
                    } else if (TextUtils.isEmpty(hotmailAcount) && -1 != name.lastIndexOf("@hotmail.com")) {
                        hotmailAcount = name;
                    } else if (TextUtils.isEmpty(hotmailAcount) && -1 != name.lastIndexOf("@yahoo.com")) {
                        yangoAcount = name;
                    } else {
                        otherAcount = name;
                    }
                }
            }
        }

        String result = "";
        if (!TextUtils.isEmpty(gmailAcount)) {
            result = gmailAcount;
        } else if (!TextUtils.isEmpty(hotmailAcount)) {
            result = hotmailAcount;
        } else if (!TextUtils.isEmpty(yangoAcount)) {
            result = yangoAcount;
        } else if (!TextUtils.isEmpty(otherAcount)) {
            result = otherAcount;
        }

        return result;
    }

    /**
     * Rejects null and strings without '@' before running Android's Patterns.EMAIL_ADDRESS on the
     * trimmed text. Any exception from matching gives false.
     */
    public static boolean isEmail(String email) {
        if (email == null) {
            return false;
        } else if (!email.contains("@")) {
            return false;
        } else {
            try {
                return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
            } catch (Exception e) {
                return false;
            }
        }
    }

    public static void reportFollow(int kid, int source, String f_userid, String userId2) {
        new BaseTracerImpl("shorts_follow_all").set("kid", kid).set("source", source).set("f_userid", f_userid).set("userid2", userId2).report();
    }

    /**
     * Reports only for a logged-in user with a non-empty target id. kid is 2 when isFollow is true
     * and 1 otherwise, and the current uid is sent as userid2.
     */
    public static void reportFollowAction(boolean isFollow, int source, String f_userid) {
        if (AccountManager.getInstance().isLoggedIn()) {
            if (!TextUtils.isEmpty(f_userid)) {
                reportFollow(isFollow ? 2 : 1, source, f_userid, AccountManager.getInstance().getUid());
            }
        }
    }

    /**
     * Maps the account's gender string to the reported sex: "0" becomes "1", "1" becomes "2" and
     * "-1" becomes "3". Any other value sends nothing. When the user is logged out or has no
     * current account, an event with empty sex and birthday and all numbers at 0 is sent instead.
     */
    public static void reportUserProfile() {
        if (AccountManager.getInstance().isLoggedIn() && AccountManager.getInstance().getCurrentAccount() != null) {
            switch (AccountManager.getInstance().getCurrentAccount().gender) {
                case "0":
                    reportProfile("1", AccountManager.getInstance().getCurrentAccount().birthday,
                            AccountManager.getInstance().getCurrentAccount().mUserLevel,
                            AccountManager.getInstance().getCurrentAccount().following,
                            AccountManager.getInstance().getCurrentAccount().follower,
                            AccountManager.getInstance().getCurrentAccount().anchor_level,
                            AccountManager.getInstance().getCurrentAccount().isVip);
                    break;
                case "1":
                    reportProfile("2", AccountManager.getInstance().getCurrentAccount().birthday,
                            AccountManager.getInstance().getCurrentAccount().mUserLevel,
                            AccountManager.getInstance().getCurrentAccount().following,
                            AccountManager.getInstance().getCurrentAccount().follower,
                            AccountManager.getInstance().getCurrentAccount().anchor_level,
                            AccountManager.getInstance().getCurrentAccount().isVip);
                    break;
                case "-1":
                    reportProfile("3", AccountManager.getInstance().getCurrentAccount().birthday,
                            AccountManager.getInstance().getCurrentAccount().mUserLevel,
                            AccountManager.getInstance().getCurrentAccount().following,
                            AccountManager.getInstance().getCurrentAccount().follower,
                            AccountManager.getInstance().getCurrentAccount().anchor_level,
                            AccountManager.getInstance().getCurrentAccount().isVip);
                    break;
                default:
                    break;
            }
        } else {
            reportProfile("", "", 0L, 0, 0, 0, 0);
        }
    }

    /**
     * fillLoginInfo is called first to add login fields. source is always 0, and this event is
     * sent with submit() rather than report().
     */
    private static void reportProfile(String gender, String birthday, long level, int follow, int following, int anchor_level, int isVip) {
        new LoginBaseTracerImp("shorts_1").fillLoginInfo().set("source", 0)
                .set("sex", gender).set("birthday", birthday).set("level", level)
                .set("follow", follow).set("following", following).set("level2", anchor_level).set("vip", isVip).submit();
    }


    public static void reportShortsEvent(int kid2) {
        new BaseTracerImpl("shorts_20006").set("kid2", kid2).report();
    }

    public static void reportRecentLogin(int kid) {
        new BaseTracerImpl("shorts_recentlogin_sh").set("kid", kid).report();
    }

    public static void reportRecentLoginClick(int kid) {
        new BaseTracerImpl("shorts_recentlogin_cl").set("kid", kid).report();
    }

    public static void reportLoginClick(int kid) {
        new BaseTracerImpl("shorts_login_cl").set("kid", kid).report();
    }

    /**
     * maincode is fixed at 1, and desc is sent as its decimal string; for example, 7 becomes "7".
     */
    public static void reportBugProbe(int subcode, int desc) {
        new BaseTracerImpl("shorts_bug_probe").set("maincode", 1).set("subcode", subcode).set("descr", String.valueOf(desc)).report();
    }

    /**
     * Converts the login type value into the reported kid: 101 gives 1, 103 gives 2, 102 gives 3,
     * 105 gives 5, 104 and 106 give 7, 108 and 109 give 9, 110 gives 11, 112 gives 12, and any
     * other value gives 6. For example, a loginType of 106 reports kid 7 with the uid under
     * useid2. Returns without reporting when info is null.
     */
    public static void reportRegister(AccountInfo info) {
        if (info == null) {
            return;
        }
        int loginType = info.loginType.value;
        int realType = 6;
        switch (loginType) {
            case 101:
                realType = 1;
                break;
            case 103:
                realType = 2;
                break;
            case 102:
                realType = 3;
                break;
            case 105:
                realType = 5;
                break;
            case 104:
            case 106:
                realType = 7;
                break;
            case 108:
            case 109:
                realType = 9;
                break;
            case 110:
                realType = 11;
                break;
            case 112:
                realType = 12;
                break;
        }
        new BaseTracerImpl("shorts_reg_scc").set("kid", realType).set("useid2", info.uid).report();
    }

}
