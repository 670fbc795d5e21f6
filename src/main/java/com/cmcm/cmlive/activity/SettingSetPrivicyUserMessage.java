/*
 * Sends a privacy change for a user as a GET with userid, type 2 and the operation as op, with no
 * POST body. The reply's integer data is reported as the result.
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
 * 设置用户隐私配置
 */
public class SettingSetPrivicyUserMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String userId;
    private int operation;

    public SettingSetPrivicyUserMessage(String userId, int operation, AsyncActionCallback callback) {
        super(false);
        this.userId = userId;
        this.operation = operation;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_SET_PRIVACY;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> map = new HashMap<>();
        map.put("userid", this.userId);
        map.put("type", "2");
        map.put("op", String.valueOf(operation));
        return map;
    }

    @Override
    public int onRawResultContent(String resultContent) {
        // The return is 2 for an empty or unparsable body and 1 for any parsed reply, whatever its
        // status.
        boolean isJsonError = false;
        // Stays 0 when status is not 200 or data is missing, since optInt also falls back to 0. A
        // 0 result therefore cannot be told apart from a real 0.
        int data = 0;
        if (!TextUtils.isEmpty(resultContent)) {
            try {
                JSONObject jsonObject = new JSONObject(resultContent);
                int resultStatus = jsonObject.optInt("status");
                if (resultStatus == 200) {
                    data = jsonObject.optInt("data");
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
