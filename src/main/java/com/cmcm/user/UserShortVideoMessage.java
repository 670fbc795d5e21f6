/*
 * Requests one page of a user's short-video feed as a signed POST and parses the reply into a
 * FeedMessage.Result. The constructor stores uid and page, fixes the page size at 20, attaches the
 * callback and calls build after the fields are set. onRawResultContent returns 1 for a status-200
 * reply, setting the result object only when a data object is present. It returns 2 for empty
 * input, any other status or malformed JSON.
 */
package com.cmcm.user;

import android.text.TextUtils;

import com.cmcm.dynamic.model.FeedMessage;
import com.cmcm.dynamic.model.MessageUtil;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.shorts.utils.ServerAddressUtils;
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

public class UserShortVideoMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String uid;
    private int page;
    private int pageSize;

    public UserShortVideoMessage(String uid, int page, AsyncActionCallback callback) {
        super(true);
        this.page = page;
        this.uid = uid;
        this.pageSize = 20;
        setCallback(callback);
        build();
    }


    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.USER_SHORT_VIDEO_URL;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> organizedParams = new HashMap<String, String>();
        // The three parameters are signed together by SignatureGen.sign, and the returned string
        // is the POST body.
        organizedParams.put("uid", uid);
        organizedParams.put("page", page + "");
        organizedParams.put("pageSize", pageSize + "");
        return SignatureGen.sign(organizedParams);
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // No query parameters; everything travels in the signed POST body.
        return null;
    }

    @Override
    public int onRawResultContent(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject resultObject = new JSONObject(result);
                int status = resultObject.optInt("status");
                // Any status other than 200, or a JSONException, falls through to return 2.
                if (status == 200) {
                    final FeedMessage.Result feedResult = new FeedMessage.Result();
                    JSONObject obj = resultObject.optJSONObject("data");
                    // With status 200 but no data object, 1 is returned without setting a result
                    // object.
                    if (obj != null) {
                        JSONArray feedArray = obj.optJSONArray("list");
                        final List<FeedBO> dataList = new ArrayList<FeedBO>();
                        if (feedArray != null) {
                            for (int i = 0; i < feedArray.length(); i++) {
                                JSONObject dataObj = feedArray.optJSONObject(i);
                                if (dataObj != null) {
                                    // Entries that are not objects, or that parseFeedSimple turns
                                    // into null, are skipped, so feeds can be shorter than list.
                                    FeedBO feed = MessageUtil.parseFeedSimple(dataObj);
                                    if (feed != null) {
                                        dataList.add(feed);
                                    }
                                }
                            }
                        }
                        feedResult.feeds.addAll(dataList);
                        // optString gives "" for a missing hasnext, so hasNext is true only when
                        // the value reads as "1".
                        feedResult.hasNext = TextUtils.equals(obj.optString("hasnext"), "1");
                        setResultObject(feedResult);
                    }
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

}
