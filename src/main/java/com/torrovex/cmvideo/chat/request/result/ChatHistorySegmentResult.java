/*
 * Requests a room's chat message index and parses it into a list of segments, each holding a
 * timestamp and a URL. The constructor stores the room id, attaches the callback and calls
 * userGETMethod() before build(). The room id is supplied through getGetTextParam, while
 * getPostTextParam returns null. parseResult and the public parseSegments both use parseSegment,
 * which skips entries that are not objects.
 */
package com.torrovex.cmvideo.chat.request.result;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatHistorySegmentResult extends SessionManager.BaseSessionHttpMsg2 {

    private String roomId;

    public ChatHistorySegmentResult(String id, AsyncActionCallback aac) {
        super(true);
        this.roomId = id;
        setCallback(aac);
        this.userGETMethod();
        build();
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> param = new HashMap();
        param.put("roomid", roomId);

        return param;
    }

    @Override
    public String getBaseUrl() {
        // The path is appended to the shared message server address.
        return ServerAddressUtils.messageServer + "/message/getMsgIndexFile";
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String rsp) {
        int result = 2;

        if (!TextUtils.isEmpty(rsp)) {
            try {
                JSONArray jsonArray = new JSONArray(rsp);
                Result resultObj = parseResult(jsonArray);
                setResultObject(resultObj);
                result = 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static Result parseResult(JSONArray jsonArray) {
        Result result = new Result();
        result.segments = new ArrayList<>();

        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            ChatHistorySegment p = parseSegment(item);
            if (p != null) {
                result.segments.add(p);
            }
        }

        return result;
    }

    /**
     * Runs the same loop as parseResult but returns the bare list instead of wrapping it in a
     * Result.
     */
    public static ArrayList<ChatHistorySegment> parseSegments(JSONArray jsonArray) {

        ArrayList<ChatHistorySegment> lists = new ArrayList<>();

        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            ChatHistorySegment p = parseSegment(item);
            if (p != null) {
                lists.add(p);
            }
        }

        return lists;
    }

    private static ChatHistorySegment parseSegment(JSONObject jsonObject) {
        // Returns null for entries that are not objects, and both callers drop those.
        if (jsonObject == null) {
            return null;
        }

        ChatHistorySegment p = new ChatHistorySegment();
        // Missing keys give timestamp 0 and an empty url.
        p.timestamp = jsonObject.optLong("timestamp");
        p.url = jsonObject.optString("url");

        return p;
    }

    public static class Result {

        public ArrayList<ChatHistorySegment> segments;
    }

    public static class ChatHistorySegment {

        public long timestamp;
        public String url;

        /**
         * Equality depends on url alone and ignores timestamp, so list lookups match any segments
         * that share a url.
         */
        @Override
        public boolean equals(Object obj) {
            ChatHistorySegment compare = (ChatHistorySegment) obj;
            return url.equals(compare.url);
        }
    }
}
