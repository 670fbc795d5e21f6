/*
 * Requests one page of followed users for the forward screen. The page number is wrapped into a
 * map and signed into the POST body. On a 200 status the response's data object is turned into a
 * VideoForwardAttentionList, with a hasNext flag and one AttentionBean per list entry. That list
 * is stored with setResultObject and the method returns 1. Any other status, or any parse error,
 * returns 2 and stores nothing.
 */
package com.cmcm.cmlive.activity.model;

import com.cmcm.cmlive.activity.bean.VideoForwardAttentionList;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoForwardAttentionMsg extends SessionManager.BaseSessionHttpMsg2 {
    /**
     * The default of 1 is always replaced by the constructor's requestPage.
     */
    private int page = 1;

    public VideoForwardAttentionMsg(int requestPage, AsyncActionCallback callback) {
        super(false);
        this.page = requestPage;
        setCallback(callback);
        this.build();
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.forwardAttentionListUrl;
    }

    @Override
    public String getPostTextParam() {

        HashMap<String, String> params = new HashMap<>();
        // The single page parameter is passed to SignatureGen.sign, and its return value is sent as
        // the body.
        params.put("page", String.valueOf(page));
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String result) {
        try {
            JSONObject rootJsonObject = new JSONObject(result);
            String status = rootJsonObject.getString("status");
            if (Integer.parseInt(status) == 200) {
                // A missing data object still counts as success: the result is an empty list with
                // hasNext left at its default.
                JSONObject dataJsonObject = rootJsonObject.optJSONObject("data");
                VideoForwardAttentionList videoForwardList = new VideoForwardAttentionList();
                if (null != dataJsonObject) {
                    // optInt gives 0 when hasnext is absent or not numeric.
                    videoForwardList.hasNext = dataJsonObject.optInt("hasnext");
                    JSONArray array = dataJsonObject.optJSONArray("list");
                    if (null != array) {
                        for (int i = 0; i < array.length(); i++) {
                            // getJSONObject throws if an entry is not an object; the outer catch
                            // then turns the whole page into result 2.
                            JSONObject obj = array.getJSONObject(i); //遍历JSONArray
                            VideoForwardAttentionList.AttentionBean attention = new VideoForwardAttentionList.AttentionBean();
                            if (null != obj) {
                                // Server keys map as uid to userId, face to avatarUrl and coc to
                                // remark. optString gives an empty string for any missing key.
                                attention.userId = obj.optString("uid");
                                attention.nickname = obj.optString("nickname");
                                attention.avatarUrl = obj.optString("face");
                                attention.remark = obj.optString("coc");
                                // Every entry gets the same fixed status 2 and level 3, whatever
                                // the server sent.
                                attention.status = 2;
                                attention.level = 3;
                                attention.isVerified = obj.optString("is_verified");
                                videoForwardList.attentions.add(attention);
                            }
                        }
                    }
                }
                // The result object is set only on this success path; callers get nothing on a
                // failure.
                setResultObject(videoForwardList);
                return 1;
            } else {
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 2;

    }
}
