/*
 * Builds a session HTTP request to the first-gift endpoint. The query carries the user id and
 * video id, and there is no POST body. The raw response is parsed into a JSONObject, which is
 * stored as the result object. The returned code tells the caller whether parsing succeeded.
 */
package com.cmcm.cmlive.activity;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstGiftMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String videoId;
    private String userId;

    /**
     * get base url
     *
     * @return return base url
     */
    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.firstGiftUrl;
    }
    /**
     * get get param
     *
     * @return get param
     */
    @Override
    public Map<String, String> getGetTextParam() {
        // A null userId or videoId is still put into the map, so the keys are always present.
        Map<String, String> params = new HashMap<String, String>();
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
        // Produces 1 for non-empty parseable JSON and 2 for an empty or malformed body.
        // setResultObject runs on every path, so a failed parse stores null as the result.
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
