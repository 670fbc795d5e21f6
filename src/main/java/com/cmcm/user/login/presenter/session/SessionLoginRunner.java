/*
 * Logs in by posting account data to the app's own login server rather than through a third-party
 * SDK. login stores the callback and calls sendLoginRequest. buildLoginMessage wraps the account
 * in a SessionLoginMessage, whose URL and form body are built from the account fields.
 * onActivityResult and doLogin do nothing here.
 */
package com.cmcm.user.login.presenter.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cm.common.http.HttpMsg;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.model.LoginManager;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.util.LoginDataHelper;

import java.net.URLEncoder;

public class SessionLoginRunner extends ILoginRunner {

    @Override
    public final void login(Activity activity, AccountInfo account, AsyncActionCallback callback) {
        this.callback = callback;
        sendLoginRequest(account);
    }

    @Override
    public final void relogin(Context context) {
        logout();
    }

    @Override
    public final HttpMsg buildLoginMessage(AccountInfo account) {
        return new SessionLoginMessage(account, createLoginCallback(account));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public final void doLogin(AccountInfo account) {

    }

    /**
     * Supplies the login URL and the form-encoded body for the shared AppLoginMessage; true is
     * passed to its constructor.
     */
    static final class SessionLoginMessage extends LoginManager.AppLoginMessage {

        public SessionLoginMessage(AccountInfo account, AsyncActionCallback callback) {

            super(account, true, callback);
        }

        @Override
        public final String getBaseUrl() {
            // When LoginManager.remapLoginType is set, the legacy login URL is used instead of the
            // current one.
            if (LoginManager.remapLoginType) {
                return ServerAddressUtils.legacyLoginUrl;
            }
            return ServerAddressUtils.loginUrl;
        }

        @Override
        public final String buildPostText(AccountInfo account) {

            StringBuilder sb = new StringBuilder();

            // Each later field is appended with a leading &, so status=0 must come first.
            sb.append("status=0");

            // Third-party accounts send openid plus both SNS tokens; other accounts send only uid.
            // For a LINE account, innerTokenExt equals innerToken, so both token fields carry one
            // value.
            if (account.loginType.m3PartyLogin) {
                // The one-argument URLEncoder.encode uses the platform default charset and throws
                // on a null string.
                sb.append("&data[openid]=" + URLEncoder.encode(account.uid));
                sb.append(
                        "&data[ext_sns_token]=" + URLEncoder.encode(account.innerTokenExt));
                sb.append("&data[sns_token]=" + URLEncoder.encode(account.innerToken));
            } else {
                sb.append("&data[uid]=" + URLEncoder.encode(account.uid));
            }
            LoginDataHelper.LoginInfo localInfo = LoginDataHelper.getInstance().getLoginInfo();
            // sso_token is added only when LoginDataHelper holds login info.
            if (localInfo != null) {
                sb.append("&data[sso_token]=" + URLEncoder.encode(localInfo.ssoToken));
            }

            // Runs before nickname and the face URLs are read, so any value it sets on the account
            // is included in the body.
            AccountManager.applyDefaultSign(account);

            sb.append(
                    "&data[nickname]=" + URLEncoder.encode(account.nickName));
            sb.append("&data[face]=" + URLEncoder.encode(account.headImgUrl));
            sb.append("&data[big_face]=" + URLEncoder.encode(account.bigHeadImgUrl));

            // from is loginType.value as decimal text, e.g. 110 for LINE or 103 for Twitter.
            if (LoginManager.remapLoginType) {

                sb.append("&data[from]=" + URLEncoder.encode(new StringBuilder()
                        .append(account.loginType.value).toString()));
            } else {
                sb.append("&data[from]=" + URLEncoder.encode(new StringBuilder()
                        .append(account.loginType.value).toString()));
            }

            // sex and is_verified are appended as raw values without encoding.
            sb.append("&data[sex]=" + account.gender);
            sb.append("&data[is_verified]=" + account.is_verified);
            sb.append("&version=1");

            // A null email is replaced with an empty string on the account itself, because
            // URLEncoder.encode cannot take null.
            if (account.email == null) {
                account.email = "";
            }
            sb.append("&data[email]=" + URLEncoder.encode(account.email));

            return sb.toString();
        }
    }
}
