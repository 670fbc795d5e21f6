/*
 * Queries the voice share count endpoint, sending the user, biz and video ids under the short keys
 * uid, bid and vid. The top-level response is copied into Result as status, msg and data, with
 * data kept as a string.
 */
package com.cmcm.game.voice.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceShareInfoMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String userId;
    private String bizId;
    private String videoId;

    @Override
    public int onRawResultContent(String s) {
        if(!TextUtils.isEmpty(s)) {
            try {
                JSONObject obj = new JSONObject(s);
                // Any parseable JSON counts as success (1), whatever its status value, so callers
                // must read Result.status. Only an empty body or invalid JSON returns 2.
                Result result = new Result();
                result.status = obj.optInt("status");
                // optString turns a nested object or array under "data" into its JSON text, and
                // turns an absent key into an empty string.
                result.data = obj.optString("data");
                result.msg = obj.optString("msg");
                setResultObject(result);
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.BASE_URL + "/voice/shareCount";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid",userId);
        map.put("bid", bizId);
        map.put("vid", videoId);
        return map;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    public static class Result {
        public int status;
        public String msg;
        public String data;
    }
}
