/*
 * Fetches one page of the users in a game's hall by posting the signed gid and page, then builds a
 * MillionHallUserListResult by hand from the JSON reply. The reply's data object supplies hasnext,
 * online_num and a list of users. Each user is read as face and uid and marked as not fake.
 */
package com.cmcm.milliondance.msg;

import android.text.TextUtils;

import com.cmcm.milliondance.bean.MillionHallUserListResult;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetHallUserListMessage extends SessionManager.BaseSessionHttpMsg2 {
    /**
     * Both are sent as strings exactly as given to the constructor.
     */
    private String gid;
    private String page;

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.MILLION_HALL_USER_LIST_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("gid", gid);
        params.put("page", page);
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String resultContent) {
        if (!TextUtils.isEmpty(resultContent)) {
            try {
                MillionHallUserListResult result = new MillionHallUserListResult();
                result.data = new MillionHallUserListResult.Data();

                JSONObject jsonObject = new JSONObject(resultContent);
                result.status = jsonObject.optInt("status");
                JSONObject dataObject = jsonObject.optJSONObject("data");
                // A reply without a data object makes this line throw, which the catch turns into
                // a return of 2.
                result.data.hasnext = dataObject.optInt("hasnext");
                result.data.online_num = dataObject.optInt("online_num");

                JSONArray jsonList = dataObject.optJSONArray("list");
                // The list stays null when the array is absent or empty, so readers see null
                // rather than an empty list.
                if (jsonList != null && jsonList.length() > 0) {
                    result.data.list = new ArrayList<MillionHallUserListResult.UserBean>();
                    for (int i = 0; i < jsonList.length(); ++i) {
                        JSONObject userObj = jsonList.optJSONObject(i);
                        // Entries that are not JSON objects are skipped, so the list can be
                        // shorter than the array.
                        if (userObj != null) {
                            MillionHallUserListResult.UserBean userBean = new MillionHallUserListResult.UserBean();
                            userBean.face = userObj.optString("face");
                            userBean.uid = userObj.optString("uid");
                            // Every user from the server is marked as real.
                            userBean.isFake = false;
                            result.data.list.add(userBean);
                        }
                    }
                }
                setResultObject(result);
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    /**
     * gid and page are stored before build() because getPostTextParam reads them.
     */
    public GetHallUserListMessage(String gid, String page, AsyncActionCallback callback) {
        super(true);
        this.gid = gid;
        this.page = page;
        setCallback(callback);
        build();
    }
}
