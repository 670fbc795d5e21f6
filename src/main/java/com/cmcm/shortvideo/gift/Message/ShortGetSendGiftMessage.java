/*
 * Fetches one page of gift records for a video. The constructor stores the paging and id values
 * and calls build(), and getGetTextParam turns them into the query. onRawResultContent parses the
 * JSON reply into a ShortSendRes and hands it over through setResultObject. Each record pairs a
 * gift (type, id, image, count) with the user who sent it, and count carries the server's total.
 */
package com.cmcm.shortvideo.gift.Message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.shortvideo.gift.ShortGiftBean;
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

//分页获取该视频被打赏信息
public class ShortGetSendGiftMessage extends SessionManager.BaseSessionHttpMsg2 {
    /**
     * Page index and page size are sent as given, under "page" and "pagesize", with no range
     * check.
     */
    private int page;
    private int pageSize;
    private String videoId;
    private String feedId;

    public ShortGetSendGiftMessage(int page, int pageSize, String vid, String fid, AsyncActionCallback callback) {
        super(true);
        this.page = page;
        this.pageSize = pageSize;
        videoId = vid;
        feedId = fid;
        setCallback(callback);
        // getGetTextParam reads these fields, and all of them are assigned before build() is
        // called.
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.SHORT_GIFT_RECORDS_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        final Map<String, String> params = new HashMap<>();
        params.put("page", Integer.toString(page));
        params.put("pagesize", Integer.toString(pageSize));
        params.put("vid", videoId);
        params.put("fid", feedId);
        return params;
    }

    @Override
    public int onRawResultContent(String content) {
        // 1 成功，2 失败
        int ret = 2;
        // The result object is created up front, so the callback gets a ShortSendRes even on
        // failure, with gifts null and count 0.
        ShortSendRes res = new ShortSendRes();
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject all = new JSONObject(content);
                // getInt throws JSONException when "status" is absent; the empty catch then leaves
                // ret at 2.
                int status = all.getInt("status");
                if (status == 200) {
                    JSONObject dataBody = all.getJSONObject("data");
                    JSONArray listArr = dataBody.getJSONArray("list");
                    List<ShortGiftBean> gifList = new ArrayList<>();
                    if (null != listArr) {
                        for (int i = 0; i < listArr.length(); i++) {
                            JSONObject cellObj = listArr.optJSONObject(i);
                            // Entries that are not JSON objects are skipped, so the list can be
                            // shorter than the array. For example, [{...}, 5] yields one bean.
                            if (null == cellObj) {
                                continue;
                            }
                            JSONObject giftObj = cellObj.optJSONObject("gift");
                            ShortGiftBean bean = new ShortGiftBean();
                            bean.type = giftObj.optString("type");
                            bean.id = giftObj.optString("gift_id");
                            bean.img = giftObj.optString("img");
                            bean.num = giftObj.optInt("num");

                            JSONObject topUser = cellObj.optJSONObject("user");
                            ShortGiftTopBean topBean = new ShortGiftTopBean();
                            topBean.level = topUser.optString("level");
                            topBean.uid = topUser.optString("uid");
                            topBean.nickname = topUser.optString("nickname");
                            topBean.face = topUser.optString("face");
                            topBean.sex = topUser.optString("sex");
                            topBean.isVerified = topUser.optString("is_verified");
                            // The sender is attached to its gift bean rather than kept in a
                            // separate list.
                            bean.user = topBean;
                            gifList.add(bean);
                        }
                    }
                    res.gifts = gifList;
                    // optInt gives 0 when "count" is missing.
                    res.count = dataBody.optInt("count");
                    // gifts was just given a non-null list, so reaching here with status 200 gives
                    // 1. Any other status or a parse error keeps 2.
                    ret = res.gifts != null ? 1 : 2;
                }
            } catch (JSONException jsone) {
            }
        }
        this.setResultObject(res);
        return ret;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    public static class ShortSendRes {
        public List<ShortGiftBean> gifts;
        public int count;
    }
}
