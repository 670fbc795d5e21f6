/*
 * HTTP GET message that fetches the WeChat profile for an openid and access token and turns it
 * into an AccountInfo. onRawResultContent copies the current account from AccountManager. It then
 * overwrites the token, gender, nickname and head image URL, and sets that copy as the result with
 * ret 1. Parse failures return 2. WeChatOpenIdCallback passes this copy to the runner.
 */
package com.cmcm.user.login.presenter.wechat;

import android.text.TextUtils;

import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登陆后获取用户详情的msg
 */
public class WeChatUserInfoMsg extends SessionManager.BaseSessionHttpMsg2 {

    private String openId;

    private String accessToken;

    // 微信获取用户详情 Url
    private final String userInfoUrl = "https://api.weixin.qq.com/sns/userinfo";

    public WeChatUserInfoMsg(String openid, String accessToken, AsyncActionCallback callback) {
        super(true);
        this.openId = openid;
        this.accessToken = accessToken;
        this.setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return userInfoUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);
        params.put("openid", openId);
        return params;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String jsonData) {
        int ret = 2;
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                // getCurrentAccount must not return null; a NullPointerException here is not
                // caught by the JSONException handler.
                AccountInfo newAccount = AccountManager.getInstance().getCurrentAccount().copy();
                String openId = jsonObject.getString("openid");
                String nickName = jsonObject.getString("nickname");
                // All four keys are required; a missing one throws JSONException, so a partial
                // reply returns 2.
                int gender = jsonObject.getInt("sex");
                String headimgurl = jsonObject.getString("headimgurl");
                if (!TextUtils.isEmpty(accessToken)) {
                    // Packs both values, e.g. token "abc" and openid "o1" give "abc|o1";
                    // WeChatLoginRunner.doLogin sends innerToken as its token. The openid comes
                    // from the reply, not the field.
                    newAccount.innerToken = accessToken + "|" + openId;
                }
                // WeChat sex 1 maps to "1", 2 to "0", and anything else, such as 0, to "-1".
                String genderStr = "-1";
                if (gender == 1) {
                    genderStr = "1";
                } else if (gender == 2) {
                    genderStr = "0";
                }
                newAccount.setGender(genderStr);
                newAccount.nickName = nickName;
                newAccount.headImgUrl = headimgurl;
                setResultObject(newAccount);
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
                ret = 2;
            }
        }
        // Reached only when jsonData is empty or parsing failed.
        return ret;
    }
}
