/*
 * Defines a session HTTP request that fetches the live show game state for one video as a GET with
 * a videoId query parameter. The request reads the response's data object into a
 * LiveShowGameStatusInfo and passes it to setResultObject. The returned code is 1 for success and
 * 2 for failure.
 */
package com.cmcm.game.show.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveShowGameInfoMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String videoId;

    public static class LiveShowGameStatusInfo {
        public int diamond;
        public int active;
        /**
         * Defaults to "-1" until a parsed response replaces it.
         */
        public String status = "-1";
        public int time;
        public int minNum;
        public int middleNum;
        public int maxNum;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap();
        params.put("videoId", this.videoId);
        return params;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.apiHost + "/liveshow/getLiveShowInfo";
    }

    @Override
    public int onRawResultContent(String responseContent) {
        LiveShowGameStatusInfo statusInfo = null;
        // Starts as the failure code 2 and becomes 1 only once a status object is built, so an
        // empty body or malformed JSON leaves it at 2.
        int result = 2;
        if (!TextUtils.isEmpty(responseContent)) {
            try {
                // getJSONObject throws JSONException when data is missing or is not an object, and
                // the catch below turns that into the failure result.
                JSONObject object = new JSONObject(responseContent).getJSONObject("data");
                if (object != null) {
                    statusInfo = new LiveShowGameStatusInfo();
                    // Each missing numeric field falls back to 0 through optInt, so a partial data
                    // object still counts as success.
                    statusInfo.active = object.optInt("isActive", 0);
                    statusInfo.status = object.optString("status");
                    statusInfo.time = object.optInt("time", 0);
                    statusInfo.diamond = object.optInt("diamond", 0);
                    statusInfo.minNum = object.optInt("minNum", 0);
                    statusInfo.middleNum = object.optInt("middleNum", 0);
                    statusInfo.maxNum = object.optInt("maxNum", 0);
                }
                if (statusInfo != null) {
                    result = 1;
                    setResultObject(statusInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
