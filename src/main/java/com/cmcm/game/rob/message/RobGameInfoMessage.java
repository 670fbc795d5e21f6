/*
 * Requests the rob activity state from "/robcake/activityInfo" with no parameters. It parses the
 * "data" object into a RobGameStatusInfo holding the status, round counters, timings and coin pot
 * figures. onRawResultContent calls setResultObject and returns 1 on success. It returns 2 for an
 * empty body, malformed JSON or a missing "data" object.
 */
package com.cmcm.game.rob.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RobGameInfoMessage extends SessionManager.BaseSessionHttpMsg2 {
    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.apiHost+"/robcake/activityInfo";
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // The map is empty, so the request carries no query parameters.
        return new HashMap();
    }

    @Override
    public int onRawResultContent(String rawContent) {
        if (!TextUtils.isEmpty(rawContent)) {
            try {
                JSONObject mianJson = new JSONObject(rawContent);
                // getJSONObject throws when "data" is absent, so that case reaches the catch and
                // returns 2 rather than producing default info.
                JSONObject dataJson = mianJson.getJSONObject("data");
                RobGameStatusInfo result = null;
                if (dataJson != null) {
                    result = new RobGameStatusInfo();
                    // optString returns "" for a missing status, replacing the class default "0".
                    // Numeric fields missing from data fall back to 0.
                    result.status = dataJson.optString("status");
                    result.roundCount = dataJson.optInt("roundCount", 0);
                    result.currentRound = dataJson.optInt("currentRound", 0);
                    result.robTime = dataJson.optLong("robTime", 0L);
                    result.roundAllTime = dataJson.optLong("roundAllTime", 0L);
                    result.nextRoundTime = dataJson.optInt("nextRoundTime", 0);
                    result.hasRobed = dataJson.optInt("hasRobed", 0);
                    result.coinPot = dataJson.optInt("coinPot", 0);
                    result.coinGrowRate = dataJson.optInt("coinGrowRate", 0);
                    result.maxCoin = dataJson.optInt("maxCoin", 0);
                }

                if (result != null) {
                    this.setResultObject(result);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return 2;
    }

    /**
     * onRawResultContent assigns every field, so these initial values only matter for instances
     * built some other way.
     */
    public static class RobGameStatusInfo {
        public String status = "0";
        public int roundCount = 0;
        public int currentRound = 0;
        public long robTime = 0L;
        public long roundAllTime = 0L;
        public int nextRoundTime = 0;
        public int hasRobed = 0;
        public int coinPot = 0;
        public int coinGrowRate = 0;
        public int maxCoin = 0;
    }
}
