/*
 * Runs email sign-in or registration against the login SDK, with the mode fixed by the
 * constructor, which also sets the login-type value to 108 or 109. login stores the activity and
 * callback, then hands the account to startLogin. doLogin reads the init SID from LoginDataHelper
 * and calls cmLoginWithExtra or cmRegistWithExtra. It turns the reply or the SDK exception into a
 * result code, records the active address through saveActiveAccount, and then passes everything to
 * handleLoginResult. sendResetMail works only for the LOGIN type: it runs on its own thread and
 * reports 1, 12009 or 2 to its callback, while state is shared through the email_active_* prefs
 * and LoginDataHelper's SID and session data.
 */
package com.cmcm.user.login.presenter.email;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alterel.sdk.cmloginsdkjar.CmLoginSdkException;
import com.alterel.sdk.cmloginsdkjar.model.CmProxyLogin;
import com.alterel.sdk.cmloginsdkjar.model.CmRawObject;
import com.alterel.sdk.cmloginsdkjar.sdk.usermanager.UserManagerImpl;
import com.cm.crash.RuntimeCheck;
import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.util.LoginDataHelper;
import com.ralviria.recordlib.service.util.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailLoginRunner extends ILoginRunner {

    /**
     * Chooses which SDK call doLogin makes and which loginType value the constructor assigns.
     */
    public enum EMAIL_TYPE {
        LOGIN,
        REGISTER
    }

    private Activity activity = null;
    private EMAIL_TYPE emailType = null;
    static final String TAG = EmailLoginRunner.class.getCanonicalName();

    /**
     * REGISTER maps to 109 and anything else, including null, maps to 108; m3PartyLogin is cleared
     * in both cases.
     */
    public EmailLoginRunner(EMAIL_TYPE type) {
        super();
        loginType.m3PartyLogin = false;
        this.emailType = type;
        if (this.emailType == EMAIL_TYPE.REGISTER) {
            loginType.value = 109;
        } else {
            loginType.value = 108;
        }
    }

    @Override
    public final void login(Activity activity, AccountInfo ai, AsyncActionCallback asyncActionCallback) {
        // Both fields are set before startLogin runs, so they already hold this call's values when
        // it proceeds.
        this.activity = activity;
        callback = asyncActionCallback;
        startLogin(ai);
    }

    @Override
    public final void relogin(Context context) {
        logout();
    }

    @Override
    public final void doLogin(AccountInfo ai) {
        // A null account returns silently, so handleLoginResult is not reached and nothing is
        // reported from here.
        if (ai == null)
            return;

        // The SID is refreshed only in the main process and only when LoginDataHelper flags it;
        // other processes use whatever SID is held.
        if (RuntimeCheck.isMainProcess() && LoginDataHelper.getInstance().needRefreshSid() == true) LoginDataHelper.refreshSid();

        String account = ai.email;
        String password = ai.mPassword;
        String refreshCode = ai.mRefreshCode;
        ai.loginType = getLoginType();

        CmRawObject raw = null;
        // -1 remains the code when sid is null or no raw object comes back, so handleLoginResult
        // then receives -1 with a null raw.
        int resultCode = -1;

        final String simpleName = this.getClass().getSimpleName();

        // Set to 109 for register and 108 for login, matching the constructor values, and passed
        // on to handleLoginResult.
        int loginTypeEnum = 0;
        /** 获取 SID */
        LoginDataHelper.LoginInitSid sid = null;

        // Fetched once, after the optional refresh; a null sid skips the SDK call in either
        // branch.
        sid = LoginDataHelper.getInstance().getLoginInitSid();
        if (this.emailType == EMAIL_TYPE.REGISTER) {
            String loginOrRegisterCode = ai.mLoginOrRegisterCode;
            loginTypeEnum = 109;

            try {
                if (null != sid) {
                    // Registration uses the registerSid pair and adds the verification code from
                    // mLoginOrRegisterCode to the login inputs.
                    raw = UserManagerImpl.getInstance(BloodEyeApplication.getInstance()).cmRegistWithExtra(
                            sid.registerSid, sid.registerSidKey, account, password, refreshCode,
                            loginOrRegisterCode, LoginDataHelper.getExtraInfo(), LoginDataHelper.getClientId());
                }
                if (null != raw) {
                    resultCode = raw.getRet();
                }
            } catch (CmLoginSdkException e) {
                e.printStackTrace();

                LogHelper.d(TAG, "Register Result : -1, Raw : " + raw
                        + ", Account : " + getAccountDescription(ai));

                // A nonzero SDK error code replaces -1; a zero code leaves -1 in place.
                if (e.getExceptionRet() != 0) {
                    resultCode = e.getExceptionRet();
                }

                // The held SID is reset on any SDK failure before the error is logged.
                LoginDataHelper.getInstance().resetSid();
                logLoginError(ai, e);
            }

            // Print register result.
            LogHelper.d(TAG, "Register Result : " + resultCode + ", Raw : " + raw
                    + ", Account : " + getAccountDescription(ai));

            // Save the active address depending on the result.
            EmailLoginRunner.saveActiveAccount(raw, resultCode, account);

        } else {
            loginTypeEnum = 108;

            try {
                if (null != sid) {
                    // Login uses the loginSid pair and takes no verification code.
                    raw = UserManagerImpl.getInstance(BloodEyeApplication.getInstance().getApplicationContext()).cmLoginWithExtra(
                            sid.loginSid, sid.loginSidKey, account, password, refreshCode,
                            LoginDataHelper.getExtraInfo(), LoginDataHelper.getClientId());
                }
                if (null != raw) {
                    resultCode = raw.getRet();
                }
            } catch (CmLoginSdkException e) {
                e.printStackTrace();

                LogHelper.d(TAG, "Login Result : -1 " + this.getClass().getSimpleName()
                        + ", Account : " + getAccountDescription(ai));

                if (e.getExceptionRet() != 0) {
                    resultCode = e.getExceptionRet();
                }

                LoginDataHelper.getInstance().resetSid();
                logLoginError(ai, e);
            }

            // Print login result.
            LogHelper.d(TAG, "Login Result : " + resultCode + ", Raw : " + raw
                    + ", Account : " + getAccountDescription(ai));

            // Save the active address depending on the result.
            EmailLoginRunner.saveActiveAccount(raw, resultCode, account);
        }

        // Both branches meet here, and raw may still be null.
        handleLoginResult(raw, loginTypeEnum, resultCode, ai, account);
    }

    /**
     * Empties the stored address and password and sets the status to 1, the same status
     * saveActiveAccount writes on code 1.
     */
    public static void clearActiveAccount() {
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref(
                "email_active_address", "");
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref(
                "email_active_password", "");
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setIntPref(
                "email_active_status", 1);
    }

    private static void saveActiveAccount(CmRawObject raw, int resultCode,
                                          String account) {
        if (resultCode == 1) {

            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref(
                    "email_active_address", account);

            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setIntPref(
                    "email_active_status", 1);

        } else if (resultCode == 4051) {

            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref(
                    "email_active_address", account);

            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setIntPref(
                    "email_active_status", 0);

            if (raw != null) {
                // For code 4051 the response data is read as CmProxyLogin to get the sid.
                CmProxyLogin result = raw.getData().cast(CmProxyLogin.class);

                final JSONObject object = new JSONObject();
                // A JSONException only skips the remaining puts; the partly filled object is still
                // saved as session data.
                try {
                    object.put("sid", result.getSid());
                    object.put("sso_token", "email_verify");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // 保存 Login 信息
                LoginDataHelper.getInstance().setSessionData(object.toString());
            }
        }
    }

    /**
     * A REGISTER runner does nothing here and never invokes the callback; mailType is forwarded to
     * cmSendMail unchanged.
     */
    public final void sendResetMail(final String account,
                                    final int mailType,
                                    final AsyncActionCallback callback) {
        if (emailType == EMAIL_TYPE.LOGIN) {
            // The SDK call runs off the caller's thread, so the callback fires on this new thread.
            new Thread() {
                @Override
                public void run() {
                    if (RuntimeCheck.isMainProcess() && LoginDataHelper.getInstance().needRefreshSid() == true)
                        LoginDataHelper.refreshSid();

                    CmRawObject raw = null;
                    int resultCode = -1;
                    /** 获取 SID */
                    LoginDataHelper.LoginInitSid sid = LoginDataHelper.getInstance().getLoginInitSid();

                    /** 获取 cmloginId */
                    LoginDataHelper.LoginInfo loginData = LoginDataHelper.getInstance().getLoginInfo();
                    // cmLoginId holds the sid from the stored login info, or null when there is
                    // none.
                    String cmLoginId = null;
                    if (null != loginData) {
                        cmLoginId = loginData.sid;
                    }

                    // An empty account or a null SID reports 2 without calling the SDK.
                    if (!TextUtils.isEmpty(account) && sid != null) {
                        try {
                            raw = UserManagerImpl.getInstance(BloodEyeApplication.getInstance().getApplicationContext()).cmSendMail(
                                    sid.loginSid, sid.loginSidKey, cmLoginId, mailType, 0, account,
                                    LoginDataHelper.getExtraInfo(), LoginDataHelper.getClientId());
                            if (null != raw) {
                                resultCode = raw.getRet();
                            }
                        } catch (CmLoginSdkException e) {
                            e.printStackTrace();
                            // Unlike doLogin, the exception code is taken even when it is 0.
                            resultCode = e.getExceptionRet();

                            LogHelper.d(TAG, "Reset Password Result : " + resultCode + " " + getClass().getSimpleName()
                                    + ", Account : " + account + ", Type : " + mailType);

                            LoginDataHelper.getInstance().resetSid();
                        }

                        LogHelper.d(TAG, "Reset Password Result : " + resultCode + " " + getClass().getSimpleName()
                                + ", Account : " + account + ", Type : " + mailType);

                        // Only 1 and 12009 pass through with raw; every other code, including -1,
                        // collapses to 2 with null data.
                        if (resultCode == 1) {
                            callback.onResult(1, raw);

                        } else if (resultCode == 12009) {
                            callback.onResult(12009, raw);

                        } else {
                            callback.onResult(2, null);
                        }
                    } else {
                        callback.onResult(2, null);
                    }
                }
            }.start();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
