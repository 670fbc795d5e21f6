/*
 * Requests follow recommendations for the current user and turns the server's data object into a
 * list for display. The constructor stores type and mode and then calls build(). getPostTextParam
 * sends the user id, type and any last known location through SignatureGen.sign, and
 * onRawResultContent parses the reply. Mode 1 goes through buildSectionList, which yields title
 * strings each followed by a block of AnchorFriend entries; every other mode goes through
 * buildFriendList, which yields untitled entries with living anchors first. Parsing also updates
 * the current account's following count and GuideDataManager's cachedDays as side effects.
 */
package com.cmcm.user.guide.message;

import android.location.Location;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.recommend.manager.GuideDataManager;
import com.cmcm.util.LocationUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个和Follow的方式对这里的数据进行现实
 */
public class RecommendFollowMessage extends  SessionManager.BaseSessionHttpMsg2 {
    /**
     * Sent as the "type" POST parameter; nothing else here reads it.
     */
    private int type;
    /**
     * Chooses the list shape: 1 builds titled sections and any other value builds a flat list.
     * Mode 2 also lets the list be emptied for users who already follow many.
     */
    private int mode;
    /**
     * Static and mutable, so it is shared by every instance. In mode 1 each anchor group except
     * facebook must have at least this many entries, and exactly this many are taken. A group of 5
     * is dropped whole, title included.
     */
    public static int sectionSize = 6;
    /**
     * Static and shared as well. In other modes at most this many entries are taken per anchor
     * group, and fewer when the array is shorter.
     */
    public static int sectionLimit = 4;
    public RecommendFollowMessage(int type, int mode, AsyncActionCallback callback) {
        super(false);
        this.type = type;
        this.mode = mode;
        setCallback(callback);
        // Fields and callback are assigned before build() is invoked, so they are in place for
        // anything that runs from there.
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_RECOMMEND_FOLLOW;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tuid", AccountManager.getInstance().getUid());
        params.put("type",type+"");
        // Latitude and longitude are added only when a last known location exists; otherwise the
        // body carries just tuid and type.
        Location location = LocationUtil.getInstance().getLastLocation();
        if (location != null) {
            params.put("lat",location.getLatitude()+"");
            params.put("lon",location.getLongitude()+"");
        }
        // The string returned by SignatureGen.sign for the map is used as the POST body.
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String result) {
        try {
            // Returns 1 once the list is stored with setResultObject, and 2 when the reply is not
            // valid JSON or has no data object.
            JSONObject mainObject = new JSONObject(result);
            JSONObject dataJson = mainObject.getJSONObject("data");
            List<Object> result_dats;
            if (mode == 1) {
                result_dats = buildSectionList(dataJson);
            }else {
                result_dats = buildFriendList(dataJson);
            }
            // Overwrites the current account's following count; a missing followNums reads as 0.
            AccountManager.getInstance().getCurrentAccount().following = dataJson.optInt("followNums");
            // With mode 2 and, for example, followNums 30, the built list is emptied but still
            // stored, and 1 is returned. The caller then gets an empty list rather than a failure.
            // Mode 1 and other modes keep their lists.
            if (dataJson.optInt("followNums") >= 25 && mode == 2) {
                result_dats.clear();
            }
            // registerDay is copied into shared GuideDataManager state, and is 0 when absent.
            GuideDataManager.getInstance().cachedDays = dataJson.optInt("registerDay");
            setResultObject(result_dats);
            return 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }

    /**
     * mode为1的时候使用, 按分组构建, 每组前加标题
     */
    private List<Object> buildSectionList(JSONObject dataJson){
        // The order of the blocks below fixes display order: facebook, hot, rising, popular today,
        // nearby, operate, each led by its title string.
        List<Object> result_dats = new ArrayList<Object>();
        // Facebook needs only 3 entries, not sectionSize. With 3 to 5 entries 3 are shown, with 6
        // or more 6 are shown, and with fewer than 3 the section is skipped.
        if (dataJson.optJSONArray("facebook") != null && dataJson.optJSONArray("facebook").length() >= 3) {//facebook 满足3个
            result_dats.add(BloodEyeApplication.getInstance().getString(R.string.facebook_friends));
            JSONArray facebookArray = dataJson.optJSONArray("facebook");
            int sacabookSize = 3;
            if (facebookArray.length() >= 6) {
                sacabookSize = 6;
            }
            for (int i = 0; i < sacabookSize; i++) {
                AccountActionUtil.AnchorFriend friend = new AccountActionUtil.AnchorFriend();
                friend.extra = 4;
                friend.ainfo = parseAnchorInfo(facebookArray.optJSONObject(i));
                // Only mode 1 reaches this builder, so state is 1 throughout it.
                friend.state = mode == 1 ? 1 : 0;
                result_dats.add(friend);
            }
        }
        if (dataJson.optJSONArray("hotAnchor") != null) {//热门主播
            if (dataJson.optJSONArray("hotAnchor").length() >= sectionSize) {
                result_dats.add(BloodEyeApplication.getInstance().getString(R.string.the_hottest));
                JSONArray array = dataJson.optJSONArray("hotAnchor");
                for (int i = 0; i < sectionSize; i++) {
                    AccountActionUtil.AnchorFriend friend = new AccountActionUtil.AnchorFriend();
                    friend.extra = 1;
                    friend.ainfo = parseAnchorInfo(array.optJSONObject(i));
                    friend.state = mode == 1? 1 : 0;
                    result_dats.add(friend);
                }
            }
        }

        if (dataJson.optJSONArray("preeminentAnchor") != null) {//新秀主播
            if (dataJson.optJSONArray("preeminentAnchor").length() >= sectionSize) {
                result_dats.add(BloodEyeApplication.getInstance().getString(R.string.rising_star));
                JSONArray array = dataJson.optJSONArray("preeminentAnchor");
                for (int i = 0; i < sectionSize; i++) {
                    AccountActionUtil.AnchorFriend friend = new AccountActionUtil.AnchorFriend();
                    friend.extra = 2;
                    friend.ainfo = parseAnchorInfo(array.optJSONObject(i));
                    friend.state = mode == 1 ? 1 : 0;
                    result_dats.add(friend);
                }
            }
        }

        if (dataJson.optJSONArray("popularityAnchor") != null) {//当天热门主播
            if (dataJson.optJSONArray("popularityAnchor").length() >= sectionSize) {
                result_dats.add(BloodEyeApplication.getInstance().getString(R.string.popular_today));
                JSONArray array = dataJson.optJSONArray("popularityAnchor");
                for (int i = 0; i < sectionSize; i++) {
                    AccountActionUtil.AnchorFriend friend = new AccountActionUtil.AnchorFriend();
                    friend.extra = 3;
                    friend.ainfo = parseAnchorInfo(array.optJSONObject(i));
                    friend.state = mode == 1 ? 1 : 0;
                    result_dats.add(friend);
                }
            }
        }

        if (dataJson.optJSONArray("nearbyAnchor") != null) {//附近热门主播
            if (dataJson.optJSONArray("nearbyAnchor").length() >= sectionSize ) {
                result_dats.add(BloodEyeApplication.getInstance().getString(R.string.nearly_hot));
                JSONArray array = dataJson.optJSONArray("nearbyAnchor");
                for (int i = 0; i < sectionSize; i++) {
                    AccountActionUtil.AnchorFriend friend = new AccountActionUtil.AnchorFriend();
                    friend.extra = 5;
                    friend.ainfo = parseAnchorInfo(array.optJSONObject(i));
                    friend.state = mode == 1 ? 1 : 0;
                    result_dats.add(friend);
                }
            }
        }

        if (dataJson.optJSONArray("operate") != null) {//运营推荐主播
            if (dataJson.optJSONArray("operate").length() >= sectionSize) {
                // The operate group uses guide_follow_title as its header.
                result_dats.add(BloodEyeApplication.getInstance().getString(R.string.guide_follow_title));
                JSONArray array = dataJson.optJSONArray("operate");
                for (int i = 0; i < sectionSize; i++) {
                    AccountActionUtil.AnchorFriend friend = new AccountActionUtil.AnchorFriend();
                    friend.extra = 6;
                    friend.ainfo = parseAnchorInfo(array.optJSONObject(i));
                    friend.state = mode == 1 ? 1 : 0;
                    result_dats.add(friend);
                }
            }
        }
        return result_dats;
    }

    /**
     * mode不为1的时候使用, 构建不带标题的主播列表, 正在直播的排在前面
     */
    private List<Object> buildFriendList(JSONObject dataJson){
        // Holds only AnchorFriend entries; this builder adds no title strings.
        List<Object> result_dats = new ArrayList<Object>();
        if (dataJson.optJSONArray("facebook") != null && dataJson.optJSONArray("facebook").length() >= 3) {//facebook 满足3个
            JSONArray facebookArray = dataJson.optJSONArray("facebook");
            // With 6 or more facebook entries only 4 are taken, with 3 to 5 entries 3 are taken,
            // and with fewer than 3 none.
            int sacabookSize = 3;
            if (facebookArray.length() >= 6) {
                sacabookSize = 4;
            }
            for (int i = 0; i < sacabookSize; i++) {
                AccountActionUtil.AnchorFriend friend = new AccountActionUtil.AnchorFriend();
                friend.extra = 4;
                friend.ainfo = parseAnchorInfo(facebookArray.optJSONObject(i));
                // Only modes other than 1 reach this builder, so state is 0 throughout it.
                friend.state = mode == 1 ? 1 : 0;
                result_dats.add(friend);
            }
        }
        if (dataJson.optJSONArray("hotAnchor") != null) {//热门主播
            JSONArray array = dataJson.optJSONArray("hotAnchor");
            // For example, a hotAnchor array of 2 adds 2 entries, and one of 10 adds sectionLimit,
            // which is 4.
            for (int i = 0; i < sectionLimit && i < array.length(); i++) {
                AccountActionUtil.AnchorFriend friend = new AccountActionUtil.AnchorFriend();
                friend.extra = 1;
                friend.ainfo = parseAnchorInfo(array.optJSONObject(i));
                friend.state = mode == 1? 1 : 0;
                result_dats.add(friend);
            }
        }

        if (dataJson.optJSONArray("preeminentAnchor") != null) {//新秀主播
            JSONArray array = dataJson.optJSONArray("preeminentAnchor");
            for (int i = 0; i < sectionLimit && i < array.length(); i++) {
                AccountActionUtil.AnchorFriend friend = new AccountActionUtil.AnchorFriend();
                friend.extra = 2;
                friend.ainfo = parseAnchorInfo(array.optJSONObject(i));
                friend.state = mode == 1 ? 1 : 0;
                result_dats.add(friend);
            }
        }

        if (dataJson.optJSONArray("popularityAnchor") != null) {//当天热门主播
            JSONArray array = dataJson.optJSONArray("popularityAnchor");
            for (int i = 0; i < sectionLimit && i < array.length(); i++) {
                AccountActionUtil.AnchorFriend friend = new AccountActionUtil.AnchorFriend();
                friend.extra = 3;
                friend.ainfo = parseAnchorInfo(array.optJSONObject(i));
                friend.state = mode == 1 ? 1 : 0;
                result_dats.add(friend);
            }
        }

        if (dataJson.optJSONArray("nearbyAnchor") != null) {//附近热门主播
            JSONArray array = dataJson.optJSONArray("nearbyAnchor");
            for (int i = 0; i < sectionLimit && i < array.length(); i++) {
                AccountActionUtil.AnchorFriend friend = new AccountActionUtil.AnchorFriend();
                friend.extra = 5;
                friend.ainfo = parseAnchorInfo(array.optJSONObject(i));
                friend.state = mode == 1 ? 1 : 0;
                result_dats.add(friend);
            }
        }

        if (dataJson.optJSONArray("operate") != null) {//运营推荐主播
            JSONArray array = dataJson.optJSONArray("operate");
            for (int i = 0; i < sectionLimit && i < array.length(); i++) {
                AccountActionUtil.AnchorFriend friend = new AccountActionUtil.AnchorFriend();
                friend.extra = 6;
                friend.ainfo = parseAnchorInfo(array.optJSONObject(i));
                friend.state = mode == 1 ? 1 : 0;
                result_dats.add(friend);
            }
        }
        // Two-pass partition that keeps relative order: the first pass collects living anchors in
        // group order, and the second appends the rest.
        List<Object> tmplist = new ArrayList<Object>();
        for (int i = 0; i < result_dats.size(); i++) {//把正在直播的放前面去
            if (result_dats.get(i) instanceof AccountActionUtil.AnchorFriend) {
                AccountActionUtil.AnchorFriend friend =(AccountActionUtil.AnchorFriend) result_dats.get(i);
                if (friend.ainfo.isLiving) {
                    tmplist.add(friend);
                }
            }
        }

        for (int i = 0; i < result_dats.size(); i++) {//把其余的放到直播之后
            if (result_dats.get(i) instanceof AccountActionUtil.AnchorFriend) {
                // contains relies on AnchorFriend's equals, so entries taken in the first pass are
                // not appended again.
                if (!tmplist.contains(result_dats.get(i))) {
                    tmplist.add(result_dats.get(i));
                }
            }
        }
        // Returns the reordered copy; result_dats itself is discarded.
        return tmplist;
    }


    /**
     * status 0 means living. Because optInt defaults to 0, an entry without status is also treated
     * as living. mUserLevel is fixed at 0 and missing strings read as empty.
     */
    private static AccountInfo parseAnchorInfo(JSONObject info2) {
        AccountInfo info = new AccountInfo();
        info.uid = info2.optString("uid");
        info.nickName = info2.optString("nickname");
        info.follower = info2.optInt("fans");
        info.headImgUrl = info2.optString("face");
        info.is_verified =  info2.optInt("is_verified");
        info.isLiving = info2.optInt("status") == 0;
        info.mUserLevel = 0;
        return info;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // Returns null, since this message sends its parameters only in the POST body.
        return null;
    }
}
