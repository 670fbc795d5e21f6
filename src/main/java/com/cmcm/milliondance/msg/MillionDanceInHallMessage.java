/*
 * Tells the server that a user is in a game's hall by posting the signed gid and uid, and stores
 * the reply's status and msg in an InHallResult.
 */
package com.cmcm.milliondance.msg;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MillionDanceInHallMessage extends SessionManager.BaseSessionHttpMsg2 {
    /**
     * Sent under the key uid; gameId goes out under gid.
     */
    private String uid;
    private String gameId;

    public static class InHallResult {
        public int status;
        public String msg;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.MILLION_IN_HALL_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("gid", gameId);
        params.put("uid", uid);
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String resultContent) {
        if (!TextUtils.isEmpty(resultContent)) {
            try {
                InHallResult result = new InHallResult();
                JSONObject jsonObject = new JSONObject(resultContent);
                // Missing keys do not fail: status reads as 0 and msg as an empty string, and 1 is
                // still returned.
                result.status = jsonObject.optInt("status");
                result.msg = jsonObject.optString("msg");
                setResultObject(result);
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    /**
     * The parameter order is uid then gameId, the reverse of GetLifeInfoMessage's gid then uid, so
     * check the argument order when calling.
     */
    public MillionDanceInHallMessage(String uid, String gameId, AsyncActionCallback callback) {
        super(true);
        this.uid = uid;
        this.gameId = gameId;
        setCallback(callback);
        build();
    }
}
