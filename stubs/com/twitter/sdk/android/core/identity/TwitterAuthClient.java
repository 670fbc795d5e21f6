// Stand-in for the Twitter kit (com.twitter.sdk.android.core, not served by any registry; the first commit calls it
// both by real and by shrunk member names): the sign-in flow. There is no Twitter app or
// service to sign in with: authorize answers the callback with a failure, as a cancelled sign-in does.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (callback != null) {
            callback.failure(new TwitterException("Authorize failed."));
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
