/*
 * Sends one gift to a target user, passing the gift id and the target uid as query parameters with
 * no body, and reads the gold figures from the reply. onRawResultContent needs a data object. It
 * copies that object's status, pre_gold and remain_gold into a Result, stores it and returns 1.
 * Empty content, a missing data object or invalid JSON gives 2.
 */
package com.cmcm.letter.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendChatGiftMessage extends SessionManager.BaseSessionHttpMsg2{
    /**
     * Both start as empty strings, but the constructor overwrites them with whatever the caller
     * passes.
     */
    private String giftId = "";
    private String targetUid = "";

    /**
     * status is the status inside data, not the outer reply status; each of the three fields reads
     * 0 when its key is missing.
     */
    public static class Result {
        public int status = 0;
        public int preGold;
        public int remainGold;
    }

    public SendChatGiftMessage(String giftId, String targetUid, AsyncActionCallback callback) {
        super(true);
        this.giftId = giftId;
        this.targetUid = targetUid;
        this.setCallback(callback);
        this.build();
    }
    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_SEND_CHAT_GIFT;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> getParam = new HashMap<>();
        getParam.put("gid", this.giftId);
        getParam.put("target", this.targetUid);
        return getParam;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                // getJSONObject throws when data is missing or is not an object, which ends in the
                // catch and returns 2.
                JSONObject jsonObj = jsonObject.getJSONObject("data");
                Result result = null;
                if (jsonObj != null) {
                    result = new Result();
                    result.status = jsonObj.optInt("status");
                    result.preGold = jsonObj.optInt("pre_gold");
                    result.remainGold = jsonObj.optInt("remain_gold");
                }
                if (result != null) {
                    this.setResultObject(result);
                    return 1;
                }
            } catch (JSONException jE) {
                jE.printStackTrace();
            }
        }

        return 2;
    }
}
