/*
 * Login runner of type 105, flagged as a third-party login. login() answers at once through the
 * callback, and doLogin() sends the stored token and refresh code together with the third-party
 * sid pair, client id and extra info to the login SDK, then hands the outcome to
 * handleLoginResult.
 */
package com.cmcm.user.login.presenter.instagram;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alterel.sdk.cmloginsdkjar.CmLoginSdkException;
import com.alterel.sdk.cmloginsdkjar.model.CmRawObject;
import com.alterel.sdk.cmloginsdkjar.sdk.usermanager.UserManagerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.util.LoginDataHelper;

/**
 * Login runner for Instagram (type 105). Instagram's authorization is a sign-in service that no one answers here, so
 * the sign-in refuses: the caller gets code 2 with "00001", as for a refused Twitter authorization, and no dialog
 * opens. doLogin exchanges an Instagram token with the login SDK.
 */
public class InstagramLoginRunner extends ILoginRunner {

    public InstagramLoginRunner() {
        loginType.value = 105;
        loginType.m3PartyLogin = true;
    }

    @Override
    public final void login(Activity activity, AccountInfo accountInfo, AsyncActionCallback callback) {
        this.callback = callback;
        // Reported synchronously, inside the login() call, so the caller's callback runs before
        // login() returns.
        callback.onResult(2, "00001");
    }

    @Override
    public final void doLogin(AccountInfo accountInfo) {
        // Stays -1 when there is no sid pair or the SDK returns no object.
        int result = -1;
        CmRawObject cmRawObject = null;
        try {
            LoginDataHelper.LoginInitSid sid = LoginDataHelper.getInstance().getLoginInitSid();
            // The SDK is called only when sid pairs have been set, through
            // LoginDataHelper.refreshSid.
            if (sid != null) {
                cmRawObject = UserManagerImpl.getInstance(BloodEyeApplication.getInstance().getApplicationContext())
                        .instagramLoginWithExtra(sid.thirdPartySid, sid.thirdPartySidKey, accountInfo.innerToken,
                                accountInfo.mRefreshCode, LoginDataHelper.getExtraInfo(), LoginDataHelper.getClientId());
            }
            if (cmRawObject != null) {
                result = cmRawObject.getRet();
            }
        } catch (CmLoginSdkException e) {
            // Clearing the sid pairs makes needRefreshSid() true again, so they are set anew
            // before the next attempt.
            LoginDataHelper.getInstance().resetSid();
            e.printStackTrace();
            result = e.getExceptionRet();
            logLoginError(accountInfo, e);
        }
        // Runs on every path, including errors, with the result code from above.
        handleLoginResult(cmRawObject, 105, result, accountInfo, "");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public final void relogin(Context context) {
        // A re-login of this type only logs out.
        logout();
    }
}
