/*
 * Requests the top of the body dance ranking with neither query parameters nor a body, and passes
 * the reply to the caller's callback as a JSONObject. onRawResultContent returns 1 after storing
 * the parsed object. It returns 2 when the text is empty or is not valid JSON, and then sets no
 * result object. The callback is set before build(), so it is in place when the request is built.
 */
package com.cmcm.user.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the top of the body dance ranking; the result object is the whole parsed JSON.
 */
public class BodyDanceRankTopMessage extends SessionManager.BaseSessionHttpMsg2 {

    public BodyDanceRankTopMessage(AsyncActionCallback callback) {
        super(true);
        this.setCallback(callback);
        this.build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.BODYDANCE_RANK_TOP_URL;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                this.setResultObject(new JSONObject(content));
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
