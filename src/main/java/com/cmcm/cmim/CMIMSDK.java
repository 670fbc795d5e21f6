package com.cmcm.cmim;

import android.app.Application;

/**
 * The IM SDK's session: init() makes the config of the signed-in user (or guest), release() drops
 * it. The app, its paths and the server come from the registered CMIMHelperInterface.
 */
public final class CMIMSDK {
    private static final CMIMSDK instance = new CMIMSDK();

    /** The current session's config; null before init() and after release(). */
    public volatile CMIMConfig config;

    private CMIMSDK() {
    }

    public static CMIMSDK getInstance() {
        return instance;
    }

    public static Application getApplication() {
        CMIMHelperInterface helper = CMIMHelperInterface.getInstance();
        return helper == null ? null : helper.getApplication();
    }

    public static String getLogDirectory() {
        CMIMHelperInterface helper = CMIMHelperInterface.getInstance();
        return helper == null ? null : helper.getLogPath();
    }

    /**
     * Starts the session of uid with its account token; a guest gets no message receiving.
     */
    public synchronized void init(String uid, String token, boolean guest, String countryCode) {
        CMIMConfig config = new CMIMConfig();
        config.accountId = uid;
        config.userId = uid;
        config.accessToken = token;
        config.country = countryCode;
        config.enableReceive = !guest;
        CMIMHelperInterface helper = CMIMHelperInterface.getInstance();
        if (helper != null) {
            config.deviceId = helper.getCacheKey();
            config.cacheKey = helper.getCacheKey();
            config.serverAddress = helper.getServerUrl();
            config.locale = helper.getLocale();
        }
        this.config = config;
    }

    public synchronized void release() {
        config = null;
    }

    public CMIMConfig getConfig() {
        return config;
    }

    /** A copy of the config that later changes do not reach; null without a session. */
    public CMIMConfig cloneConfig() {
        CMIMConfig config = this.config;
        return config == null ? null : config.copy();
    }

    /** The id the session's messages are sent under: its user's id. */
    public String getAppKey() {
        CMIMConfig config = this.config;
        return config == null ? null : config.userId;
    }
}
