/*
 * Builds a GET request to the video start push endpoint carrying the user and video ids plus
 * stream settings. The JSON reply's status field, or 2 when the body is empty or malformed, is
 * returned as the result code.
 */
package com.cmcm.cmlive.activity;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoStartPushMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String userId;
    private String videoId;
    private int tcServerAgent;
    private String tcFlvUrl;
    private String tcHlsUrl;
    private int interact;
    private int vtype;
    private int gscreen;
    private int gtype;

    public VideoStartPushMessage(String userId, String videoId, int tcServerAgent, String tcFlvUrl, String tcHlsUrl,
                                 int interact, int vtype, int gscreen, int gtype, AsyncActionCallback callback) {
        super(false);
        this.userId = userId;
        this.videoId = videoId;
        this.tcServerAgent = tcServerAgent;
        this.tcFlvUrl = tcFlvUrl;
        this.tcHlsUrl = tcHlsUrl;
        this.interact = interact;
        this.vtype = vtype;
        this.gscreen = gscreen;
        this.gtype = gtype;
        setCallback(callback);
        build();
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId);
        params.put("videoid", videoId);
        // A zero server agent and empty stream URLs are left out of the query; interact, vtype,
        // gscreen and gtype are always sent, even when 0.
        if (tcServerAgent != 0) {
            params.put("tcServerAgent", tcServerAgent + "");
        }

        if (!TextUtils.isEmpty(tcFlvUrl)) {
            params.put("tcFlvUrl", tcFlvUrl);
        }

        if (!TextUtils.isEmpty(tcHlsUrl)) {
            params.put("tcHlsUrl", tcHlsUrl);
        }

        params.put("interact", interact + "");

        params.put("vtype", vtype + "");
        params.put("gscreen", gscreen + "");
        params.put("gtype", gtype + "");
        return params;
    }

    @Override
    public int onRawResultContent(String content) {
        // Returns 2 for an empty body or unparsable JSON, and otherwise the reply's status, e.g.
        // {"status":200} yields 200. A missing status also throws JSONException and maps to 2, but
        // the already parsed object is still stored as the result.
        int errocno=0;
        JSONObject result = null;
        if (TextUtils.isEmpty(content)) {
            errocno=2;
        } else {
            try {
                result = new JSONObject(content);
                if (result != null) {
                    errocno = result.getInt("status");
                }
            } catch (JSONException e) {
                errocno=2;
            }
        }
        setResultObject(result);
        return errocno;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.videoStartPushUrl;
    }
}
