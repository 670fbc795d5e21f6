/*
 * Builds a signed POST request carrying a host id and video id plus device info, and hands back
 * the raw response text. The constructor stores its arguments and the callback before calling
 * build(), and getPostTextParam assembles the body from those fields.
 */
package com.torrovex.cmvideo.chat.request.param;

import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

public class RequestIconList extends SessionManager.BaseSessionHttpMsg2 {

    private String baseUrl;
    private String hostId;
    private String videoId;

    public RequestIconList(String url, String hostId, String videoId, AsyncActionCallback callback) {
        super(false);
        this.baseUrl = url;
        this.hostId = hostId;
        this.videoId = videoId;
        setCallback(callback);
        // build() comes after the fields and callback are set, so any step it triggers sees them.
        build();
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> param = new HashMap<>();
        param.put("hostid", hostId);
        param.put("vid", videoId);
        HashMap<String, String> deviceMap = AppUtil.getDeviceInfo();
        // putAll runs after hostid and vid are added, so a device entry with the same key replaces
        // them.
        param.putAll(deviceMap);

        String signedString = SignatureGen.sign(param);
        return signedString;
    }

    @Override
    public int onRawResultContent(String rsp) {
        // The raw string is stored unparsed, and 1 is returned for every response.
        setResultObject(rsp);
        return 1;
    }
}
