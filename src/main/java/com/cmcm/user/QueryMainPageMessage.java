/*
 * Builds the main-page feed request. Paging, the page-up type and gender go in the query string,
 * while the POST body carries location and device info signed through SignatureGen.
 * onRawResultContent parses the reply into a JSONObject result.
 */
package com.cmcm.user;

import android.location.Location;
import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.util.LocationUtil;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryMainPageMessage extends SessionManager.BaseSessionHttpMsg2 {

    private boolean isRefresh;
    private int pageIndex;
    private int pageSize;
    private int pageUp;
    private int gender;

    public QueryMainPageMessage(boolean isRefresh, int page, int pagesize, int type, int gender, AsyncActionCallback callback) {
        super(true);

        this.isRefresh = isRefresh;
        this.pageIndex = page;
        this.pageSize = pagesize;
        // The constructor's type argument is sent as the "pageup" parameter.
        this.pageUp = type;
        this.gender = gender;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_MAIN_PAGE;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<>();
        params.put("action", "enter");
        params.put("userid", AccountManager.getInstance().getUid());
        params.put("page_size", "" + this.pageSize);
        params.put("page_index", "" + this.pageIndex);
        params.put("pageup", "" + this.pageUp);
        params.put("gender", "" + this.gender);

        return params;
    }

    @Override
    public String getPostTextParam() {
        HashMap signatureValueMap = new HashMap();
        HashMap<String, String> commonParams = new HashMap<>();
        Location location = LocationUtil.getInstance().getLastLocation();
        // The longitude goes under the key "lnt", as written.
        if (location != null) {
            commonParams.put("lat", "" + location.getLatitude());
            commonParams.put("lnt", "" + location.getLongitude());
        }
        // Without a last known location, both values fall back to the fixed string "404.0", so the
        // body always has both keys.
        if (commonParams.isEmpty()) {
            commonParams.put("lat", "404.0");
            commonParams.put("lnt", "404.0");
        }
        signatureValueMap.putAll(commonParams);
        // Device info is merged after the location, so any key it shares with the location entries
        // replaces them.
        signatureValueMap.putAll(AppUtil.getDeviceInfo());

        String postParams = SignatureGen.sign(signatureValueMap);

        return postParams;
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

}
