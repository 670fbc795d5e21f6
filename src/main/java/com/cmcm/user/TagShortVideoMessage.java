/*
 * Requests one page of short-video feeds for a tag, searched either by flag or by title depending
 * on flagMode, and parses the reply into a FeedMessage.Result passed on through setResultObject.
 * The constructor stores the query, fixes the page size at 20 and calls build() only after every
 * field is set, since getBaseUrl and getPostTextParam read them. The reply maps to result code 1
 * when the server status is 200 and to 2 otherwise.
 */
package com.cmcm.user;

import android.location.Location;
import android.text.TextUtils;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.dynamic.model.FeedMessage;
import com.cmcm.dynamic.model.MessageUtil;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.util.LocationUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagShortVideoMessage extends SessionManager.BaseSessionHttpMsg2 {
    private boolean enabled;
    private boolean flagMode = false;
    private int page;
    private int pageSize;
    private String tag;

    public TagShortVideoMessage(boolean enabled, int page, String tag, boolean flagMode, AsyncActionCallback callback) {
        super(true);
        this.enabled = enabled;
        this.page = page;
        this.pageSize = 20;
        this.tag = tag;
        this.flagMode = flagMode;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        // flagMode picks the endpoint here and the parameter set in getPostTextParam, so the two
        // always match.
        if (this.flagMode) {
            return ServerAddressUtils.SHORT_VIDEO_FLAG_LIST_URL;
        }
        return ServerAddressUtils.SHORT_VIDEO_TAG_LIST_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        // The parameters go through SignatureGen.sign, whose returned string becomes the POST
        // body; no GET parameters are sent.
        HashMap<String, String> params = new HashMap();
        if (this.flagMode) {
            params.put("flag", this.tag);
            // Numbers become strings by concatenation, so page 3 is sent as "3".
            params.put("page", this.page + "");
            params.put("pageSize", this.pageSize + "");
        } else {
            params.put("page", this.page + "");
            params.put("pageSize", this.pageSize + "");
            params.put("title", this.tag);
            // The title search adds coordinates only when a last known location exists; otherwise
            // lat and lon are simply absent.
            Location loc = LocationUtil.getInstance().getLastLocation();
            if (loc != null) {
                double latitude = loc.getLatitude();
                double longitude = loc.getLongitude();
                params.put("lat", String.valueOf(latitude));
                params.put("lon", String.valueOf(longitude));
            }
            // These fixed identifiers are sent on every title search and never in flag mode.
            params.put("pid", "7");
            params.put("posid", "7002");
            params.put("isNew", "1");
        }
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject obj = new JSONObject(result);
                if (obj.optInt("status") == 200) {
                    FeedMessage.Result feedResult = new FeedMessage.Result();
                    JSONObject data = obj.optJSONObject("data");
                    // A 200 reply with no data object still returns 1 but never calls
                    // setResultObject.
                    if (data == null) {
                        return 1;
                    }
                    JSONArray array = data.optJSONArray("list");
                    List<FeedBO> items = new ArrayList();
                    if (array != null) {
                        int i = 0;
                        while (i < array.length()) {
                            JSONObject tmp = array.optJSONObject(i);
                            // Entries that are not objects, or that parseFeedSimple rejects with
                            // null, are skipped without ending the loop.
                            if (tmp != null) {
                                FeedBO feed = MessageUtil.parseFeedSimple(tmp);
                                if (feed != null) {
                                    items.add(feed);
                                    // In flag mode each parsed video with a non-empty id sends one
                                    // shorts_cate_video report with action 2.
                                    if (this.flagMode && !TextUtils.isEmpty(feed.toVideoDataInfo().videoId)) {
                                        new BaseTracerImpl("shorts_cate_video").setValue("videoid", feed.toVideoDataInfo().videoId).setValue("action", "2").report();
                                    }
                                }
                            }
                            i++;
                        }
                    }
                    feedResult.feeds.addAll(items);
                    // Only the exact string "1" sets hasNext; a missing field reads as an empty
                    // string and gives false.
                    feedResult.hasNext = TextUtils.equals(data.optString("hasnext"), "1");
                    if (data.optJSONObject("info") != null) {
                        // The share URL is stored in the label field.
                        feedResult.label = data.optJSONObject("info").optString("share_url");
                    }
                    // The cover comes from the first kept item, so it stays unset when the list is
                    // empty or every entry was skipped.
                    if (!items.isEmpty()) {
                        feedResult.coverUrl = items.get(0).feedCoverUrl;
                    }
                    setResultObject(feedResult);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
