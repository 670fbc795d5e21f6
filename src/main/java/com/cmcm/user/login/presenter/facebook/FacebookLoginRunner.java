/*
 * Runs Facebook sign-in as third-party login type 101. login stores the caller's callback and
 * builds a FacebookLogin helper. When that helper's callback gets result 1, it stamps the returned
 * AccountInfo with this login type and hands it to startLogin; any other result reports a
 * shorts_20003 tracer event and returns 2 to the caller. doLogin exchanges the token and refresh
 * code for an SDK response using the third-party SID pair and passes it to handleLoginResult.
 */
package com.cmcm.user.login.presenter.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alterel.sdk.cmloginsdkjar.CmLoginSdkException;
import com.alterel.sdk.cmloginsdkjar.model.CmRawObject;
import com.alterel.sdk.cmloginsdkjar.sdk.usermanager.UserManagerImpl;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.util.LoginDataHelper;

public class FacebookLoginRunner extends ILoginRunner {

    private FacebookLogin facebookLogin = null;

    public FacebookLoginRunner() {
        super();
        loginType.value = 101;
        loginType.m3PartyLogin = true;
    }

    public static void reset() {
    }

    @Override
    public final void login(Activity activity, AccountInfo ai, AsyncActionCallback asyncActionCallback) {
        this.callback = asyncActionCallback;
        facebookLogin = new FacebookLogin();
        facebookLogin.enabled = true;
        facebookLogin.callback = new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object resultData) {
                if (result == 1) {
                    // On success the result data must be an AccountInfo, or the cast throws.
                    AccountInfo ai = (AccountInfo) resultData;
                    ai.loginType = getLoginType();
                    startLogin(ai);
                } else {
                    AccountInfo ai = new AccountInfo();
                    ai.loginType = getLoginType();
                    // Reports kid 3, the elapsed time since loginStartTime, and the login source
                    // of a fresh AccountInfo carrying only the login type.
                    new BaseTracerImpl("shorts_20003").putInt("kid",3).putLong("k_time",System.currentTimeMillis()-loginStartTime).putInt("kid2", AccountInfo.getLoginSource(ai)).report();
                    callback.onResult(2, resultData);
                }
            }
        };
    }

    @Override
    public final void relogin(Context context) {

        // The helper is dropped before logout, so its callback can no longer be reached through
        // this runner.
        if (facebookLogin != null) {
            facebookLogin = null;
        }

        logout();
    }

    @Override
    public final void doLogin(AccountInfo ai) {
        // Unlike the email runner, there is no null check on ai and no SID refresh before reading
        // it.
        String token = ai.innerToken;
        String cid = ai.mRefreshCode;
        final String simpleName = this.getClass().getSimpleName();

        CmRawObject mRawObject = null;
        int resultCode = -1;
        LoginDataHelper.LoginInitSid sid = null;
        try {
            sid = LoginDataHelper.getInstance().getLoginInitSid();
            if (null != sid) {
                mRawObject = UserManagerImpl.getInstance(BloodEyeApplication.getInstance().getApplicationContext()).facebookLoginWithExtra(
                        sid.thirdPartySid, sid.thirdPartySidKey, token, cid, LoginDataHelper.getExtraInfo(), LoginDataHelper.getClientId());
            }
            if (null != mRawObject) {
                resultCode = mRawObject.getRet();
            }
        } catch (CmLoginSdkException e) {
            LoginDataHelper.getInstance().resetSid();
            e.printStackTrace();
            // The exception code is taken as it is, even when it is 0.
            resultCode = e.getExceptionRet();

            logLoginError(ai, e);
        }

        // The login type is fixed at 101 and the account string is passed as empty.
        handleLoginResult(mRawObject, 101, resultCode, ai, "");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
