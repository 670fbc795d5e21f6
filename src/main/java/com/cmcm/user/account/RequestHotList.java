/*
 * Posts device information to a URL given by the caller and returns the raw reply text when its
 * code field is 0. Nothing is sent at construction. execute copies the device info into params,
 * sets the callback, calls build() and then clears params.
 */
package com.cmcm.user.account;

import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHotList extends SessionManager.BaseSessionHttpMsg2 {
    private String baseUrl;
    private AsyncActionCallback callback;

    /**
     * execute fills this just before build() and clears it right after.
     */
    HashMap<String,String> params = new HashMap<>();

    public RequestHotList(String url, AsyncActionCallback callback) {
        super(false);
        baseUrl = url;
        this.callback = callback;
    }

    @Override
    protected Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    protected String getPostTextParam() {
        return SignatureGen.sign(params);
    }

    @Override
    protected String getBaseUrl() {
        return baseUrl;
    }

    @Override
    protected int onRawResultContent(String result) {
        try{
            JSONObject json = new JSONObject(result);
            // This reply is judged by code, not status, and success is 0. A reply without a code
            // field also reads as 0 through optInt.
            int code = json.optInt("code");
            if(code == 0) {
                setResultObject(result);
                return 1;
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return 2;
    }

    public final RequestHotList execute() {
        HashMap<String, String> deviceInfo = AppUtil.getDeviceInfo();
        // putAll overwrites any earlier keys with the same name.
        params.putAll(deviceInfo);
        setCallback(callback);
        build();
        params.clear();
        return this;
    }
}
