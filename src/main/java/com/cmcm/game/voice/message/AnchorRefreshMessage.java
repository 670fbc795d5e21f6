/*
 * Sends a rank refresh request for a video and a target user, with userId sent as the tuid query
 * parameter. The response body is not parsed and no result object is set.
 */
package com.cmcm.game.voice.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

public class AnchorRefreshMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String videoId;
    private String userId;

    public AnchorRefreshMessage(String videoId, String userId, AsyncActionCallback callback) {
        super(true);
        this.videoId = videoId;
        this.userId = userId;
        setCallback(callback);
        build();
    }

    @Override
    public int onRawResultContent(String s) {
        // Any non-empty body counts as success (1), whatever it contains. Only a null or empty
        // body gives 2.
        if(TextUtils.isEmpty(s)) {
            return 2;
        }

        return 1;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.BASE_URL + "/rankgame/doRankRefresh";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("videoId",videoId);
        map.put("tuid", userId);
        return map;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }
}
