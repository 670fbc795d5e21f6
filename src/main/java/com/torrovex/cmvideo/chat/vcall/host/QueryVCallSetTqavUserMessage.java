/*
 * Reports to /tqav/setNewTqavUser where the regions of one or two users lie within a stream of the
 * given size. The constructor turns every int into a String and calls build() last.
 * getGetTextParam packs each user into a JSON object inside an array, sent as tqavinfo along with
 * vid. The second user is included only when secondUserId is non-null, and both entries carry the
 * same stream width and height. Replies are handled like the SetNullTqavUser message: a parsable
 * JSON object gives 1 with an empty Result, and anything else gives 2.
 */
package com.torrovex.cmvideo.chat.vcall.host;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryVCallSetTqavUserMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String videoId;
    private String userId;
    private String interviewX;
    private String interviewY;
    private String interviewWidth;
    private String interviewHeight;
    private String secondUserId;
    private String secondInterviewX;
    private String secondInterviewY;
    private String secondInterviewWidth;
    private String secondInterviewHeight;
    private String streamWidth;
    private String streamHeight;

    /**
     * When secondUserId is null, the second coordinates are still stored but never sent. Numbers
     * are kept as decimal text; for example, x 120 becomes "120".
     */
    public QueryVCallSetTqavUserMessage(String videoId, String userId, int x, int y, int width,
                                        int height, int streamWidth, int streamHeight, String secondUserId,
                                        int secondX, int secondY, int secondWidth, int secondHeight,
                                        AsyncActionCallback callback) {
        super(true);
        this.videoId = videoId;
        this.userId = userId;
        this.interviewX = String.valueOf(x);
        this.interviewY = String.valueOf(y);
        this.interviewWidth = String.valueOf(width);
        this.interviewHeight = String.valueOf(height);
        this.secondUserId = secondUserId;
        this.secondInterviewX = String.valueOf(secondX);
        this.secondInterviewY = String.valueOf(secondY);
        this.secondInterviewWidth = String.valueOf(secondWidth);
        this.secondInterviewHeight = String.valueOf(secondHeight);
        this.streamWidth = String.valueOf(streamWidth);
        this.streamHeight = String.valueOf(streamHeight);
        this.setCallback(callback);
        this.build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.baseUrl + "/tqav/setNewTqavUser";
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<>();
        // The objects and the array are built anew on each call.
        JSONObject firstInfo = new JSONObject();
        JSONObject secondInfo = new JSONObject();
        JSONArray infoArray = new JSONArray();

        // If a put throws, the trace is printed and whatever was added before it is still sent.
        try {
            firstInfo.put("uid", this.userId);
            firstInfo.put("interviewx", this.interviewX);
            firstInfo.put("interviewy", this.interviewY);
            firstInfo.put("interviewwidth", this.interviewWidth);
            firstInfo.put("interviewheight", this.interviewHeight);
            firstInfo.put("streamwidth", this.streamWidth);
            firstInfo.put("streamheight", this.streamHeight);
            if (this.secondUserId != null) {
                secondInfo.put("uid", this.secondUserId);
                secondInfo.put("interviewx", this.secondInterviewX);
                secondInfo.put("interviewy", this.secondInterviewY);
                secondInfo.put("interviewwidth", this.secondInterviewWidth);
                secondInfo.put("interviewheight", this.secondInterviewHeight);
                // The second entry reuses the single stream size; there is no separate size per
                // user.
                secondInfo.put("streamwidth", this.streamWidth);
                secondInfo.put("streamheight", this.streamHeight);
            } else {
                // Dropping the object here limits the array below to one entry.
                secondInfo = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The first user is always at index 0. Example: uid "a" at x 120 serializes as
        // [{"uid":"a","interviewx":"120",...}], with the numbers as JSON strings rather than JSON
        // numbers.
        infoArray.put(firstInfo);
        if (secondInfo != null) {
            infoArray.put(secondInfo);
        }

        params.put("vid", this.videoId);
        // The whole array travels as one string-valued query parameter.
        params.put("tqavinfo", infoArray.toString());
        return params;
    }

    @Override
    public int onRawResultContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                QueryVCallSetTqavUserMessage.Result result = new QueryVCallSetTqavUserMessage.Result();
                // Parsed only to validate the reply; nothing is read from it.
                new JSONObject(content);
                this.setResultObject(result);
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Both empty content and parse failures return 2.
        return 2;
    }

    public static class Result {
        public Result() {
        }
    }
}
