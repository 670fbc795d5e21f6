/*
 * Queries the state of one live video for a user. The constructor stores the ids and callback,
 * then calls build(). The GET query carries userid and videoid, and there is no POST body. The
 * response is parsed into a JSONObject and stored as the result object, with a code of 1 for a
 * successful parse and 2 otherwise.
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

public class LiveQueryMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String videoId;
    private String userId;

    /**
     * The ids and callback are assigned before build() runs at the end of construction.
     */
    public LiveQueryMessage(String userId, String videoId, AsyncActionCallback callbackFunc) {
        super(false);
        this.userId = userId;
        this.videoId = videoId;

        setCallback(callbackFunc);
        build();
    }

    /**
     * get base url
     *
     * @return return base url
     */
    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.liveQueryUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<String, String>();
        // Null ids are put as null values rather than omitted.
        params.put("userid", userId);
        params.put("videoid", videoId);
        return params;
    }

    /**
     * @param jsonStr : response json string
     * @return return action result
     */
    @Override
    public int onRawResultContent(String jsonStr) {
        // Stores parsed JSON and returns 1 for a non-empty, valid body. Otherwise it stores null
        // and returns 2. setResultObject runs on every path, so a failed response never leaves an
        // earlier object in place.
        JSONObject json = null;
        int actionResult;
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                json = new JSONObject(jsonStr);
                actionResult = 1;
            } else {
                actionResult = 2;
            }
        } catch (JSONException e) {
            json = null;
            actionResult = 2;
        }
        setResultObject(json);
        return actionResult;
    }

    /**
     * get post param
     *
     * @return post param
     */
    @Override
    public String getPostTextParam() {
        return null;
    }
}
