/*
 * Requests a login token from a URL the caller supplies. The only POST data is the signed user id,
 * and the "data" string of the JSON reply is kept as the result.
 */
package com.cmcm.user;

import android.text.TextUtils;

import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryTencentLoginTokenMessage extends SessionManager.BaseSessionHttpMsg2 {

    String baseUrl;

    public QueryTencentLoginTokenMessage(String baseUrl, AsyncActionCallback callback) {
        super(false);
        this.baseUrl = baseUrl;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {

        // No query parameters are sent.
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> param = new HashMap<>();
        param.put("userid", AccountManager.getInstance().getUid());
        return SignatureGen.sign(param);
    }

    @Override
    public int onRawResultContent(String content) {
        int result;
        String token = null;
        // An empty body or invalid JSON leaves the token null, and a missing "data" field gives
        // "". Either way the result object is still set and 2 is returned; 1 is returned only for
        // a non-empty token.
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jo = new JSONObject(content);
                token = jo.optString("data");
            } catch (JSONException e) {
                token = null;
            }
        }
        setResultObject(token);

        if (TextUtils.isEmpty(token)) {
            result = 2;
        } else {
            result = 1;
        }
        return result;
    }

}
