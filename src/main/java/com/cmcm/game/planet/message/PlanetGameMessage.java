/*
 * Fetches planet activity info from the "/planet/info" endpoint, sending videoId and tuid as query
 * parameters, and parses the reply's "data" object into a Result. onRawResultContent stores that
 * Result with setResultObject and returns 1 on success. It returns 2 when the body is empty, is
 * not valid JSON, or has no "data" object.
 */
package com.cmcm.game.planet.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanetGameMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String videoId;
    private String tuid;

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.apiHost + "/planet/info";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> param = new HashMap<>();
        param.put("videoId", videoId);
        param.put("tuid", tuid);
        return param;
    }

    @Override
    public int onRawResultContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                // getJSONObject throws JSONException when "data" is missing or is not an object,
                // so that case goes to the catch and ends in 2.
                JSONObject json = new JSONObject(content).getJSONObject("data");
                Result result = null;
                if (json != null) {
                    result = new Result();
                    // hasActive is true only when the server sends exactly 1; a missing value or
                    // any other number gives false.
                    result.hasActive = json.optInt("hasActive", 0) == 1;
                    result.leftTime = json.optInt("leftTime");
                    result.curLife = json.optInt("curLife");
                    result.totalLife = json.optInt("totalLife");
                    // Missing level thresholds fall back to 800, 5000 and 30000. A missing
                    // anchorRank gives -1 and a missing refreshTime gives 180. Other missing ints
                    // give 0 and missing strings give "".
                    result.level1 = json.optInt("level1", 800);
                    result.level2 = json.optInt("level2", 5000);
                    result.level3 = json.optInt("level3", 30000);
                    result.anchorRank = json.optInt("anchorRank", -1);
                    result.rankTotal = json.optInt("rankTotal", 0);
                    result.starLeftTime = json.optInt("starLeftTime");
                    result.refreshTime = json.optInt("refreshTime", 180);
                    result.topOneGold = json.optInt("topOneGold", 0);
                    result.myGold = json.optInt("myGold", 0);
                    result.starId = json.optString("starId");
                    result.starName = json.optString("starName");
                    result.starLogo = json.optString("starLogo");
                }

                if (result != null) {
                    setResultObject(result);
                    return 1;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return 2;
    }

    @Override
    public String getPostTextParam() {
        // Returns null, so this message supplies no text body and all of its input is in the query
        // map.
        return null;
    }

    /* 返回数据结构 */
    public static class Result {
        public boolean hasActive; //是否开活动
        public int leftTime;

        public int curLife;   //当前生命数
        public int totalLife; //总生命数

        public int level1;
        public int level2;
        public int level3;

        public int anchorRank;
        public int rankTotal;

        public int starLeftTime;

        public int refreshTime;

        public int topOneGold;
        public int myGold;

        public String starId;
        public String starName;
        public String starLogo;
    }
}
