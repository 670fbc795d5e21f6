// Stand-in for the Twitter kit (com.twitter.sdk.android.core, not served by any registry; the first commit calls it
// both by real and by shrunk member names): the app's consumer key and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
