/*
 * Fetches the video topic list and turns the data array in the reply into VideoTopicInfo objects.
 * No query or body parameters are supplied. onRawResultContent hands the data array to
 * parseTopics, which builds the list one item at a time.
 */
package com.torrovex.cmvideo.chat.request.param;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.request.result.VideoTopicInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoTopicRequest extends SessionManager.BaseSessionHttpMsg2 {

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.videoTopicUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String rsp) {
        int ret = 1;
        try {
            JSONObject result = new JSONObject(rsp);
            JSONArray array = result.getJSONArray("data");
            List<VideoTopicInfo> data = VideoTopicRequest.parseTopics(array);
            setResultObject(data);
        } catch (JSONException e) {
            ret = 2;
            setResultObject(null);
        }
        return ret;
    }

    /**
     * Never returns null: null or empty input gives an empty list.
     */
    private static List<VideoTopicInfo> parseTopics(JSONArray data) {
        List<VideoTopicInfo> topics = new ArrayList<>();

        if (data == null
                || data.length() == 0) {
            return topics;
        }
        int len = data.length();
        try {
            // An item that is not an object ends the loop; topics parsed before it are kept and
            // returned.
            for (int i = 0; i < len; i++) {
                JSONObject item = data.getJSONObject(i);
                VideoTopicInfo t = new VideoTopicInfo();
                // Missing keys become topicId 0 and topicName ""; topicDesc is not read and stays
                // null.
                t.topicId = item.optInt("topicid", 0);
                t.topicName = item.optString("topicname", "");

                topics.add(t);
            }
        } catch (Throwable e) {
            //no op
        }

        return topics;
    }

}
