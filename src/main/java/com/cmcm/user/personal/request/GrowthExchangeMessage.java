/*
 * Requests growth experience for a target user from the growth host's getGrowthExp endpoint,
 * passing tuid as a GET parameter. The constructor stores tuid and the callback and then builds
 * the message. A non-empty response whose data object parses becomes a Result of status and exp,
 * which is stored and answered with 1; anything else returns 2.
 */
package com.cmcm.user.personal.request;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GrowthExchangeMessage extends SessionManager.BaseSessionHttpMsg2{
    private String tuid;

    public GrowthExchangeMessage(String tuid, AsyncActionCallback callback) {
        super(true);
        this.tuid = tuid;
        this.setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.growthHost + "/growth/getGrowthExp";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String,String> stringHashMap = new HashMap<String, String>();
        stringHashMap.put("tuid", tuid);
        return stringHashMap;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String rawResultContent) {
        if (!TextUtils.isEmpty(rawResultContent)) {
            try {
                JSONObject json = new JSONObject(rawResultContent);
                // A missing or non-object data field throws JSONException, so the method falls
                // through to 2.
                JSONObject dataJson = json.getJSONObject("data");
                Result result = null;
                if (dataJson != null) {
                    result = new Result();
                    // This status is read from inside data, not from the top level, and it is not
                    // checked before returning 1.
                    result.status = dataJson.optInt("status");
                    result.exp = dataJson.optInt("exp");
                }
                if (result != null) {
                    this.setResultObject(result);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    public static class Result {
        public int status;
        public int exp;
    }
}
