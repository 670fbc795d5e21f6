/*
 * Builds a signed POST request for one page of hot short videos for a target id, 20 per page, and
 * parses the reply into a FeedMessage.Result. The reply is accepted only when its status is 200.
 * Each list item's user and video objects are copied into a FeedBO. hasNext is derived from the
 * reported total count, and the info object is passed on as extra. The method returns 1 on success
 * and 2 for empty text, another status or a JSON error.
 */
package com.cmcm.user;

import android.text.TextUtils;

import com.cmcm.dynamic.model.FeedMessage;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShortVideoActivityMessage extends SessionManager.BaseSessionHttpMsg2 {

    private int page;
    private int pageSize;
    private String targetId;
    private boolean refresh;

    /**
     * Page size is fixed at 20. The fields and the callback are assigned before build(), which is
     * the last step.
     */
    public ShortVideoActivityMessage(boolean refresh, int page, String targetId, AsyncActionCallback callback) {
        super(true);
        this.refresh = refresh;
        this.page = page;
        pageSize = 20;
        this.targetId = targetId;
        setCallback(callback);
        build();
    }

    @Override
    public int onRawResultContent(String data) {
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // A missing status reads as 0 through optInt, so it is treated like any non-200
                // status and returns 2.
                if (jsonObject.optInt("status") == 200) {
                    FeedMessage.Result result = new FeedMessage.Result();
                    JSONObject dataJson = jsonObject.optJSONObject("data");
                    if (dataJson != null) {
                        JSONArray videos = dataJson.optJSONArray("list");
                        List<FeedBO> list = new ArrayList<>();
                        if (null != videos) {
                            for (int i = 0; i < videos.length(); i++) {
                                // Items that are not JSON objects are skipped. An item missing
                                // either its user or its video object makes getJSONObject throw,
                                // and then the whole page returns 2 with nothing set.
                                JSONObject videoo = videos.optJSONObject(i);
                                if (null != videoo) {
                                    FeedBO feed = new FeedBO();
                                    JSONObject userJson = videoo.getJSONObject("user");
                                    feed.userName = userJson.optString("nickname");
                                    feed.userId = userJson.optString("uid");
                                    feed.userAvatarUrl = userJson.optString("face");
                                    feed.userGender = userJson.optInt("sex");
                                    feed.userVerifyInfo = userJson.optInt("is_verified");
                                    feed.userLevel = userJson.optInt("level");

                                    JSONObject videoJson = videoo.getJSONObject("video");
                                    feed.resourceId = videoJson.optString("vid");
                                    feed.feedId = videoJson.optString("feed_id");
                                    feed.titleHint = videoJson.optString("title");
                                    feed.type = FeedBO.FeedType.SHORT_VIDEO;

                                    feed.feedStyle = "video";
                                    feed.feedCoverUrl = videoJson.optString("image_url");
                                    feed.shortVideoAnimaUrl = videoJson.optString("videoanimation");
                                    feed.width = videoJson.optInt("width");
                                    feed.height = videoJson.optInt("height");
                                    feed.likeCount = videoJson.optLong("like_num");
                                    feed.feedPlaybackDuration = videoJson.optLong("duration");
                                    feed.commentCount = videoJson.optInt("comment_num");
                                    feed.feedPlaybackUrl = videoJson.optString("replay_url");
                                    // A missing is_batch defaults to 1, so isSample is true unless
                                    // the server sends some other value.
                                    feed.isSample = videoJson.optInt("is_batch", 1) == 1;

                                    list.add(feed);
                                }
                            }
                        }
                        result.feeds.addAll(list);

                        int total = dataJson.optInt("count");
                        boolean hasNext = false;
                        // Page numbers start at 1, so this counts the items up to and including
                        // this page. For page 2 with 20 items and a count of 45: 45 > 20 + 20, so
                        // hasNext is true. For page 3 with 5 items: 45 > 40 + 5 fails, so hasNext
                        // is false.
                        if (total > ((page - 1) * pageSize + list.size())) {
                            hasNext = true;
                        }
                        result.hasNext = hasNext;
                        // extra is null when the reply has no info object.
                        result.extra = dataJson.optJSONObject("info");
                        setResultObject(result);
                        return 1;
                    }
                    // status 200 without a data object still counts as success
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.shortVideoActivityUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // Returns null because all parameters go in the POST body.
        return null;
    }

    @Override
    public String getPostTextParam() {
        // String concatenation turns a null targetId into the text "null". tuid is the current
        // account uid.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", "" + page);
        params.put("pageSize", "" + pageSize);
        params.put("type", "hot");
        params.put("id", "" + targetId);
        params.put("pid", "" + 7);
        params.put("posid", "" + 7002);
        params.put("isNew", "1");
        params.put("tuid", AccountManager.getInstance().getUid());
        // The parameter map is handed to SignatureGen.sign, and the string it returns is the body
        // sent.
        return SignatureGen.sign(params);
    }
}
