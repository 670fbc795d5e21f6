/*
 * Requests the catalogue of virtual gifts for a video and turns the JSON reply into a list of
 * ShortGiftBean. The constructor fixes the video id, feed id and protocol version and builds the
 * request, and getGetTextParam sends them as ptver, svid and fid. onRawResultContent checks the
 * status, and parseGifts maps each object in the data array to a bean.
 */
package com.cmcm.shortvideo.gift.Message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.shortvideo.gift.ShortGiftBean;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//获取虚拟礼物信息
public class ShortGiftListMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String feedId;
    /**
     * Sent as "ptver"; ShortGiftWorkManager passes 1.
     */
    private int protocolVersion;
    private String videoId;

    public ShortGiftListMessage(String vid, String fid, int ptver, AsyncActionCallback callback) {
        super(true);
        videoId = vid;
        feedId = fid;
        protocolVersion = ptver;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.SHORT_GIFT_LIST_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        final Map<String, String> params = new HashMap<>();
        params.put("ptver", Integer.toString(protocolVersion));
        params.put("svid", videoId);
        params.put("fid", feedId);
        return params;
    }

    /**
     * Every field is read with optString, so missing keys become empty strings rather than errors.
     * Non-object entries are skipped, and a null array gives an empty list, never null.
     */
    private static List<ShortGiftBean> parseGifts(JSONArray giftArr) {
        List<ShortGiftBean> giftList = new ArrayList<ShortGiftBean>();
        if (null != giftArr) {
            for (int i = 0; i < giftArr.length(); i++) {
                JSONObject giftObj = giftArr.optJSONObject(i);
                if (null == giftObj) {
                    continue;
                }
                ShortGiftBean bean = new ShortGiftBean();
                bean.id = giftObj.optString("id");
                bean.name = giftObj.optString("name");
                bean.gold = giftObj.optString("gold");
                bean.status = giftObj.optString("status");
                bean.img = giftObj.optString("img");
                bean.order = giftObj.optString("order");
                bean.effect = giftObj.optString("effect");
                bean.country = giftObj.optString("country");
                bean.sticker = giftObj.optString("sticker");
                bean.rain = giftObj.optString("rain");
                bean.level = giftObj.optString("level");
                bean.ver = giftObj.optString("ver");
                bean.type = giftObj.optString("type");
                bean.animationType = giftObj.optString("animationType");
                bean.countryCode = giftObj.optString("countryCode");
                giftList.add(bean);
            }
        }
        return giftList;
    }

    @Override
    public int onRawResultContent(String content) {
        // 1 成功，2 失败
        int ret = 2;
        // Stays null unless status is 200, so the callback gets null on empty content, bad JSON or
        // a non-200 status.
        List<ShortGiftBean> giftList = null;
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject all = new JSONObject(content);
                int status = all.getInt("status");
                if (status == 200) {
                    JSONArray giftArr = all.optJSONArray("data");
                    giftList = parseGifts(giftArr);
                    // A 200 reply without a "data" array still sets an empty list as the result
                    // but returns 2. For example, {"status":200,"data":[{"id":"7"}]} returns 1
                    // with one bean.
                    ret = giftArr != null ? 1 : 2;
                }

            } catch (JSONException e) {
                // Only the JSONObject constructor and getInt can throw here, both before giftList
                // is set, so a parse error always leaves it null.
                ret = 2;
            }
        }
        this.setResultObject(giftList);
        return ret;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }
}
