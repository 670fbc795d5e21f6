/*
 * Requests the groups recommended for one user. The uid is signed into the POST body, and the JSON
 * reply becomes a list of GroupDetailBo that is set as the result object. The constructor assigns
 * uid before addSignature, setCallback and build() run, so the field is already filled when
 * build() executes.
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

public class UserRecommedGroupListMessage extends
SessionManager.BaseSessionHttpMsg2 {

    private String uid;

    public UserRecommedGroupListMessage(String uid,
            AsyncActionCallback callback) {
        super(false);
        this.uid = uid;

        super.addSignature();

        super.setCallback(callback);

        super.build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.USER_RECOMMEND_GROUP_LIST_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // No query-string parameters; the uid travels only in the signed POST body.
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("uid", uid);

        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String content) {
        // Result code 1 means a parsed success; 2 covers empty content, malformed JSON and any
        // status other than 200. Example: {"status":200,"data":{"grps":[{…},{…}]}} yields a
        // two-element list and returns 1, while {"status":500} returns 2.
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jObj = new JSONObject(content);
                int status = jObj.optInt("status");
                if (status == 200) {
                    JSONObject data = jObj.optJSONObject("data");
                    List<GroupDetailBo> result = null;
                    if (data != null) {
                        JSONArray listObj = data.optJSONArray("grps");
                        if (listObj != null) {
                            result = new ArrayList<GroupDetailBo>();
                            for (int i = 0; i < listObj.length(); i++) {
                                GroupDetailBo t = GroupDetailBo
                                        .fromJson(listObj.optJSONObject(i));
                                result.add(t);
                            }
                        }
                    }
                    // With status 200 but no data object or no grps array, the result object is
                    // null rather than an empty list, and the code is still 1.
                    setResultObject(result);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }
        return 2;
    }

}
