/*
 * Signed POST request that fetches one page of the accounts a user follows and turns them into
 * UserInfo entries inside a TimeUserBo result. The caller's uid, from value and page size are sent
 * as strings. The reply's data supplies the next from value and the following array. Success
 * returns 1 even when data or the array is absent, leaving an empty list.
 */
package com.cmcm.letter.message;

import android.text.TextUtils;

import com.cmcm.letter.data.UserInfo;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowingMemberGetMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String uid;
    private int pageSize;
    private String from;

    public FollowingMemberGetMessage(String vip, String from, int pageSize, AsyncActionCallback asyncActionCallback) {
        super(false);
        this.uid = vip;
        this.pageSize = pageSize;
        this.from = from;
        this.setCallback(asyncActionCallback);
        addSignature();
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.FOLLOWING_MEMBER_URL;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("uid", uid);
        paramMap.put("from", from);
        // The page size is sent as decimal text, so 20 becomes "20".
        paramMap.put("pagesize", "" + pageSize);
        return SignatureGen.sign(paramMap);
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                int status = json.optInt("status");
                if (status == 200) {
                    // optJSONObject returns null instead of throwing, so a status-200 reply with
                    // no data still succeeds, with from "0" and no users.
                    JSONObject data = json.optJSONObject("data");
                    TimeUserBo timeUserBo = new TimeUserBo();
                    // If data exists but has no from key, optString gives an empty string rather
                    // than the default "0".
                    timeUserBo.from = data == null ? timeUserBo.from : data.optString("from");
                    JSONArray users = data == null ? null : data.optJSONArray("following");
                    List<UserInfo> list = new ArrayList<UserInfo>();
                    // The null check in the loop condition turns a missing following array into
                    // zero iterations.
                    for (int i = 0; users != null && i < users.length(); i++) {
                        UserInfo userInfo = new UserInfo();
                        userInfo.userNickName = users.optJSONObject(i).optString("name");
                        userInfo.userId = users.optJSONObject(i).optString("uid");
                        userInfo.level = users.optJSONObject(i).optInt("level");
                        userInfo.icon = users.optJSONObject(i).optString("avatar");
                        // Every entry gets the same fixed userType and followStatus. The other
                        // fields are copied from the JSON, and absent keys give empty strings or
                        // 0.
                        userInfo.userType = 1;
                        userInfo.followStatus = 50001;
                        userInfo.verifyType = users.optJSONObject(i).optInt("is_verified");
                        userInfo.userSex = users.optJSONObject(i).optInt("sex");
                        list.add(userInfo);
                    }
                    timeUserBo.users = list;
                    this.setResultObject(timeUserBo);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    public static class TimeUserBo{
        public List<UserInfo> users;
        public String from;

        /**
         * The defaults describe an empty page: no users and a from of "0".
         */
        public TimeUserBo() {
            users = new ArrayList<UserInfo>();
            from = "0";
        }
    }
}
