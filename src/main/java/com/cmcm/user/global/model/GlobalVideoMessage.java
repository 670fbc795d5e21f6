/*
 * Requests a page of 30 videos filtered by country and gender, and passes the raw JSON object back
 * unparsed. The constructor captures the filters and page, attaches the callback and calls
 * build(). The base class then reads the URL and GET parameters from the overrides. Interpreting
 * the JSON is left to the callback receiver.
 */
package com.cmcm.user.global.model;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalVideoMessage extends SessionManager.BaseSessionHttpMsg2 {
    private boolean hotLive;
    private String countryCode;
    /**
     * The "1" default is replaced by the constructor's gender argument in every instance,
     * including null.
     */
    private String gender = "1";

    private int pageIndex;
    private int pageSize;

    public GlobalVideoMessage(boolean hotLive, int pageIndex, String countryCode, String gender, AsyncActionCallback cb) {
        super(true);
        this.hotLive = hotLive;
        this.pageIndex = pageIndex;
        // The page size is fixed at 30 and cannot be set by callers.
        this.pageSize = 30;
        this.countryCode = countryCode;
        this.gender = gender;
        setCallback(cb);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GLOBAL_VIDEO_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<>();
        params.put("page_index", "" + pageIndex);
        params.put("page_size", "" + pageSize);
        // The query key is "country", holding the country code passed to the constructor.
        params.put("country", countryCode);
        params.put("gender", gender);
        return params;
    }

    @Override
    public String getPostTextParam() {
        StringBuilder sb = new StringBuilder();
        sb.append("page_index=" + pageIndex);
        sb.append("&page_size=" + pageSize);
        sb.append("&countryCode=" + countryCode);
        sb.append("&gender=" + gender);
        return null;
    }

    /**
     * Empty content or invalid JSON returns 2. Otherwise the parsed object becomes the result.
     */
    @Override
    public int onRawResultContent(String content) {
        try {
            if (TextUtils.isEmpty(content)) {
                return 2;
            } else {
                JSONObject records = new JSONObject(content);
                setResultObject(records);
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }
}
