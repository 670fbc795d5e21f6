/*
 * Loads a group's notification mode and pin setting with a signed POST of the group id. It writes
 * both into the GroupDetailBo given to the constructor. On a 200 reply that same object comes back
 * as the result object; otherwise the result is 2 and the object is left unchanged.
 */
package com.cmcm.letter.message;

import android.text.TextUtils;

import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取群偏好
 */
public class GroupPrefGetMessage extends SessionManager.BaseSessionHttpMsg2 {

    private GroupDetailBo groupDetail;

    public GroupPrefGetMessage(GroupDetailBo groupDetailBo, AsyncActionCallback asyncActionCallback) {
        super(false);
        this.groupDetail = groupDetailBo;
        setCallback(asyncActionCallback);
        addSignature();
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GROUP_PREF_GET_URL;
    }

    @Override
    public Map<String,String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String,String> paramMap = new HashMap<String, String>();
        // Only the group id is signed and sent. No uid is added here, unlike the update request.
        paramMap.put("gid",groupDetail.mGroupUserInfo.userId);
        return SignatureGen.sign(paramMap);
    }

    @Override
    public int onRawResultContent(String result) {
        if(!TextUtils.isEmpty(result)){
            try {
                JSONObject jsonObject = new JSONObject(result);
                int resultCode = jsonObject.optInt("status");
                if(resultCode == 200){ //200
                    // optInt returns 0 for a missing notifymode or pin, so an absent field sets
                    // isDisturb or isTop to 0 rather than keeping the old value.
                    int notifyMode = jsonObject.getJSONObject("data").optInt("notifymode");
                    int pin = jsonObject.getJSONObject("data").optInt("pin");
                    groupDetail.isDisturb = notifyMode;
                    groupDetail.isTop = pin;
                    setResultObject(groupDetail);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
