/*
 * Sends star gifts for a live video by posting to giftSendHost + "/gift/send_star_live". The body
 * has the same fields as gift sending, including idscore when WatchSource holds a non-empty one.
 * parseResult maps the reply's "data" object: a server status of 1 also reads remain_star, 0
 * becomes Result status 2, and any other value becomes 0. No top-level status is checked, so every
 * reply needs a "data" object to return 1.
 */
package com.torrovex.money.util;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.util.WatchSource;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SpendStarMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String giftId;
    private String videoId;
    private String orderStamp;
    private int giftCount;
    private int watchSource;

    /**
     * build() comes after all five fields and the callback are set, because getPostTextParam reads
     * them.
     */
    public SpendStarMessage(String gid, String vid, String orderStamp,
                            int count, int source, AsyncActionCallback callback) {
        super(false);
        giftId = gid;
        videoId = vid;
        this.orderStamp = orderStamp;
        giftCount = count;
        watchSource = source;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.giftSendHost + "/gift/send_star_live";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        StringBuilder params = new StringBuilder();
        params.append("videoid=" + videoId);
        params.append("&gid=" + giftId);
        params.append("&orderstamp=" + orderStamp);
        params.append("&giftcount=" + giftCount);
        params.append("&watchsource=" + watchSource);

        // This local variable shadows the int field watchSource, whose value was already appended
        // above.
        WatchSource watchSource = WatchSource.getInstance();
        String idscore = watchSource.idScore;

        if (!TextUtils.isEmpty(idscore)) {
            params.append("&idscore=" + idscore);
        }

        return params.toString();
    }

    @Override
    public int onRawResultContent(String arg0) {
        if (!TextUtils.isEmpty(arg0)) {
            try {
                JSONObject json = new JSONObject(arg0);
                // A missing "data" object throws, and the method returns 2.
                JSONObject data = json.getJSONObject("data");
                if (data != null) {
                    Result result = parseResult(data);
                    if (null != result) {
                        setResultObject(result);
                        return 1;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    private static Result parseResult(JSONObject jsonObject) {
        Result result = null;
        try {
            result = new Result();
            int status = jsonObject.getInt("status");
            // Example: status 1 with remain_star 40 and pre_star 50 gives status 1, remainStar 40
            // and preStar 50. Status 0 with pre_star 50 gives status 2, remainStar 0 and preStar
            // 50.
            if (status == 1) {
                result.status = 1;
                result.remainStar = jsonObject.getInt("remain_star");
            } else if(status == 0){
                result.status = 2;
            } else {
                result.status = 0;
            }
            // pre_star is read for every status; when it is absent, parseResult returns null and
            // the reply gives 2.
            result.preStar = jsonObject.getInt("pre_star");
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * status holds 0, 1 or 2, as set by parseResult. remainStar stays 0 unless the server status
     * is 1.
     */
    public static class Result {
        public int status = 0;
        public int preStar;
        public int remainStar;
    }
}
