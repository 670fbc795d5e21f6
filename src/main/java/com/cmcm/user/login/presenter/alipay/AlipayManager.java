/*
 * Lazily created single instance that holds an app id and a private key string set in the
 * constructor, plus a public activity field for callers to set.
 */
package com.cmcm.user.login.presenter.alipay;

import android.app.Activity;

public class AlipayManager {
    private static AlipayManager instance;
    public Activity activity;

    /**
     * 支付宝支付业务：入参app_id
     */
    private final String appId;

    /**
     * 商户私钥，pkcs8格式
     */
    private final String rsaPrivateKey;

    private AlipayManager() {
        appId = "YOUR_ALIPAY_APP_ID";
        rsaPrivateKey = "YOUR_RSA2_PRIVATE_KEY";
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static final AlipayManager getInstance() {
        if (instance == null) {
            instance = new AlipayManager();
        }
        return instance;
    }
}
