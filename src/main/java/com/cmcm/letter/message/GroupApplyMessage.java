/*
 * Signed POST request that asks to add users to a group, either several ids at once or one id with
 * a comment, and maps the reply status to a result code. The ids are sent together as one JSON
 * array string.
 */
package com.cmcm.letter.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupApplyMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String groupId;
    private JSONArray uidList;
    private String comment = "";

    /**
     * Copies the ids into a JSONArray, so later changes to the caller's list do not change the
     * request. The comment stays empty.
     */
    public GroupApplyMessage(String groupId,List<String> uidList,AsyncActionCallback callback){
        super(false);
        this.groupId = groupId;
        this.uidList = new JSONArray();
        for(int i=0;i<uidList.size();i++){
            this.uidList.put(uidList.get(i));
        }
        addSignature();
        build();
        this.setCallback(callback);
    }

    /**
     * Wraps the single uid in a one-element array and sends the given comment.
     */
    public GroupApplyMessage(String groupId,String comment,String uid,AsyncActionCallback callback){
        super(false);
        this.groupId = groupId;
        this.uidList = new JSONArray();
        uidList.put(uid);
        this.comment = comment;
        addSignature();
        build();
        this.setCallback(callback);
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GROUP_APPLY_URL;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String,String> paramMap = new HashMap<String, String>();
        paramMap.put("gid", groupId);
        paramMap.put("uid", AccountManager.getInstance().getUid());
        // The array is sent as its JSON text, so ids a and b become ["a","b"].
        paramMap.put("uidtoadd",uidList.toString());
        paramMap.put("comment",comment);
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
                // 403 gives 8, 407 gives 7, 432 gives 4 and 200 gives 1. A missing status reads as
                // 0 and, like empty text or bad JSON, falls through to 2.
                if(json.optInt("status") == 403){
                    return 8;
                }
                if(json.optInt("status") == 407){
                    return 7;
                }
                if(json.optInt("status") == 432){
                    return 4;
                }
                if(json.optInt("status") == 200) {
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
