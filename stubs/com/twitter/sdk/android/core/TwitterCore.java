// Stand-in for the Twitter kit (com.twitter.sdk.android.core, not served by any registry; the first commit calls it
// both by real and by shrunk member names): the kit. getInstance() throws an
// IllegalStateException until Fabric has it, checkInitialized() is the check that it was set up, apiClients the
// API clients kept per session.
package com.twitter.sdk.android.core;

import java.util.concurrent.ConcurrentHashMap;

import io.fabric.sdk.android.Fabric;

public class TwitterCore {
    private final TwitterAuthConfig authConfig;
    public final ConcurrentHashMap<TwitterSession, TwitterApiClient> apiClients = new ConcurrentHashMap<>();

    public TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    public static TwitterCore getInstance() {
        TwitterCore core = Fabric.getKit(TwitterCore.class);
        if (core == null) {
            throw new IllegalStateException("Must start Twitter Kit with Fabric.with() first");
        }
        return core;
    }

    public static void checkInitialized() {
        getInstance();
    }
}
