/*
 * Requests the list of chat gifts that can be sent to one target user and turns the JSON reply
 * into a Result holding the parsed gifts, a gold balance and a country code. The constructor
 * stores the target, registers the callback and calls build(). The target and a fixed protocol
 * version go out as query parameters, and no body is sent. onRawResultContent parses the reply,
 * stores the Result with setResultObject and returns 1; it returns 2 when the content is empty or
 * the JSON cannot be read.
 */
package com.cmcm.letter.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.money.util.Gift;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryChatGiftListMessage extends SessionManager.BaseSessionHttpMsg2 {
    /**
     * Sent as the ptver query value; nothing in this class changes it from "0".
     */
    private String protocolVer = "0";
    private String targetUid;

    /**
     * Filled only by onRawResultContent: goldBalance stays 0 and gifts stays an empty list unless
     * the reply supplies values.
     */
    public static class Result {
        public List<Gift> gifts;
        public int goldBalance = 0;
        public String countryCode;
    }

    public QueryChatGiftListMessage(String targetUid, AsyncActionCallback callback) {
        super(false);
        this.targetUid = targetUid;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_QUERY_CHAT_GIFT_LIST;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> getParam = new HashMap<>();
        getParam.put("ptver", protocolVer);
        getParam.put("target", targetUid);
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
                Result result = new Result();
                result.gifts = new ArrayList<>();
                result.goldBalance = 0;
                JSONObject jsonObject = new JSONObject(content);
                result.goldBalance = jsonObject.optInt("bs_gold", 0);
                result.countryCode = jsonObject.optString("countryCode");
                // getJSONArray throws when data is missing or is not an array, which lands in the
                // catch and yields 2 with no result stored.
                JSONArray array = jsonObject.getJSONArray("data");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObj = array.getJSONObject(i);
                        // Entries for which Gift.fromJson returns null are dropped, so the list
                        // can be shorter than the array.
                        Gift gift = Gift.fromJson(jsonObj);
                        if (gift != null) {
                            result.gifts.add(gift);
                        }
                    }
                }
                setResultObject(result);
                return 1;
            } catch (JSONException jE) {
                jE.printStackTrace();
            }
        }

        return 2;
    }
}
