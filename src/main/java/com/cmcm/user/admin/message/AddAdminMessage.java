/*
 * Asks the server to add a user as a room manager for a video. The constructor stores both ids and
 * the callback, then calls build(). The overrides supply the endpoint, a signed POST body of the
 * ids plus device info, no GET parameters, and a mapping from the reply's status to a result code.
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
 * 添加房管理请求
 */
public class AddAdminMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String userId;
    private String videoId;

    public AddAdminMessage(String userId, String videoId, AsyncActionCallback callback) {
        super(false);
        this.userId = userId;
        this.videoId = videoId;
        setCallback(callback);
        // Called last, after both ids and the callback are assigned, because getPostTextParam
        // reads the ids.
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.apiHost + "/manager/addmanager";
    }

    @Override
    public int onRawResultContent(String output) {
        if (!TextUtils.isEmpty(output)) {
            try {
                JSONObject obj = new JSONObject(output);
                int errorCode = obj.optInt("status");

                // Status 200 gives 1, 2005 gives 2 and 2006 gives 7. Any other status, a missing
                // one (optInt yields 0), empty output or unparsable JSON falls through to 2. For
                // example, {"status":2006} returns 7.
                if (errorCode == 200) {
                    return 1;
                } else {
                    if (errorCode == 2005) {
                        return 2;
                    } else if (errorCode == 2006) {
                        return 7;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> kv = new HashMap<String, String>();
        kv.put("userid", userId);
        kv.put("videoid", videoId);
        kv.putAll(AppUtil.getDeviceInfo());
        return SignatureGen.sign(kv);
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }
}
