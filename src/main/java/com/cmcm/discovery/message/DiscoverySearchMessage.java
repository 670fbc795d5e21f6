/*
 * Sends a keyword search of one type with paging and turns the reply into a DiscoverySearchResult.
 * getPostTextParam builds a URL-encoded form body by hand instead of signing a map.
 * onRawResultContent reads the paging fields, then uses the type given to the constructor to pick
 * one of three static parsers, which fill users, topics or musics. The type stored on the result
 * is the request's own, not one read from the reply.
 */
package com.cmcm.discovery.message;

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

public class DiscoverySearchMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String type;
    private String keyword;
    private int page;
    private int pageSize;

    public DiscoverySearchMessage(String type, String keyword, int page, int pageSize, AsyncActionCallback callback){
        super(false);
        this.type = type;
        this.keyword = keyword;
        this.page = page;
        this.pageSize = pageSize;

        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.discoverySearchUrl;
    }


    @Override
    public Map<String, String> getGetTextParam() {
        // There is no query string; all four values are carried in the form body.
        return null;
    }

    @Override
    public String getPostTextParam() {
        StringBuilder builder = new StringBuilder();
        try {
            // Each value is URL-encoded as UTF-8 and joined with "&". For type "user", page 1,
            // pageSize 20 and keyword "a b", the body is
            // "type=user&page=1&pageSize=20&keyword=a+b".
            builder.append("type="+ URLEncoder.encode(type, "UTF-8")+"&");
            builder.append("page="+ URLEncoder.encode(""+page, "UTF-8")+"&");
            builder.append("pageSize="+ URLEncoder.encode(""+pageSize, "UTF-8")+"&");
            // Concatenating with an empty string turns a null keyword into the text "null" instead
            // of passing null to the encoder.
            builder.append("keyword="+URLEncoder.encode(""+keyword, "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Java platforms must support UTF-8, so this branch is not expected to run; if it did,
            // the body would be empty.
            return "";
        }

        return builder.toString().trim();

    }

    @Override
    public int onRawResultContent(String rawResult) {
        try {
            JSONObject jObject = new JSONObject(rawResult);
            // getInt throws when "status" is missing or not numeric, and the catch below maps that
            // to 2.
            if (jObject.getInt("status") != 200) {
                return 2;
            }

            JSONObject dataObject = jObject.getJSONObject("data");
            if (dataObject == null) {
                return 2;
            }

            DiscoverySearchResult data = new DiscoverySearchResult();
            // "hasnext" is read as an int, and like "total" it becomes 0 when absent.
            data.hasMore = dataObject.optInt("hasnext");
            data.total = dataObject.optInt("total");
            data.keyword = dataObject.optString("keyword");
            data.type = this.type;

            JSONArray listArray = dataObject.optJSONArray("list");
            // A type other than "user", "title" or "music" leaves all three lists untouched but
            // still returns 1 with the paging fields set.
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
     * Fills data.users only when the array has entries, so an empty or missing list leaves the
     * field as DiscoverySearchResult initialised it. An exception ends the loop, and users added
     * before the failing entry stay in the list.
     */
    private static void parseUserList(JSONArray jsonArray, DiscoverySearchResult data){
        if (jsonArray != null && jsonArray.length() > 0) {
            data.users = new ArrayList();
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    DiscoverySearchResult.SearchUserInfo item = new DiscoverySearchResult.SearchUserInfo();
                    JSONObject obj = jsonArray.optJSONObject(i);
                    // Counts are read with optInt, so missing or non-numeric values become 0.
                    item.fansCount = obj.optInt("fans");
                    item.videosCount = obj.optInt("videoNum");
                    item.uid = obj.optString("uid");
                    item.uname = obj.optString("uname");
                    item.nickname = obj.optString("nickname");
                    item.sex = obj.optString("sex");
                    item.avatarUrl = obj.optString("face");
                    item.verifiedType = obj.optString("is_verified");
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
     * Follows the same pattern for topics: "video_num" becomes postCount as an int, while id and
     * title are kept as strings.
     */
    private static void parseTopicList(JSONArray jsonArray, DiscoverySearchResult data){
        if (jsonArray != null && jsonArray.length() > 0) {
            data.topics = new ArrayList<DiscoverySearchResult.SearchTopicInfo>();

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
     * Music entries keep every field as a string, including "video_num" as useCount and "length"
     * as duration; "author" is stored in desc.
     */
    private static void parseMusicList(JSONArray jsonArray, DiscoverySearchResult data){
        if (jsonArray != null && jsonArray.length() > 0) {
            data.musics = new ArrayList();
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    DiscoverySearchResult.SearchMusicInfo item = new DiscoverySearchResult.SearchMusicInfo();
                    JSONObject obj = jsonArray.optJSONObject(i);
                    item.id = obj.optString("id");
                    item.useCount = obj.optString("video_num");
                    item.name = obj.optString("name");
                    item.coverUrl = obj.optString("image");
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
