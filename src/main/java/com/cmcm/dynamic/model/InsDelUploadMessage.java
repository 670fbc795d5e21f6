/*
 * Sends a POST carrying a target user id and a feed id, and reports only whether the server
 * answered with status 200. The constructor builds the request at once with a callback that does
 * nothing, so callers get no result back.
 */
package com.cmcm.dynamic.model;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InsDelUploadMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String feedId;
    private String targetUserId;

    public InsDelUploadMessage(String feedId, String targetUserId) {
        super(true);
        this.feedId = feedId;
        this.targetUserId = targetUserId;
        setCallback(new AsyncActionCallback() {
            @Override
            public void onResult(int resultCode, Object exObject) {
            }
        });
        build();
    }

    @Override
    public String getPostTextParam() {
        StringBuilder sb = new StringBuilder();
        try {
            // Both ids are URL-encoded as UTF-8 and sent as tuid and feed_id.
            sb.append("&tuid=" + URLEncoder.encode(targetUserId, "UTF-8"))
                    .append("&feed_id=" + URLEncoder.encode(feedId, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
        return sb.toString().trim();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.insDelUploadUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String jsonResult) {
        try {
            JSONObject result = new JSONObject(jsonResult);
            int status = result.optInt("status");
            // Status 200 returns 1; any other status or an unparseable reply returns 2.
            if (status == 200) {
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }
}
