/*
 * GET request that sends action "enter" and the current user's id as query parameters, with no
 * POST body. The reply body, if it parses, becomes the callback's result as a JSONObject.
 */
package com.cmcm.user;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HotNewLiveMessage extends SessionManager.BaseSessionHttpMsg2 {
    public HotNewLiveMessage(AsyncActionCallback callback) {
        super(true);
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.hotNewLiveUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> param = new HashMap<>();
        param.put("action","enter");
        param.put("userid",AccountManager.getInstance().getUid());
        return param;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    /**
     * A body that parses as JSON returns 1 with it as the result object. An empty body or
     * invalid JSON returns 2.
     */
    @Override
    public int onRawResultContent(String content) {
        if (TextUtils.isEmpty(content)) {
            return 2;
        }
        try {
            setResultObject(new JSONObject(content));
        } catch (JSONException e) {
            e.printStackTrace();
            return 2;
        }
        return 1;
    }
}
