/*
 * Fetches recommended search entries of one type with paging but no keyword, and parses the reply
 * into a DiscoverySearchResult. The form body is URL-encoded by hand. onRawResultContent stores
 * hasnext, total and the reply's page string, then dispatches on the request type to one of three
 * static parsers. The topic and music parsers match the keyword search's, while the user parser
 * reads counts from different keys and parses them from strings.
 */
package com.cmcm.discovery.message;

import android.text.TextUtils;

import com.cmcm.discovery.message.bean.DiscoverySearchResult;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverySearchRecommendMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String type;
    private int page;
    private int pageSize;

    public DiscoverySearchRecommendMessage(String type, int page, int pageSize, AsyncActionCallback callback){
        super(false);

        this.type = type;
        this.page = page;
        this.pageSize = pageSize;

        setCallback(callback);
        // The fields are set before build() runs, so they are already in place for anything
        // build() reads from this object.
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.discoverySearchRecommendUrl;
    }


    @Override
    public Map<String, String> getGetTextParam() {
        // No query parameters are sent; type and paging go only in the form body.
        return null;
    }

    @Override
    public String getPostTextParam() {
        StringBuilder builder = new StringBuilder();
        try {
            builder.append("type="+ URLEncoder.encode(type, "UTF-8")+"&");
            builder.append("page="+ URLEncoder.encode(""+page, "UTF-8")+"&");
            // This endpoint's key is "pagesize" in lower case; type "music", page 2 and pageSize
            // 10 give "type=music&page=2&pagesize=10".
            builder.append("pagesize="+ URLEncoder.encode(""+pageSize, "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 support is required on Java platforms, so this empty-body branch is not
            // expected to run.
            return "";
        }

        return builder.toString().trim();

    }

    @Override
    public int onRawResultContent(String rawResult) {
        try {
            JSONObject jObject = new JSONObject(rawResult);
            // A missing or non-numeric "status" throws, and the catch returns 2.
            if (jObject.getInt("status") != 200) {
                return 2;
            }

            JSONObject dataObject = jObject.getJSONObject("data");
            if (dataObject == null) {
                return 2;
            }

            DiscoverySearchResult data = new DiscoverySearchResult();
            data.hasMore = dataObject.optInt("hasnext");
            data.total = dataObject.optInt("total");
            // The page value echoed by the server is stored as a string, where the keyword search
            // stores the keyword instead.
            data.page = dataObject.optString("page");
            data.type = this.type;

            JSONArray listArray = dataObject.optJSONArray("list");
            // Any other type returns 1 with no list filled, and only the paging fields set.
            if("user".equals(type)){
                parseUserList(listArray, data);
            }else if("title".equals(type)){
                parseTopicList(listArray, data);
            }else if("music".equals(type)){
                parseMusicList(listArray, data);
            }

            setResultObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return 2;
        }

        return 1;

    }

    /**
     * Builds data.users only for a non-empty array. Counts arrive as strings and are parsed with
     * Integer.parseInt, so a non-numeric value throws NumberFormatException. The catch then ends
     * the loop, and users parsed so far are kept.
     */
    private static void parseUserList (JSONArray jsonArray, DiscoverySearchResult data){
        if (jsonArray != null && jsonArray.length() > 0) {
            data.users = new ArrayList();

            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    DiscoverySearchResult.SearchUserInfo item = new DiscoverySearchResult.SearchUserInfo();

                    JSONObject obj = jsonArray.optJSONObject(i);
                    // optString gives "" for a missing key, which maps to 0, while "12" becomes
                    // 12. The video count key here is "video_num", not the "videoNum" used by the
                    // keyword search.
                    item.fansCount = TextUtils.isEmpty(obj.optString("fans")) ? 0 : Integer.parseInt(obj.optString("fans"));
                    item.videosCount = TextUtils.isEmpty(obj.optString("video_num")) ? 0 : Integer.parseInt(obj.optString("video_num"));
                    item.uid = obj.optString("uid");
                    item.uname = obj.optString("uname");
                    item.nickname = obj.optString("nickname");
                    item.sex = obj.optString("sex");
                    item.avatarUrl = obj.optString("face");
                    // An empty or missing verification value is replaced by "-1", so the field
                    // never holds an empty string.
                    item.verifiedType = TextUtils.isEmpty(obj.optString("is_verified")) ? "-1" : obj.optString("is_verified");
                    item.followStatus = obj.optString("is_relation");
                    item.displayId = obj.optString("short_id");

                    data.users.add(item);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * For topics, id and title are kept as strings and "video_num" is read with optInt, giving 0
     * when absent.
     */
    private static void parseTopicList(JSONArray jsonArray, DiscoverySearchResult data){
        if (jsonArray != null && jsonArray.length() > 0) {
            data.topics = new ArrayList();

            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    DiscoverySearchResult.SearchTopicInfo item = new DiscoverySearchResult.SearchTopicInfo();
                    JSONObject obj = jsonArray.optJSONObject(i);
                    item.id = obj.optString("id");
                    item.postCount = obj.optInt("video_num");
                    item.title = obj.optString("title");

                    data.topics.add(item);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Music fields are all copied as strings, with "video_num" as useCount, "length" as duration
     * and "author" as desc.
     */
    private static void parseMusicList(JSONArray jsonArray, DiscoverySearchResult data){
        if (jsonArray != null && jsonArray.length() > 0) {
            data.musics = new ArrayList();
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    DiscoverySearchResult.SearchMusicInfo item = new DiscoverySearchResult.SearchMusicInfo();
                    JSONObject obj = jsonArray.optJSONObject(i);
                    item.id = obj.optString("id");
                    item.name = obj.optString("name");
                    item.coverUrl = obj.optString("image");
                    item.useCount = obj.optString("video_num");
                    item.musicId = obj.optString("music_id");
                    item.desc = obj.optString("author");
                    item.duration = obj.optString("length");
                    item.originalFlag = obj.optString("is_create");

                    data.musics.add(item);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
