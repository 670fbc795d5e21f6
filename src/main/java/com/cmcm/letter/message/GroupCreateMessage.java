/*
 * Signed POST request that creates a group owned by the signed-in user, with a name, a description
 * and a member list, then builds a GroupDetailBo for the new group from the reply. Status 200 and
 * status 431 are both treated as success and parsed the same way. Any other reply, or one without
 * data, gives 2.
 */
package com.cmcm.letter.message;

import android.text.TextUtils;

import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.view.BO.GroupDetailBo;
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

public class GroupCreateMessage extends SessionManager.BaseSessionHttpMsg2 {

    private List<String> members;
    private String desc;
    private String name;
    private JSONArray membersJson;
    private JSONArray tags = new JSONArray();

    public GroupCreateMessage(String name,String desc,List<String> members,AsyncActionCallback callback){
        super(false);
        this.name = name;
        // Keeps a reference to the caller's list itself, but only the filtered copy in membersJson
        // is sent.
        this.members = members;
        this.desc = desc;
        membersJson = new JSONArray();
        // the creator is not sent as a member
        for(int i=0;i<this.members.size();i++){
            // The current uid is compared at construction time, so members [me, A, B] are sent as
            // [A, B]. Duplicate ids are kept.
            if(!this.members.get(i).equals(AccountManager.getInstance().getUid())){
                membersJson.put(this.members.get(i));
            }
        }
        addSignature();
        build();
        this.setCallback(callback);
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GROUP_CREATE_URL;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String,String> paramMap = new HashMap<String, String>();
        paramMap.put("uid",AccountManager.getInstance().getUid());
        paramMap.put("name",name);
        paramMap.put("desc",desc);
        paramMap.put("mbrs",membersJson.toString());
        // Tags stay an empty array, so the server receives "[]".
        paramMap.put("tags",tags.toString());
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
                int status = json.optInt("status");
                // getJSONObject throws when data is absent, which lands in the catch and returns
                // 2.
                if(status == 200 || status == 431){
                    JSONObject js = json.getJSONObject("data");
                    GroupDetailBo vo = new GroupDetailBo();
                    vo.mGroupUserInfo = new UserInfo();
                    // The group id fills both userId and userInGroup, and userType is fixed at 4.
                    vo.mGroupUserInfo.userId = js.optString("gid");
                    vo.mGroupUserInfo.userInGroup = js.optString("gid");
                    vo.mGroupUserInfo.userNickName = js.optString("name");
                    vo.mGroupUserInfo.icon = js.optString("avatar");
                    vo.mGroupUserInfo.userType = 4;
                    vo.mGroupDesc = js.optString("desc");
                    vo.invitepolicy = js.optInt("invitepolicy");
                    // The owner is the signed-in uid and the role is owner; both are set locally
                    // rather than read from the reply.
                    vo.ownerId = AccountManager.getInstance().getUid();
                    vo.mRoleInGroup = GroupDetailBo.ROLE_GROUP_OWNER;
                    this.setResultObject(vo);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
