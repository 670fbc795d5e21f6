/*
 * Base for the bind presenters. Subclasses handle the activity result and start flow, and
 * bindThirdParty routes one social account bind by its snsName. Four SocialConst network names log
 * in through the login SDK's third-party call, each with its own fixed open-id string. Phone logs
 * in with an SMS code and gets an SSO token, Email is reported directly, and any other name fails.
 * Each outcome reaches the shared callback field: 3 when work starts, 2 on failure, and otherwise
 * whatever SnsBindPresenter.reportBind reports. The SDK paths run on a new thread, so their
 * callbacks arrive off the calling thread.
 */
package com.cmcm.user.account.social.presenter;

import android.content.Intent;

import com.alterel.sdk.cmloginsdkjar.CmLoginSdkException;
import com.alterel.sdk.cmloginsdkjar.model.CmProxyLogin;
import com.alterel.sdk.cmloginsdkjar.model.CmRawObject;
import com.alterel.sdk.cmloginsdkjar.sdk.usermanager.UserManagerImpl;
import com.cm.crash.RuntimeCheck;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;
import com.cmcm.user.login.presenter.util.LoginDataHelper;

public abstract class IBindPresenter {
    /**
     * Must be set before bindThirdParty is called; while it is null that method does nothing and
     * reports nothing.
     */
    public AsyncActionCallback callback;

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void start4();

