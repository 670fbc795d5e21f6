/*
 * Asks the server to remove one member from a group with a signed POST of the caller's uid, the
 * group id and the uid to remove, and reports only success or failure.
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
 * 删除群成员
 */
public class GroupMemberDeleteMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String groupId;
    private String uidToDelete;

    public GroupMemberDeleteMessage(final String groupId, String uidToDel, AsyncActionCallback asyncActionCallback) {
        super(false);
        this.groupId = groupId;
        this.uidToDelete = uidToDel;
        addSignature();
        setCallback(asyncActionCallback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GROUP_MEMBER_DELETE_URL;
    }

    @Override
    public Map<String,String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String,String> paramMap = new HashMap<String, String>();
        paramMap.put("uid", AccountManager.getInstance().getUid());
        paramMap.put("gid",groupId);
        // The member to drop goes under uidtodel, while uid is the signed-in account read from
        // AccountManager.
        paramMap.put("uidtodel", uidToDelete);
        return SignatureGen.sign(paramMap);
    }

    @Override
    public int onRawResultContent(String result) {
        if(!TextUtils.isEmpty(result)){
            try {
                JSONObject jsonObject = new JSONObject(result);
                int resultCode = jsonObject.optInt("status");
                // Only status 200 counts as success. Any other status, an empty reply or bad JSON
                // returns 2, and no result object is set.
                if(resultCode == 200){  //Ok
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
