/*
 * Fetches one page of either the visitor list or the share list for the signed-in user and parses
 * it into AccountInfo objects. listType chooses the endpoint in getBaseUrl. The page number and
 * current uid go in the query string, and there is no POST body.
 */
package com.cmcm.letter.message;

import com.cmcm.shorts.utils.ServerAddressUtils;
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

/**
 * 获取我的拜访或我分享的列表
 *
 */
public class MsgVisitListMessage extends SessionManager.BaseSessionHttpMsg2 {

    private int listType;

    private int page;

    public MsgVisitListMessage(int listType, int page, final AsyncActionCallback asyncActionCallback) {
        super(false);
        this.listType = listType;

        this.page = page;
        setCallback(asyncActionCallback);
        build();
    }

    @Override
    public String getBaseUrl() {
        String base = ServerAddressUtils.MSG_LIST_BASE_URL;
        String url = "";
        // Only 1 and 2 are accepted. Any other listType makes getBaseUrl throw
        // IllegalArgumentException when the URL is asked for.
        if (listType == 1) {
            url = base + "getvisitormsglist";
        } else if (listType == 2) {
            url = base + "getsharemsglist";
        } else {
            throw new IllegalArgumentException("bad type");
        }

        return url;
    }

    @Override
    public Map<String, String> getGetTextParam() {

        Map<String, String> map = new HashMap<String, String>();
        map.put("page", page + "");
        // The signed-in uid is sent as tuid and is read from AccountManager at the time the query
        // is built.
        map.put("tuid", AccountManager.getInstance().getUid());
        return map;

    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String result) {
        try {
            JSONObject object = new JSONObject(result);

            List<AccountInfo> userInfos = new ArrayList<AccountInfo>();
            // data must be an array. If it is missing or of another type, getJSONArray throws and
            // the reply yields 2.
            JSONArray array = object.getJSONArray("data");

            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    AccountInfo accountInfo = new AccountInfo();
                    // Every field is read with a strict getter, so one element missing any of them
                    // fails the whole page with 2, and no list is set.
                    accountInfo.uid = obj.getString("uid");
                    accountInfo.nickName = obj.getString("nickname");
                    accountInfo.gender = obj.getString("sex");
                    accountInfo.headImgUrl = obj.getString("face");
                    accountInfo.is_verified = obj.getInt("is_verified");
                    accountInfo.mUserLevel = obj.getInt("level");
                    accountInfo.follower = obj.getInt("follower_count");
                    int relation = obj.getInt("relation");
                    // Only the relation values 50001 and 50008 count as following; any other value
                    // sets isFollow to false.
                    accountInfo.isFollow = (relation == 50001 || relation == 50008);
                    userInfos.add(accountInfo);
                }
            }

            // An empty data array still succeeds, giving an empty list and result 1.
            setResultObject(userInfos);
        } catch (JSONException e) {
            e.printStackTrace();
            return 2;
        }

        return 1;
    }
}
