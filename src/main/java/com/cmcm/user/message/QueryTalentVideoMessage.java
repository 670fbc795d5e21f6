/*
 * Requests one page of talent videos. Page number and page size go as GET query parameters, no
 * POST body is sent, and the reply is stored unmodified as a parsed JSON object.
 */
package com.cmcm.user.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryTalentVideoMessage extends SessionManager.BaseSessionHttpMsg2 {

    private int page;
    private int pageSize;

    public QueryTalentVideoMessage(int page, AsyncActionCallback callback) {
        // Fields are set before build so the query map already holds the caller's page and a page
        // size of 30.
        super(true);
        this.page = page;
        this.pageSize = 30;
        this.setCallback(callback);
        this.build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.QUERY_TALENT_VIDEO_URL;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("pagesize", "" + pageSize + "");
        params.put("page", "" + page + "");
        return params;
    }

    @Override
    public int onRawResultContent(String content) {
        // A body that parses gives 1, whatever keys it holds. An empty body, or a JSONException
        // after the stack trace is printed, gives 2.
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                this.setResultObject(jsonObject);
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
