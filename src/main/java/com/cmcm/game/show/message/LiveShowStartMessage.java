/*
 * Defines a session HTTP GET that asks the server to start the live show for a videoId. Any
 * non-empty response counts as success (1) and an empty or null one as failure (2), without the
 * body being parsed.
 */
package com.cmcm.game.show.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

public class LiveShowStartMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String videoId;

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap();
        params.put("videoId", this.videoId);
        return params;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.apiHost + "/liveshow/startShow";
    }

    @Override
    public int onRawResultContent(String responseContent) {
        return TextUtils.isEmpty(responseContent) ? 2 : 1;
    }
}
