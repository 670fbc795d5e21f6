/*
 * Singleton that keeps the current user account, a guest account and listeners told about account
 * changes. Construction restores the last logged-in account from the JSON saved in ConfigManager;
 * otherwise it installs a copy of the guest account, whose uid is generated once and saved.
 * setAccountInfo merges or replaces currentAccount, saves or clears the login keys, and then
 * notifies listeners by comparing against a copy taken before the change. refreshAccount fetches
 * the account through AccountActionUtil and feeds it back through setAccountInfo, as do the gold,
 * star and experience setters after they edit the live object.
 */
package com.cmcm.user.account;

import android.content.Context;
import android.text.TextUtils;

import com.cm.common.common.BaseUtils;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.view.activity.LoginMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AccountManager {
    public class GENDER_DEFINE {
    }

    /**
     * Called on the thread that runs setAccountInfo, while that thread still holds this manager's
     * lock.
     */
    public interface StatusChangeListener {
        void onStatusChanged(int statusCode);
    }

    /**
     * Null listeners are ignored and the list is created on the first add; adding a listener twice
     * keeps it twice, so it is notified twice.
     */
    public final synchronized void addStatusChangeListener(StatusChangeListener listener) {
        if (null == listener) return;
        if (statusListeners == null) statusListeners = new ArrayList<>();
        this.statusListeners.add(listener);
    }

    /**
     * ArrayList.remove drops only one occurrence, so a listener added twice needs two calls.
     */
    public final synchronized void removeStatusChangeListener(StatusChangeListener listener) {
        if (null == listener) return;
        if (statusListeners == null) return;
        statusListeners.remove(listener);
    }

    // 1: 账号变化，2: 头像变化，3: 封面变化
    private void notifyIfChanged(AccountInfo oldAccount, AccountInfo newAccount) {
        // If either side is null (first set, logout, switch to guest), the change counts as an
        // account change.
        if (oldAccount == null || newAccount == null) {
            notifyStatusChanged(1);
        } else {
            // Only the first difference is reported, so a new uid hides head and cover changes.
            // The old account's uid and headImgUrl must be non-null because equals is called on
            // them; bigCover goes through TextUtils.equals, which accepts null.
            if (!oldAccount.uid.equals(newAccount.uid)) {
                notifyStatusChanged(1);
            } else if (!oldAccount.headImgUrl.equals(newAccount.headImgUrl)) {
                notifyStatusChanged(2);
            } else if (!TextUtils.equals(oldAccount.bigCover, newAccount.bigCover)) {
                notifyStatusChanged(3);
            }
        }
    }

    private void notifyStatusChanged(int code) {
        if (null == statusListeners) return;
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for (StatusChangeListener l : new ArrayList<>(statusListeners)) {
            l.onStatusChanged(code);
        }
    }

    private static AccountManager instance = new AccountManager();
    /**
     * These are public fields, so writing them directly skips setAccountInfo's lock, persistence
     * and change notification.
     */
    public AccountInfo cachedAccount, currentAccount;
    /** The account of the log-in under way, as the log-in screen sent it. */
    public AccountInfo loginAccount;
    /**
     * Serves as the template for the logged-out state: login type 100 marks a guest, and the
     * constructor and switchToGuest install guestAccount.copy() instead of this object.
     */
    private AccountInfo guestAccount;

    private List<StatusChangeListener> statusListeners = null;

    public int loginStatus = 2;
    public int shareReward;

    public static AccountManager getInstance() {
        return instance;
    }

    /**
     * Copies profile-page fields from source to target; lists are assigned by reference, so both
     * accounts share the same list objects. If either side is null, nothing happens.
     */
    private static void copyExtraFields(AccountInfo target, AccountInfo source) {
        if (null == source) return;
        if (null == target) return;
        target.mPosterList = source.mPosterList;
        target.mInterestsList = source.mInterestsList;
        target.mWorkExpList = source.mWorkExpList;
        target.mSchoolExpList = source.mSchoolExpList;
        target.isHideLocation = source.isHideLocation;
        target.isHideInterest = source.isHideInterest;
        target.isHideBirthday = source.isHideBirthday;
        target.isHideSchool = source.isHideSchool;
        target.isHideWork = source.isHideWork;
        target.work = source.work;
        target.school = source.school;
        target.short_id = source.short_id;
        target.age = source.age;
        target.get_form_profile = source.get_form_profile;
        target.country = source.country;
        target.city = source.city;
        target.latitude = source.latitude;
        target.longitude = source.longitude;
    }

    /**
     * Picks one of three update paths from get_form_profile and data_from, clears data_from, saves
     * or clears the login keys, and notifies listeners against the snapshot taken before the
     * change.
     */
    public final synchronized void setAccountInfo(AccountInfo account) {
        // The snapshot is needed because the merge path edits currentAccount in place; without a
        // copy, notifyIfChanged would compare the object with itself.
        AccountInfo accountInfo = null;
        if (currentAccount != null) {
            accountInfo = currentAccount.copy();
        }

        // Profile data (get_form_profile set, data_from nonzero) is written into the existing
        // currentAccount, so fields not copied here survive. If there is no currentAccount,
        // nothing is stored.
        if (account != null && account.get_form_profile && account.data_from != 0) {
            AccountInfo destAccount = currentAccount;
            AccountInfo sourceAccount = account;
            if (sourceAccount != null && destAccount != null) {
                destAccount.uid = sourceAccount.uid;
                destAccount.nickName = sourceAccount.nickName;
                destAccount.gender = sourceAccount.gender;

                destAccount.follower = sourceAccount.follower;
                destAccount.following = sourceAccount.following;
                destAccount.replayCount = sourceAccount.replayCount;

                destAccount.headImgUrl = sourceAccount.headImgUrl;
                destAccount.bigHeadImgUrl = sourceAccount.bigHeadImgUrl;
                destAccount.is_verified = sourceAccount.is_verified;
                destAccount.birthday = sourceAccount.birthday;
                destAccount.verified_info = sourceAccount.verified_info;

                destAccount.mFollowCount = sourceAccount.mFollowCount;
                destAccount.sign = sourceAccount.sign;
                destAccount.mUserLevel = sourceAccount.mUserLevel;
                destAccount.isBindThird = sourceAccount.isBindThird;
                destAccount.isVip = sourceAccount.isVip;
                destAccount.isHasDailyGold = sourceAccount.isHasDailyGold;
                destAccount.anchor_level = sourceAccount.anchor_level;
                destAccount.anchor_level_name = sourceAccount.anchor_level_name;

                copyExtraFields(destAccount, sourceAccount);
            }
        } else if (account != null && !account.get_form_profile && currentAccount != null && currentAccount.get_form_profile && account.data_from != 0) {
            currentAccount = account;
            copyExtraFields(currentAccount, accountInfo);
        } else {
            // Every other case, including null, replaces the account outright.
            currentAccount = account;
        }

        // A stored account always reads 0 after this, so setGold, which passes currentAccount
        // itself, takes the plain replace path.
        if (null != currentAccount) currentAccount.data_from = 0;

        // Login type 100 is the guest marker, so guests and null clear the saved login. The saved
        // values come from the incoming account, not from the merged currentAccount.
        if (null != account && account.loginType.value != 100) {
            ConfigManager.getInstance().saveString("acc_login_type", "" + account.loginType.value);
            ConfigManager.getInstance().saveString("acc_login_head", account.nickName);
            ConfigManager.getInstance().saveString("acc_login_head_url", account.headImgUrl);
            ConfigManager.getInstance().saveString("acc_login_info_raw", account.toJsonString());
        } else {
            ConfigManager.getInstance().saveString("acc_login_type", "");
            ConfigManager.getInstance().saveString("acc_login_head", "");
            ConfigManager.getInstance().saveString("acc_login_head_url", "");
            ConfigManager.getInstance().saveString("acc_login_info_raw", "");
        }

        notifyIfChanged(accountInfo, currentAccount);
    }

    public final void switchToGuest() {
        // currentAccount is cleared first so setAccountInfo(null) sees a null snapshot and reports
        // code 1; listeners therefore see currentAccount as null until the guest copy is installed
        // below.
        synchronized (this) {
            currentAccount = null;
            try {
                setAccountInfo(null);
            } catch (Exception e) {
                // Any exception, including one thrown by a listener, is printed and swallowed so
                // the guest copy is still installed.
                e.printStackTrace();
            }
            currentAccount = guestAccount.copy();
        }
    }

    private AccountManager() {
        statusListeners = null;

        loginStatus = 2;

        guestAccount = new AccountInfo();
        guestAccount.loginType.value = 100;
        guestAccount.nickName = "";

        // The guest uid is made once and kept under user_guist_uid, so it stays the same across
        // restarts.
        String s = ConfigManager.getInstance().getString("user_guist_uid", "");
        if (s.isEmpty()) {
            // 游客 uid：前缀 001 + 时间戳 + 设备 id 哈希（取不到时用随机数）
            int iid = Commons.getAndroidIdHashInt(BloodEyeApplication.getInstance());
            // A zero hash falls back to a random non-negative int. For example, a time of 123 and
            // a hash of -45 give "001" + "123" + "45" = "00112345".
            if (iid == 0) iid = new Random().nextInt(Integer.MAX_VALUE);
            s = "001" + Long.toString(System.currentTimeMillis()) + Integer.toString(Math.abs(iid));
            ConfigManager.getInstance().saveString("user_guist_uid", s);
        }
        guestAccount.uid = s;
        applyDefaultSign(guestAccount);

        guestAccount.headImgUrl = "";

        ILoginRunner.LOGIN_TYPE loginType;
        AccountInfo info = null;
        // The raw JSON is read only when the saved login type parses to non-null; if either step
        // gives null, the guest copy is used.
        loginType = ILoginRunner.LOGIN_TYPE.fromString(ConfigManager.getInstance().getString("acc_login_type", ""));
        if (loginType != null) {
            String raw = ConfigManager.getInstance().getString("acc_login_info_raw", "");
            info = AccountInfo.fromJson(raw, 1);
            if (info != null) {
                // The login type from its own saved key overrides whatever the JSON held.
                info.loginType = loginType;
                applyDefaultSign(info);
            }
        }
        currentAccount = info;
        if (currentAccount == null) {
            currentAccount = guestAccount.copy();
        }
    }


    public final boolean isLoggedIn() {
        // Guest copies carry login type 100, so they count as logged out.
        return currentAccount != null && currentAccount.loginType.value != 100;
    }

    /**
     * When logged out, opens the login screen and returns false; callers should stop on false.
     */
    public final boolean requireLogin(Context context, int loginForward) {
        if (!isLoggedIn()) {
            LoginMainActivity.startWithParam(context, 0, loginForward);
            return false;
        }
        return true;
    }

    /**
     * Reads under the same lock as setAccountInfo but returns the live object, so edits made by
     * the caller reach the current account.
     */
    public final AccountInfo getCurrentAccount() {
        synchronized (this) {
            return currentAccount;
        }
    }

    /**
     * Falls back from the current uid to the guest uid and then to "", so it never returns null.
     */
    public final String getUid() {
        String s = null;
        if (currentAccount != null) {
            s = currentAccount.uid;
        }
        if (TextUtils.isEmpty(s) && guestAccount != null) {
            s = guestAccount.uid;
        }
        if (TextUtils.isEmpty(s)) {
            s = "";
        }
        return s;
    }

    /**
     * crc32 of the uid, as text: the code that AccountInfo.mLevelCheckSum (level XOR crc32(uid))
     * is XORed with to give the level back (BaseContent.setIsMine).
     */
    public final String getLevelCode() {
        return String.valueOf(BaseUtils.crc32(getUid()));
    }

    public static void applyDefaultSign(AccountInfo info) {
        if (info != null && TextUtils.isEmpty(info.sign))
            info.sign = BloodEyeApplication.getInstance().getResources().getString(R.string.sign_default);
    }


    /**
     * Does nothing, not even the callback, when logged out. The callback receives only the result
     * code, never the account.
     */
    public final void refreshAccount(final AsyncActionCallback callback) {

        if (!instance.isLoggedIn()) return;

        AccountActionUtil.getAccountInfo(instance.getUid(), new AsyncActionCallback() {
            @Override
            public final void onResult(int result, Object object) {
                if (result == 1) {
                    AccountInfo account = (AccountInfo) object;
                    // A reply is dropped if the current uid changed while the request was running.
                    if (AccountManager.getInstance().getUid().equals(account.uid)) {
                        // The login type is taken from the current session rather than the reply,
                        // so setAccountInfo saves the same login type again.
                        account.loginType.value = AccountManager.getInstance().getCurrentAccount().loginType.value;
                        account.loginType.m3PartyLogin = AccountManager.getInstance().getCurrentAccount().loginType.m3PartyLogin;
                        AccountManager.getInstance().setAccountInfo(account);
                    }
                }

                if (callback != null) {
                    callback.onResult(result, null);
                }

            }

        });
    }

    /**
     * Edits the live account and passes it back; with data_from already 0 it takes the plain
     * replace path and saves the JSON again. Listeners are not told, because uid, head and cover
     * are unchanged.
     */
    public final void setGold(int gold) {
        AccountInfo accountInfo = getCurrentAccount();
        accountInfo.gold = gold;
        setAccountInfo(accountInfo);
    }

    /**
     * Works like setGold.
     */
    public final void setStar(int star) {
        AccountInfo accountInfo = getCurrentAccount();
        accountInfo.star = star;
        setAccountInfo(accountInfo);
    }

    /**
     * Works like setGold.
     */
    public final void setExp(int exp) {
        AccountInfo accountInfo = getCurrentAccount();
        accountInfo.mUserExp = exp;
        setAccountInfo(accountInfo);
    }

    /**
     * Only changes the live object: nothing is saved and no listener is told.
     */
    public final void setVip() {
        AccountInfo accountInfo = getCurrentAccount();
        accountInfo.isVip = 1;
    }
}
