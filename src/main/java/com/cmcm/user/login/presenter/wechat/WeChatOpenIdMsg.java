/*
 * HTTP GET message that exchanges a WeChat authorization code for an openid and access token at
 * the OAuth access_token endpoint. The constructor assigns all four query values and the callback
 * before calling build. onRawResultContent parses the reply and, on success, sets a two-entry map
 * as the result. That map is the shape WeChatOpenIdCallback reads.
 */
package com.cmcm.user.login.presenter.wechat;

import android.text.TextUtils;

import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登陆 获取 accessToken, open id
 *
 */
public class WeChatOpenIdMsg extends SessionManager.BaseSessionHttpMsg2 {

    // 微信网页授权 获取 access token,open id 等详情
    private final String accessTokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token";

    private String appId;

    private String secret;

    private String code;

    private String grantType;

    public WeChatOpenIdMsg(String appId, String secret, String code, String grantType, AsyncActionCallback callback) {
        super(true);
        this.appId = appId;
        this.secret = secret;
        this.code = code;
        this.grantType = grantType;
        this.setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return accessTokenUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> params = new HashMap<>();
        // Keys follow the WeChat OAuth names; grantType is passed through as given, for example
        // authorization_code for a code exchange.
        params.put("appid", appId);
        params.put("secret", secret);
        params.put("code", code);
        params.put("grant_type", grantType);
        return params;
    }

    @Override
    public String getPostTextParam() {
        // No body; every value travels in the query string built by getGetTextParam.
        return null;
    }

    @Override
    public int onRawResultContent(String jsonData) {
        // 2 is the failure code, returned for empty input, a JSON error, or an empty openid or
        // token.
        int ret = 2;
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                HashMap<String, String> outParams = new HashMap<>();
                // getString throws when a key is absent, as in a WeChat error reply carrying
                // errcode and errmsg, so such a reply lands in the catch and yields 2.
                String openid = jsonObject.getString("openid");
                String access_token = jsonObject.getString("access_token");
                if (!TextUtils.isEmpty(openid) && !TextUtils.isEmpty(access_token)) {
                    outParams.put("openid", openid);
                    outParams.put("access_token", access_token);
                    // Only these two values are kept; refresh_token, expires_in and scope from the
                    // reply are dropped.
                    setResultObject(outParams);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ret = 2;
            }
        }
        return ret;
    }
}
