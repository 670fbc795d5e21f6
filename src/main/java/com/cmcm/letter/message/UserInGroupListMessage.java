/*
 * Fetches the groups a given user belongs to and returns them as a list of GroupDetailBo, with the
 * uid as the only value of a signed body. Unlike the created-groups request, a status-200 reply
 * without data or grps still counts as success: 1 is returned with a null result. Empty content,
 * another status or invalid JSON gives 2.
 */
package com.cmcm.letter.message;

import android.text.TextUtils;

import com.cmcm.letter.view.BO.GroupDetailBo;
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

public class UserInGroupListMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String userId;

    public UserInGroupListMessage(String userId, AsyncActionCallback actionCallback) {
        super(false);
        this.userId = userId;
        addSignature();
        setCallback(actionCallback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_USER_IN_GROUP_LIST;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> kvs = new HashMap<>();
        kvs.put("uid", userId);

        return SignatureGen.sign(kvs);
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                if (jsonObject.optInt("status") == 200) {
                    // optJSONObject and optJSONArray return null instead of throwing. A reply of
                    // {"status":200} therefore stores null and returns 1, while
                    // {"status":200,"data":{"grps":[]}} stores an empty list.
                    JSONObject data = jsonObject.optJSONObject("data");
                    List<GroupDetailBo> userGroupsList = null;
                    if (data != null) {
                        JSONArray grpsJsonArray = data.optJSONArray("grps");
                        if (grpsJsonArray != null) {
                            userGroupsList = new ArrayList<>();
                            for (int i = 0; i < grpsJsonArray.length(); i++) {
                                // Each converted element is added as returned, with no null
                                // filter, so the list length equals the array length.
                                GroupDetailBo detailBo = GroupDetailBo.fromJson(grpsJsonArray.optJSONObject(i));
                                userGroupsList.add(detailBo);
                            }
                        }
                    }
                    setResultObject(userGroupsList);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
