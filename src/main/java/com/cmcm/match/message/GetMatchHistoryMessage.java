/*
 * Requests one page of match history filtered by a keyword and turns the reply into a list of
 * MatchUserBo. keyword, page and a fixed page size of 20 are signed and sent in the POST body. On
 * status 200 each element of the data array becomes one MatchUserBo. The list is stored as the
 * result object, and the method returns 1; every other outcome returns 2 and sets no result.
 */
package com.cmcm.match.message;

import android.text.TextUtils;

import com.cmcm.match.presenter.bo.MatchUserBo;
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

public class GetMatchHistoryMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String keyword;
    private int page;
    /**
     * Fixed page size, sent as "page_size"; callers choose only the page number.
     */
    private int pageSize = 20;
    private MatchUserBo userBo;

    public GetMatchHistoryMessage(String keyword, int page, AsyncActionCallback cb) {
        super(false);
        this.keyword = keyword;
        this.page = page;
        this.setCallback(cb);
        this.build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.matchHistoryUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> textParams = new HashMap();
        textParams.put("keyword", this.keyword);
        // Numbers go out as decimal strings, e.g. page 3 becomes "3" and the page size becomes
        // "20".
        textParams.put("page", this.page + "");
        textParams.put("page_size", this.pageSize + "");
        return SignatureGen.sign(textParams);
    }

    @Override
    public int onRawResultContent(String rawResultContent) {
        if (!TextUtils.isEmpty(rawResultContent)) {
            try {
                JSONObject json = new JSONObject(rawResultContent);
                int status = json.optInt("status");
                if (status == 200) {
                    if (userBo == null) {
                        userBo = new MatchUserBo();
                    }
                    List<MatchUserBo> lives = new ArrayList<MatchUserBo>();
                    JSONArray array = json.optJSONArray("data");
                    // A missing or empty data array still leads to an empty list being set as the
                    // result with code 1, so callers must treat an empty list as "no history".
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            MatchUserBo live = new MatchUserBo();
                            // The opt getters give "" or 0 for absent keys, so a partial entry
                            // still yields an item. getJSONObject(i) throws JSONException when an
                            // element is not an object, and the catch below then makes the whole
                            // reply return 2 with no result.
                            live.userId = array.getJSONObject(i).optString("uid");
                            live.level = array.getJSONObject(i).optInt("level");
                            live.avatarUrl = array.getJSONObject(i).optString("face");
                            live.nickname = array.getJSONObject(i).optString("nickname");
                            live.sex = array.getJSONObject(i).optInt("sex");
                            live.isFollowed = array.getJSONObject(i).optInt("is_followed");
                            live.volume = array.getJSONObject(i).optInt("is_verified");
                            live.lastActiveTime = array.getJSONObject(i).optInt("match_time");
                            lives.add(live);
                        }
                    }
                    // Items stay in the order the server listed them.
                    setResultObject(lives);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return 2;
    }
}
