/*
 * Holds a single shared Twitter client reference and keeps the user's token and secret in
 * ConfigManager so that login state can be checked later.
 */
package com.cmcm.user.snsUtils;

import android.text.TextUtils;

import com.cmcm.user.config.ConfigManager;
import com.twitter.sdk.android.core.TwitterSession;

import twitter4j.Twitter;

public class TwitterSendUtils {
    public Twitter twitter;
    static TwitterSendUtils instance;

    /**
     * The null check and the creation happen under the class lock, so concurrent callers all get
     * the same instance.
     */
    public static final TwitterSendUtils getInstance() {
        synchronized (TwitterSendUtils.class) {
            if (instance == null) {
                instance = new TwitterSendUtils();
            }
            return instance;
        }
    }

    public static void saveSession(TwitterSession session) {
        // Nothing is saved when either the session or its auth token is null, so any values saved
        // earlier stay in place.
        if (session != null && session.authToken != null) {
            ConfigManager.getInstance().saveString("cfg_twitter_user_token", session.authToken.token);
            ConfigManager.getInstance().saveString("cfg_twitter_user_secret", session.authToken.secret);

        }
    }

    /**
     * 判断是否登录twitter.
     *
     * @return true 已经登录
     */
    public static boolean isLoggedIn() {
        final String token = ConfigManager.getInstance().getString("cfg_twitter_user_token", null);
        final String secret = ConfigManager.getInstance().getString("cfg_twitter_user_secret", null);
        // Counts as logged in only when both the token and the secret are non-empty; if either one
        // is missing, this returns false.
        return !(TextUtils.isEmpty(token) || TextUtils.isEmpty(secret));
    }
}
