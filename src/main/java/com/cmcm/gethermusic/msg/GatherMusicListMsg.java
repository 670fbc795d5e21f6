/*
 * A signed POST request for one page of feeds that use a given music. It sends the music id, the
 * current user's uid, the page number and a fixed page size. Each entry in data.list is parsed
 * with MessageUtil.parseFeedSimple into a FeedMessage.Result, together with the hasnext flag and
 * the total count. It returns 1 only after setting that result; every other path returns 2.
 */
package com.cmcm.gethermusic.msg;

import android.text.TextUtils;

import com.cmcm.dynamic.model.FeedMessage;
import com.cmcm.dynamic.model.MessageUtil;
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

public class GatherMusicListMsg extends SessionManager.BaseSessionHttpMsg2 {

    private String musicId;
    private int page;

    public GatherMusicListMsg(String musicId, int page, AsyncActionCallback callback) {
        super(true);
        this.musicId = musicId;
        this.page = page;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GATHER_MUSIC_LIST_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<>();
        params.put("musicId", musicId);
        params.put("uid", AccountManager.getInstance().getUid());
        // The page number is sent as decimal text, so 2 becomes "2".
        params.put("page", "" + page);
        // Every request asks for 21 items, whatever the page.
        params.put("pageSize", "21");
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String responseText) {
        if (!TextUtils.isEmpty(responseText)) {
            try {
                JSONObject jsonObject = new JSONObject(responseText);
                if (jsonObject.optInt("status") != 200) {
                    return 2;
                } else {
                    FeedMessage.Result result = new FeedMessage.Result();

                    JSONObject data = jsonObject.optJSONObject("data");
                    if (data != null) {
                        JSONArray jsonArray = data.optJSONArray("list");
                        List<FeedBO> feeds = new ArrayList<>();
                        JSONObject itemObj;
                        FeedBO feedBO;
                        // A missing list still counts as success, with an empty feed list.
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                itemObj = jsonArray.optJSONObject(i);
                                // Entries that are not objects, or that parseFeedSimple rejects,
                                // are skipped. The feed list can then be shorter than the JSON
                                // list, but it keeps the same order.
                                if (itemObj != null && (feedBO = MessageUtil.parseFeedSimple(itemObj)) != null) {
                                    feeds.add(feedBO);
                                }
                            }
                        }

                        result.feeds.addAll(feeds);
                        // Only the text "1" sets hasNext. A missing key reads as an empty string
                        // and gives false.
                        result.hasNext = TextUtils.equals(data.optString("hasnext"), "1") ? true : false;
                        // A missing total reads as 0.
                        result.count = data.optInt("total");
                        this.setResultObject(result);
                        return 1;
                    } else {
                        return 2;
                    }
                }
            } catch (JSONException e) {
                // After a parse error the stack trace is printed, and the method falls through to
                // return 2.
                e.printStackTrace();
            }
        }

        return 2;
    }
}
