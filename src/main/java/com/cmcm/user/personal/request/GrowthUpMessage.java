/*
 * Requests growth-up data for tuid and anchor_level from the growth host's getGrowthUp endpoint.
 * It parses the data object into a Result of gold, level name and level. It returns 1 after
 * storing the Result, or 2 for empty content or a JSON error.
 */
package com.cmcm.user.personal.request;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GrowthUpMessage extends SessionManager.BaseSessionHttpMsg2{
   private String tuid;
    private int anchorLevel;

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.growthHost + "/growth/getGrowthUp";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String,String> stringHashMap = new HashMap<String, String>();
        stringHashMap.put("tuid", tuid);
        // anchorLevel is sent as its decimal string, for example 5 becomes "5".
        stringHashMap.put("anchor_level",anchorLevel+"");
        return stringHashMap;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String rawResultContent) {
        if (!TextUtils.isEmpty(rawResultContent)) {
            try {
                JSONObject json = new JSONObject(rawResultContent);
                // A missing or non-object data field throws here, which ends in a return of 2.
                JSONObject dataJson = json.getJSONObject("data");
                Result result = null;
                if (dataJson != null) {
                    result = new Result();
                    // Missing keys give 0 or an empty string instead of failing the parse.
                    result.gold = dataJson.optInt("gold");
                    result.levelName = dataJson.optString("level_name");
                    result.level = dataJson.optInt("level");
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

    public static class Result {
        public int gold;
        public String levelName;
        public int level;
    }
}
