/*
 * Requests experience and level data for a target user and video from the growth host's
 * getEndLiveExp endpoint, sending tuid and videoid as GET parameters. The constructor stores the
 * ids and callback and then calls build(). onRawResultContent parses the data object into an
 * EndLiveExpInfo wrapped in a Result, stores it as the result object and returns 1; empty content
 * or any JSON error returns 2.
 */
package com.cmcm.user.personal.request;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetEndLiveExpMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String videoId;
    private String targetUid;

    public GetEndLiveExpMessage(String targetUid, String videoId, AsyncActionCallback callback) {
        super(true);
        this.targetUid = targetUid;
        this.videoId = videoId;
        this.setCallback(callback);
        // Called last, so the ids and callback are already assigned when the message is built.
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.growthHost + "/growth/getEndLiveExp";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> stringHashMap = new HashMap<String, String>();
        stringHashMap.put("tuid", targetUid);
        stringHashMap.put("videoid", videoId);
        return stringHashMap;
    }

    @Override
    public String getPostTextParam() {
        // No POST body; everything is sent in the query map.
        return null;
    }

    @Override
    public int onRawResultContent(String rawResultContent) {
        if (!TextUtils.isEmpty(rawResultContent)) {
            try {
                JSONObject json = new JSONObject(rawResultContent);
                // getJSONObject throws JSONException when data is missing or not an object, and
                // that path ends in a return of 2.
                JSONObject dataJson = json.getJSONObject("data");
                Result result = null;
                if (dataJson != null) {
                    result = new Result();
                    EndLiveExpInfo endLiveExpInfo = null;
                    if (dataJson != null) {
                        endLiveExpInfo = new EndLiveExpInfo();
                        // optInt and optString give 0 and an empty string for missing keys, so a
                        // partial data object still yields a Result.
                        endLiveExpInfo.exp = dataJson.optInt("exp");
                        endLiveExpInfo.addExp = dataJson.optInt("add_exp");
                        endLiveExpInfo.nextExp = dataJson.optInt("next_exp");
                        endLiveExpInfo.nextLevel = dataJson.optInt("next_level");
                        endLiveExpInfo.nextLevelName = dataJson.optString("next_level_name");
                        endLiveExpInfo.levelName = dataJson.optString("level_name");
                        endLiveExpInfo.level = dataJson.optInt("level");
                        endLiveExpInfo.upgrade = dataJson.optInt("upgrade");
                        endLiveExpInfo.rate = dataJson.optInt("rate");
                    }
                    result.info = endLiveExpInfo;
                }
                if (result != null) {
                    this.setResultObject(result);
                    // 1 is returned only after the result object has been set.
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached for empty content or after a caught JSONException; no result object is set on
        // this path.
        return 2;
    }

    /**
     * Holder passed to setResultObject; info carries the parsed fields.
     */
    public static class Result {
        public EndLiveExpInfo info;
    }

    public static class EndLiveExpInfo {
        public int exp;
        public int addExp;
        public int nextExp;
        public int nextLevel;
        public String nextLevelName;
        public String levelName;
        public int level;
        public int upgrade;
        public int rate;
    }
}
