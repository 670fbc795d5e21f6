/*
 * Builds a signed request for one event's details by id and turns the JSON reply into an
 * ActDetailUserInfo for the callback set in the constructor.
 */
package com.cmcm.cmlive.activity;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDetailUserInfoMsg extends SessionManager.BaseSessionHttpMsg2 {
    private String id;

    public ActivityDetailUserInfoMsg(String id, AsyncActionCallback resultCallback) {
        super(true);
        this.id = id;
        setCallback(resultCallback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.BASE_SERVICE_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // No query parameters; the id goes in the signed POST body.
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("id", this.id);
        // The id is the only field, and SignatureGen.sign turns the map into the body text.
        return SignatureGen.sign(map);
    }

    @Override
    public int onRawResultContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            ActDetailUserInfo info = null;
            try {
                JSONObject jsonObject = new JSONObject(content);
                info = ActDetailUserInfo.parse(jsonObject);
                setResultObject(info);
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
