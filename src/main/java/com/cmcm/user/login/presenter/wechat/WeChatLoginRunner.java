/*
 * Runs WeChat login in two phases. login sends an OAuth authorization request through the shared
 * WeChatManager API and records whether it was dispatched. It also keeps the activity and
 * callback, which WeChatOpenIdCallback reads later. doLogin passes the account's innerToken and
 * refresh code, with the cached sid, to the login SDK. Success and failure both end in
 * handleLoginResult with type 112.
 */
package com.cmcm.user.login.presenter.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alterel.sdk.cmloginsdkjar.CmLoginSdkException;
import com.alterel.sdk.cmloginsdkjar.model.CmRawObject;
import com.alterel.sdk.cmloginsdkjar.sdk.usermanager.UserManagerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.model.LoginManager;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.util.LoginDataHelper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WeChatLoginRunner extends ILoginRunner {
    Activity activity;

    /**
     * True only when sendReq reported the request as dispatched; it says nothing about whether the
     * user approved.
     */
    public boolean authRequested = false;

    public WeChatLoginRunner() {
        // The value 112 matches the type code doLogin passes to handleLoginResult.
        loginType.value = 112;
        loginType.m3PartyLogin = true;
    }


    @Override
    public final void login(Activity activity, AccountInfo accountInfo, AsyncActionCallback callback) {
        this.callback = callback;
        this.activity = activity;
        WeChatManager weChatManager = WeChatManager.getInstance();

        SendAuth.Req req = new SendAuth.Req();
        // The snsapi_userinfo scope lets the later userinfo request read nickname, sex and head
        // image.
        req.scope = "snsapi_userinfo";
        req.state = "cheez_wechat_login";

        // api is null until WeChatManager.init has run, so init must come first or this throws.
        authRequested = weChatManager.api.sendReq(req);
    }

    @Override
    public final void doLogin(AccountInfo accountInfo) {
        String token = accountInfo.innerToken;
        String refreshToken = accountInfo.mRefreshCode;
        getClass().getSimpleName();
        // result stays -1 when there is no sid or the SDK returns null, so handleLoginResult then
        // gets -1 and a null object.
        int result = -1;
        CmRawObject cmRawObject = null;
        try {
            LoginDataHelper.LoginInitSid sid = LoginDataHelper.getInstance().getLoginInitSid();
            if (sid != null) {
                cmRawObject = UserManagerImpl.getInstance(BloodEyeApplication.getInstance().getApplicationContext())
                        .weChatLoginWithExtra(sid.thirdPartySid, sid.thirdPartySidKey, token, refreshToken
                                , LoginDataHelper.getExtraInfo(), LoginDataHelper.getClientId());
            }
            if (cmRawObject != null) {
                result = cmRawObject.getRet();
            }

        } catch (CmLoginSdkException e) {
            // Any SDK failure drops the cached sid, and the exception's own ret code replaces the
            // -1 default.
            LoginDataHelper.getInstance().resetSid();
            e.printStackTrace();
            result = e.getExceptionRet();
            String TAG = LoginManager.TAG;
            new StringBuilder(" result = ").append(result).append("   ")
                    .append(this.getClass().getSimpleName());
            logLoginError(accountInfo, e);
        }
        // Reached on both the success and the exception paths.
        handleLoginResult(cmRawObject, 112,
                result, accountInfo, "");
    }


    @Override
    public final void relogin(Context context) {
        // Only logs out; no new authorization request is sent.
        this.logout();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
