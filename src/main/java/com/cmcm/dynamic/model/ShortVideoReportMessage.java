/*
 * Reports short-video signals, namely follow, share, watch-all, exposure and watch time, as a POST
 * body signed from a parameter map. One constructor sets no callback, timestamp or sign; the other
 * supplies all three. Both call build() after setting the fields. A status-200 reply returns 1
 * and, when it carries a "data" object, stores the raw reply text as the result object; anything
 * else returns 2.
 */
package com.cmcm.dynamic.model;

import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortVideoReportMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String sign;
    private String timestamp;
    private String follow;
    private String share;
    private String watchAll;
    private String exposure;
    private String watchTime;


    /**
     * Leaves timestamp and sign null, so the map gets neither a t nor a sign entry.
     */
    public ShortVideoReportMessage(String follow, String share, String watchAll,
                                   String exposure, String watchTime) {
        super(true);
        this.follow = follow;
        this.share = share;
        this.watchAll = watchAll;
        this.exposure = exposure;
        this.watchTime = watchTime;
        this.setCallback(null);
        build();
    }

    public ShortVideoReportMessage(String timestamp, String sign, String follow, String share, String watchAll,
            String exposure, String watchTime, AsyncActionCallback callback) {
        super(true);
        this.follow = follow;
        this.share = share;
        this.watchAll = watchAll;
        this.exposure = exposure;
        this.watchTime = watchTime;
        this.timestamp = timestamp;
        this.sign = sign;
        this.setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.shortVideoReportUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put("follow", follow);
        hash.put("share", share);
        hash.put("watchall", watchAll);
        hash.put("exposure", exposure);
        hash.put("watchtime", watchTime);
        hash.put("did", Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()));
        // Null or empty timestamp and sign are left out rather than sent empty.
        if (!TextUtils.isEmpty(timestamp)) {
            hash.put("t", timestamp);
        }
        if (!TextUtils.isEmpty(sign)) {
            hash.put("sign", sign);
        }

        // Common parameters go in last with putAll, so a common key with the same name as an entry
        // set above replaces that value.
        Map<String, String> common = Commons.getCommonParams();
        if (common != null) {
            hash.putAll(common);
        }

        // All parameters, including t and sign when set, go to SignatureGen.sign,
        // which produces the final body.
        return SignatureGen.sign(hash);
    }

    @Override
    public int onRawResultContent(String s) {
        try {
            JSONObject object = new JSONObject(s);
            int code = object.optInt("status");
            if (code == 200) {
                JSONObject dataObject = object.optJSONObject("data");
                if (dataObject != null) {
                    // The result object is the whole reply string, not the parsed data object.
                    setResultObject(s);
                    return 1;
                }
                // A 200 reply without "data" still returns 1 but sets no result object.
                return 1;
            } else {
                return 2;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 2;
        }
    }

}
