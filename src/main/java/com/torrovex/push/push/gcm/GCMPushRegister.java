package com.torrovex.push.push.gcm;

import android.text.TextUtils;

import com.torrovex.push.push.base.PushRegister;
import com.torrovex.push.push.gcm.sdk.GCMRegistrar;

/**
 * The registrar for the GCM token: the token is the one GCMRegistrar keeps. The push service is a
 * stand-in, so registering and token requests reach no push server.
 */
public class GCMPushRegister extends PushRegister {

    private boolean stopped;

    @Override
    protected void doRegister(ReportType rt) {
        stopped = false;
    }

    @Override
    protected void doUnregister(ReportType rt) {
        if (getContext() != null) {
            GCMRegistrar.clearRegistrationId(getContext(), getToken());
        }
    }

    @Override
    protected void doTokenRequest(String tokenUrl) {
    }

    @Override
    protected void doSsoRegister(ReportType rt, String tokenUrl, String ssoToken) {
    }

    @Override
    public boolean isActive() {
        return !stopped && !TextUtils.isEmpty(getToken());
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public String getToken() {
        return getContext() == null ? "" : GCMRegistrar.getRegistrationId(getContext());
    }
}
