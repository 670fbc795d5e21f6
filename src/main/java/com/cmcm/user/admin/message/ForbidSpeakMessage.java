/*
 * Sends a gag request for a user in a video's room, with optType carried as the operation code.
 * The constructor stores the inputs and callback, then calls build(). The POST body is a signed
 * map of user id, video id, operation and device info, and only status 200 counts as success.
 */
package com.cmcm.user.admin.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 禁言请求
 */
public class ForbidSpeakMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String userId;
    private String videoId;
    /**
     * Sent as its decimal text under "optype"; for example, 3 becomes "3".
     */
    private int optType;

    public ForbidSpeakMessage(String userId, String videoId, int optType, AsyncActionCallback callback) {
        super(false);
        this.userId = userId;
        this.videoId = videoId;
        this.optType = optType;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.apiHost + "/manager/gag";
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> kv = new HashMap<String, String>();
        kv.put("userid",userId);
        // The video id is keyed "vid" here, unlike the "videoid" key used by the add and remove
        // manager requests.
        kv.put("vid",videoId);
        kv.put("optype",String.valueOf(optType));
        kv.putAll(AppUtil.getDeviceInfo());
        return SignatureGen.sign(kv);
    }

    @Override
    public int onRawResultContent(String rtn) {
        if (!TextUtils.isEmpty(rtn)) {
            try {
                JSONObject obj = new JSONObject(rtn);
                int statuscode = obj.optInt("status");
                // Only status 200 gives 1. Every other status, a missing one, empty text or bad
                // JSON gives 2, so 2005 and 2006 are not told apart here.
                if (statuscode == 200) {
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }
}
