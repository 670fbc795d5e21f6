/*
 * Fetches one page of countries and their live videos from the country-video endpoint and turns
 * the JSON reply into a Result. The constructor stores the page, attaches the callback and calls
 * build(), and the base class then pulls the URL and query parameters from the overrides below.
 * onRawResultContent turns each entry of data.video_info into a GlobalCountry3BO holding a
 * CountryBo and its video list. It keeps only countries that have at least one video.
 * parseVideoList also records every parsed video in HomePageDataMgr under key "31", the same key
 * that GlobalCountryFragment clears before reloading page 1.
 */
package com.cmcm.user.global.model;

import android.text.TextUtils;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.global.presenter.bo.CountryBo;
import com.cmcm.user.global.presenter.bo.GlobalCountry3BO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalCountry3Message extends SessionManager.BaseSessionHttpMsg2 {
    private int pageIndex;

    /**
     * pageIndex must be assigned before build(), because build() may read the GET parameters that
     * use it.
     */
    public GlobalCountry3Message(int pageIndex, AsyncActionCallback cb) {
        super(true);
        this.pageIndex = pageIndex;
        setCallback(cb);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.SERVER_HOST + "/CountryLive/getCountryVideoThree";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<>();
        params.put("page_index", pageIndex + "");
        // Page size is fixed at 10 countries per request. Only page_index changes between calls.
        params.put("page_size", 10 + "");
        return params;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    /**
     * Returns 1 with a Result set, or 2 when the content is empty or any required key (data,
     * video_info) is missing or malformed.
     */
    @Override
    public int onRawResultContent(String content) {
        try {
            if (!TextUtils.isEmpty(content)) {
                ArrayList<GlobalCountry3BO> array = new ArrayList<>();
                JSONObject records = new JSONObject(content);
                JSONObject data = records.getJSONObject("data");
                JSONArray countries = data.getJSONArray("video_info");
                for (int i = 0; i < countries.length(); i++) {
                    // optJSONObject returns null for a non-object element, so that element is
                    // skipped instead of aborting the whole page.
                    JSONObject country = countries.optJSONObject(i);
                    GlobalCountry3BO globalCountry3 = null;
                    if (country != null) {
                        globalCountry3 = new GlobalCountry3BO();
                        CountryBo co = null;
                        if (country != null) {
                            co = new CountryBo();
                            co.countryName = country.optString("countryName");
                            co.countryCode = country.optString("countryCode");
                            co.liveNumber = country.optInt("countryNum");
                            // The flag image URL is built from the country code, so an empty code
                            // gives a URL ending in "/.png".
                            co.countryImgUrl = "http://static.example/live/flag/" + co.countryCode + ".png";
                            co.countryLat = country.optDouble("countryLat");
                            co.countryLnt = country.optDouble("countryLnt");
                        }
                        // parseVideoList returns null when the entry has no "list" array, and the
                        // filter below then drops the country.
                        ArrayList<VideoDataInfo> videoData = parseVideoList(country);
                        globalCountry3.country = co;
                        globalCountry3.videos = videoData;
                    }
                    // Keeps only countries with a non-null, non-empty video list. A page of 10
                    // entries where 3 have no videos yields 7 items.
                    if (globalCountry3 != null && globalCountry3.videos != null && globalCountry3.videos.size() > 0) {
                        array.add(globalCountry3);
                    }
                }
                Result result = new Result();
                result.countries = array;
                // optInt gives 0 when next_page is absent, and the fragment reads 0 as no more
                // pages.
                result.nextPage = records.optInt("next_page");
                setResultObject(result);
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached for empty content and after a JSONException, with no result object set.
        return 2;
    }

    /**
     * Returns null for a null entry or a missing "list" array. Otherwise it returns one
     * VideoDataInfo per element, in server order.
     */
    private static ArrayList<VideoDataInfo> parseVideoList(JSONObject responseData) {
        if (responseData == null) {
            return null;
        }
        JSONArray responseArray = responseData.optJSONArray("list");
        if (responseArray == null) {
            return null;
        }
        ArrayList<VideoDataInfo> videoDataInfoArray = new ArrayList<VideoDataInfo>();
        for (int i = 0; i < responseArray.length(); i++) {
            JSONObject info = responseArray.optJSONObject(i);
            VideoDataInfo videoDataInfo = VideoDataInfo.fromJson(info);
            // Each video is also registered with HomePageDataMgr as LIVE_ROOM data under key "31",
            // which the fragment removes on refresh.
            HomePageDataMgr.getInstance().insertVideoInfo(HomePageDataMgr.DataType.LIVE_ROOM, "31", videoDataInfo);
            videoDataInfoArray.add(videoDataInfo);
        }
        return videoDataInfoArray;
    }

    /**
     * Result is passed to the callback as its data. countries may be empty, and nextPage 0 marks
     * the last page.
     */
    public static class Result {
        public ArrayList<GlobalCountry3BO> countries;
        public int nextPage;
    }
}
