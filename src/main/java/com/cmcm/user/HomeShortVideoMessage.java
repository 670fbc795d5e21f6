/*
 * Requests one page of the home short-video feed as a signed POST body and parses the reply into a
 * `FeedMessage.Result`. The constructor stores the paging and mode values and then calls `build`.
 * The body also carries location when one is known, and it uses stored preferences that change the
 * first page's size and pass a channel once. A successful reply can be saved to `HomePageCache`
 * before it is parsed.
 */
package com.cmcm.user;

import android.location.Location;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.model.FeedMessage;
import com.cmcm.dynamic.model.MessageUtil;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageCache;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.util.LocationUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeShortVideoMessage extends SessionManager.BaseSessionHttpMsg2 {

    private boolean cacheEnabled;
    private int page;
    private int pageSize;
    private int modType=0;

    /**
     * @param cache cache enable request
     */
    public HomeShortVideoMessage(boolean cache, int page,int mod, AsyncActionCallback callback) {
        super(true);
        cacheEnabled = cache;
        this.page = page;
        pageSize = 20;
        this.modType = mod;
        setCallback(callback);
        build();
    }


    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.homeShortVideoUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // No query parameters; every value goes in the POST body.
        return null;
    }

    @Override
    public String getPostTextParam() {
        String channel = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getStringPref("new_user_channel", "");
        HashMap<String, String> param = new HashMap<>();
        param.put("page", "" + page);
        param.put("pageSize", ""+pageSize);
        // While the guide flag is true (its default), the first page sets `pageSize` to 10. With
        // no stored channel, 10 is sent and the flag stays true, so later first pages ask for 10
        // again. With a channel, 20 is still sent and the flag is cleared. The field stays 10 for
        // later calls on this object.
        if(page == 1 && ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getBooleanPref("new_user_is_need_guide", true)){
            CloudConfigDefine.isDisabled();
            pageSize = 10;
            if(TextUtils.isEmpty(channel)){
                param.put("pageSize", ""+pageSize);
            }else {
                ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref("new_user_is_need_guide", false);
            }
        }
        param.put("mod", "" + modType);
        Location location = LocationUtil.getInstance().getLastLocation();
        if (location != null) {
            double lng = location.getLatitude();
            double lat = location.getLongitude();

            param.put("lat", String.valueOf(lng));
            param.put("lon", String.valueOf(lat));
        }
        param.put("pid", "7");
        param.put("posid", "7001");
        param.put("isNew", "1");
        param.put("version", "10200");
        // The channel is sent once and then cleared, so only one request carries it.
        if(!TextUtils.isEmpty(channel)){
            param.put("channel", channel);
            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref("new_user_channel", "");
        }
        return SignatureGen.sign(param);
    }

    @Override
    public int onRawResultContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject json = new JSONObject(content);
                int status = json.optInt("status");
                if (status == 200) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        if (cacheEnabled) {
                            HomePageCache.saveCache(data.toString());
                        }
                        setResultObject(parseResult(data));
                        return 1;
                    }
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    @NonNull
    public static FeedMessage.Result parseResult(JSONObject data) {
        FeedMessage.Result result = new FeedMessage.Result();
        JSONArray list = data.optJSONArray("list");
        List<FeedBO> feedList = new ArrayList<FeedBO>();
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject feedJSON = list.optJSONObject(i);
                if (feedJSON != null) {
                    FeedBO feed = MessageUtil.parseFeedSimple(feedJSON);
                    if(feed!=null) {
                        feedList.add(feed);
                        new StringBuilder().append(feed.operateSource).append("-----");
                    }
                }
            }
        }
        result.feeds.addAll(feedList);
        result.hasNext = TextUtils.equals(data.optString("hasnext"), "1");
        return result;
    }
}
