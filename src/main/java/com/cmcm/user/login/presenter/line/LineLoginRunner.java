/*
 * Runs LINE third-party login for account type 110. login starts an Intent from LineLoginApi for
 * request code 16. onActivityResult reads the result, and on success builds a LineApiClient and
 * starts GetProfileTask. That task reads the profile and access token off the main thread, fills a
 * copy of the current account and passes it to startLogin. doLogin sends the account's tokens to
 * the account SDK using the cached init sid and reports through handleLoginResult. The callback
 * field and the apiClient field are shared between these steps.
 */
package com.cmcm.user.login.presenter.line;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.alterel.sdk.cmloginsdkjar.CmLoginSdkException;
import com.alterel.sdk.cmloginsdkjar.model.CmRawObject;
import com.alterel.sdk.cmloginsdkjar.sdk.usermanager.UserManagerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.util.LoginDataHelper;
import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.a.a.d;
import com.linecorp.linesdk.a.a_2;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.api.a.a;
import com.linecorp.linesdk.api.refresh.b;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.lang.reflect.Proxy;

public class LineLoginRunner extends ILoginRunner{

    private static String logTag = "LineloginRunner";
    private Activity activity;
    /**
     * Replaced with a new builder on each successful LINE result.
     */
    LineApiClientBuilder apiClientBuilder = null;
    /**
     * Assigned in onActivityResult before GetProfileTask starts, because doInBackground reads it
     * directly.
     */
    private LineApiClient apiClient = null;
    public LineLoginRunner()
    {
        // Type value 110 is the same code that doLogin passes to handleLoginResult.
        loginType.m3PartyLogin = true;
        loginType.value = 110;
    }

    @Override
    public final void login(Activity activity, AccountInfo account, AsyncActionCallback callback) {
        Intent loginIntent = LineLoginApi.a(activity, "YOUR_LINE_CHANNEL_ID");
        // The LINE activity is launched only from a BaseActivity that is not finishing; in every
        // case the callback and activity are still stored below.
        if(activity instanceof BaseActivity){
            BaseActivity baseActivity=(BaseActivity)activity;
            if(!baseActivity.isFinishing()) {
                // Request code 16 must match the check at the top of onActivityResult.
                baseActivity.startActivityForResult(loginIntent, 16);
            }
        }
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public final void doLogin(AccountInfo account) {
        // Stays -1 when there is no init sid or the SDK returns no object.
        int result = -1;
        String sellerId = account.innerToken;
        String cmsRefreshToken = account.mRefreshCode;
        CmRawObject cmRawObject = null;
        try {
            LoginDataHelper.LoginInitSid sid =
                LoginDataHelper.getInstance().getLoginInitSid();
            // Without an init sid, no SDK call is made and handleLoginResult receives a null
            // object with result -1.
            if (sid != null) {
                cmRawObject = UserManagerImpl.getInstance(
                    BloodEyeApplication.getInstance().getApplicationContext()).LineLoginWithExtra(
                    sid.thirdPartySid, sid.thirdPartySidKey, sellerId, cmsRefreshToken, LoginDataHelper.getExtraInfo(),
                    LoginDataHelper.getClientId());
            }
            if (cmRawObject != null) {
                result = cmRawObject.getRet();
            }
        } catch (CmLoginSdkException exception) {
            // On an SDK failure the cached sid is reset, and the SDK's own error code replaces -1.
            LoginDataHelper.getInstance().resetSid();
            exception.printStackTrace();
            result = exception.getExceptionRet();
            logLoginError(account, exception);
        }
        handleLoginResult(cmRawObject, 110, result, account, "");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        if (requestCode != 16) {
            return;
        }
        LineLoginResult result = LineLoginApi.a(data);
        switch (result.responseCode) {
            case SUCCESS:
                // The builder uses the application context, so the client does not hold the
                // launching activity.
                apiClientBuilder = new LineApiClientBuilder(BloodEyeApplication.getInstance().getApplicationContext(),
                    "YOUR_LINE_CHANNEL_ID");
                final LineApiClientBuilder lineApiClientBuilder = apiClientBuilder;
                if (!lineApiClientBuilder.e) {

                    com.linecorp.linesdk.a.c.a(lineApiClientBuilder.a);
                }
                LineApiClient lineApiClient =
                        new b(lineApiClientBuilder.b, new com.linecorp.linesdk.a.a.b(lineApiClientBuilder.a, lineApiClientBuilder.c),
                                new d(lineApiClientBuilder.a, lineApiClientBuilder.c),
                                new a_2(lineApiClientBuilder.a, lineApiClientBuilder.b));
                if (!lineApiClientBuilder.d) {
                    // Wrap the client in a dynamic proxy unless the builder disables it.
                    lineApiClient = (LineApiClient) Proxy.newProxyInstance(lineApiClient.getClass().getClassLoader(),
                            new Class[]{LineApiClient.class},
                            new a.a_2(
                                    lineApiClient,
                                    (byte) 0
                            ));
                }
                // Stored before the task starts, since the task reads apiClient on its worker
                // thread.
                apiClient = lineApiClient;
                (new GetProfileTask()).execute();
                break;
            // A cancel and every other response code report 2 with the same log_failed text.
            case CANCEL:
                callback.onResult(2, BloodEyeApplication.getInstance().getResources().getString(R.string.log_failed));
                break;
            default:
                callback.onResult(2, BloodEyeApplication.getInstance().getResources().getString(R.string.log_failed));
                break;
        }
    }

    @Override
    public final void relogin(Context context) {
        logout();
    }

    /**
     * Raw AsyncTask whose only work is in doInBackground, so startLogin is called from the
     * background thread.
     */
    public class GetProfileTask extends AsyncTask{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            AccountInfo currentAccount = AccountManager.getInstance().getCurrentAccount();
            // Profile fields are written to the result of copy() rather than to the current
            // account object.
            currentAccount = currentAccount.copy();
            LineApiResponse<LineProfile> profileResponse = apiClient.c();
            LineApiResponse<LineAccessToken> lineAccessToken = apiClient.b();
            currentAccount.innerToken = lineAccessToken.b().accessToken;
            // innerTokenExt gets the same access token, so the session login body sends equal
            // ext_sns_token and sns_token values.
            currentAccount.innerTokenExt = currentAccount.innerToken;
            LineProfile lineProfile = profileResponse.b();
            String pictureUri = "";
            Uri picture = lineProfile.pictureUrl;
            if(picture==null)
            {
                pictureUri = "";
            }
            else
            {
                pictureUri = "https://profile.line-scdn.net"+picture.getEncodedPath();
            }
            currentAccount.headImgUrl = pictureUri;
            // The LINE userId becomes uid and displayName becomes the nickname.
            currentAccount.uid = lineProfile.userId;
            currentAccount.nickName = lineProfile.displayName;
            startLogin(currentAccount);
            // The profile response is returned, but onPostExecute only calls super with it.
            return profileResponse;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
        }

    }
}
