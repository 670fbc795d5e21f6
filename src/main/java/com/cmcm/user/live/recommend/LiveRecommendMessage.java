/*
 * Builds the request for the live recommendation list. It is a GET to the recommend URL carrying
 * the current user's uid and optional paging, with no POST body. The response text is parsed into
 * a JSONObject and passed to setResultObject. The result code is 1 on success and 2 on failure.
 */
package com.cmcm.user.live.recommend;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveRecommendMessage extends SessionManager.BaseSessionHttpMsg2 {

    boolean loadFlag;
    int page = -1;
    int pageSize = -1;

    public LiveRecommendMessage(boolean flag, int page, int pageSize, AsyncActionCallback callback) {
        super(false);
        loadFlag = flag;
        this.page = page;
        this.pageSize = pageSize;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.liveRecommendUrl;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // Paging is sent only when both values are positive. The default -1 sends only tuid, while
        // page 2 with size 20 adds "page"="2" and "pagesize"="20".
        if (page <= 0 || pageSize <= 0) {
            Map<String, String> map = new HashMap<>();
            map.put("tuid", AccountManager.getInstance().getUid());
            return map;
        }
        Map<String, String> map = new HashMap<>();
        map.put("tuid", AccountManager.getInstance().getUid());
        map.put("page", page + "");
        map.put("pagesize", pageSize + "");
        return map;
    }

    @Override
    public int onRawResultContent(String responseText) {
        int code = 2;
        if (TextUtils.isEmpty(responseText)) {
            return code;
        }
        try {
            // code is set to 1 before parsing and back to 2 if the text is not valid JSON.
            code = 1;
            JSONObject obj = new JSONObject(responseText);
            setResultObject(obj);
        } catch (JSONException e) {
            e.printStackTrace();
            code = 2;
        }
        return code;
    }

}
