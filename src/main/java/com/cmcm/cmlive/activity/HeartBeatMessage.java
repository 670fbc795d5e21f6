/*
 * Sends a live heartbeat for one video as a session HTTP request. The current account uid and
 * videoId go in the query, and the POST body is whatever SignatureGen produces from an empty map.
 * The response body is parsed as JSON and checked by isSuccess. A parse or check failure yields 2,
 * and success yields 1. Errors are logged through KewlLiveLogger.
 */
package com.cmcm.cmlive.activity;

import com.cm.common.http.HttpException;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 心跳接口
final class HeartBeatMessage extends SessionManager.BaseSessionHttpMsg2 {
    // livevideo id
    String videoId;


    public interface IHeartBeatMessageCallback {
    }

    /**
     * Fails only if "status" is missing or not an int, or if status is 200 but "data" is not an
     * object. Any other status still counts as success, so status 500 returns true.
     */
    private static boolean isSuccess(JSONObject obj) {
        boolean isSuccess = true;
        try {
            int status = obj.getInt("status");
            if (status == 200) {
                obj.getJSONObject("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            KewlLiveLogger.log("heart error", e);
            isSuccess = false;
        }
        return isSuccess;
    }


    @Override
    public final int onRawResultContent(String content) {
        try {
            // Malformed JSON throws before isSuccess runs and ends at the return of 2 below.
            boolean success = isSuccess(new JSONObject(content));
            if (success) {
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }

    @Override
    public final String getBaseUrl() {
        return ServerAddressUtils.heartBeatUrl;
    }


    @Override
    public final void onError(HttpException e) {
        KewlLiveLogger.log("heart error", e);
    }

    @Override
    public final Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<String, String>();

        // The uid is read from AccountManager when the parameters are built, not when the message
        // is created.
        params.put("userid", AccountManager.getInstance().getUid());
        params.put("videoid", videoId);

        return params;
    }

    @Override
    public final String getPostTextParam() {
        HashMap<String, String> params = new HashMap<String, String>();

        // No fields are added before signing, so the signed body carries only what sign
        // adds.
        String signed = SignatureGen.sign(params);

        return signed;
    }
}
