/*
 * Sends userid and videoid as a GET request to URL_SHARE_DONE and passes back the whole parsed
 * reply.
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

public class ShareDoneMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String videoId;
    private String userId;
    public ShareDoneMessage( String userId,String videoId,AsyncActionCallback callback) {
        super(false);
        this.userId = userId;
        this.videoId = videoId;
        setCallback(callback);
        build();
    }


    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_SHARE_DONE;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("userid", userId);
        map.put("videoid", videoId);
        return map;
    }

    @Override
    public int onRawResultContent(String resultContent) {
        boolean isJsonError = false;
        JSONObject jsonObject  = null;
        if (!TextUtils.isEmpty(resultContent)) {
            try {
                jsonObject = new JSONObject(resultContent);

            } catch (JSONException e) {
                isJsonError = true;
            }
        } else {
            isJsonError = true;
        }
        setResultObject(jsonObject);
        return isJsonError ? 2 : 1;
    }
}
