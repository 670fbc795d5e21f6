/*
 * Loads a rank game's activity state for a video and target user from the activeInfo endpoint,
 * with userId sent as tuid. The response's data object is read field by field into Result:
 * activity and anchor status, join flags, votes, rank, gap and progress values. Code 1 means a
 * Result was stored. An empty body, invalid JSON or a missing data object gives 2.
 */
package com.cmcm.game.voice.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceInfoMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String videoId;
    private String userId;

    @Override
    public int onRawResultContent(String s) {
        if(!TextUtils.isEmpty(s)) {
            try {
                JSONObject obj = new JSONObject(s);
                obj = obj.getJSONObject("data");
                Result result = VoiceInfoMessage.parseResult(obj);
                if(result != null) {
                    setResultObject(result);

                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    /**
     * Returns null only for a null argument. Each optInt falls back to 0 for an absent or
     * non-numeric key, so a partial data object still produces a Result.
     */
    private static Result parseResult(JSONObject obj) {
        if(obj == null) {
            return null;
        }
        try {
            Result result = new Result();
            // Server key names differ from some field names: isMyJoin fills myJoin and
            // isAnchorJoin fills anchorJoin.
            result.activeStatus = obj.optInt("activeStatus");
            result.myJoin = obj.optInt("isMyJoin");
            result.myVote = obj.optInt("myVote");
            result.anchorJoin = obj.optInt("isAnchorJoin");
            result.anchorStatus = obj.optInt("anchorStatus");
            result.anchorRank = obj.optInt("anchorRank");
            result.anchorVote = obj.optInt("anchorVote");
            result.anchorGap = obj.optInt("anchorGap");
            result.maxProgress = obj.optInt("maxProgress");
            result.allNum = obj.optInt("allNum");
            result.oneProgress = obj.optInt("oneProgress");
            result.twoProgress = obj.optInt("twoProgress");
            return result;
        } catch (Exception e){}
        return null;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.BASE_URL + "/rankgame/activeInfo";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("videoId",videoId);
        map.put("tuid", userId);
        return map;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    /**
     * Every field starts at 0, which is also what optInt gives for an absent key. A missing value
     * and a real zero therefore look the same.
     */
    public static class Result {
        public int activeStatus;
        public int myJoin = 0;
        public int myVote = 0;
        public int anchorJoin = 0;
        public int anchorStatus;
        public int anchorVote;
        public int anchorRank ;
        public int anchorGap;
        public int maxProgress;
        public int allNum;
        public int oneProgress;
        public int twoProgress;
    }
}
