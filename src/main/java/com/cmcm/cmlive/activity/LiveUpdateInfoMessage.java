/*
 * Sends updated details for a live video: title, tags parsed from the title, location, address,
 * topic and address flag. The constructor stores the values and callback, then calls build(). The
 * GET query always has userid, videoid and taglist. The other fields are URL-encoded and added
 * only when present and non-empty. The response is parsed into a JSONObject result object, with 1
 * for success and 2 for an empty or malformed body.
 */
package com.cmcm.cmlive.activity;

import android.location.Location;
import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.tag.TagBean;
import com.cmcm.user.tag.TagManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveUpdateInfoMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String videoId;
    private String userId;
    private String title;
    private Location location;
    private String addr;
    private String topicId;
    private String isAddr;

    /**
     * Any of title, location, addr, topicId and isAddr may be null or empty. They are simply left
     * out of the query.
     */
    public LiveUpdateInfoMessage(String videoId, String userId, String title, Location location, String addr,
                                 String topicId, String isAddr, AsyncActionCallback callback) {
        super(false);
        this.videoId = videoId;
        this.userId = userId;
        this.title = title;
        this.location = location;
        this.addr = addr;
        this.topicId = topicId;
        this.isAddr = isAddr;
        setCallback(callback);
        build();
    }

    /**
     * get base url
     *
     * @return return base url
     */
    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.liveUpdateInfoUrl;
    }

    /**
     * Joins the trimmed name of each tag, with "<~^~^~^>" after every one, including the last.
     * Tags "a" and "b" give "a<~^~^~^>b<~^~^~^>". No tags, or a null list, gives "".
     */
    private static String buildTagList(String title) {
        String tagList = "";
        List<TagBean> tags = TagManager.parseTags(title);
        if (tags != null && tags.size() > 0) {
            for (TagBean tag : tags) {
                tagList += tag.name.trim();
                tagList += "<~^~^~^>";
            }
        }
        return tagList;
    }

    /**
     * get get param
     *
     * @return get param
     */
    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId);
        params.put("videoid", videoId);

        if (!TextUtils.isEmpty(title)) {
            // The title is URL-encoded here with the single-argument URLEncoder.encode, which uses
            // the platform default charset.
            params.put("title", URLEncoder.encode(title));
        }

        // Added even when the title has no tags, so the server receives an empty taglist.
        params.put("taglist", URLEncoder.encode(buildTagList(title)));


        // Latitude and longitude are sent as plain decimal strings under "lat" and "lnt" and are
        // not URL-encoded.
        if (location != null) {
            params.put("lat", "" + location.getLatitude());
            params.put("lnt", "" + location.getLongitude());
        }

        if (!TextUtils.isEmpty(addr)) {
            params.put("addr", URLEncoder.encode(addr));
        }

        if (!TextUtils.isEmpty(topicId)) {
            params.put("topicId", URLEncoder.encode(topicId));
        }
        if (!TextUtils.isEmpty(isAddr)) {
            params.put("isaddr", URLEncoder.encode(isAddr));
        }

        return params;
    }

    /**
     * @param jsonStr : response json string
     * @return return action result
     */
    @Override
    public int onRawResultContent(String jsonStr) {
        // Produces 1 for a non-empty, parseable body and 2 for an empty or malformed one. The
        // result object is set on every path, so it is null after a failure.
        JSONObject json = null;
        int actionResult;
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                json = new JSONObject(jsonStr);
                actionResult = 1;
            } else {
                actionResult = 2;
            }
        } catch (JSONException e) {
            json = null;
            actionResult = 2;
        }
        setResultObject(json);
        return actionResult;
    }

    /**
     * get post param
     *
     * @return post param
     */
    @Override
    public String getPostTextParam() {
        return null;
    }
}
