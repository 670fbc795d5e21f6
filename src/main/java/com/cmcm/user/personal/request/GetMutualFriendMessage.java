/*
 * Fetches one page of friend entries for a target user tuid, with a page index and size chosen by
 * the caller. Parsing needs non-empty content and status 200. It then builds an AnchorFriend
 * holding an AccountInfo for each element of data, stores the list and returns 1. Any other
 * status, empty content or JSON error returns 2 with no result set.
 */
package com.cmcm.user.personal.request;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMutualFriendMessage extends SessionManager.BaseSessionHttpMsg2 {
    private int pageIndex;
    private int pageSize;
    private String tuid;
    public GetMutualFriendMessage(AsyncActionCallback callback,String tuid, int pageIndex, int pageSize) {
        super(false);
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.tuid = tuid;
        this.setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.mutualFriendUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String,String> paramsGet = new HashMap<String, String>();
        paramsGet.put("page_index",""+pageIndex);
        paramsGet.put("page_size", ""+pageSize);
        // access_token is filled with the signed-in user's uid from AccountManager, read when the
        // parameters are built.
        paramsGet.put("access_token", AccountManager.getInstance().getUid());
        paramsGet.put("tuid", tuid);
        return paramsGet;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String rawResultContent) {
        if(!TextUtils.isEmpty(rawResultContent)){
            try {
                JSONObject jsonObject = new JSONObject(rawResultContent);
                int status = jsonObject.optInt("status");
                // Any status other than 200 falls through to 2 without setting a result.
                if (200 == status) {
                    // optJSONArray gives null when data is missing or not an array; the list is
                    // then stored empty and 1 is still returned.
                    JSONArray data = jsonObject.optJSONArray("data");
                    List<AccountActionUtil.AnchorFriend> list = new ArrayList<AccountActionUtil.AnchorFriend>();
                    if (data !=null) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject object = data.optJSONObject(i);
                            AccountActionUtil.AnchorFriend anchorFriend = new AccountActionUtil.AnchorFriend();
                            AccountInfo ai = new AccountInfo();
                            ai.uid = object.optString("uid");
                            // uname is used when it is present and non-empty; otherwise nickname
                            // is used. For example, uname "" with nickname "abc" gives "abc".
                            ai.nickName = TextUtils.isEmpty(object.optString("uname")) ? object.optString("nickname") : object.optString("uname");
                            ai.mUserLevel = object.optLong("level");
                            ai.headImgUrl = object.optString("face");
                            ai.gender = object.optString("sex");
                            ai.is_verified = object.optInt("is_verified");
                            ai.followType = object.optInt("relation");
                            // ship goes to the AnchorFriend state, while relation goes to the
                            // account's followType.
                            anchorFriend.state = object.optInt("ship");
                            anchorFriend.ainfo = ai;
                            list.add(anchorFriend);
                        }
                    }
                    setResultObject(list);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
