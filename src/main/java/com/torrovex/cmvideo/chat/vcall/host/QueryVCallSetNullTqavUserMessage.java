/*
 * Sends the video id as the vid query parameter to /tqav/SetNullTqavUser, with no POST body. The
 * constructor stores the id and callback and calls build() last. A non-empty reply that parses as
 * a JSON object gives code 1 with an empty Result; anything else gives 2.
 */
package com.torrovex.cmvideo.chat.vcall.host;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryVCallSetNullTqavUserMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String videoId;

    public QueryVCallSetNullTqavUserMessage(String videoId, AsyncActionCallback callback) {
        super(true);
        this.videoId = videoId;
        this.setCallback(callback);
        this.build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.baseUrl + "/tqav/SetNullTqavUser";
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // A fresh map is built on each call; a null videoId is put as it is.
        Map<String, String> params = new HashMap<>();
        params.put("vid", this.videoId);
        return params;
    }

    @Override
    public int onRawResultContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                QueryVCallSetNullTqavUserMessage.Result result = new QueryVCallSetNullTqavUserMessage.Result();
                // Parsed only to check that the reply is a JSON object; the object is discarded
                // and no field is read.
                new JSONObject(content);
                this.setResultObject(result);
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Empty content and parse failures both end here with 2.
        return 2;
    }

    public static class Result {
        public Result() {
        }
    }
}
