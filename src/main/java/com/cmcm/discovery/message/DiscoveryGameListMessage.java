/*
 * Fetches one page of discovery games through a signed POST and converts the reply's data.list
 * into a list of DiscoveryGameBO. Construction stores page and pageSize, sets the callback and
 * calls build(). getPostTextParam supplies the signed body, and onRawResultContent fills the list
 * and hands it to setResultObject.
 */
package com.cmcm.discovery.message;

import android.text.TextUtils;

import com.cmcm.discovery.bo.DiscoveryGameBO;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryGameListMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String page;
    private String pageSize;

    public DiscoveryGameListMessage(String page, String pageSize, AsyncActionCallback callback) {
        super(false);
        this.page = page;
        this.pageSize = pageSize;

        // The fields are assigned before build() so that they are already set for anything build()
        // reads from this object.
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.discoveryGameListUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // Nothing goes in the query string; the paging values are sent only in the signed body.
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", page);
        params.put("pageSize", pageSize);
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String rawResult) {
        try {
            if (!TextUtils.isEmpty(rawResult)) {
                JSONObject jObject = new JSONObject(rawResult);
                if (jObject.optInt("status") == 200) {
                    // The list is created before "data" is inspected, so a 200 reply without
                    // "data" or "list" still yields an empty list and returns 1.
                    List<DiscoveryGameBO> gameBOS = new ArrayList<>();

                    JSONObject data = jObject.optJSONObject("data");

                    if (null != data) {
                        JSONArray jsonArray = data.optJSONArray("list");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                DiscoveryGameBO gameBO = new DiscoveryGameBO();

                                JSONObject object = jsonArray.optJSONObject(i);
                                // Keys map to fields as follows: "introduction" becomes the name,
                                // "content" the game URL and "img" the icon, and "play_num" is
                                // kept as a string. optString turns any absent key into an empty
                                // string.
                                gameBO.gameId = object.optString("id");
                                gameBO.gameName = object.optString("introduction");
                                gameBO.gameUrl = object.optString("content");
                                gameBO.iconUrl = object.optString("img");
                                gameBO.peopleCount= object.optString("play_num");

                                gameBOS.add(gameBO);
                            }
                        }
                    }

                    setResultObject(gameBOS);
                    return 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty reply, a non-200 status or a thrown exception ends here without a result
        // object.
        return 2;
    }
}
