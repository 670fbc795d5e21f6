/*
 * Builds a request to the video sync address with no query or body parameters, and reduces the
 * server's JSON reply to a result code: 1 when its status field is 200, otherwise 2.
 */
package com.cmcm.user;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SynVideosMessage extends SessionManager.BaseSessionHttpMsg2 {
    public SynVideosMessage(AsyncActionCallback callback) {
        super(true);
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.SYNC_VIDEOS_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                // An empty body, unparsable JSON or any status other than 200, including a missing
                // status that optInt reads as 0, falls through to 2.
                if (new JSONObject(result).optInt("status") == 200) {
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