    /**
     * bo and bo.snsName must be non-null, since snsName is compared before any check. nickName is
     * used only on the third-party path, and phone and code only on the Phone path.
     */
    public final void bindThirdParty(final SnsAccountBO bo, final String nickName, final String phone, final String code) {
        String OPENID = null;
        if (this.callback != null) {
            // Email is reported directly; every other type logs in through the SDK first.
            boolean bSdkLogin = true;
            boolean bPhoneBind = false;
            if (bo.snsName.equals(SocialConst.SnsName.Instagram.name)) {
                OPENID = "29";
            } else if (bo.snsName.equals(SocialConst.SnsName.Twitter.name)) {
                OPENID = "30";
            } else if (bo.snsName.equals(SocialConst.SnsName.YouTube.name)) {
                OPENID = "28";
            } else if (bo.snsName.equals(SocialConst.SnsName.Facebook.name)) {
                OPENID = "31";
            } else if (bo.snsName.equals(SocialConst.SnsName.Phone.name)) {
                bPhoneBind = true;
            } else if (!bo.snsName.equals("Email")) {
                // An unsupported name fails at once with 2, without the preceding 3.
                this.callback.onResult(2, null);
                return;
            } else {
                bSdkLogin = false;
            }
            // Every supported name gets this start signal before any login or report is attempted.
            this.callback.onResult(3, null);
            if (bPhoneBind) {
                new Thread() {
                    @Override
                    public final void run() {
                        CmRawObject rawObject = null;
                        int exceptionCode = -1;
                        // The session id is refreshed only in the main process and only when
                        // LoginDataHelper says it is due. In other processes the stored sid is
                        // used as is.
                        if (RuntimeCheck.isMainProcess() && LoginDataHelper.getInstance().needRefreshSid()) {
                            LoginDataHelper.getInstance();
                            LoginDataHelper.refreshSid();
                        }
                        LoginDataHelper.LoginInitSid sid = LoginDataHelper.getInstance().getLoginInitSid();
                        try {
                            // With no sid, rawObject stays null and exceptionCode stays -1, so the
                            // bind fails below.
                            if (sid != null) {
                                UserManagerImpl instance = UserManagerImpl.getInstance(BloodEyeApplication.getInstance().getApplicationContext());
                                String loginSid = sid.loginSid;
                                String loginSidKey = sid.loginSidKey;
                                String phoneNumber = phone;
                                String verifyCode = code;
                                LoginDataHelper.getInstance();
                                String clientVersion = LoginDataHelper.getClientVersion();
                                LoginDataHelper.getInstance();
                                rawObject = instance.cmLoginWithIdentifyingCode(loginSid, loginSidKey, phoneNumber, verifyCode, "", clientVersion, LoginDataHelper.getClientChannel());
                            }
                            if (rawObject != null) {
                                exceptionCode = rawObject.getRet();
                            }
                        } catch (CmLoginSdkException e) {
                            e.printStackTrace();
                            // An SDK failure clears the stored sid and keeps the SDK's own error
                            // code for the callback.
                            LoginDataHelper.getInstance().resetSid();
                            exceptionCode = e.getExceptionRet();
                        }
                        if (exceptionCode == 1) {
                            // Code 1 from the SDK means the login succeeded. The SSO token then
                            // overwrites bo.snsAccessToken in place, so the caller's object
                            // changes too.
                            CmProxyLogin proxyLogin = rawObject.getData().cast(CmProxyLogin.class);
                            bo.snsAccessToken = proxyLogin.getSsoToken();
                            SnsBindPresenter instance2 = SnsBindPresenter.getInstance();
                            try {
                                // A copy of the current account is reported. With no current
                                // account the chain throws NullPointerException, which becomes
                                // failure 2.
                                instance2.reportBind(AccountManager.getInstance().getCurrentAccount().copy(), bo, IBindPresenter.this.callback);
                                return;
                            } catch (NullPointerException e2) {
                                IBindPresenter.this.callback.onResult(2, null);
                                return;
                            }
                        }
                        // Unlike the third-party path, the phone path hands the SDK result code to
                        // the callback, for example -1 when there was no sid.
                        IBindPresenter.this.callback.onResult(2, exceptionCode);
                    }
                }.start();
            } else if (bSdkLogin) {
                // OPENID is reassigned above, so the anonymous thread class needs this final copy
                // to capture it.
                final String finalOpenId = OPENID;
                new Thread() {
                    @Override
                    public final void run() {
                        CmRawObject rawObject = null;
                        int exceptionCode = -1;
                        if (RuntimeCheck.isMainProcess() && LoginDataHelper.getInstance().needRefreshSid()) {
                            LoginDataHelper.getInstance();
                            LoginDataHelper.refreshSid();
                        }
                        LoginDataHelper.LoginInitSid sid = LoginDataHelper.getInstance().getLoginInitSid();
                        try {
                            if (sid != null) {
                                UserManagerImpl instance = UserManagerImpl.getInstance(BloodEyeApplication.getInstance().getApplicationContext());
                                LoginDataHelper.getInstance();
                                String clientVersion = LoginDataHelper.getClientVersion();
                                LoginDataHelper.getInstance();
                                rawObject = instance.thirdPartyLogin(sid.thirdPartySid, sid.thirdPartySidKey, nickName, "", finalOpenId, true, clientVersion, LoginDataHelper.getClientChannel());
                            }
                            if (rawObject != null) {
                                exceptionCode = rawObject.getRet();
                            }
                        } catch (CmLoginSdkException e) {
                            e.printStackTrace();
                            LoginDataHelper.getInstance().resetSid();
                            exceptionCode = e.getExceptionRet();
                        }
                        if (exceptionCode == 1) {
                            SnsBindPresenter instance2 = SnsBindPresenter.getInstance();
                            try {
                                instance2.reportBind(AccountManager.getInstance().getCurrentAccount().copy(), bo, IBindPresenter.this.callback);
                                return;
                            } catch (NullPointerException e2) {
                            }
                        }
                        IBindPresenter.this.callback.onResult(2, null);
                    }
                }.start();
            } else {
                // Email skips the SDK and reports on the calling thread.
                SnsBindPresenter instance = SnsBindPresenter.getInstance();
                try {
                    instance.reportBind(AccountManager.getInstance().getCurrentAccount().copy(), bo, this.callback);
                } catch (NullPointerException e) {
                    this.callback.onResult(2, null);
                }
            }
        }
    }

    /**
     * Sends a "shorts_connected" tracer event carrying kid and, as type1, the operation type.
     */
    public static void reportShortsConnected(int kid, int optType) {
        new BaseTracerImpl("shorts_connected").set("kid", kid).set("type1", optType).report();
    }
}
