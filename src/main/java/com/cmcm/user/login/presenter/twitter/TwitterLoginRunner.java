/*
 * Runs Twitter login for account type 110's counterpart, type 103, through the Twitter SDK. The
 * constructor makes sure Fabric is set up with TwitterCore. login authorizes through a lazily
 * created TwitterAuthClient, with authCallback as the session callback, and onActivityResult
 * forwards request code 140 to that same client. On success, authCallback verifies credentials on
 * a new thread, fills a copy of the current account, stores an SnsAccountBO in the static
 * ILoginRunner.snsAccount and calls startLogin. doLogin later sends the packed token to the
 * account SDK and reports through handleLoginResult.
 */
package com.cmcm.user.login.presenter.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alterel.sdk.cmloginsdkjar.CmLoginSdkException;
import com.alterel.sdk.cmloginsdkjar.model.CmRawObject;
import com.alterel.sdk.cmloginsdkjar.sdk.usermanager.UserManagerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.util.LoginDataHelper;
import com.cmcm.user.snsUtils.TwitterSendUtils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.services.AccountService;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.common.CommonUtils;

import java.lang.ref.WeakReference;

public class TwitterLoginRunner extends ILoginRunner {

    private static final String className = TwitterLoginRunner.class.getCanonicalName();
    /**
     * Weak reference passed to authorize. The strong activity field set alongside it keeps the
     * reference from being cleared during login.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Volatile so that the double-checked creation in getAuthClient publishes a fully built
     * client. relogin sets it to null, so the next call creates a new client.
     */
    private volatile TwitterAuthClient authClient;
    /**
     * Set to authCallback in login; cleared after a successful login thread finishes or after a
     * failure.
     */
    private Callback<TwitterSession> sessionCallback;
    private Activity activity;
    private View.OnClickListener clickListener;

    public TwitterLoginRunner() {
        loginType.m3PartyLogin = true;
        // Type value 103 is the same code that doLogin passes to handleLoginResult.
        loginType.value = 103;
        TwitterAuthConfig authConfig =
                new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");

        // Fabric is initialized with TwitterCore only once per process. Later runner instances
        // reuse the existing setup, so their config is not applied again.
        if (!Fabric.isInitialized()) {
            Fabric.with(BloodEyeApplication.getInstance(), new TwitterCore(authConfig));
        }
    }

    @Override
    public final void login(Activity activity, AccountInfo account, AsyncActionCallback callback) {

        this.activity = activity;
        this.callback = callback;

        activityRef = new WeakReference<>(activity);
        // Creates or reuses the client, so authorize and onActivityResult work on the same
        // instance.
        authClient = getAuthClient();

        //check is init or not
        try {
            // An IllegalStateException from TwitterCore.getInstance() is caught, and Fabric.b() is called
            // instead of failing the login.
            TwitterCore.getInstance();
        } catch (IllegalStateException ex) {

            Fabric.b();
        }

        if (authCallback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }

        // ClickHandler is used here only for its checks; checkCallbackNotNull logs or throws
        // through CommonUtils when given null.
        sessionCallback = authCallback;
        ClickHandler clickHandler = new ClickHandler();
        clickHandler
                .checkCallbackNotNull(sessionCallback);
        clickHandler.checkActivityNotFinishing(activityRef.get());
        // Authorization starts from the activity just passed in, with authCallback as the result
        // handler.
        getAuthClient().authorize(activityRef.get(), sessionCallback);
    }

    @Override
    public final void relogin(Context context) {
        // Dropping the client forces getAuthClient to build a new one on the next login.
        authClient = null;
        logout();
    }

    @Override
    public final void doLogin(AccountInfo account) {
        // Stays -1 when there is no init sid or the SDK returns no object.
        int result = -1;
        String sellerId = account.innerToken;
        String cmsRefreshToken = account.mRefreshCode;

        CmRawObject cmRawObject = null;
        LoginDataHelper.LoginInitSid sid =
                LoginDataHelper.getInstance().getLoginInitSid();

        try {
            // innerToken here is the packed oauth_token string that authCallback built.
            if (sid != null) {
                cmRawObject = UserManagerImpl.getInstance(
                        BloodEyeApplication.getInstance().getApplicationContext()).twitterLoginWithExtra(
                        sid.thirdPartySid, sid.thirdPartySidKey, sellerId, cmsRefreshToken, LoginDataHelper.getExtraInfo(), LoginDataHelper.getClientId());
            }
            if (cmRawObject != null) {
                result = cmRawObject.getRet();
            }
        } catch (CmLoginSdkException exception) {
            exception.printStackTrace();
            // On an SDK failure the cached sid is reset, and the SDK's error code replaces -1.
            LoginDataHelper.getInstance().resetSid();
            result = exception.getExceptionRet();
            logLoginError(account, exception);
        }
        handleLoginResult(cmRawObject, 103, result, account, "");
    }

