/*
 * Signed POST request that files a complaint about a group with free text. It returns 1 only for a
 * reply whose status is 200, and 2 for anything else, including empty text or JSON that fails to
 * parse.
 */
package com.cmcm.letter.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupComplainMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String groupId;
    private String content;

    public GroupComplainMessage(String groupId, String content, AsyncActionCallback asyncActionCallback) {
        super(false);
        this.groupId = groupId;
        this.content = content;
        this.setCallback(asyncActionCallback);
        addSignature();
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GROUP_COMPLAIN_URL;
    }

    @Override
    public String getPostTextParam() {
        // Only the group id and the text identify the complaint; no uid is added to this map.
        HashMap<String,String> paramMap = new HashMap<String, String>();
        paramMap.put("gid", groupId);
        paramMap.put("content",content);
        // The screenshot field is always sent as an empty string.
        paramMap.put("scrnshot","");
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
                // A missing status reads as 0 and so returns 2.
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
