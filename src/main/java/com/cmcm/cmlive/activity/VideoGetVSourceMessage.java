/*
 * Builds a GET request to the live host's getVsource path with the video id as the only query
 * parameter, and parses the reply into a Result. setVideoId must be called before the request is
 * sent, because the id is read only when the parameters are built.
 */
package com.cmcm.cmlive.activity;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoGetVSourceMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String videoId;

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.LIVE_HOST + "/live/getVsource";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> map = new HashMap<String, String>();
        // If setVideoId was never called, the value put here is null.
        map.put("videoid", videoId);
        return map;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject json = new JSONObject(content);
                JSONObject data = json.getJSONObject("data");
                Result result = null;
                if (data != null) {
                    result = new Result();
                    // optString gives an empty string when "videosource" is absent, so a success
                    // can still carry no source.
                    result.videoSource = data.optString("videosource");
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

    public static class Result {
        public String videoSource;
    }
}
