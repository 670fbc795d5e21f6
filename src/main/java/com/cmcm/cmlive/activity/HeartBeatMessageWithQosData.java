/*
 * Sends a live heartbeat for one video together with streaming-quality data. The query carries the
 * current uid and videoId. The POST body is a signed map with the stream-quality flag and, when a
 * callback is set, a JSON snapshot of heartbeat statistics. The response handling matches the
 * plain heartbeat: 1 on success, 2 on a parse or check failure, and logging on errors.
 */
package com.cmcm.cmlive.activity;

import com.cm.common.http.HttpException;
import com.cmcm.cmlive.activity.fragment.UpLiveHeartBeatStat;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class HeartBeatMessageWithQosData extends SessionManager.BaseSessionHttpMsg2 {
    // livevideo id
    String videoId;
    boolean poorStreaming;
    /**
     * Holds the last list fetched from callback in getPostTextParam. If callback is null, it keeps
     * whatever it held before.
     */
    ArrayList<UpLiveHeartBeatStat.HeartStatData> statData;
    /**
     * Can be null, in which case no "statinfo" field is sent.
     */
    IHeartBeatMessageWithQosDataCallback callback;


    public interface IHeartBeatMessageWithQosDataCallback {
        ArrayList<UpLiveHeartBeatStat.HeartStatData> getStatData();
    }

    /**
     * Fails only if "status" is missing or not an int, or if status is 200 but "data" is not an
     * object. Any other status counts as success.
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
        return ServerAddressUtils.heartBeatQosUrl;
    }


    @Override
    public final void onError(HttpException e) {
        KewlLiveLogger.log("heart error", e);
    }

    @Override
    public final Map<String, String> getGetTextParam() {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("userid", AccountManager.getInstance().getUid());
        params.put("videoid", videoId);

        return params;
    }

    @Override
    public final String getPostTextParam() {
        HashMap<String, String> params = new HashMap<String, String>();
        if (callback != null) {
            // The statistics are pulled fresh from the callback each time the body is built. They
            // are then serialised by UpLiveHeartBeatStat.toStatJson.
            statData = callback.getStatData();
            params.put("statinfo", UpLiveHeartBeatStat.toStatJson(statData));
        }
        // The flag is encoded as "2" when streaming is poor and "1" otherwise.
        params.put("poorstreaming", poorStreaming ? "2" : "1");

        // Signing happens after every field is in the map, so later puts would not be covered by
        // the signature.
        String signed = SignatureGen.sign(params);
        return signed;
    }

}
