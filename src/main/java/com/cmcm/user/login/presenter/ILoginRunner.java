/*
 * Runs the shared login flow that concrete runners extend. A runner is built for a numeric
 * login-type code. It either queues an app-login HTTP message or, when LoginManager.remapLoginType
 * is set, refreshes the session id and host IP list on a worker thread and calls doLogin. Results
 * pass through createLoginCallback or handleLoginResult into onLoginSuccess, which stores the
 * account, rebuilds the social-account rows and reconnects messaging; failures reach the caller's
 * callback as code 2. A new account (code 4) needs an extra save-user-info request. Phone logins
 * wait in pendingInfo/pendingStep for a sliding-block result.
 */
package com.cmcm.user.login.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.alterel.sdk.cmloginsdkjar.CmLoginSdkException;
import com.alterel.sdk.cmloginsdkjar.Request;
import com.alterel.sdk.cmloginsdkjar.Settings;
import com.alterel.sdk.cmloginsdkjar.model.CmProxyLogin;
import com.alterel.sdk.cmloginsdkjar.model.CmRawObject;
import com.alterel.sdk.cmloginsdkjar.sdk.usermanager.UserManagerImpl;
import com.cm.common.http.HttpManager;
import com.cm.common.http.HttpMsg;
import com.cm.common.run.MainThreadHandler;
import com.cm.crash.RuntimeCheck;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.letter.util.ConnectionManager;
import com.cmcm.user.TencentTokenManager;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.account.social.model.db.DBSnsAcManager;
import com.cmcm.user.account.social.model.db.DBSnsAcPo;
import com.cmcm.user.account.social.presenter.SnsBindPresenter;
import com.cmcm.user.account.social.presenter.SnsBindResultCallback;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;
import com.cmcm.user.login.model.LoginManager;
import com.cmcm.user.login.model.bean.SlidingBlockVerifyBean;
import com.cmcm.user.login.presenter.instagram.InstagramUtil;
import com.cmcm.user.login.presenter.phone.PhoneLoginRunner;
import com.cmcm.user.login.presenter.session.SessionLoginRunner;
import com.cmcm.user.login.presenter.util.LoginDataHelper;
import com.cmcm.user.login.presenter.util.LoginRunnerGenerator;
import com.cmcm.user.login.presenter.util.UploadAvatarAsyncTask;
import com.cmcm.util.AccountUtil;
import com.cmcm.util.NetworkUtil;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;
import com.ralviria.recordlib.service.util.LogHelper;
import com.torrovex.cmvideo.chat.cmim.CMIMDelegate;
import com.torrovex.db.DBInstanceController;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ILoginRunner {
    static final String TAG = ILoginRunner.class.getCanonicalName();
    public static SnsAccountBO snsAccount;
    /**
     * Receives 3 when startLogin begins, 1 with the AccountInfo on success, and 2 on failure.
     * startLogin and notifyResult call it without a null check, so it must be set first.
     */
    public AsyncActionCallback callback;
    /**
     * Counts failures whose cause is UnknownHostException in logLoginError. needDnsRetry is set
     * only for the first two of them.
     */
    private int dnsFailCount = 0;
    private boolean needDnsRetry = false;
    /**
     * Holds the account parked for a phone login until onSlidingBlockVerified. pendingStep 4 means
     * a save-user-info request is still to be sent, 1 means login already succeeded, and 0 means
     * nothing is pending.
     */
    private AccountInfo pendingInfo;
    private int pendingStep = 0;
    /**
     * Starts as 100 (GUEST_MODE). getAccountDescription and checkAccountExist branch on this
     * runner's type, not on the account's own type.
     */
    protected LOGIN_TYPE loginType = new LOGIN_TYPE(100);
    /**
     * Reset by startLogin and sendLoginRequest. Every elapsed time in the trace reports is now
     * minus this value.
     */
    public long loginStartTime = 0;

    /**
     * Carries the integer login-type code together with the third-party flag. It is parcelled as
     * the int followed by one byte, and the Parcel constructor reads them back in that same order.
     */
    public static class LOGIN_TYPE implements Parcelable {
        public static final Creator<LOGIN_TYPE> CREATOR = new Creator<LOGIN_TYPE>() {
            public LOGIN_TYPE createFromParcel(Parcel source) {
                return new LOGIN_TYPE(source);
            }

            public LOGIN_TYPE[] newArray(int size) {
                return new LOGIN_TYPE[size];
            }
        };
        public static final int EMAIL = 108;
        public static final int EMAIL_REGISTER = 109;
        public static final int FACEBOOK = 101;
        public static final int GPLUS = 102;
        public static final int GUEST_MODE = 100;
        public static final int INSTAGRAM = 105;
        public static final int LINE = 110;
        public static final int PHONE = 104;
        public static final int PHONE_CODE = 111;
        public static final int PHONE_REGISTER = 106;
        public static final int PHONE_VERIFICATION_LOGIN = 107;
        public static final int TWITTER = 103;
        public static final int WECHAT = 112;
        /**
         * Set by onLoginSuccess, and forced true by buildSaveUserInfoMessage.
         */
        public boolean m3PartyLogin = false;
        public int value;

        public LOGIN_TYPE(int type) {
            this.value = type;
        }

        /**
         * Returns null for a null or empty string. "104" yields a PHONE type, and a non-numeric
         * string throws NumberFormatException from Integer.parseInt.
         */
        public static LOGIN_TYPE fromString(String type) {
            LOGIN_TYPE t = null;
            if (!TextUtils.isEmpty(type)) {
                t = new LOGIN_TYPE(Integer.parseInt(type));
            }
            return t;
        }

        /**
         * Copies both fields, so changing m3PartyLogin on the copy leaves the original unchanged.
         */
        public LOGIN_TYPE copy() {
            LOGIN_TYPE type = new LOGIN_TYPE(this.value);
            type.m3PartyLogin = this.m3PartyLogin;
            return type;
        }

        public int describeContents() {
            return 0;
        }

        /**
         * The flag is written as byte 1 for true and 0 for false, after the int value.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.value);
            byte byteVal = (byte) 0;
            if (this.m3PartyLogin) {
                byteVal = (byte) 1;
            }
            dest.writeByte(byteVal);
        }

        protected LOGIN_TYPE(Parcel in) {
            this.value = in.readInt();
            // Any non-zero byte reads back as true.
            this.m3PartyLogin = in.readByte() != (byte) 0;
        }

        /**
         * Returns the result of copy() rather than calling super.clone, so it never actually
         * throws CloneNotSupportedException.
         */
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }
    }

    /**
     * Posted on the default EventBus by logout. It carries AccountManager's uid, read before the
     * switch to guest.
     */
    public static class LogoutMsg {
        public String sessionId;

        public LogoutMsg(String session) {
            this.sessionId = session;
        }
    }

    static {
        // Runs once, when the class is loaded, before any runner sends a request.
        Request.setAppVersion("3.6.3");
    }

    public final LOGIN_TYPE getLoginType() {
        return this.loginType;
    }

    /**
     * The returned runner can be null for an unmapped code, which autoLogin checks for.
     */
    public static ILoginRunner createRunner(int loginType) {
        return LoginRunnerGenerator.create(loginType);
    }

    /**
     * Does nothing by default; subclasses override it to observe dialog state.
     */
    public void setDialogStateListener(InstagramUtil.OnDialogStateListener listener) {
    }

    public abstract void login(Activity activity, AccountInfo accountInfo, AsyncActionCallback asyncActionCallback);

    public abstract void relogin(Context context);

    /**
     * Clears the session data and helper state first, so relogin starts without an old session.
     * The stored account must be non-null, because its loginType is dereferenced.
     */
    public static void autoLogin(Context con) {
        AccountInfo accountInfo = AccountManager.getInstance().getCurrentAccount();
        LoginDataHelper.getInstance().setSessionData("");
        LoginDataHelper.getInstance().reset();
        ILoginRunner runner = LoginRunnerGenerator.create(accountInfo.loginType.value);
        // When no runner exists for the stored type, the user is logged out and becomes a guest
        // instead of being re-logged in.
        if (runner != null) {
            runner.relogin(con);
        } else {
            new PhoneLoginRunner(PhoneLoginRunner.PHONE_TYPE.LOGIN);
            logout();
        }
    }

    public abstract void onActivityResult(int requestCode, int resultCode, Intent intent);

    /**
     * Builds the lookup key from the account. Types 104/106/107 use country plus phone, so "44"
     * and "7700900000" become "447700900000". Types 108/109 use the email. For any other type, or
     * a null account, it returns without ever calling callback.
     */
    public final void checkAccountExist(final AccountInfo accountInfo, final AsyncActionCallback callback) {
        if (accountInfo != null) {
            final String account;
            if (this.loginType.value == 104 || this.loginType.value == 106 || this.loginType.value == 107) {
                account = accountInfo.mCountry + accountInfo.mPhone;
            } else if (this.loginType.value == 108 || this.loginType.value == 109) {
                account = accountInfo.email;
            } else {
                return;
            }
            // The SDK call blocks, so it runs on a new thread. The callback is therefore invoked
            // on that thread, not the main thread.
            new Thread() {
                public final void run() {
                    // Stays -1 when no init sid is available or the SDK returns null.
                    int retCode = -1;
                    CmRawObject raw = null;
                    // The sid is refreshed only in the main process, and only when the helper
                    // reports that it is stale.
                    if (RuntimeCheck.isMainProcess() && LoginDataHelper.getInstance().needRefreshSid()) {
                        LoginDataHelper.getInstance();
                        LoginDataHelper.refreshSid();
                    }
                    // Host IPs must be configured before the SDK request is made.
                    ILoginRunner.initIpSettings();
                    try {
                        LoginDataHelper.LoginInitSid initSid = LoginDataHelper.getInstance().getLoginInitSid();
                        if (initSid != null) {
                            raw = UserManagerImpl.getInstance(BloodEyeApplication.getInstance()).cmIsAccountExist(initSid.loginSid, initSid.loginSidKey, account, LoginDataHelper.getExtraInfo(), LoginDataHelper.getClientId());
                            if (raw != null) {
                                retCode = raw.getRet();
                            }
                        }
                        if (!(Settings.getIpAccessable() == Settings.ACCESS_DOMAIN_HOST_STEP)) {
                            ILoginRunner.this.logLoginError(accountInfo, new IOException("Access ok"));
                        }
                        LogHelper.d(ILoginRunner.TAG, "Check Result : " + retCode + ", Raw : " + raw + ", Account : " + account);
                        callback.onResult(retCode, null);
                    } catch (CmLoginSdkException e) {
                        e.printStackTrace();
                        LogHelper.d(ILoginRunner.TAG, "Check Result : " + retCode + ", Raw : " + raw + ", Account : " + account);
                        // The exception's code replaces retCode unless it is 0, in which case -1
                        // is reported.
                        if (e.getExceptionRet() != 0) {
                            retCode = e.getExceptionRet();
                        }
                        // Resets the helper so the next attempt fetches a fresh init sid.
                        LoginDataHelper.getInstance().reset();
                        ILoginRunner.this.logLoginError(accountInfo, e);
                        callback.onResult(retCode, null);
                    }
                }
            }.start();
        }
    }

    /**
     * Queued on HttpManager; the answer arrives asynchronously through callback.
     */
    public static void checkNickNameExist(AccountInfo accountInfo, AsyncActionCallback callback) {
        HttpManager.getInstance().add(new LoginManager.IsNickNameExistMessage(accountInfo, callback));
    }

    /** Sends the user info edited on the edit-info page to the server. */
    public static void commitUserInfo(AccountInfo accountInfo, AsyncActionCallback callback) {
        HttpManager.getInstance().add(new LoginManager.SaveUserInfoMessage(accountInfo, callback));
    }

    /**
     * The LogoutMsg is posted before switchToGuest, so it carries the uid of the account being
     * left. The remaining steps then clear the token, session, connection and messaging state.
     */
    protected static void logout() {
        EventBus.getDefault().post(new LogoutMsg(AccountManager.getInstance().getUid()));
        AccountManager.getInstance().switchToGuest();
        SessionManager.getInstance().setToken("");
        LoginDataHelper.getInstance().setSessionData("");
        ConnectionManager.getInstance().disconnect(BloodEyeApplication.getInstance());
        LoginDataHelper.getInstance().reset();
        CMIMDelegate.getInstance().logout();
        // Clears the stored tokens for both instances, 1 and 2.
        TencentTokenManager.getInstance(1).setToken((String) null);
        TencentTokenManager.getInstance(2).setToken((String) null);
    }

    /**
     * Called for phone logins (type 104) after the account is parked. The default does nothing.
     */
    protected void onPhoneVerify(AccountInfo accountInfo) {
    }

    /**
     * Finishes every successful path. It marks third-party types, clears stored email-activation
     * data, stores the account, starts an optional avatar upload, and notifies the callback with
     * 1. It then rebuilds the social rows and reconnects the connection and messaging.
     */
    protected final void onLoginSuccess(AccountInfo resultInfo) {
        // Codes 101, 102, 103, 105, 110 and 112 count as third-party; every other code clears the
        // flag.
        if (resultInfo.loginType.value == 101 || resultInfo.loginType.value == 105 || resultInfo.loginType.value == 103 || resultInfo.loginType.value == 102 || resultInfo.loginType.value == 110 || resultInfo.loginType.value == 112) {
            resultInfo.loginType.m3PartyLogin = true;
        } else {
            resultInfo.loginType.m3PartyLogin = false;
        }
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref("email_active_address", "");
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref("email_active_password", "");
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setIntPref("email_active_status", 1);
        // The account is stored before callback.onResult, so listeners can already read it from
        // AccountManager.
        AccountManager.getInstance().setAccountInfo(resultInfo);
        if (resultInfo.loginType.m3PartyLogin) {
            // third_reg_head is written by buildSaveUserInfoMessage. The upload runs only for a
            // third-party login with a non-empty stored head image.
            final String thirdRegHead = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getThirdRegHead();
            if (!TextUtils.isEmpty(thirdRegHead)) {
                MainThreadHandler.post(new Runnable() {
                    public final void run() {
                        // Clears the static uploading flag before starting the new upload on the
                        // main thread.
                        UploadAvatarAsyncTask.sUploading = false;
                        new UploadAvatarAsyncTask().upload(thirdRegHead);
                    }
                });
            }
        }
        if (this.callback != null) {
            this.callback.onResult(1, resultInfo);
        }
        final SnsBindPresenter bindPres = SnsBindPresenter.getInstance();
        DBSnsAcManager snsMgr = DBInstanceController.getSnsAcManager();
        // Deletes every stored social row and reloads the list. Only when it comes back null or
        // empty are six placeholder rows written, for sns types 0 through 5, each with the current
        // uid and empty fields.
        ArrayList<DBSnsAcPo> snsArray = snsMgr.loadAccounts();
        if (snsArray != null) {
            for (int i = 0; i < snsArray.size(); i++) {
                snsMgr.deleteAccount(snsArray.get(i));
            }
        }
        snsArray = snsMgr.loadAccounts();
        if (snsArray == null || snsArray.size() == 0) {
            String uid = AccountManager.getInstance().getCurrentAccount().uid;
            for (int snsType = 0; snsType < 6; snsType++) {
                DBSnsAcPo snsPo = new DBSnsAcPo(SocialConst.getSnsName(snsType), uid, "", "", "", "", "", "");
                snsMgr.saveAccount(snsPo);
            }
        }
        // A copy of the account is handed to refreshBindInfo and to SnsBindResultCallback, which
        // reports the login's own account as bound once the bind list arrives.
        final AccountInfo accountInfo = AccountManager.getInstance().getCurrentAccount().copy();
        bindPres.refreshBindInfo(accountInfo, new SnsBindResultCallback(bindPres, accountInfo));
        // Disconnects before connecting, so the connection is re-established for the account just
        // stored.
        ConnectionManager.getInstance().disconnect(BloodEyeApplication.getInstance());
        ConnectionManager.getInstance().connect();
        CMIMDelegate.getInstance().login();
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref("login_complete_once", true);
    }

    /**
     * Stamps the start time and queues the message from buildLoginMessage. This happens whether or
     * not remapLoginType is set.
     */
    protected final void sendLoginRequest(AccountInfo accountInfo) {
        this.loginStartTime = System.currentTimeMillis();
        HttpMsg msg;
        if (LoginManager.remapLoginType) {
            msg = buildLoginMessage(accountInfo);
            HttpManager.getInstance().add(msg);
            return;
        }
        msg = buildLoginMessage(accountInfo);
        HttpManager.getInstance().add(msg);
    }

    /**
     * Copies this runner's type onto info and reports 3 to the callback. With remapLoginType set,
     * doLogin runs synchronously on a new thread after the sid refresh and IP setup. Otherwise the
     * app-login HTTP message is queued with createLoginCallback.
     */
    public final void startLogin(final AccountInfo info) {
        this.loginStartTime = System.currentTimeMillis();
        info.loginType = this.loginType;
        this.callback.onResult(3, null);
        if (LoginManager.remapLoginType) {
            new Thread(new Runnable() {
                public void run() {
                    if (RuntimeCheck.isMainProcess() && LoginDataHelper.getInstance().needRefreshSid()) {
                        LoginDataHelper.getInstance();
                        LoginDataHelper.refreshSid();
                    }
                    ILoginRunner.initIpSettings();
                    ILoginRunner.this.doLogin(info);
                    LogHelper.d(ILoginRunner.TAG, "CM login time consume : " + (System.currentTimeMillis() - ILoginRunner.this.loginStartTime));
                }
            }).start();
        } else {
            HttpMsg msg = buildLoginMessage(info);
            HttpManager.getInstance().add(msg);
        }
    }

    /**
     * Called on the worker thread started by startLogin.
     */
    protected abstract void doLogin(AccountInfo accountInfo);

    /**
     * Decides the outcome of an SDK login. A null raw reports the given result as a failure. A ret
     * other than 1 also fails. On ret 1 the sid and sso_token are stored as session data, success
     * is traced, and retryLogin follows up. step is passed to LoginDataHelper.saveCaptcha.
     */
    protected final void handleLoginResult(CmRawObject raw, int step, int result, AccountInfo accountInfo, String errMsg) {
        if (!(Settings.getIpAccessable() == Settings.ACCESS_DOMAIN_HOST_STEP)) {
            logLoginError(accountInfo, new IOException("access ok"));
        }
        int currLoginType = AccountInfo.getLoginSource(accountInfo);
        int retCode = result;
        if (raw == null) {
            reportLoginTrace(retCode, currLoginType, System.currentTimeMillis() - this.loginStartTime, errMsg, 1);
            notifyResult(retCode, raw);
            return;
        }
        try {
            // The server's ret overrides the result argument from here on, including in the catch
            // block.
            retCode = raw.getRet();
            String info = "login result :  " + retCode + ", Account : " + getAccountDescription(accountInfo);
            LogHelper.d(TAG, info);
            CmProxyLogin userInfo = raw.getData().cast(CmProxyLogin.class);
            String dataForSDK = userInfo.getCaptcha();
            // The captcha is saved for every parsed response, before ret is checked.
            LoginDataHelper.saveCaptcha(dataForSDK, step);
            JSONObject tempJson;
            String jsonInfo;
            if (retCode != 1) {
                reportLoginTrace(retCode, currLoginType, System.currentTimeMillis() - this.loginStartTime, errMsg, 1);
                notifyResult(retCode, raw);
                return;
            }
            String ssoToken = userInfo.getSsoToken();
            // Set on the account before the session JSON is built.
            accountInfo.innerToken = ssoToken;
            // session credentials are not written to the log
            info = "sid : " + (userInfo.getSid() != null ? "[redacted]" : "null") + ", sso_token : " + (ssoToken != null ? "[redacted]" : "null");
            LogHelper.d(TAG, info);
            tempJson = new JSONObject();
            // If put throws, tempJson may be missing keys but is still stored below.
            try {
                tempJson.put("sid", userInfo.getSid());
                tempJson.put("sso_token", ssoToken);
            } catch (JSONException e) {
                e.printStackTrace();
                info = "login info parse error : " + e.getMessage();
                LogHelper.d(TAG, info);
            }
            jsonInfo = "login json : [redacted]";
            LogHelper.d(TAG, jsonInfo);
            LoginDataHelper.getInstance().setSessionData(tempJson.toString());
            // The trace records code 2 for a missing session, while the callback still receives
            // failure code 2 through notifyResult.
            if (LoginDataHelper.getInstance().getSessionData() == null) {
                reportLoginTrace(2, currLoginType, System.currentTimeMillis() - this.loginStartTime, errMsg, 1);
                notifyResult(retCode, raw);
                return;
            }
            reportLoginTrace(1, currLoginType, System.currentTimeMillis() - this.loginStartTime, errMsg, 1);
            // Success here does not finish the login. By default retryLogin queues the app-login
            // message, whose callback calls onLoginSuccess.
            retryLogin(accountInfo, raw);
        } catch (Exception e2) {
            e2.printStackTrace();
            reportLoginTrace(retCode, currLoginType, System.currentTimeMillis() - this.loginStartTime, errMsg, 1);
            notifyResult(retCode, raw);
            logLoginError(accountInfo, e2);
        }
    }

    /**
     * Subclasses may override this. The default wires the reply to createLoginCallback for the
     * same account.
     */
    protected HttpMsg buildLoginMessage(AccountInfo info) {
        return new LoginManager.AppLoginMessage(info, false, createLoginCallback(info));
    }

    /**
     * Used when the login reports a new account (code 4). It marks the account third-party and
     * stores headImgUrl under third_reg_head, which onLoginSuccess reads to upload the avatar.
     */
    protected final HttpMsg buildSaveUserInfoMessage(final AccountInfo info) {
        info.loginType.m3PartyLogin = true;
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref("third_reg_head", info.headImgUrl);
        return new LoginManager.SaveUserInfoMessage(info, new AsyncActionCallback() {
            public final void onResult(int resultCode, Object objParam) {
                LogHelper.d(ILoginRunner.TAG, "saveUserInfo result : " + resultCode + ", Account : " + ILoginRunner.this.getAccountDescription(info));
                ILoginRunner.reportLoginTrace(resultCode, AccountInfo.getLoginSource(info), System.currentTimeMillis() - ILoginRunner.this.loginStartTime, "", 2);
                // On success it sets is_new_user, reports the registration and finishes through
                // onLoginSuccess. Session runners report source 6 instead of the account's login
                // source.
                if (resultCode == 1) {
                    ServiceConfigManager.getInstance(BloodEyeApplication.getInstance().getApplicationContext()).setBooleanPref("is_new_user", true);
                    AccountInfo resultInfo = (AccountInfo) objParam;
                    // The country is copied from the request for phone accounts.
                    if (resultInfo.loginType.value == 104) {
                        resultInfo.mCountry = info.mCountry;
                    }
                    AccountUtil.reportRegister(resultInfo);
                    ILoginRunner.this.onLoginSuccess(resultInfo);
                    LogHelper.d(ILoginRunner.TAG, "saveUserInfo time consume :" + (System.currentTimeMillis() - ILoginRunner.this.loginStartTime));
                    if (ILoginRunner.this instanceof SessionLoginRunner) {
                        ILoginRunner.reportSessionTrace(1, 6, System.currentTimeMillis() - ILoginRunner.this.loginStartTime);
                        return;
                    } else {
                        ILoginRunner.reportSessionTrace(1, AccountInfo.getLoginSource(resultInfo), System.currentTimeMillis() - ILoginRunner.this.loginStartTime);
                        return;
                    }
                }
                // Session runners report failure with source 6. Other runners build an empty
                // account carrying this runner's type, only to look up its source.
                if (ILoginRunner.this instanceof SessionLoginRunner) {
                    new BaseTracerImpl("shorts_20003").putInt("kid", 2).putLong("k_time", System.currentTimeMillis() - ILoginRunner.this.loginStartTime).putInt("kid2", 6).report();
                } else {
                    AccountInfo account = new AccountInfo();
                    account.loginType = ILoginRunner.this.getLoginType();
                    ILoginRunner.reportSessionTrace(2, AccountInfo.getLoginSource(account), System.currentTimeMillis() - ILoginRunner.this.loginStartTime);
                }
                // Failure is always reported as code 2 with the string "00004".
                ILoginRunner.this.callback.onResult(2, "00004");
            }
        });
    }

    /**
     * Resumes a parked phone login. slip_id and percent are copied into pendingInfo when it
     * exists. The step runs only when both values are non-empty: step 4 sends the save-user-info
     * request, and step 1 finishes the login. With step 0 nothing happens.
     */
    public final void onSlidingBlockVerified(SlidingBlockVerifyBean event) {
        if (this.pendingInfo != null) {
            this.pendingInfo.slip_id = event.getSlipId();
            this.pendingInfo.slipPercent = event.getPercent();
        }
        if (!TextUtils.isEmpty(event.getSlipId()) && !TextUtils.isEmpty(event.getPercent())) {
            // pendingStep is not cleared here. It is reset only when createLoginCallback receives
            // its next result.
            if (this.pendingStep == 4) {
                HttpManager.getInstance().add(buildSaveUserInfoMessage(this.pendingInfo));
            } else if (this.pendingStep == 1) {
                onLoginSuccess(this.pendingInfo);
                reportSessionTrace(1, AccountInfo.getLoginSource(this.pendingInfo), System.currentTimeMillis() - this.loginStartTime);
            }
        }
    }

    /**
     * Handles the app-login reply. 4 means a new account, 1 means an existing account, and any
     * other code fails with "00003".
     */
    protected final AsyncActionCallback createLoginCallback(final AccountInfo info) {
        return new AsyncActionCallback() {
            public final void onResult(int resultCode, Object objParam) {
                LogHelper.d(ILoginRunner.TAG, "appLoginCM result : " + resultCode + ", Account : " + ILoginRunner.this.getAccountDescription(info));
                LogHelper.d("Login", "Result : " + resultCode + " objParam : " + objParam);
                ILoginRunner.reportLoginTrace(resultCode, AccountInfo.getLoginSource(info), System.currentTimeMillis() - ILoginRunner.this.loginStartTime, "", 3);
                // Pending state is cleared on every reply, so verification data from an earlier
                // attempt is never resumed.
                ILoginRunner.this.pendingStep = 0;
                ILoginRunner.this.pendingInfo = null;
                if (resultCode == 4) {
                    // A phone login parks the request account with step 4 and waits for
                    // verification. Other types send the save-user-info request immediately.
                    if (info.loginType.value == 104) {
                        ILoginRunner.this.pendingStep = 4;
                        ILoginRunner.this.pendingInfo = info;
                        ILoginRunner.this.onPhoneVerify(info);
                    } else {
                        HttpManager.getInstance().add(ILoginRunner.this.buildSaveUserInfoMessage(info));
                    }
                    LogHelper.d(ILoginRunner.TAG, "appLoginCM time consume :" + (System.currentTimeMillis() - ILoginRunner.this.loginStartTime));
                } else if (resultCode == 1) {
                    AccountInfo resultInfo = (AccountInfo) objParam;
                    // The country comes from the request for types 104 and 111.
                    if (resultInfo.loginType.value == 104 || resultInfo.loginType.value == 111) {
                        resultInfo.mCountry = info.mCountry;
                    }
                    // This branches on the request's type. Only a 104 request waits for
                    // verification, parked with step 1 and the server's account.
                    if (info.loginType.value == 104) {
                        ILoginRunner.this.pendingStep = 1;
                        ILoginRunner.this.pendingInfo = resultInfo;
                        ILoginRunner.this.onPhoneVerify(info);
                    } else {
                        ILoginRunner.this.onLoginSuccess(resultInfo);
                        if (ILoginRunner.this instanceof SessionLoginRunner) {
                            ILoginRunner.reportSessionTrace(1, 6, System.currentTimeMillis() - ILoginRunner.this.loginStartTime);
                        } else {
                            ILoginRunner.reportSessionTrace(1, AccountInfo.getLoginSource(resultInfo), System.currentTimeMillis() - ILoginRunner.this.loginStartTime);
                        }
                    }
                } else {
                    if (ILoginRunner.this instanceof SessionLoginRunner) {
                        ILoginRunner.reportSessionTrace(2, 6, System.currentTimeMillis() - ILoginRunner.this.loginStartTime);
                    } else {
                        ILoginRunner.reportSessionTrace(2, AccountInfo.getLoginSource(info), System.currentTimeMillis() - ILoginRunner.this.loginStartTime);
                    }
                    ILoginRunner.this.callback.onResult(2, "00003");
                }
            }
        };
    }

    /**
     * Sets the IPs only when none are set yet. The value is split on "&", so "a&b" gives two
     * entries.
     */
    protected static void initIpSettings() {
        if (Settings.getIpsArray() == null) {
            // login host IPs come from cloud config as an "&"-separated list
            String ips;
            ips = CloudConfigExtra.getStringValue(Integer.valueOf(2), "skip", "login_host_ip", "203.0.113.10");
            Settings.setIps(ips.split("&"));
        }
    }

    /**
     * Does nothing for a null account. The message and cause text have "&" removed, and DNS
     * details are added when the cause is UnknownHostException.
     */
    public final void logLoginError(AccountInfo info, Exception e) {
        if (info != null) {
            String err = "";
            try {
                err = e.getMessage() != null ? e.getMessage().replaceAll("&", "") : "";
                String network = "";
                if (e.getCause() != null) {
                    err = err + "  " + e.getCause().toString();
                    err = err.replaceAll("&", "");
                    if (e.getCause() instanceof UnknownHostException) {
                        // Post-increment means counts 0 and 1 set needDnsRetry. The third and
                        // later failures still raise the count but do not set it.
                        if (this.dnsFailCount++ < 2) {
                            this.needDnsRetry = true;
                        }
                        BloodEyeApplication.getInstance().getApplicationContext();
                        network = NetworkUtil.getDnsInfo();
                    }
                }
                LogHelper.d(TAG, "Account : " + getAccountDescription(info) + ", Error : " + err + ", DNS :" + network);
            } catch (Exception e2) {
                LogHelper.d(TAG, "Account : " + getAccountDescription(info) + ", Error : " + err);
            }
            // Logs the current call stack, not the stack of the exception passed in.
            LogHelper.d(TAG, Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * Code 4051 keeps the helper state and session data; every other code clears both. The
     * callback always receives 2 with raw, which may be null.
     */
    private void notifyResult(int resultCode, CmRawObject raw) {
        if (resultCode != 4051) {
            LoginDataHelper.getInstance().reset();
            LoginDataHelper.getInstance().setSessionData("");
        }
        String info = "login result : " + resultCode + " " + getClass().getSimpleName();
        LogHelper.d(TAG, info);
        this.callback.onResult(2, raw);
    }

    /**
     * Subclasses may override this. The default queues the app-login message built for the
     * account.
     */
    protected void retryLogin(AccountInfo accountInfo, CmRawObject raw) {
        HttpManager.getInstance().add(buildLoginMessage(accountInfo));
    }

    /**
     * Uses this runner's type. A runner of type 108 gives the email, phone types give country plus
     * phone, and other types give info's type code, for example "101".
     */
    public final String getAccountDescription(AccountInfo info) {
        if (info == null) {
            return "";
        }
        if (this.loginType.value == 104 || this.loginType.value == 106 || this.loginType.value == 107) {
            return info.mCountry + info.mPhone;
        }
        if (this.loginType.value == 108 || this.loginType.value == 109) {
            return info.email;
        }
        return String.valueOf(info.loginType.value);
    }

    /**
     * Event shorts_20003. kid is 1 for success and 2 for failure; kid2 is the login source, or 6
     * for session runners.
     */
    public static void reportSessionTrace(int kid, int kid2, long time) {
        new BaseTracerImpl("shorts_20003").putInt("kid", kid).putInt("kid2", kid2).putLong("k_time", time).report();
    }

    /**
     * Event shorts_20004. step is 1 from handleLoginResult, 2 from the save-user-info reply, and 3
     * from the app-login reply.
     */
    public static void reportLoginTrace(int kid, int kid2, long time, String con, int step) {
        new BaseTracerImpl("shorts_20004").putInt("kid", kid).putInt("kid2", kid2).putLong("k_time", time).putString("con", con).putInt("k_tstep", step).report();
    }
}
