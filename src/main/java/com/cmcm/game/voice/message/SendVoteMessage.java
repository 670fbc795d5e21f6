/*
 * Submits a gift-backed vote for a rank game and parses the server's vote tally into a Result. The
 * query carries the video, vote and gift ids, the gift count and, when WatchSource holds one, an
 * idscore. A top-level status of 50001, 50002 or 50003 skips the data object: a Result holding
 * only that status comes back with code 1, so callers must check status and not rely on the code
 * alone. Otherwise the data object supplies the counts, and voteId and giftCount are copied from
 * the request.
 */
package com.cmcm.game.voice.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.util.WatchSource;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendVoteMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String voteId;
    private String giftId;
    private int giftCount;
    private String videoId;

    public SendVoteMessage(String voteId, String videoId, int giftCount, String giftId) {
        super(true);
        this.voteId = voteId;
        this.videoId = videoId;
        this.giftId = giftId;
        this.giftCount = giftCount;
        // No callback is set here. RankGameSender attaches one after construction.
        setCallback(null);
        build();
    }

    @Override
    public int onRawResultContent(String s) {
        if(TextUtils.isEmpty(s)) {
            return 2;
        }
        try {
            JSONObject obj = new JSONObject(s);
            int status = obj.optInt("status");
            // For these three codes the other fields keep their defaults. For example, anchorRank
            // stays at 0 because its field has no initializer.
            if (status == 50001 || status == 50002 || status == 50003)
            {
                Result result = new Result();
                result.status = status;
                setResultObject(result);
                return 1;
            }

            obj = obj.getJSONObject("data");
            Result result = null;
            if (obj != null) {
                result = new Result();
                result.status = obj.optInt("status", 0);
                result.myVote = obj.optInt("myVote", 0);
                // An absent anchorRank becomes 100 on this path, while the status-only path above
                // leaves it at 0.
                result.anchorRank = obj.optInt("anchorRank", 100);
                result.anchorVote = obj.optInt("anchorVote", 0);
                result.anchorGap = obj.optInt("anchorGap", 0);
                result.voteId = voteId;
                result.remainGold = obj.optInt("remainGold", 0);
                result.giftCount = giftCount;
            }
            if (result != null) {
                setResultObject(result);

                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.BASE_URL + "/rankgame/sendVote";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("videoId",videoId);
        map.put("voteId", voteId);
        map.put("giftId", giftId);
        map.put("giftCount", String.valueOf(giftCount));
        // idscore is added only when non-empty, so otherwise the key is left out entirely rather
        // than sent blank.
        String idscore = WatchSource.getInstance().idScore;
        if (!TextUtils.isEmpty(idscore)) {
            map.put("idscore",idscore);
        }
        return map;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    public static class Result {
        public String voteId;
        public int myVote = 0;
        public int anchorVote = 0;
        public int anchorRank;
        public int anchorGap = 0;
        public int status = 0;
        public int remainGold = 0;
        public int giftCount = 0;
    }
}
