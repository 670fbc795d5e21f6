/*
 * Asks the server for the online and total counts of a game by posting its signed gid. The reply
 * is read in two steps. status comes from the outer JSON object, while the data field is taken as
 * a string and handed to Gson to build EndCountData.
 */
package com.cmcm.milliondance.msg;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.google.gson.Gson;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MillionBeforeEndCount extends SessionManager.BaseSessionHttpMsg2 {
    private String mGid;


    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.MILLION_BEFORE_END_COUNT_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("gid", mGid);
        return SignatureGen
                .sign(params);
    }

    @Override
    public int onRawResultContent(String resultContent) {
        if (!TextUtils.isEmpty(resultContent)) {
            try {
                JSONObject jsonObject = new JSONObject(resultContent);
                EndCountlResult result = new EndCountlResult();
                result.status = jsonObject.optInt("status");
                // optString turns the nested data object back into JSON text for Gson; a missing
                // field gives an empty string, for which Gson returns null, so data can be null
                // while status is set.
                String data = jsonObject.optString("data");
                result.data = new Gson().fromJson(data, EndCountData.class);
                setResultObject(result);
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    public MillionBeforeEndCount(String gid, AsyncActionCallback callback) {
        super(true);
        this.mGid = gid;
        setCallback(callback);
        build();
    }

    /**
     * The two counts from the reply, online and all, which Gson fills by these field names.
     */
    public static class EndCountData {

        public int online;
        public int all;

        public int getOnline() {
            return online;
        }

        public int getAll() {
            return all;
        }

    }

    /**
     * Wraps the reply status together with the parsed counts.
     */
    public static class EndCountlResult {
        public int status;
        public String msg;
        public EndCountData data;
    }

}
