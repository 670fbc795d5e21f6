/*
 * Requests a user's privacy settings as a GET with userid and type 1, with no POST body. The
 * reply's data object is handed on through setResultObject.
 */
package com.cmcm.cmlive.activity;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取隐私配置信息
 */
public class SettingGetPrivicyMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String userId;

    public SettingGetPrivicyMessage(String userId, AsyncActionCallback callback) {
        super(false);
        this.userId = userId;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_GET_PRIVACY;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> map = new HashMap<>();
        map.put("userid", this.userId);
        map.put("type", "1");
        return map;
    }

    @Override
    public int onRawResultContent(String resultContent) {
        boolean isJsonError = false;
        JSONObject data = null;
        if (!TextUtils.isEmpty(resultContent)) {
            try {
                JSONObject jsonObject = new JSONObject(resultContent);
                int resultStatus = jsonObject.optInt("status");
                if (resultStatus == 200) {
                    data = jsonObject.optJSONObject("data");
                }
            } catch (JSONException e) {
                isJsonError = true;
            }
        } else {
            isJsonError = true;
        }
        setResultObject(data);
        return isJsonError ? 2 : 1;
    }
}
