/*
 * Drives a Google sign-in for the login flow: login builds an auto-managed GoogleApiClient and
 * launches the sign-in intent with request code 1, and onActivityResult hands a successful result
 * to handleSignInResult. That method fetches an OAuth token in a background task, reads the
 * current Plus profile, fills a copy of the current AccountInfo, queues a YouTube channel lookup
 * for the SNS account and calls startLogin. doLogin then passes the token and refresh code to the
 * login SDK and gives the outcome to handleLoginResult. The flags signingIn and resolutionPending,
 * shared by login, onActivityResult and onConnectionFailed, decide whether a connection failure
 * starts a resolution or is reported. Failures report code 2 with "00001" to the stored callback.
 */
package com.cmcm.user.login.presenter.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.text.TextUtils;

import com.alterel.sdk.cmloginsdkjar.CmLoginSdkException;
import com.alterel.sdk.cmloginsdkjar.model.CmRawObject;
import com.alterel.sdk.cmloginsdkjar.sdk.usermanager.UserManagerImpl;
import com.cm.common.common.AsyncTask;
import com.cm.common.http.HttpManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.model.network.SnsBindModel;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.account.social.presenter.youtube.YoutubeBindPresenter;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.util.LoginDataHelper;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;

/**
 * Registered as the connection-failure listener through enableAutoManage in login, so
 * onConnectionFailed uses the activity and callback stored there.
 */
