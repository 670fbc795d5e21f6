/*
 * Submits the player's chosen answer for one round of a trivia game. The constructor records the
 * game, round, selected option and video, then signs, attaches the callback and builds.
 * getExtraParams sends these as gid, index, selectIndex and vid. The reply sets no result object,
 * and onRawResultContent returns 1 only when status is 200.
 */
package com.cmcm.game.trivia.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TriviaGameSubmitAnswerMessage extends BaseTriviaMessage {

    public String gameId;
    public String roundIndex;
    public String selectIndex;
    private String videoId;

    public TriviaGameSubmitAnswerMessage(AsyncActionCallback callback, String gameId, String roundIndex, String selectIndex, String videoId) {
        super(true);
        this.gameId = gameId;
        this.roundIndex = roundIndex;
        this.selectIndex = selectIndex;
        this.videoId = videoId;
        addSignature();
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.TRIVIA_SUBMIT_ANSWER_URL;
    }



    @Override
    protected final HashMap<String, String> getExtraParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("gid", gameId);
        map.put("index", roundIndex);
        // The option index is sent exactly as the caller passed it, as a string; nothing here
        // checks or parses it.
        map.put("selectIndex", selectIndex);
        map.put("vid", videoId);

        return map;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String s) {
        if (TextUtils.isEmpty(s)){
            return 2;
        }

        try {
            JSONObject jsonObject = new JSONObject(s);
            // optInt gives 0 when status is missing or not numeric, so such a reply falls through
            // to 2, as does a body that is not valid JSON.
            int status = jsonObject.optInt("status");
            if (status == 200){
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }

}
