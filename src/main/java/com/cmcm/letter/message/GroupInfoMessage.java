/*
 * Signed POST request that loads a group's details for the signed-in user and parses the data
 * object into a GroupDetailBo through its fromJson factory. Status 404 gives 4, and 200 gives 1
 * with the parsed object set as the result. Anything else gives 2.
 */
package com.cmcm.letter.message;

import android.text.TextUtils;

import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfoMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String groupId;

    public GroupInfoMessage(String groupId,AsyncActionCallback asyncActionCallback) {
        super(false);
        this.groupId = groupId;
        this.setCallback(asyncActionCallback);
        addSignature();
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GROUP_INFO_URL;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String,String> paramMap = new HashMap<String, String>();
        paramMap.put("gid",groupId);
        // The requesting user's uid is sent with the group id; it is read from AccountManager when
        // the parameters are built.
        paramMap.put("uid", AccountManager.getInstance().getUid());
        return SignatureGen.sign(paramMap);
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String result) {
        if(!TextUtils.isEmpty(result)){
            try {
                JSONObject json = new JSONObject(result);
                // The 404 check comes first, so that reply returns 4 without any parsing. optInt
                // is read again for each check and gives 0 when the status is missing.
                if(json.optInt("status") == 404){
                    return 4;
                }
                if(json.optInt("status") == 200){
                    // A missing data throws, which returns 2.
                    this.setResultObject(GroupDetailBo.fromJson(json.getJSONObject("data")));
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
