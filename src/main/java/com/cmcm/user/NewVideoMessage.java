/*
 * Builds a paged request for the newest videos. It sends the page index, a fixed page size of 30,
 * a gender filter and the user id as query parameters, and parses the reply into a JSONObject
 * result.
 */
package com.cmcm.user;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 最新视频
 */
public class NewVideoMessage extends SessionManager.BaseSessionHttpMsg2 {

    private int pageIndex;
    private int pageSize;
    private boolean isRefresh;
    private String gender = "1";

    public NewVideoMessage(boolean isRefresh, int page, String gender, AsyncActionCallback callback) {
        super(true);
        this.isRefresh = isRefresh;
        this.pageIndex = page;
        this.pageSize = 30;
        // A null or empty gender keeps the default "1".
        if (!TextUtils.isEmpty(gender)) {
            this.gender = gender;
        }
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_NEW_VIDEO;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<>();
        params.put("action", "enter");
        params.put("userid", AccountManager.getInstance().getUid());
        params.put("page_size", "" + this.pageSize);
        params.put("page_index", "" + this.pageIndex);
        params.put("gender", this.gender);

        return params;
    }

    @Override
    public int onRawResultContent(String content) {
        // Returns 2 for an empty body or invalid JSON, and 1 after the parsed object is stored as
        // the result.
        if (TextUtils.isEmpty(content))
            return 2;

        try {
            JSONObject jo = new JSONObject(content);
            setResultObject(jo);
        } catch (JSONException e) {
            e.printStackTrace();
            return 2;
        }

        return 1;
    }

    @Override
    public String getPostTextParam() {
        // No request body is sent.
        return null;
    }
}
