/*
 * Requests the announcement for one video from the activity announce endpoint and turns the
 * response's data object into a Result carrying content, image path, title, redirect path and
 * duration. The constructor stores the video id and registers the callback before calling build().
 * onRawResultContent returns 1 after storing the Result, and returns 2 for an empty body or for
 * JSON that fails to parse.
 */
package com.cmcm.game.voice.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AcitveAnnounceMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String videoId;

    public AcitveAnnounceMessage(String videoId, AsyncActionCallback callback) {
        super(true);
        this.videoId = videoId;
        setCallback(callback);
        // Every field and the callback are assigned before build() runs.
        build();
    }

    @Override
    public int onRawResultContent(String s) {
        if(!TextUtils.isEmpty(s)) {
            try {
                JSONObject obj = new JSONObject(s);
                // getJSONObject throws JSONException when "data" is missing or is not an object,
                // so that case reaches the catch and returns 2.
                obj = obj.getJSONObject("data");
                Result result = AcitveAnnounceMessage.parseResult(obj);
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
     * Returns null only for a null argument. optString fills an absent key with an empty string
     * and optInt fills it with 0, so a partial data object still parses.
     */
    private static Result parseResult(JSONObject obj) {
        if(obj == null) {
            return null;
        }
        try {
            Result result = new Result();
            result.content = obj.optString("content");
            result.imagePath = obj.optString("imagePath");
            result.title = obj.optString("title");
            result.redirectPath = obj.optString("redirectPath");
            result.duration = obj.optInt("duration");
            return result;
        } catch (Exception e){}
        return null;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.BASE_URL + "/activity/announce";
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

    public static class Result {
        public String content;
        public String imagePath;
        public String title;
        public String redirectPath;
        public int duration;
    }
}
