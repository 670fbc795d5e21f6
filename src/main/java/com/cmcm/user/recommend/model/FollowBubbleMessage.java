/*
 * Sends a request to the follow-bubble endpoint with no query map and no body, and turns the JSON
 * reply into a FollowBubbleBo holding a type flag, a total and up to three users that carry only
 * an avatar URL. onRawResultContent returns 1 on status 200 and 2 otherwise, and stores the parsed
 * object with setResultObject.
 */
package com.cmcm.user.recommend.model;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.recommend.presenter.BO.FollowBubbleBo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowBubbleMessage extends SessionManager.BaseSessionHttpMsg2 {

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.followBubbleUrl;
    }

    @Override
    public int onRawResultContent(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject object = new JSONObject(result);
                int status = object.optInt("status");
                if (status == 200) {
                    FollowBubbleBo bubble = new FollowBubbleBo();
                    JSONObject data = object.optJSONObject("data");
                    if (data != null) {
                        String type = data.optString("type");
                        // Only the exact string "live" maps to 0; any other value maps to 1,
                        // including a missing type, which optString returns as an empty string.
                        bubble.type = type.equals("live") ? 0 : 1;
                        int total = data.optInt("total");
                        bubble.total = total;
                        JSONArray array = data.optJSONArray("list");
                        List<AccountInfo> infoList = new ArrayList<>();
                        // at most three avatars
                        for (int i = 0; array != null && i < array.length() && i < 3; i++) {
                            // getJSONObject throws if an entry is not an object, and the catch
                            // below then makes the whole reply count as a failure (2).
                            JSONObject info = array.getJSONObject(i);
                            AccountInfo userInfo = new AccountInfo();
                            userInfo.headImgUrl = info.optString("icon");
                            infoList.add(userInfo);
                        }
                        bubble.users = infoList;
                        setResultObject(bubble);
                        return 1;
                    }
                    // A 200 reply with no data object still reports success, but no result object
                    // is set.
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }
}
