/*
 * Tells the server the user left a trivia video room. It mirrors the join message with the same
 * vid and pro_id 2 parameters and super(false). The reply sets no result. onRawResultContent
 * returns 1 only for status 200, and 2 for an empty body, bad JSON or any other status.
 */
package com.cmcm.game.trivia.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TriviaLeaveRoomMessage extends BaseTriviaMessage {

    private String videoId;

    public TriviaLeaveRoomMessage(String videoId, AsyncActionCallback callback) {
        super(false);
        this.videoId = videoId;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.TRIVIA_LEAVE_ROOM_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    protected final HashMap<String, String> getExtraParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("vid", videoId);
        // pro_id is fixed at "2", the same value the join request sends.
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
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }
}
