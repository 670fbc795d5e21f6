/*
 * Generic signed POST request: callers collect parameters with addParam, then call send, which
 * adds the device info, sets the callback and builds the message. getPostTextParam signs the
 * collected map, and onRawResultContent hands the body back unparsed as the result object with
 * code 1 for every body.
 */
package com.torrovex.cmvideo.chat.request.param;

import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

public class BasePostRequest extends SessionManager.BaseSessionHttpMsg2 {
    private HashMap<String, String> params = new HashMap<>();
    private String url;
    private AsyncActionCallback callback;

    public BasePostRequest(String url, AsyncActionCallback callback) {
        super(false);
        this.url = url;
        this.callback = callback;
    }

    /**
     * Returns this so calls chain, e.g. new BasePostRequest(url, cb).addParam("a", "1").send().
     */
    public final BasePostRequest addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public final BasePostRequest send() {
        HashMap<String, String> deviceInfo = AppUtil.getDeviceInfo();
        // Device info is added last, so any key it shares with a caller's parameter replaces the
        // caller's value.
        params.putAll(deviceInfo);
        setCallback(callback);
        build();
        // Clears the collected parameters once build returns, so later addParam calls start from
        // an empty map.
        params.clear();
        return this;
    }

    @Override
    public String getBaseUrl() {
        return url;
    }

    @Override
    public String getPostTextParam() {
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String response) {
        setResultObject(response);
        return 1;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }
}
