/*
 * Fetches a contributor ranking and parses it into an IconListResult. Unlike the sibling requests,
 * the constructor does not call build(). Callers chain addParam calls to fill a shared parameter
 * map, then call send(), which adds device info, attaches the callback, builds and empties the
 * map. getPostTextParam signs whatever the map holds, and onRawResultContent turns the JSON reply
 * into a list of entries, using defaults for missing fields.
 */
package com.torrovex.cmvideo.chat.request.param;

import android.text.TextUtils;

import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;
import com.torrovex.cmvideo.chat.request.result.IconListResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestTopContributeList extends SessionManager.BaseSessionHttpMsg2 {
    /**
     * Filled by addParam and send, and emptied at the end of each send.
     */
    private HashMap<String, String> params;
    /**
     * Kept here and attached only in send(), not in the constructor.
     */
    private AsyncActionCallback callback;
    private String baseUrl;

    public RequestTopContributeList(String url, AsyncActionCallback callback) {
        super(false);
        params = new HashMap<String, String>();
        this.baseUrl = url;
        this.callback = callback;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }


    /**
     * Returns this so calls can chain; a repeated name overwrites the earlier value.
     */
    public final RequestTopContributeList addParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    public final RequestTopContributeList send() {
        HashMap<String, String> deviceInfo = AppUtil.getDeviceInfo();
        // Device info is merged after the caller's params, so when a key clashes the device value
        // wins.
        params.putAll(deviceInfo);
        setCallback(callback);
        build();
        // Clearing after build() lets the same object collect a fresh set for a later send; the
        // map stays empty until addParam is called again.
        params.clear();
        return this;
    }

    @Override
    public String getPostTextParam() {
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String rsp) {
        try {
            if (!TextUtils.isEmpty(rsp)) {
                IconListResult iconListResult = parseIconList(rsp);
                setResultObject(iconListResult);
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 2;
    }


    private static IconListResult parseIconList(String response) {
        try {
            IconListResult iconListResult = new IconListResult();
            iconListResult.data = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(response);
            JSONArray dataArr = jsonObject.optJSONArray("data");
            iconListResult.timezone = jsonObject.optString("timezone");
            // A missing data array, or an item that is not an object, leads to an exception that
            // onRawResultContent catches, so it returns 2.
            int length = dataArr.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = dataArr.optJSONObject(i);
                IconListResult.Data data = new IconListResult.Data();
                data.uid = item.optString("uid");
                // Uses "uname" whenever that key is present, even if its value is empty, and
                // otherwise falls back to "nickname".
                if (item.has("uname")) {
                    data.nickname = item.optString("uname");
                } else {
                    data.nickname = item.optString("nickname");
                }
                data.face = item.optString("face");
                // Defaults when keys are absent: reg_type "1", verify_type 2, cnt 0, level "1".
                data.type = item.optString("reg_type", "1");
                data.verify_type = item.optInt("verify_type", 2);
                data.contribute = item.optInt("cnt", 0);
                data.level = item.optString("level", "1");
                iconListResult.data.add(data);
            }
            return iconListResult;
        } catch (JSONException e) {
            e.printStackTrace();
            // Wrapped as an unchecked exception so it reaches the catch in onRawResultContent.
            throw new RuntimeException(e);
        }
    }
}
