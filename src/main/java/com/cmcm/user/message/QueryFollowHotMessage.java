/*
 * Defines an HTTP session message for the follow-hot endpoint. It sends no POST body and no query
 * parameters, and reduces the JSON reply to one status number stored in a small result holder.
 */
package com.cmcm.user.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;

import java.util.Map;

import org.json.JSONObject;

public class QueryFollowHotMessage extends SessionManager.BaseSessionHttpMsg2 {

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.QUERY_FOLLOW_HOT_URL;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String content) {
        // Returns 1 only when the body parses and contains a data object. An empty body, a missing
        // data object or a parse exception all end at the final return of 2.
        if (TextUtils.isEmpty(content)) {
            return 2;
        } else {
            try {
                Result result = new Result();
                JSONObject json = new JSONObject(content);
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    result.status = data.optInt("status");
                    this.setResultObject(result);
                    return 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    public static class Result {
        public int status;
    }

}
