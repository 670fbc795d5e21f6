/*
 * Sends an edit of a group's details to the server as a signed POST and turns the reply's status
 * into a result code. The constructor copies the group id, name, description, avatar, invite
 * policy and tag ids out of a GroupDetailBo before addSignature and build run. getPostTextParam
 * then signs those copies together with the current uid.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改群详情
 */
public class GroupInfoUpdateMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String groupId;
    private String userNickname;
    private String groupDesc;
    private String avatar;
    private JSONArray tags;
    /**
     * Starts empty so the chinfo parameter is left out unless the caller passes a non-empty
     * string.
     */
    private String chatInfo = "";
    private int invitePolicy;

    public GroupInfoUpdateMessage(final GroupDetailBo groupDetailBo, String chatInfo,
            AsyncActionCallback asyncActionCallback) {
        super(false);
        tags = new JSONArray();
        groupId = groupDetailBo.mGroupUserInfo.userId;
        userNickname = groupDetailBo.mGroupUserInfo.userNickName;
        groupDesc = groupDetailBo.mGroupDesc;
        avatar = groupDetailBo.mGroupUserInfo.icon;
        invitePolicy = groupDetailBo.invitepolicy;
        // Only the tag ids are kept, in list order, so tags with ids 3 and 7 become the array
        // [3,7].
        for(int i = 0 ; i < groupDetailBo.mTagList.size() ; i++){
            tags.put(groupDetailBo.mTagList.get(i).id);
        }

        if (chatInfo != null && chatInfo.length() > 0) {
            this.chatInfo = chatInfo;
        }

        addSignature();
        build();
        setCallback(asyncActionCallback);
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GROUP_INFO_UPDATE_URL;
    }

    @Override
    public Map<String,String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String,String> paramMap = new HashMap<String, String>();
        // The uid is read from AccountManager each time the body is built, not when the message is
        // made.
        paramMap.put("uid",AccountManager.getInstance().getUid());
        paramMap.put("gid",groupId);
        paramMap.put("invitepolicy",invitePolicy + "");
        paramMap.put("desc",groupDesc);
        paramMap.put("name",userNickname);
        paramMap.put("avatar",avatar);
        // Sent as the array's JSON text, such as "[3,7]", or "[]" when the group has no tags.
        paramMap.put("tags",tags.toString());
        if(!TextUtils.isEmpty(chatInfo)){
            paramMap.put("chinfo",chatInfo);
        }
        return SignatureGen.sign(paramMap);
    }

    @Override
    public int onRawResultContent(String result) {
        if(!TextUtils.isEmpty(result)){
            try {
                JSONObject jsonObject = new JSONObject(result);
                int resultCode = jsonObject.optInt("status");

                // Status 432 maps to 7 and 200 to 1. Any other status, an empty reply or
                // unparsable JSON falls through to 2.
                if(resultCode == 432){
                    return 7;
                }else if (resultCode == 200) {// OK
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
