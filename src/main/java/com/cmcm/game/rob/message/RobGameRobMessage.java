/*
 * Sends a rob request to "/robcake/rob" with no query parameters. It parses the reply's "data"
 * object into a RobGameResult with status, robCount and leftCoin. onRawResultContent returns 1
 * once it has stored a RobGameResult, and 2 for an empty body or a parse failure.
 * RobGameManagerCallback acts on a result only when the code is 1 and the data is a RobGameResult.
 */
package com.cmcm.game.rob.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RobGameRobMessage extends SessionManager.BaseSessionHttpMsg2 {
    public RobGameRobMessage(AsyncActionCallback callback) {
        super(true);
        this.setCallback(callback);
        this.build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.apiHost+"/robcake/rob";
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return new HashMap();
    }

    @Override
    public int onRawResultContent(String rawContent) {
        if (!TextUtils.isEmpty(rawContent)) {
            try {
                JSONObject mainJson = new JSONObject(rawContent);
                JSONObject dataJson = mainJson.getJSONObject("data");
                RobGameResult result = null;
                if (dataJson != null) {
                    result = new RobGameResult();
                    // RobGameManager.handleResult acts only on the status values "1" and "2". A
                    // missing status becomes "", which leaves its robStatus unchanged.
                    result.status = dataJson.optString("status");
                    result.robCount = dataJson.optInt("robCount", 0);
                    // When status is "1", RobGameManager writes leftCoin into the account's gold.
                    // A missing leftCoin becomes 0.
                    result.leftCoin = dataJson.optInt("leftCoin", 0);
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

    public static class RobGameResult {
        public String status = "0";
        public int leftCoin = 0;
        public int robCount = 0;
    }
}
