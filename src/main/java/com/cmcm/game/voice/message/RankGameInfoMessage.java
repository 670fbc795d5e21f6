/*
 * Fetches a video's rank game status and maps the response's data object into RankGameStatusInfo:
 * id, status, start and end times, and the official-live flag. A stored result comes with code 1.
 * An empty body, invalid JSON or a missing data object gives 2.
 */
package com.cmcm.game.voice.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RankGameInfoMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String videoId;

    public RankGameInfoMessage() {
    }

    public RankGameInfoMessage(String videoId) {
        this.videoId = videoId;
    }

    @Override
    public int onRawResultContent(String s) {
        if(!TextUtils.isEmpty(s)) {
            try {
                JSONObject obj = new JSONObject(s);
                // A missing "data" key throws JSONException instead of returning null, so that
                // failure goes to the catch and returns 2.
                obj = obj.getJSONObject("data");
                RankGameStatusInfo result = null;
                if(obj != null) {
                    result = new RankGameStatusInfo();
                    // optString gives an empty string for an absent key. That empty string
                    // replaces the "0" defaults of status and officialLive.
                    result.rankgameId = obj.optString("rankgame_id");
                    result.status = obj.optString("status");
                    result.startTime = obj.optString("stime");
                    result.endTime = obj.optString("etime");
                    result.officialLive = obj.optString("ifOfficialLive");
                }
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

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.BASE_URL + "/rankgame/info";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("videoId",videoId);
        return map;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    public static class RankGameStatusInfo {
        public String rankgameId;
        public String status = "0";
        public String startTime;
        public String endTime;
        public String officialLive = "0";

        /**
         * Only the exact string "1" counts as active. Null, empty, "0" or any other value gives
         * false.
         */
        public final boolean isActive() {
            if (TextUtils.isEmpty(status)) {
                return false;
            }
            return status.equals("1");
        }
    }
}
