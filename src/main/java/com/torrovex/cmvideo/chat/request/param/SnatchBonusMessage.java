/*
 * Sends a signed POST that claims a red packet by id and returns the reply as a parsed JSONObject.
 * The constructor attaches the callback, stores the id and then calls build(). getPostTextParam
 * adds device info to the id and signs it, and onRawResultContent parses the reply.
 */
package com.torrovex.cmvideo.chat.request.param;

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

public class SnatchBonusMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String redPacketId;

    public SnatchBonusMessage(String redPacketId, AsyncActionCallback callback) {
        super(false);
        setCallback(callback);
        // Assigned before build(), so the id is in place for any step that build() triggers.
        this.redPacketId = redPacketId;
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.snatchBonusUrl;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> param = new HashMap<>();
        // The key is "redPacketId" in camel case; device entries merged next overwrite any key
        // that clashes with it.
        param.put("redPacketId",redPacketId);
        HashMap<String, String> deviceMap = AppUtil.getDeviceInfo();
        param.putAll(deviceMap);

        return SignatureGen.sign(param);
    }

    @Override
    public int onRawResultContent(String rsp) {
        // Returns 1 with the parsed object; empty or unparsable text gives 2, and the result
        // object is then null.
        int result = 1;
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(rsp)) {
            try {
                jsonObject = new JSONObject(rsp);
            } catch (JSONException e) {
                e.printStackTrace();
                result = 2;
            }
        } else {
            result = 2;
        }
        setResultObject(jsonObject);
        return result;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }
}
