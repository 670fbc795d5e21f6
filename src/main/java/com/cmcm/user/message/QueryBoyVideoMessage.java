/*
 * Asks the server for one page of videos, thirty per page, with page and pagesize sent as query
 * parameters. The constructor stores the page before build() and sets the callback;
 * onRawResultContent then keeps the parsed JSON object as the result.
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

public class QueryBoyVideoMessage extends SessionManager.BaseSessionHttpMsg2 {

    private int page;
    private int pageSize;

    public QueryBoyVideoMessage(int page, AsyncActionCallback callback) {
        super(true);
        this.page = page;
        this.pageSize = 30;
        this.setCallback(callback);
        this.build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.QUERY_BOY_VIDEO_URL;
    }

    @Override
    public String getPostTextParam() {
        // No body: all parameters travel in the query string built by getGetTextParam.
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
        // Returns 1 only when the content parses as a JSON object, which then becomes the result
        // object. Empty content or invalid JSON, such as "[]" or plain text, returns 2 and sets no
        // result.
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
