/*
 * Posts a privacy switch to the same address as SettingSetPrivicyUserMessage, but with the
 * caller's type. The parameters are signed into a POST body instead of a query string.
 */
package com.cmcm.cmlive.activity;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置隐私配置
 */
public class SettingSwitchMsg extends SessionManager.BaseSessionHttpMsg2 {

    private String userId;
    private String type;
    private int operation;


    public SettingSwitchMsg(String userId, String type, int operation, AsyncActionCallback callback) {
        super(false);
        this.userId = userId;
        this.type = type;
        this.operation = operation;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_SET_PRIVACY;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // Null, as every parameter travels in the signed body.
        return null;
    }

    @Override
    public String getPostTextParam() {
        // SignatureGen.sign turns the userid, type and op map into the body text; e.g. operation 1
        // puts op = "1" into the map before signing.
        HashMap<String,String> map = new HashMap<>();
        map.put("userid", this.userId);
        map.put("type", this.type);
        map.put("op", String.valueOf(operation));
        String requestBody = SignatureGen.sign(map);
        return requestBody;
    }

    @Override
    public int onRawResultContent(String resultContent) {
        boolean isJsonError = false;
        // The result is the reply's integer data when status is 200, else 0. The return is 2 for
        // an empty or unparsable body and 1 otherwise.
        int result = 0;
        if (!TextUtils.isEmpty(resultContent)) {
            try {
                JSONObject jsonObject = new JSONObject(resultContent);
                int resultStatus = jsonObject.optInt("status");
                if (resultStatus == 200) {
                    result = jsonObject.optInt("data");
                }
            } catch (JSONException e) {
                isJsonError = true;
            }

        } else {
            isJsonError = true;
        }
        setResultObject(result);
        return isJsonError ? 2 : 1;
    }
}
