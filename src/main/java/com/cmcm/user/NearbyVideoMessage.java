/*
 * Builds a paged request for nearby videos. The constructor stores the page, coordinates and sex
 * filter, and getGetTextParam turns them into query parameters along with the signed-in user's id.
 * onRawResultContent parses the reply into a JSONObject result.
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
 * 附近直播
 */
public class NearbyVideoMessage extends SessionManager.BaseSessionHttpMsg2 {

    private int page;
    private int pageSize;
    private double lon;
    private double lat;
    private int sex;
    private boolean isRefresh;

    public NearbyVideoMessage(boolean isRefresh, int page, double lon, double lat, int sext, AsyncActionCallback callback) {
        super(true);
        this.isRefresh = isRefresh;
        this.page = page;
        // Page size is fixed at 30, whatever the caller passes.
        this.pageSize = 30;
        this.lon = lon;
        this.lat = lat;
        this.sex = sext;
        setCallback(callback);
        // Called last, after every field the parameter getters read has been set.
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_NEARBY_VIDEO;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<>();
        params.put("action", "enter");
        params.put("userid", AccountManager.getInstance().getUid());
        params.put("page_size", "" + this.pageSize);
        params.put("page", "" + this.page);
        params.put("lon", "" + this.lon);
        params.put("lat", "" + this.lat);
        params.put("sex", "" + this.sex);

        return params;
    }

    @Override
    public int onRawResultContent(String content) {
        // Returns 2 for an empty body or invalid JSON, and 1 once the parsed object is stored as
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
        // No request body; everything goes in the query parameters.
        return null;
    }
}
