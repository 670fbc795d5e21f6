/*
 * Fetches the groups a given user created and returns them as a list of GroupDetailBo. The uid is
 * the only value in the signed body. On status 200 the data.grps array is required; each element
 * is converted, the list is stored as the result, and 1 is returned. Empty content, another
 * status, a missing data object or a missing grps array ends in 2.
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

public class UserCreateGroupListMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String userId;

    public UserCreateGroupListMessage(String userId, AsyncActionCallback actionCallback) {
        super(true);
        this.userId = userId;
        addSignature();
        setCallback(actionCallback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_USER_CREATE_GROUP_LIST;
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
                    JSONObject data = jsonObject.getJSONObject("data");
                    // getJSONObject and getJSONArray throw when a key is missing, so a status-200
                    // reply without data or grps still returns 2.
                    JSONArray grpsJsonArray = data.getJSONArray("grps");
                    List<GroupDetailBo> groupDetailBos = new ArrayList<>();
                    // Each fromJson result is added without a null check, so the list has exactly
                    // one entry per array element, whatever fromJson returns for it.
                    for (int i = 0; i < grpsJsonArray.length(); i++) {
                        GroupDetailBo detailBo = GroupDetailBo.fromJson(grpsJsonArray.optJSONObject(i));
                        groupDetailBos.add(detailBo);
                    }
                    setResultObject(groupDetailBos);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
