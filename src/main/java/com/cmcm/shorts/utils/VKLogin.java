/*
 * Receives the result of a VK SDK login through tokenCallback, saves a successful access token and
 * reports the outcome to an optional loginCallback. A success passes code 1 with the token, and an
 * error passes code 2 with null.
 */
package com.cmcm.shorts.utils;

import com.cmcm.user.account.AsyncActionCallback;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.api.VKError;

/**
 * VK登陆类
 */
public class VKLogin {
    public static final String TAG = VKLogin.class.getCanonicalName();

    static final String[] SCOPES = new String[]{"friends", "wall", "photos", "nohttps",
                                                "messages", "docs", "video"};
    /**
     * Optional listener assigned by callers; while it is null, a successful login still saves the
     * token and an error is otherwise ignored.
     */
    AsyncActionCallback loginCallback;

    /*
     * Callback extended for user to know if login was successful.
     */
    VKCallback<VKAccessToken> tokenCallback = new VKCallback<VKAccessToken>() {
        @Override
        public void onResult(VKAccessToken res) {
            res.save();
            if (loginCallback != null) {
                loginCallback.onResult(1, res);
            }
            new StringBuilder("Login Success:").append(res.userId).append("   Token:").append(res.accessToken);
        }

        @Override
        public void onError(VKError error) {
            if (loginCallback != null) {
                loginCallback.onResult(2, null);
            }
            new StringBuilder("Login Error:").append(error.toString());
        }
    };
}
