/*
 * Sends a match action (the action code plus room, peer uid, match count, version and match type)
 * as GET query parameters. A fixed sdk_type of "1" goes with them. The reply maps to 1 on JSON
 * status 200 and to 2 for an empty body, unparsable JSON or any other status.
 */
package com.cmcm.match.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchActionMessage extends SessionManager.BaseSessionHttpMsg2 {
    int action;
    String roomId;
    String uid;
    /**
     * Constant SDK type sent with every action, the same value MatchSetTendMessage sends.
     */
    String sdkType = "1";
    String matchTimes;
    String version;
    String matchType;

    public MatchActionMessage(String roomId, String uid, String matchTimes, int action, String version, String matchType, AsyncActionCallback cb) {
        super(false);
        this.action = action;
        this.roomId = roomId;
        this.uid = uid;
        this.matchTimes = matchTimes;
        this.version = version;
        this.matchType = matchType;
        this.setCallback(cb);
        this.build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.matchActionUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // Each value is joined with "" so it is a String. A null field becomes the text "null"
        // rather than being left out, while the empty strings MatchNetControl passes for a missing
        // MatchInfo go out as empty values.
        HashMap<String, String> textParams = new HashMap();
        textParams.put("action", action + "");
        textParams.put("uid", uid + "");
        textParams.put("match_times", matchTimes + "");
        textParams.put("roomid", roomId + "");
        textParams.put("version", version + "");
        textParams.put("sdk_type", sdkType + "");
        textParams.put("type", matchType + "");
        return textParams;
    }

    @Override
    public String getPostTextParam() {
        // No POST body; everything travels in the query.
        return null;
    }

    @Override
    public int onRawResultContent(String rawResultContent) {
        if (!TextUtils.isEmpty(rawResultContent)) {
            try {
                JSONObject json = new JSONObject(rawResultContent);
                int status = json.optInt("status");
                if (status == 200) {
                    return 1;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // Empty body, parse failure or a non-200 status.
        return 2;
    }
}
