/*
 * Reports an action on an item by id through a signed POST. The reply is checked only for status
 * 200 and no result object is set, so callers learn the outcome from the returned code alone.
 */
package com.cmcm.discovery.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayNumReportMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String id;
    private String action;

    public PlayNumReportMessage(String id, String action, AsyncActionCallback callback) {
        super(false);
        this.id = id;
        this.action = action;

        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.playNumReportUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // No query parameters are sent; id and action travel only in the signed body.
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("action", action);

        // Both values go into the signed map exactly as given.
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String rawResult) {
        if(!TextUtils.isEmpty(rawResult)){
            try {
                JSONObject jObject = new JSONObject(rawResult);
                // Only a 200 status returns 1; an empty reply, any other status and any parse
                // error all fall through to 2.
                if(jObject.optInt("status") ==200){
                    return 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