    /**
     * Double-checked creation. The second null check inside the lock stops two threads from each
     * creating a client. The lock is taken on the TwitterLoginButton class object.
     */
    final TwitterAuthClient getAuthClient() {
        if (authClient == null) {
            synchronized (TwitterLoginButton.class) {
                if (authClient == null) {
                    authClient = new TwitterAuthClient();
                }
            }
        }

        return authClient;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ensures a client exists even for request codes that are not forwarded.
        getAuthClient();
        // Only request code 140 goes to the client that started authorize, which then reports to
        // the session callback.
        if (requestCode == 140) {
            getAuthClient().onActivityResult(requestCode, resultCode, data);
        }
    }

    private Callback<TwitterSession> authCallback = new Callback<TwitterSession>() {
        @Override
        public final void success(Result<TwitterSession> result) {
            final TwitterSession session = result.data;
            TwitterSendUtils sendUtils = new TwitterSendUtils();
            sendUtils.saveSession(session);

            TwitterCore core = TwitterCore.getInstance();
            TwitterCore.checkInitialized();
            // One TwitterApiClient is cached per session. putIfAbsent keeps the first client if
            // another thread added one between the check and the insert.
            if (!core.apiClients.containsKey(session)) {
                core.apiClients.putIfAbsent(session, new TwitterApiClient(session));
            }
            final TwitterApiClient apiClient = core.apiClients.get(session);
            // verifyCredentials returns a User directly, so this blocking call runs on a separate
            // thread instead of inside the callback.
            final Thread thread = new Thread() {
                @Override
                public final void run() {
                    AccountService accountService = apiClient.getAccountService();
                    User user;
                    try {
                        user = accountService.verifyCredentials(true, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onResult(2, "00001");
                        return;
                    }

                    AccountInfo info = AccountManager.getInstance().getCurrentAccount();
                    info = info.copy();
                    info.uid = user.idStr;
                    info.nickName = user.name;
                    if (info.nickName == null) {
                        info.noop();
                    }
                    // Gives the copy this runner's login type, value 103.
                    info.loginType = getLoginType();
                    // Packs the token, secret and user id as a query string, e.g.
                    // oauth_token=t&oauth_token_secret=s&user_id=42.
                    info.innerToken =
                            "oauth_token=" + session.authToken.token + "&oauth_token_secret="
                                    + session.authToken.secret + "&user_id=" + session.userId;
                    info.email = user.email;

                    // The Twitter account details are published through the static
                    // ILoginRunner.snsAccount, which is shared by all runners.
                    SnsAccountBO snsAccount = new SnsAccountBO();
                    snsAccount.snsName = SocialConst.SnsName.Twitter.name;
                    snsAccount.snsUid = user.idStr;
                    snsAccount.userName = user.name;
                    snsAccount.snsLink = "https://twitter.com/" + user.name;
                    snsAccount.snsAccessToken = session.authToken.token;
                    ILoginRunner.snsAccount = snsAccount;
                    String profile_image_uri = user.profileImageUrl;
                    // profileImageUrl must be non-null here. Only the last "_normal." size suffix
                    // in the URL is swapped, e.g. abc_normal.jpg becomes abc_200x200.jpg.
                    if (profile_image_uri.contains("_normal.")) {
                        int suffixIndex = profile_image_uri.lastIndexOf("_normal.");
                        profile_image_uri = profile_image_uri.substring(0, suffixIndex) + "_200x200."
                                + profile_image_uri.substring(suffixIndex + "_normal.".length());
                        // In both branches the head URL is set and startLogin runs; only the URL
                        // text differs.
                        info.headImgUrl = profile_image_uri;
                        startLogin(info);
                    } else {
                        info.headImgUrl = profile_image_uri;
                        startLogin(info);
                    }
                    // Cleared only after startLogin has been called.
                    sessionCallback = null;
                }
            };
            thread.start();
        }

        @Override
        public final void failure(TwitterException e) {
            // A failed authorization reports code 2 with "00001" and clears the session callback.
            callback.onResult(2, "00001");
            sessionCallback = null;
        }
    };

    /**
     * onClick repeats the checks and authorize call from login, then forwards the click to
     * clickListener when one is set.
     */
    final class ClickHandler implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            checkCallbackNotNull(sessionCallback);
            checkActivityNotFinishing(activityRef.get());
            getAuthClient().authorize(activityRef.get(), sessionCallback);
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }

        public void checkCallbackNotNull(
                Callback<TwitterSession> sessionCallback) {
            if (sessionCallback == null) {
                CommonUtils.logOrThrowIllegalStateException("Callback must not be null, did you call setCallback?");
            }
        }

        void checkActivityNotFinishing(Activity activity) {
            if (activity != null) {
                activity.isFinishing();
            }
        }
    }

}
