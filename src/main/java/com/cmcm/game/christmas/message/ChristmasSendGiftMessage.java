/*
 * Builds a session HTTP request that asks the server to send a gift of a given animation type on a
 * video to a target user, and turns the reply's data object into a Result. The constructor stores
 * the three inputs, registers the callback and then calls build(). getGetTextParam supplies the
 * query parameters, and getPostTextParam returns null. onRawResultContent returns 1 and sets a
 * Result on success, and returns 2 otherwise.
 */
package com.cmcm.game.christmas.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChristmasSendGiftMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String videoId;
    private String tuid;
    private int animateType;

    public ChristmasSendGiftMessage(String videoId, String tuid, int animateType,
                           AsyncActionCallback callback) {
        super(true);

        this.videoId = videoId;
        this.tuid = tuid;
        this.animateType = animateType;

        setCallback(callback);
        // The fields are assigned before build() runs, so any getter it uses reads the given
        // inputs rather than nulls and zero.
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.API_BASE_URL + "/christmas/sendGiftByType";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("videoid", videoId);
        params.put("tuid", tuid);
        // animateType is sent as its decimal text, so 3 becomes "3".
        params.put("animateType", "" + animateType);
        return params;
    }

    @Override
    public int onRawResultContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                // getJSONObject throws JSONException when "data" is missing or is not an object.
                // Such replies go to the catch and end with code 2.
                JSONObject jsonObject = new JSONObject(content).getJSONObject("data");

                Result result = null;
                if (jsonObject != null) {
                    result = new Result();
                    // optInt gives 0 for absent or non-numeric fields, so a reply of only
                    // "data":{} still returns 1 with every field zero.
                    result.status = jsonObject.optInt("status");
                    result.preGold = jsonObject.optInt("pre_gold");
                    result.remainGold = jsonObject.optInt("remain_gold");
                    result.curLife = jsonObject.optInt("curLife");
                }

                if (result != null) {
                    setResultObject(result);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Code 2 covers empty content, unparsable JSON and a missing data object, and no result
        // object is set in those cases.
        return 2;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    public static class Result {
        public int status = 0;
        public int preGold;
        public int remainGold;
        public int curLife;
    }

}
