/*
 * Session HTTP request to CHECK_SYN_VIDEOS_URL that parses a JSON reply and hands back the integer
 * count field as its result object. The constructor sets the callback before build, and neither
 * GET nor POST parameters are added.
 */
package com.cmcm.user;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckSynVideosMessage extends SessionManager.BaseSessionHttpMsg2 {

    public CheckSynVideosMessage(AsyncActionCallback callback) {
        super(true);
        this.setCallback(callback);
        this.build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.CHECK_SYN_VIDEOS_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String content) {
        // An empty or null reply is treated like a failed request.
        if (TextUtils.isEmpty(content)) {
            return 2;
        } else {
            try {
                JSONObject json = new JSONObject(content);
                int status = json.optInt("status");
                // Only status 200 counts as success; a 200 reply without a data object still
                // succeeds, with -1 as the result.
                if (status == 200) {
                    json = json.optJSONObject("data");
                    this.setResultObject(json != null ? json.optInt("count") : -1);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached for any non-200 status and for unparsable JSON.
            return 2;
        }
    }

    @Override
    public String getPostTextParam() {
        return null;
    }
}
