/*
 * Fetches one page of a group's member list and merges it into the GroupDetailBo passed in.
 * getPostTextParam signs the group id, the current uid and the page number. On a 200 reply,
 * onRawResultContent rebuilds or extends groupDetail.mMemberList, records the caller's own role,
 * the returned page and whether it is the last one, and hands that same object back as the result.
 * The caller's GroupDetailBo is therefore changed in place.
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

/**
 * 群成员列表接口
 */
public class GroupMemberMessage extends SessionManager.BaseSessionHttpMsg2 {

    public GroupMemberMessage(final GroupDetailBo groupDetail, int cur,
            AsyncActionCallback asyncActionCallback) {
        super(false);
        // Overrides the field's default of 1, because field initializers run before the
        // constructor body.
        page = cur;
        this.groupDetail = groupDetail;
        this.groupId = groupDetail.mGroupUserInfo.userId;
        setCallback(asyncActionCallback);
        addSignature();
        build();
    }

    private GroupDetailBo groupDetail;
    private String groupId;
    private int page = 1;

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GROUP_MEMBER_LIST_URL;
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
        paramMap.put("cur",page+"");
        return SignatureGen.sign(paramMap);
    }

    @Override
    public int onRawResultContent(String result) {

        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                final int retCode = jsonObject.optInt("status");

                if (retCode == 200) {

                    if(groupDetail == null){
                        groupDetail = new GroupDetailBo();
                    }
                    final List<UserInfo> preUserInfoList = groupDetail.mMemberList;
                    // Page 1 clears the list so a fresh load replaces the old members. Any other
                    // page appends to what earlier pages left.
                    if(page == 1){
                        preUserInfoList.clear();
                    }
                    // A reply without a data object makes getJSONObject throw, which lands in the
                    // catch and returns 2.
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    JSONArray userArray = dataObject.optJSONArray("Users");
                    if (userArray != null && userArray.length() > 0) {

                        for (int i = 0; i < userArray.length(); i++) {
                            UserInfo userInfo = new UserInfo();
                            userInfo.userId = userArray.getJSONObject(i).optString("uid");
                            userInfo.level = userArray.getJSONObject(i).optInt("level");
                            userInfo.icon = userArray.getJSONObject(i).optString("avatar");
                            userInfo.userNickName = userArray.getJSONObject(i).optString("name");
                            userInfo.role = userArray.getJSONObject(i).optInt("role");
                            userInfo.userSex = userArray.getJSONObject(i).optInt("sex");
                            userInfo.verifyType = userArray.getJSONObject(i).optInt("is_verified");
                            userInfo.userType = 1;
                            userInfo.followStatus = userArray.getJSONObject(i).optInt("relation");

                            // optString gives "" rather than null for a missing uid, so this
                            // equals call cannot throw. A match with the signed-in account copies
                            // its role into mRoleInGroup.
                            if (userInfo.userId.equals(AccountManager.getInstance().getUid())) {
                                groupDetail.mRoleInGroup = userInfo.role;
                            }

                            //去重
                            if(!preUserInfoList.contains(userInfo)){
                                preUserInfoList.add(userInfo);
                            }

                        }
                    }
                    // mCurrPage takes the server's cur value, not the page that was requested, and
                    // isFinalPage is false when finalpage is absent.
                    final int resultPage = dataObject.optInt("cur");
                    final boolean isEnd = dataObject.optBoolean("finalpage");
                    groupDetail.mMemberList = preUserInfoList;  //成员列表
                    groupDetail.mCurrPage = resultPage; //当前页码
                    groupDetail.isFinalPage = isEnd;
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
