/*
 * Binds a Twitter account in three steps. start4 opens the SDK's authorization, and its success
 * callback builds an API client from the session. A new thread then reads the account, fills an
 * SnsAccountBO and hands it to bindThirdParty. A failure of either the authorization or the
 * account read answers 2 (failed) to callback. The host activity must pass its results to
 * onActivityResult, since the authorization finishes there.
 */
package com.cmcm.user.account.social.presenter.twitter;

import android.app.Activity;
import android.content.Intent;

import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.presenter.IBindPresenter;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.User;

/**
 * Links a Twitter account: authorizes through the Twitter SDK (as TwitterLoginRunner does), reads
 * the user and reports the binding through bindThirdParty.
 */
public class TwitterBindPresenter extends IBindPresenter {

    private Activity activity;
    /**
     * Made fresh by each start4 and kept so onActivityResult can finish that authorization; null
     * until start4 runs, in which case results are dropped.
     */
    private TwitterAuthClient authClient;

    public TwitterBindPresenter(Activity activity, AsyncActionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void start4() {
        authClient = new TwitterAuthClient();
        authClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public final void success(Result<TwitterSession> result) {
                // The session is captured by the thread below, which later reads its auth token
                // for the bean.
                final TwitterSession session = result.data;
                final TwitterApiClient apiClient = new TwitterApiClient(session);
                // verifyCredentials blocks on the network.
                new Thread() {
                    @Override
                    public final void run() {
                        User user;
                        try {
                            user = apiClient.getAccountService().verifyCredentials(true, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Runs on the background thread, so callback receives this failure off
                            // the main thread.
                            callback.onResult(2, null);
                            return;
                        }
                        SnsAccountBO bo = new SnsAccountBO();
                        bo.snsName = SocialConst.SnsName.Twitter.name;
                        bo.snsUid = user.idStr;
                        bo.userName = user.name;
                        // Both the link and the bound user name are taken from user.name, while
                        // the account id comes from user.idStr.
                        bo.snsLink = "https://twitter.com/" + user.name;
                        bo.snsAccessToken = session.authToken.token;
                        // Also called on the background thread; the last two arguments are passed
                        // as null.
                        bindThirdParty(bo, user.name, null, null);
                    }
                }.start();
            }

            @Override
            public final void failure(TwitterException e) {
                callback.onResult(2, null);
            }
        });
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Twitter SDK's request code 140 is forwarded.
        if (requestCode == 140 && authClient != null) {
            authClient.onActivityResult(requestCode, resultCode, data);
        }
    }
}
