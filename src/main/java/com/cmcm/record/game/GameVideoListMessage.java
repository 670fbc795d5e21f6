/*
 * Describes a session-based HTTP GET for one page of game videos. The URL is the server host plus
 * "/game/gVideoList", and the query carries the user id, page size, page index and game type. A
 * non-empty response is parsed into a JSONObject that is stored as the result.
 */
package com.cmcm.record.game;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameVideoListMessage extends SessionManager.BaseSessionHttpMsg2 {
    private int pageSize;
    private int pageIndex;
    private int gameType;
    private boolean refresh;
    public GameVideoListMessage(boolean refresh, int pageIndex, int gameType, AsyncActionCallback callback) {
        super(true);
        this.refresh = refresh;
        this.pageIndex = pageIndex;
        // Page size is fixed at 30, and the constructor takes no size.
        this.pageSize = 30;
        this.gameType = gameType;
        setCallback(callback);
        // Called last, after every field is assigned and the callback is set.
        build();
    }
    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.host+"/game/gVideoList";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // Example: pageIndex 2 and gameType 5 give page_size=30, page_index=2 and gtype=5, all as
        // decimal strings.
        Map<String, String> params = new HashMap<>();
        params.put("userid", AccountManager.getInstance().getUid());
        params.put("page_size", pageSize + "");
        params.put("page_index", pageIndex + "");
        params.put("gtype", gameType + "");
        return params;
    }

    @Override
    public String getPostTextParam() {
        // Returns null, as all of the request's data goes in the GET parameters.
        return null;
    }

    @Override
    public int onRawResultContent(String rawResponse) {
        // An empty response or one that fails to parse as JSON yields 2. Any other response
        // yields 1 with the parsed object as the result.
        if (TextUtils.isEmpty(rawResponse))
            return 2;
        try {
            JSONObject object = new JSONObject(rawResponse);
            setResultObject(object);
        } catch (JSONException e) {
            e.printStackTrace();
            return 2;
        }
        return 1;
    }
}
