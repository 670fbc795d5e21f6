/*
 * Requests the current user's friend relations and turns the reply's data object into a list of
 * AnchorFriend entries for display. The constructor stores mode and calls build(), and
 * getPostTextParam sends only the signed user id. onRawResultContent reads the registered, login
 * and played arrays in that order and tags each entry with a friendType. In mode 2 it also puts a
 * title string before each non-empty group, and parseAccountInfo fills each entry's AccountInfo.
 */
package com.cmcm.user.guide.message;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReverseRelationMessage extends SessionManager.BaseSessionHttpMsg2{
    /**
     * Only mode 2 adds group title strings; any other value yields AnchorFriend entries alone.
     */
    private int mode;
    public ReverseRelationMessage(AsyncActionCallback callback, int mode){
        super(false);
        setCallback(callback);
        this.mode = mode;
            // mode and callback are assigned before build() is invoked.
            build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_REVERSE_RELATION;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tuid", AccountManager.getInstance().getUid());
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String result)  {
        try {
            // Returns 1 after storing the list through setResultObject. Returns 2 if the reply is
            // not JSON, lacks a data object, or has any array element that is not an object,
            // because getJSONObject throws in each case. No partial list is stored then.
            JSONObject jsonObject  = new JSONObject(result);
            List<Object> friend_array = new ArrayList<Object>();
            JSONObject dataJson = jsonObject.getJSONObject("data");
            // A missing or non-array group is skipped, and an empty one adds neither title nor
            // entries.
            if (dataJson.optJSONArray("registered")!=null) {
                JSONArray array = dataJson.optJSONArray("registered");
                if (mode == 2 && array.length() > 0) {
                    friend_array.add(BloodEyeApplication.getInstance().getString(R.string.friend_register));
                }
                for (int i = 0; i < array.length(); i++) {
                    AccountActionUtil.AnchorFriend friend = new AccountActionUtil.AnchorFriend();
                    friend.ainfo = parseAccountInfo(array.getJSONObject(i));
                    friend.state = 0;
                    // friendType marks the group: 1 for registered, 3 for login and 2 for played.
                    // The list order 1, 3, 2 therefore differs from numeric order.
                    friend.friendType = 1;
                    friend_array.add(friend);
                }
            }

            if (dataJson.optJSONArray("login") != null) {
                JSONArray array = dataJson.optJSONArray("login");
                if (mode == 2 && array.length() > 0) {
                    friend_array.add(BloodEyeApplication.getInstance().getString(R.string.friend_login));
                }
                for (int i = 0; i < array.length(); i++) {
                    AccountActionUtil.AnchorFriend friend = new AccountActionUtil.AnchorFriend();
                    friend.ainfo = parseAccountInfo(array.getJSONObject(i));
                    friend.state = 0;
                    friend.friendType = 3;
                    friend_array.add(friend);
                }
            }

            if (dataJson.optJSONArray("played") != null) {
                JSONArray array = dataJson.optJSONArray("played");
                if (mode == 2 && array.length() > 0) {
                    friend_array.add(BloodEyeApplication.getInstance().getString(R.string.friend_broadcast));
                }
                for (int i = 0; i < array.length(); i++) {
                    AccountActionUtil.AnchorFriend friend = new AccountActionUtil.AnchorFriend();
                    friend.ainfo = parseAccountInfo(array.getJSONObject(i));
                    friend.state = 0;
                    friend.friendType = 2;
                    friend_array.add(friend);
                }
            }
            setResultObject(friend_array);
            return 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }

    /**
     * Unlike the anchor parser, this also reads level, thirdname and bindtype, with bindtype
     * wrapped in an ILoginRunner.LOGIN_TYPE. Missing numbers read as 0 and missing strings as
     * empty.
     */
    private static AccountInfo parseAccountInfo(JSONObject info2) {
        AccountInfo info = new AccountInfo();
        info.uid = info2.optString("uid");
        info.nickName = info2.optString("nickname");
        info.follower = info2.optInt("fans");
        info.headImgUrl = info2.optString("face");
        info.is_verified =  info2.optInt("is_verified");
        info.mUserLevel = info2.optInt("level");
        info.thirdname = info2.optString("thirdname");
        info.loginType = new ILoginRunner.LOGIN_TYPE(info2.optInt("bindtype"));
        return info;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // Returns null, since parameters travel only in the POST body.
        return null;
    }
}
