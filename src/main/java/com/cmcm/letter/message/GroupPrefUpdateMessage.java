/*
 * Saves a group's notification mode and pin setting for the signed-in user with a signed POST of
 * the group id, uid, notifymode and pin. It reports only success or failure and sets no result
 * object.
 */
package com.cmcm.letter.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新群偏好
 */
public class GroupPrefUpdateMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String groupId;
    private int notifyMode;
    private int pin;

    public GroupPrefUpdateMessage(String groupId, int notifyMode, int pin, AsyncActionCallback asyncActionCallback) {
        super(false);
        this.groupId = groupId;
        this.notifyMode = notifyMode;
        this.pin = pin;
        setCallback(asyncActionCallback);
        addSignature();
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GROUP_PREF_UPDATE_URL;
    }

    @Override
    public Map<String,String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String,String> paramMap = new HashMap<String, String>();
        paramMap.put("gid",groupId);
        paramMap.put("uid",AccountManager.getInstance().getUid());
        // Both ints go out as decimal strings, so notifyMode 1 and pin 0 are sent as "1" and "0".
        // No range check is made here.
        paramMap.put("notifymode",notifyMode + "");
        paramMap.put("pin", pin + "");
        return SignatureGen.sign(paramMap);
    }

    @Override
    public int onRawResultContent(String result) {
        if(!TextUtils.isEmpty(result)){
            try {
                JSONObject jsonObject = new JSONObject(result);
                int resultCode = jsonObject.optInt("status");

                // Status 200 gives 1. Anything else, an empty reply or bad JSON gives 2.
                if(resultCode == 200){ //200
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
