/*
 * Sends a gift, with a count, for a video to the server and reads back the sender's balance.
 * useAltUrl picks between two endpoints. onRawResultContent always sets a ShortSendRes and returns
 * 1 only for status 200 with a data object.
 */
package com.cmcm.shortvideo.gift.Message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortSendGiftMessage extends SessionManager.BaseSessionHttpMsg2 {
    private int count;
    private String feedId;
    private String giftId;
    /**
     * When true, the star-gift endpoint is used, and ShortGiftWorkManager then stores the result
     * as a star balance.
     */
    private boolean useAltUrl;
    private String videoId;

    public ShortSendGiftMessage(String vid, String gid, String fid, int cnt, boolean useAltUrl,
                                AsyncActionCallback _callback) {
        super(true);
        count = cnt;
        videoId = vid;
        giftId = gid;
        this.useAltUrl = useAltUrl;
        feedId = fid;
        setCallback(_callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return useAltUrl ? ServerAddressUtils.SHORT_SEND_STAR_GIFT_URL : ServerAddressUtils.SHORT_SEND_GIFT_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("cnt", Integer.toString(count));
        params.put("svid", videoId);
        params.put("gid", giftId);
        params.put("gid", giftId);
        params.put("fid", feedId);
        return params;
    }

    @Override
    public int onRawResultContent(String content) {
        // 1 成功，2 失败
        ShortSendRes res = new ShortSendRes();
        // Empty content fails early with an empty result instead of entering the JSON parse.
        if (TextUtils.isEmpty(content)) {
            setResultObject(res);
            return 2;
        }
        try {
            JSONObject all = new JSONObject(content);
            int status = all.getInt("status");
            if (status == 200) {
                JSONObject dataBody = all.getJSONObject("data");
                res.preGold = dataBody.optString("pre_gold");
                // This inner status is separate from the outer status 200. ShortGiftWorkManager
                // treats only 1 as a completed send.
                res.status = dataBody.optInt("status");
                // The caller stores this value through setStar or setGold depending on useAltUrl;
                // optInt gives 0 if it is absent.
                res.remainGold = dataBody.optInt("remain_gold");
                setResultObject(res);
                return 1;
            }
            setResultObject(res);
            return 2;
        } catch (JSONException jsone) {
            setResultObject(res);
            return 2;
        }
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    public class ShortSendRes {
        public String preGold;
        public int remainGold;
        public int status;
    }
}
