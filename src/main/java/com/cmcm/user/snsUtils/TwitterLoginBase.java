/*
 * Sets up the Twitter kit through Fabric when constructed, then runs login and its activity result
 * through one lazily created TwitterAuthClient.
 */
package com.cmcm.user.snsUtils;

import android.app.Activity;
import android.content.Intent;

import com.cmcm.BloodEyeApplication;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import io.fabric.sdk.android.Fabric;

public class TwitterLoginBase {

    /**
     * The field is volatile so the double-checked creation in getAuthClient publishes a fully
     * built client to other threads.
     */
    volatile TwitterAuthClient authClient;
    public TwitterLoginBase(){
        TwitterAuthConfig authConfig = new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        // Fabric is initialized with TwitterCore each time an instance is constructed.
        Fabric.with(BloodEyeApplication.getInstance(), new TwitterCore(authConfig));
    }

    public final void login(Activity activity,Callback<TwitterSession> callback) {
        getAuthClient().authorize(activity, callback);
    }

    private TwitterAuthClient getAuthClient() {
        if (authClient == null) {
            // The lock is the TwitterLoginButton class object, so this block also contends with
            // any other code that synchronizes on that class.
            synchronized (TwitterLoginButton.class) {
                if (authClient == null) {
                    authClient = new TwitterAuthClient();
                }
            }
        }
        return authClient;
    }

    public final void handleActivityResult(int requestCode, int resultCode, Intent data){
        // This first call makes sure the client exists before any result is forwarded.
        getAuthClient();
        // Only request code 140 is forwarded; any other result is ignored here.
        if (requestCode == 140) {
            getAuthClient().onActivityResult(requestCode, resultCode,data);
        }
    }
}
