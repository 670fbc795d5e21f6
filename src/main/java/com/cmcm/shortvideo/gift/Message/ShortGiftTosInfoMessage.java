/*
 * Asks the server for the gift ranking of a video under a given gift id and feed. The reply is
 * parsed into a TopRes: the ranked senders plus two summary strings, cost_up_third and
 * current_rank. onRawResultContent hands back a TopRes in every case and returns 1 only for status
 * 200 with a data object. parseTopGifters builds the ranked list.
 */
package com.cmcm.shortvideo.gift.Message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.shortvideo.gift.ShortGiftTopBean;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//获取最新的礼物榜单
public class ShortGiftTosInfoMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String feedId;
    private String giftId;
    private String videoId;

    /**
     * ShortGiftWorkManager passes the id of the first gift of type 3 as gid, or an empty string if
     * there is none.
     */
    public ShortGiftTosInfoMessage(String vid, String gid, String fid, AsyncActionCallback ccallback) {
        super(true);
        videoId = vid;
        giftId = gid;
        feedId = fid;
        setCallback(ccallback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.SHORT_GIFT_TOP_INFO_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        final Map<String, String> params = new HashMap<>();
        params.put("vid", videoId);
        params.put("giftid", giftId);
        params.put("fid", feedId);
        return params;
    }

    @Override
    public int onRawResultContent(String content) {
        TopRes res = new TopRes();
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject all = new JSONObject(content);
                int status = all.getInt("status");
                if (status == 200) {
                    // getJSONObject throws when "data" is missing or is not an object, so such a
                    // reply falls through to the failure path with an empty TopRes.
                    JSONObject dataBody = all.getJSONObject("data");
                    JSONArray topArr = dataBody.optJSONArray("list");
                    res.topList = parseTopGifters(topArr);
                    res.costUpThird = dataBody.optString("cost_up_third");
                    res.currentRank = dataBody.optString("current_rank");
                    // The result is set before the early return. The shared setResultObject below
                    // covers every failure path.
                    setResultObject(res);
                    // 1 成功
                    return 1;
                }
            } catch (JSONException jsone) {
            }
        }
        // On failure the TopRes has all three fields null.
        setResultObject(res);
        // 2 失败
        return 2;
    }

    /**
     * Copies each user's fields as strings, including rank and cost as the server sends them.
     * Non-object entries are skipped, and a null array yields an empty list.
     */
    private static List<ShortGiftTopBean> parseTopGifters(JSONArray topArr) {
        List<ShortGiftTopBean> topList = new ArrayList<>();
        if (null != topArr) {
            for (int i = 0; i < topArr.length(); i++) {
                JSONObject cellObj = topArr.optJSONObject(i);
                if (null == cellObj) {
                    continue;
                }
                ShortGiftTopBean bean = new ShortGiftTopBean();
                bean.level = cellObj.optString("level");
                bean.uid = cellObj.optString("uid");
                bean.nickname = cellObj.optString("nickname");
                bean.face = cellObj.optString("face");
                bean.sex = cellObj.optString("sex");
                bean.isVerified = cellObj.optString("is_verified");
                bean.rank = cellObj.optString("rank");
                bean.cost = cellObj.optString("cost");
                topList.add(bean);
            }
        }
        return topList;
    }


    @Override
    public String getPostTextParam() {
        return null;
    }

    /**
     * A non-static inner class, so each instance is tied to the message that created it.
     */
    public class TopRes {
        public List<ShortGiftTopBean> topList;
        public String costUpThird, currentRank;
    }
}
