/*
 * Holds an enabled flag and a result callback for Facebook sign-in, and reports the feature as
 * unsupported.
 */
package com.cmcm.user.login.presenter.facebook;

import com.cmcm.user.account.AsyncActionCallback;

public class FacebookLogin {

    private int maxAttempts = 0;
    private int attemptCount = 0;

    public boolean enabled = true;
    public AsyncActionCallback callback = null;

    public static boolean isSupported() {
        return false;
    }
}
