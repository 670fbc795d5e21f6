/*
 * Lazily created singleton that holds the WeChat API handle. init creates the handle, registers
 * the app id and resets registerState to -1 on each call. init must run before login or
 * isWeChatInstalled can use the handle.
 */
package com.cmcm.user.login.presenter.wechat;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatManager {

    private static WeChatManager instance;

    private final String appId = "YOUR_WECHAT_APP_ID";

    private final String appSecret = "YOUR_WECHAT_APP_SECRET";

    public IWXAPI api;

    public String authCode = "";

    public int registerState = -1;

    private WeChatManager() {
    }

    public static final WeChatManager getInstance() {
        if (instance == null) {
            instance = new WeChatManager();
        }
        return instance;
    }

    public final void init(Context cxt) {
        api = WXAPIFactory.createWXAPI(cxt, appId, true);
        api.registerApp(appId);
        registerState = -1;
    }

    public final boolean isWeChatInstalled() {
        // Reports false, rather than throwing, when init has not run yet.
        return api != null ? api.isWXAppInstalled() : false;
    }

    /**
     * The static getters return the same literals as the instance fields, so callers need no
     * instance.
     */
    public static String getAppId() {
        return "YOUR_WECHAT_APP_ID";
    }

    public static String getAppSecret() {
        return "YOUR_WECHAT_APP_SECRET";
    }
}
