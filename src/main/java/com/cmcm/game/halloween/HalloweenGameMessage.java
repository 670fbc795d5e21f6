/*
 * Asks the server for Halloween game info about one video and target user, and parses the reply
 * into a Result. The constructor stores the ids and callback before calling build(), because
 * getGetTextParam reads those fields. onRawResultContent reads the "data" object and copies each
 * numeric field with optInt. It then hands the Result to setResultObject and reports 1 for success
 * or 2 for failure.
 */
package com.cmcm.game.halloween;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HalloweenGameMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String videoId;
    private String userId;

    public HalloweenGameMessage(String videoId, String userId, AsyncActionCallback callback) {
        super(true);
        this.videoId = videoId;
        this.userId = userId;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.baseUrl + "/halloween/info";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("videoId", videoId);
        // The user id goes out under the key tuid, not userId.
        params.put("tuid", userId);
        return params;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String result) {
        // 2 = failure, 1 = success
        int ret = 2;

        if (!TextUtils.isEmpty(result)) {
            try {
                // A body that is not JSON, or that has no "data" object, makes the JSON calls
                // throw JSONException. The catch below handles this, so the method returns 2.
                JSONObject response = new JSONObject(result);

                Result halloweenResult = null;
                JSONObject jsonObject = response.getJSONObject("data");
                if (jsonObject != null) {
                    halloweenResult = new Result();
                    // optInt yields 0 for a missing key, so an absent hasGhost is false. Any
                    // nonzero value is true; for example, 2 becomes true.
                    halloweenResult.hasGhost = jsonObject.optInt("hasGhost") != 0;
                    // The other counters also fall back to 0 when their key is missing, so 0 can
                    // mean either zero or absent.
                    halloweenResult.leftTime = jsonObject.optInt("leftTime");
                    halloweenResult.curLife = jsonObject.optInt("curLife");
                    halloweenResult.animateType = jsonObject.optInt("animateType");
                    halloweenResult.giftSentCnt = jsonObject.optInt("giftSentCnt");
                    halloweenResult.totalGhostLife = jsonObject.optInt("totalGhostLife");
                    halloweenResult.drawCount = jsonObject.optInt("drawCount");
                }
                if (null != halloweenResult) {
                    setResultObject(halloweenResult);
                    ret = 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Null and empty bodies skip parsing, because TextUtils.isEmpty is true for both, and they
        // return 2.
        return ret;
    }

    public static class Result {
        public int animateType;

        public int curLife;

        public int drawCount;

        public int giftSentCnt;

        public boolean hasGhost;

        public int leftTime;

        public int totalGhostLife;
    }
}
