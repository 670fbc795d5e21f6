/*
 * Signed POST request that dissolves a group on behalf of the signed-in user, whose uid is read
 * from AccountManager when the parameters are built along with the group id.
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

public class GroupDismissMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String groupId;

    public GroupDismissMessage(String groupId,AsyncActionCallback callback){
        super(false);
        this.groupId = groupId;
        addSignature();
        build();
        this.setCallback(callback);
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GROUP_DISMISS_URL;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String,String> paramMap = new HashMap<String, String>();
        // The uid and gid are posted and signed together, so the server sees which account asks
        // for the dismissal.
        paramMap.put("uid", AccountManager.getInstance().getUid());
        paramMap.put("gid", groupId);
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
                // Only status 200 returns 1. A missing status reads as 0, and that, any other
                // status, empty text or bad JSON returns 2.
                int status = json.optInt("status");
                if(status == 200){
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
