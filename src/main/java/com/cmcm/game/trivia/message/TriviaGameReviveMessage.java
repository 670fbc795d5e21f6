/*
 * Sends a revive request for one round of a trivia game and reads back the player's life data. The
 * constructor stores the game id, round index and video id, then signs, attaches the callback and
 * builds. getExtraParams sends those values as gid, index and vid. onRawResultContent parses the
 * reply, stores any data object as a TriviaLifeBean result, and returns 1 only for status 200.
 */
package com.cmcm.game.trivia.message;

import android.text.TextUtils;

import com.cmcm.game.trivia.data.TriviaLifeBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TriviaGameReviveMessage extends BaseTriviaMessage {

    public String gameId;
    public String roundIndex;
    private String videoId;

    public TriviaGameReviveMessage(AsyncActionCallback callback, String gameId, String roundIndex, String videoId) {
        super(true);
        this.gameId = gameId;
        this.roundIndex = roundIndex;
        this.videoId = videoId;
        addSignature();
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.TRIVIA_REVIVE_URL;
    }


    @Override
    protected final HashMap<String, String> getExtraParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("gid", gameId);
        map.put("index", roundIndex);
        map.put("vid", videoId);

        return map;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String s) {
        // An empty or null body returns 2 without touching the result object.
        if (TextUtils.isEmpty(s)) {
            return 2;
        }

        try {
            JSONObject object = new JSONObject(s);
            int status = object.optInt("status");
            JSONObject dataObject = object.optJSONObject("data");
            TriviaLifeBean triviaLifeBean = null;
            if (dataObject != null) {
                triviaLifeBean = TriviaLifeBean.parseJson(dataObject);
            }
            // The result is set before the status is checked. A reply with a non-200 status but a
            // data object still leaves the parsed bean as the result while returning 2. Without
            // data the result is null.
            setResultObject(triviaLifeBean);
            if (status == 200) {
                return 1;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }
}
