package com.torrovex.push.push;

import android.content.Context;
import android.text.TextUtils;

import com.torrovex.push.push.gcm.sdk.GCMRegistrar;

/**
 * The device's link to the push service (a stand-in: the token comes from GCMRegistrar, which the
 * push service's registration intent fills). State -1 means there is no token to report yet.
 */
public class PushClient {

    private Context context;
    private boolean initialized;

    public void init(Context context) {
        this.context = context;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initialize() {
        initialized = context != null;
    }

    public int getState() {
        if (context == null || TextUtils.isEmpty(GCMRegistrar.getRegistrationId(context))) {
            return -1;
        }
        return 0;
    }
}
