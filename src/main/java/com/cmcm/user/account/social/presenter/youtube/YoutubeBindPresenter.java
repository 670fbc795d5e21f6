/*
 * Links a Google account's YouTube channel to the app account. start4 builds a Google API client
 * tied to the activity and opens the Google sign-in screen. The activity's result reaches
 * onActivityResult, which on success fetches an OAuth access token on a background thread and
 * reads the signed-in Plus profile on the main thread. It then asks the YouTube Data API for the
 * user's own channel and hands the filled SnsAccountBO to bindThirdParty. The static client is the
 * state every step reads, so the later steps rely on start4 having built it, and failures along
 * the way reach the callback with flag 2.
 */
package com.cmcm.user.account.social.presenter.youtube;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.text.TextUtils;

import com.cm.common.common.AsyncTask;
import com.cm.common.http.HttpManager;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.model.network.SnsBindModel;
import com.cmcm.user.account.social.presenter.IBindPresenter;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;
import com.cmcm.util.PermissionUtil;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class YoutubeBindPresenter extends IBindPresenter implements GoogleApiClient.OnConnectionFailedListener {
    BaseActivity activity = null;
    /**
     * Static, so a client built by one presenter stays visible to the next; start4 disconnects a
     * connected leftover before replacing it.
     */
    static GoogleApiClient googleApiClient;
    /**
     * Last sign-in result parsed from a returned intent; overwritten on every onActivityResult
     * call.
     */
    private GoogleSignInResult signInResult = null;

    public YoutubeBindPresenter(BaseActivity a, AsyncActionCallback callback) {
        activity = a;
        this.callback = callback;
    }

    //请求授权
    @Override
    public final void start4() {
        //检查权限
        if (PermissionUtil.hasAnyPermission(PermissionUtil.contactsPermissions)) {//没有权限，申请权限
            PermissionUtil.requestPermissions(activity, PermissionUtil.contactsPermissions, 0);
            return;
        }
        //google授权
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestServerAuthCode("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail().build();
        // A client that is still connected is released from auto-management and disconnected
        // before the new one is built; a client that exists but is not connected is just replaced.
        if (activity != null && googleApiClient != null  && googleApiClient.isConnected()) {
            googleApiClient.stopAutoManage(activity);
            googleApiClient.disconnect();
            googleApiClient = null;
        }
        if (activity != null && callback != null) {
            try {
                // Auto-management routes connection failures to onConnectionFailed; if building
                // throws IllegalStateException the bind ends with flag 2 and no sign-in screen
                // opens.
                googleApiClient = new GoogleApiClient.Builder(activity)
                        .enableAutoManage(activity, this)//用于安全关闭操作，括API 客户端的创建。当activity 停止或退出此API 客户端自动断开连接
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .addApi(Plus.API)
                        .build();
            } catch (IllegalStateException e){
                e.printStackTrace();
                callback.onResult(2, e);
                return;
            }
        }
        //打开google登陆界面
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // Request code 1 is also the code onConnectionFailed uses for its resolution screen.
        activity.startActivityForResult(signInIntent, 1);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned intent is parsed regardless of requestCode; an unsuccessful or null result
        // leaves the method without calling the callback.
        signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        //成功
        if (null != signInResult && signInResult.isSuccess()) {
            // Captured in a final local so the task keeps this call's result even if the field is
            // overwritten by a later call before the token arrives.
            final GoogleSignInResult result = signInResult;
            // GoogleAuthUtil.getToken blocks on the network and may not run on the main thread, so
            // the token is fetched in doInBackground2 and handed to onPostExecute.
            new AsyncTask() {
                @Override
                public void onPostExecute(Object tokenResult) {
                    super.onPostExecute(tokenResult);
                    final String token = (String) tokenResult;
                    if (callback == null) {
                        return;
                    }
                    // fetchAccessToken returns null on each of its error paths, so even a
                    // recoverable auth error that is being shown to the user ends this attempt
                    // with flag 2.
                    if (result == null || !result.isSuccess() || token == null) {
                        callback.onResult(2, null);
                        return;
                    }
                    Person profileLine = null;
                    try {
                        // Runs on the main thread inside onPostExecute; a client that is not
                        // connected makes this throw IllegalStateException, which is reported as
                        // flag 2 with the exception.
                        profileLine = Plus.PeopleApi.getCurrentPerson(googleApiClient);
                    } catch (IllegalStateException e) {
                        callback.onResult(2, e);
                        return;
                    }
                    // A null profile ends the bind with flag 2.
                    if (profileLine == null) {
                        callback.onResult(2, null);
                        return;
                    }
                    final SnsAccountBO bo = new SnsAccountBO();
                    bo.snsName = SocialConst.SnsName.YouTube.name;
                    // The Plus person id becomes the account uid and its display name the user
                    // name.
                    bo.snsUid = profileLine.getId();
                    bo.userName = profileLine.getDisplayName();
                    bo.snsAccessToken = token;
                    // With mine=true the API lists the token owner's channels, so the reply is a
                    // youtube#channelListResponse that parseChannelId reduces to its first item's
                    // id.
                    String channelUrl = "https://www.googleapis.com/youtube/v3/channels?part=contentDetails&mine=true&access_token=" + token;
                    SnsBindModel.YoutubeChannelMsg msg = new SnsBindModel.YoutubeChannelMsg(channelUrl, new AsyncActionCallback() {
                        @Override
                        public void onResult(int flag, Object obj) {
                            // The body is parsed regardless of flag; when parseChannelId returns
                            // the empty string, snsLink is only the channel URL prefix.
                            String response = (String) obj;
                            String channel = parseChannelId(response);
                            bo.snsLink = "https://www.youtube.com/channel/" + channel;
                            bindThirdParty(bo, token, null, null);
                        }
                    });
                    // The request goes through the shared HttpManager queue, and binding happens
                    // only in its callback.
                    HttpManager.getInstance().add(msg);
                }

                private String fetchAccessToken() {//获取页面token
                    String acctName;
                    try {
                        // Either exception from reading the account name is logged and turned into
                        // a null token.
                        acctName = Plus.AccountApi.getAccountName(googleApiClient);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return null;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        return null;
                    }
                    // One token carries the Plus login, email read and three YouTube scopes, so
                    // the same token can call the channels endpoint used in onPostExecute.
                    String scope = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.profile.emails.read https://www.googleapis.com/auth/youtube https://www.googleapis.com/auth/youtube.force-ssl https://www.googleapis.com/auth/youtube.upload";
                    String accessToken = null;
                    try {
                        accessToken = GoogleAuthUtil.getToken(activity, acctName, scope);
                    } catch (UserRecoverableAuthException ex) {
                        // Recovery UI must be shown from the main thread, so the handling is
                        // posted with runOnUiThread while this worker returns null at once.
                        final UserRecoverableAuthException e = ex;
                        e.printStackTrace();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // GooglePlayServicesAvailabilityException extends
                                    // UserRecoverableAuthException, so it has to be tested first;
                                    // the else branch takes every other recoverable case.
                                    if (e instanceof GooglePlayServicesAvailabilityException) {
                                        // The Google Play services APK is old, disabled, or not present.
                                        // Show a dialog created by Google Play services that allows
                                        // the user to update the APK
                                        int statusCode = ((GooglePlayServicesAvailabilityException)e).getConnectionStatusCode();
                                        // Request code 1001 marks the Play services error dialog
                                        // and 1002 the account consent screen.
                                        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, activity, 1001);
                                        dialog.show();
                                    } else if (e instanceof UserRecoverableAuthException) {
                                        // Unable to authenticate, such as when the user has not yet granted
                                        // the app access to the account, but the user can fix this.
                                        // Forward the user to an activity in Google Play services.
                                        Intent intent = e.getIntent();
                                        activity.startActivityForResult(intent, 1002);
                                    }
                                }
                            });
                        }
                        return null;
                    } catch (GoogleAuthException e) {
                        e.printStackTrace();
                        return null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                    return accessToken;
                }

                @Override
                public Object doInBackground2(Object[] params) {
                    return fetchAccessToken();
                }
            }.execute2(new Void[0]);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolvable failure starts Google's resolution UI under request code 1; if its pending
        // intent can no longer be sent, the client tries to connect again. Without a resolution
        // the callback gets flag 2 with the integer error code.
        if(connectionResult.hasResolution()){
            try {
                connectionResult.startResolutionForResult(activity, 1);
            } catch (IntentSender.SendIntentException e){
                googleApiClient.connect();
            }
        } else {
            if (null != callback) {
                callback.onResult(2, connectionResult.getErrorCode());
            }
        }
    }

    /**
     * Returns the channel id from a channel resource or channel list body, or the empty string.
     * Example: a body of kind youtube#channelListResponse whose items array holds one object with
     * id UC1 returns UC1; an empty items array, an unknown kind, a missing kind key
     * (JSONException, logged) or an empty response returns the empty string.
     */
    public static String parseChannelId(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject root = new JSONObject(response);
                String kind = root.getString("kind");
                if (!TextUtils.isEmpty(kind)) {
                    if (kind.equals("youtube#channel")) {
                        return root.getString("id");
                    } else if (kind.equals("youtube#channelListResponse")) {
                        JSONArray items = root.getJSONArray("items");
                        if (items.length() > 0) {
                            root = items.getJSONObject(0);
                            return root.getString("id");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

}
