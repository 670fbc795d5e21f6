/*
 * Tells the server the user joined a trivia video room and reads back the current viewer count.
 * The message is built with super(false), and it sends the video id with pro_id fixed at 2. On
 * status 200, the nowusercount string inside data is parsed into an Integer result and 1 is
 * returned.
 */
package com.cmcm.game.trivia.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TriviaJoinRoomMessage extends BaseTriviaMessage {

    private String videoId;

    public TriviaJoinRoomMessage(String videoId, AsyncActionCallback callback) {
        super(false);
        this.videoId = videoId;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.TRIVIA_JOIN_ROOM_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    protected final HashMap<String, String> getExtraParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("vid", videoId);
        map.put("pro_id", "2");
        return map;
    }

    @Override
    public int onRawResultContent(String s) {
        if (TextUtils.isEmpty(s)){
            return 2;
        }
        try {
            JSONObject object = new JSONObject(s);
            int status = object.optInt("status");
            if (status == 200){
                // A missing data object, a missing count or a non-numeric count throws here, and
                // the multi-catch turns each into a 2 return. For example, "12" gives 12, but a
                // missing key reads as an empty string and fails to parse.
                int count = Integer.parseInt(object.optJSONObject("data").optString("nowusercount"));
                setResultObject(count);
                return 1;
            }
        } catch (JSONException | NumberFormatException | NullPointerException e) {
            e.printStackTrace();
        }
        return 2;
    }
}