public class GooglePlusLoginRunner extends ILoginRunner implements GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG2 = GooglePlusLoginRunner.class.getCanonicalName();
    /**
     * Set by login or, when still null, by relogin from a BaseActivity context; used for
     * auto-manage, startActivityForResult and GoogleAuthUtil.getToken.
     */
    BaseActivity activity = null;
    private GoogleApiClient googleApiClient = null;
    /**
     * Kept so a later result for request code 1001 or 1002, from the recovery flows in
     * fetchAccountToken, can rerun handleSignInResult with the same sign-in result.
     */
    private GoogleSignInResult signInResult = null;
    /**
     * True while a resolution started by onConnectionFailed is outstanding, so further failures
     * are reported rather than starting another; cleared when a request-code-1 result arrives.
     */
    private boolean resolutionPending = false;
    /**
     * Set when login launches the sign-in intent and cleared on a non-OK result;
     * onConnectionFailed only tries a resolution while it is true.
     */
    private boolean signingIn = false;
    private AccountInfo accountInfo = null;
    final String sizeParam;

    public GooglePlusLoginRunner() {
        sizeParam = "sz=";
        // Marks the runner as a third-party login with type value 102, the same type doLogin
        // passes to handleLoginResult.
        loginType.m3PartyLogin = true;
        loginType.value = 102;
    }

    @Override
    public final void login(Activity activity, AccountInfo accountInfo, AsyncActionCallback callback) {
        // The cast requires a BaseActivity; any other Activity throws ClassCastException here.
        this.activity = (BaseActivity) activity;
        this.callback = callback;
        // Asks for an ID token, a server auth code and the email in addition to the default
        // sign-in.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_CLIENT_ID.apps.googleusercontent.com")
                .requestServerAuthCode("YOUR_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // enableAutoManage allows one managed client per activity and client id, so an existing
        // client is released before a new one is built. If the builder still throws
        // IllegalStateException, the callback gets code 2 "00001".
        if (this.activity != null && this.googleApiClient != null) {
            this.googleApiClient.stopAutoManage(this.activity);
            this.googleApiClient.disconnect();
            this.googleApiClient = null;
        }

        if (null != this.activity && null != callback) {
            try {
                // Built on the application context but auto-managed by the activity, which ties
                // the connection to the activity's lifecycle and routes failures to
                // onConnectionFailed.
                this.googleApiClient = new GoogleApiClient.Builder(this.activity.getApplicationContext())
                        .enableAutoManage(this.activity, this)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .addApi(Plus.API)
                        .build();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                callback.onResult(2, "00001");
                return;
            }
        }
        // Set before the intent launches so a connection failure during sign-in is treated as
        // resolvable in onConnectionFailed.
        this.signingIn = true;
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(this.googleApiClient);
        // Request code 1 is the one onActivityResult matches; onConnectionFailed starts its
        // resolution with the same code, so both results take the same branch.
        this.activity.startActivityForResult(signInIntent, 1);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // A cancelled or failed result is reported to the callback here. onPostExecute reports
            // nothing unless the result succeeded and a token was fetched.
            if (resultCode != Activity.RESULT_OK) {
                this.signingIn = false;
            }
            this.resolutionPending = false;
            // Stored before the checks so the 1001/1002 branch can reuse it after a recovery flow.
            this.signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (resultCode != Activity.RESULT_OK || (this.signInResult != null && !this.signInResult.isSuccess())) {
                this.callback.onResult(2, "00001");
                return;
            }
            handleSignInResult(this.signInResult);
        } else if ((1002 == requestCode || 1001 == requestCode) && resultCode == -1 && null != this.signInResult) {
            // Reached for request codes 1001 and 1002 only when resultCode is -1, equal to
            // Activity.RESULT_OK, and a sign-in result was stored; the token fetch runs again now
            // that recovery succeeded.
            handleSignInResult(this.signInResult);
        }
    }

    @Override
    public final void relogin(Context context) {
        // The activity is taken from the context only when none is stored and the context is a
        // BaseActivity.
        if (null == this.activity && context instanceof BaseActivity) {
            this.activity = (BaseActivity) context;
        }

        // Only a connected client is revoked and released; otherwise the stored client is left as
        // is and logout still runs.
        if (this.googleApiClient != null && this.googleApiClient.isConnected()) {
            try {
                // The default account is cleared before access is revoked, so the next sign-in
                // does not reuse it.
                Plus.AccountApi.clearDefaultAccount(this.googleApiClient);
                Plus.AccountApi.revokeAccessAndDisconnect(this.googleApiClient);
                if (null != this.activity) {
                    this.googleApiClient.stopAutoManage(this.activity);
                }
                this.googleApiClient.disconnect();
                this.googleApiClient = null;
            } catch (Exception e) {
                e.printStackTrace();
                // If revoking threw, the client is still released from auto-manage and dropped so
                // login can build a fresh one.
                if (null != this.googleApiClient) {
                    if (null != this.activity) {
                        this.googleApiClient.stopAutoManage(this.activity);
                    }
                    this.googleApiClient.disconnect();
                    this.googleApiClient = null;
                }
            }
        }
        logout();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        new StringBuilder("onConnectionFailed : ").append(connectionResult);
        // Resolution is tried only during an active sign-in with none already pending; every other
        // failure goes straight to the callback with the ConnectionResult text appended.
        if (!this.resolutionPending && this.signingIn) {
            if (connectionResult.hasResolution()) {
                try {
                    // Started with request code 1 so its result returns through the sign-in branch
                    // of onActivityResult, which clears resolutionPending.
                    connectionResult.startResolutionForResult(this.activity, 1);
                    this.resolutionPending = true;
                } catch (IntentSender.SendIntentException e) {
                    this.resolutionPending = false;
                    // If the resolution intent cannot be sent, the client just reconnects.
                    this.googleApiClient.connect();
                }
            } else {
                // With no resolution, the error code is wrapped in a GooglePlusException whose
                // string form follows "00001 ".
                this.callback.onResult(2, "00001 " + new GooglePlusException(connectionResult.getErrorCode() + ""));
            }
        } else {
            this.callback.onResult(2, "00001 " + connectionResult);
        }
    }

    @Override
    public final void doLogin(AccountInfo accountInfo) {
        // innerToken holds the token set in onPostExecute; mRefreshCode is passed to the SDK as
        // the id argument.
        String googleAuthCode = accountInfo.innerToken;
        String id = accountInfo.mRefreshCode;
        getClass().getSimpleName();
        CmRawObject accountObject = null;
        int loginRet = -1;
        try {
            final LoginDataHelper.LoginInitSid initSid = LoginDataHelper.getInstance().getLoginInitSid();
            // Without an init sid the SDK is not called, accountObject stays null and loginRet
            // stays -1.
            if (null != initSid) {
                UserManagerImpl userManagerImpl = UserManagerImpl
                        .getInstance(BloodEyeApplication.getInstance().getApplicationContext());
                accountObject = userManagerImpl.googleLoginWithExtra(
                        initSid.thirdPartySid, initSid.thirdPartySidKey, googleAuthCode, id,
                        LoginDataHelper.getExtraInfo(), LoginDataHelper.getClientId());
            }
            if (null != accountObject) {
                loginRet = accountObject.getRet();
            }
        } catch (CmLoginSdkException e) {
            e.printStackTrace();
            // The SDK's return code replaces -1, so handleLoginResult can tell an SDK failure from
            // a missing sid.
            loginRet = e.getExceptionRet();
            logLoginError(accountInfo, e);
        }

        // This is reached on success, on a null object and after an exception. The type 102
        // matches loginType.value.
        handleLoginResult(accountObject, 102, loginRet, accountInfo, "");
    }

    /**
     * Runs fetchAccountToken in the background, since GoogleAuthUtil.getToken blocks on the
     * network, then builds the account in onPostExecute.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            public final String doInBackground2(Void... params) {
                return fetchAccountToken();
            }

            @Override
            public final void onPostExecute(String layerToken) {
                super.onPostExecute(layerToken);
                // A null token means fetchAccountToken already reported the failure or started
                // recovery, so nothing is reported here.
                if (result != null && result.isSuccess() && layerToken != null) {
                    Person person;
                    try {
                        // getCurrentPerson throws IllegalStateException when the client isn't
                        // connected; that case counts as a missing profile and fails below.
                        person = Plus.PeopleApi.getCurrentPerson(googleApiClient);
                    } catch (IllegalStateException e) {
                        person = null;
                    }
                    if (person != null) {
                        GoogleSignInAccount account = result.getSignInAccount();
                        // Starts from a copy of the current account, so fields not set here keep
                        // their current values.
                        accountInfo = AccountManager.getInstance().getCurrentAccount().copy();
                        accountInfo.innerToken = layerToken;
                        accountInfo.innerTokenExt = layerToken;
                        accountInfo.email = account.getEmail();
                        accountInfo.loginType = getLoginType();
                        accountInfo.nickName = person.getDisplayName();
                        accountInfo.uid = person.getId();
                        if (null == accountInfo.nickName) {
                            AccountInfo.noop();
                        }

                        final SnsAccountBO snsAccountBO = new SnsAccountBO();
                        snsAccountBO.snsName = SocialConst.SnsName.YouTube.name;
                        snsAccountBO.snsUid = person.getId();
                        snsAccountBO.userName = person.getDisplayName();
                        snsAccountBO.snsAccessToken = layerToken;

                        // The token goes in the query string; the channel id parsed from the
                        // response builds the YouTube link.
                        String requestUrl = "https://www.googleapis.com/youtube/"
                                + "v3/channels?part=contentDetails&mine=true"
                                + "&access_token=" + layerToken;

                        final AsyncActionCallback cb = new AsyncActionCallback() {
                            @Override
                            public final void onResult(int errorCode, Object msg) {
                                // The lookup is asynchronous and startLogin below does not wait
                                // for it; snsAccount is assigned only when this callback runs.
                                String channelId = YoutubeBindPresenter.parseChannelId((String) msg);
                                snsAccountBO.snsLink = "https://www.youtube.com/channel/" + channelId;
                                snsAccount = snsAccountBO;
                            }
                        };

                        HttpManager.getInstance().add(
                                new SnsBindModel.YoutubeChannelMsg(requestUrl, cb));

                        // Plus gender 0 (MALE) is stored as "1", 1 (FEMALE) as "0", any other
                        // value as "-1"; with no gender set the copied value stays.
                        if (person.hasGender()) {
                            final int _gender = person.getGender();
                            if (0 == _gender) {
                                accountInfo.setGender("1");
                            } else if (1 == _gender) {
                                accountInfo.setGender("0");
                            } else {
                                accountInfo.setGender("-1");
                            }
                        }

                        // A missing image gives "", which getHdPicture turns into null.
                        accountInfo.headImgUrl = (person.hasImage()) ? person.getImage().getUrl() : "";
                        accountInfo.headImgUrl = getHdPicture(accountInfo.headImgUrl);

                        startLogin(accountInfo);
                    } else {
                        // A sign-in with a token but no Plus profile fails the login.
                        callback.onResult(2, "00001");
                    }
                }
            }

            // Every path except a fetched token returns null; most failures report to the
            // callback, while a recoverable one opens a recovery UI whose result re-enters
            // onActivityResult with code 1001 or 1002.
            private String fetchAccountToken() {
                String googleAccName = "";
                try {
                    // Needs a connected client with Plus.API; otherwise the IllegalStateException
                    // path reports failure.
                    googleAccName = Plus.AccountApi.getAccountName(googleApiClient);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    callback.onResult(2, "00001");
                    return null;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    callback.onResult(2, "00001");
                    return null;
                }
                final String scope = "oauth2:https://www.googleapis.com/auth/plus.login"
                        + " https://www.googleapis.com/auth/plus.profile.emails.read";
                try {
                    // The scope is "oauth2:" followed by space-separated scope URLs, the form
                    // GoogleAuthUtil.getToken expects.
                    return GoogleAuthUtil.getToken(activity, googleAccName, scope);

                } catch (UserRecoverableAuthException e) {
                    // the user can recover through UI shown on the activity
                    e.printStackTrace();
                    if (null != activity) {
                        // The dialog and activity start must run on the UI thread, so they are
                        // posted there from the background task.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // GooglePlayServicesAvailabilityException extends
                                // UserRecoverableAuthException, so it must be checked first.
                                if (e instanceof GooglePlayServicesAvailabilityException) {
                                    // show Google Play services' error dialog
                                    int statusCode = ((GooglePlayServicesAvailabilityException)e)
                                            .getConnectionStatusCode();
                                    // Request code 1001 brings the dialog's outcome back to
                                    // onActivityResult, which retries with the stored sign-in
                                    // result.
                                    Dialog dialog = GooglePlayServicesUtil
                                            .getErrorDialog(statusCode, activity, 1001);
                                    dialog.show();
                                } else if (e instanceof UserRecoverableAuthException) {
                                    // forward the user to the recovery activity
                                    Intent intent = e.getIntent();
                                    // Code 1002 returns through onActivityResult to rerun the
                                    // token fetch once the user grants access.
                                    activity.startActivityForResult(intent, 1002);
                                }
                            }
                        });
                    }
                } catch (GoogleAuthException e) {
                    // Non-recoverable auth errors, network errors and bad arguments end the
                    // attempt with code 2.
                    callback.onResult(2, "00001");
                    e.printStackTrace();
                } catch (IOException e) {
                    callback.onResult(2, "00001");
                    e.printStackTrace();
                } catch(java.lang.IllegalArgumentException e) {
                    callback.onResult(2, "00001");
                }
                return null;
            }
        };
        task.execute2();
    }

    // requests a 200px avatar by setting the sz= query parameter; empty input gives null
    private String getHdPicture(String headImgUrl) {
        if (TextUtils.isEmpty(headImgUrl)) {
            return null;
        }
        // Searching from the last "?" limits the sz= lookup to the query part; "a/p.jpg" has none
        // and becomes "a/p.jpg?sz=200".
        int queryStart = headImgUrl.lastIndexOf("?");
        if (queryStart == -1) {
            return headImgUrl + "?sz=200";
        }
        int sizeStart = headImgUrl.indexOf("sz=", queryStart);
        // A query without sz= gets it appended: "p.jpg?x=1" becomes "p.jpg?x=1&sz=200".
        if (sizeStart == -1) {
            return headImgUrl + "&sz=200";
        }
        // An existing value is replaced: "p.jpg?sz=50" gives "p.jpg?sz=200", and "p.jpg?sz=50&x=1"
        // keeps "&x=1" after the new value.
        int sizeEnd = headImgUrl.indexOf("&", sizeStart);
        if (sizeEnd == -1) {
            return headImgUrl.substring(0, sizeStart) + "sz=200";
        }
        return headImgUrl.substring(0, sizeStart) + "sz=200" + headImgUrl.substring(sizeEnd);
    }
}
