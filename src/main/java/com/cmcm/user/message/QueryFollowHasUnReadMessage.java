/*
 * Asks the server, with no parameters at all, whether followed users have unread posts, and stores
 * the whole reply as a JSONObject result for the callback. Code 1 means the text parsed. Code 2
 * covers both an empty reply and invalid JSON, and the parse error is only printed. As in
 * BodyDanceRankTopMessage, the constructor calls setCallback before build().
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
 * Asks whether the followed users posted videos not seen yet; the result object is the whole parsed JSON.
 */
public class QueryFollowHasUnReadMessage extends SessionManager.BaseSessionHttpMsg2 {

    public QueryFollowHasUnReadMessage(AsyncActionCallback callback) {
        super(true);
        this.setCallback(callback);
        this.build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.QUERY_FOLLOW_HAS_UNREAD_URL;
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
