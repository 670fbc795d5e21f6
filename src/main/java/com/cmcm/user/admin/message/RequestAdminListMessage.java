/*
 * Fetches the list of room managers, sending no POST body or GET parameters. The reply's "data"
 * array is turned into AdminInfo objects, wrapped in a Result and attached with setResultObject,
 * and the method then returns 1. An empty reply, a missing array or a JSON error returns 2.
 */
package com.cmcm.user.admin.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.admin.bean.AdminInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取房管列表
 */
public class RequestAdminListMessage extends SessionManager.BaseSessionHttpMsg2 {
    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.apiHost + "/manager/getmanagerlist";
    }

    @Override
    public int onRawResultContent(String rst) {
        if (!TextUtils.isEmpty(rst)) {
            try {
                List<AdminInfo> users = new ArrayList<AdminInfo>();
                JSONObject json = new JSONObject(rst);
                Result result = new Result();
                JSONArray data = json.optJSONArray("data");
                // A reply without a "data" array fails, but an empty array succeeds with an empty
                // list.
                if (data == null) {
                    return 2;
                }
                AdminInfo u = null;
                for (int i = 0; i < data.length(); i++) {
                    u = AdminInfo.fromJson(data.optJSONObject(i));
                    // Entries for which fromJson returns null are dropped, so the list may be
                    // shorter than the array.
                    if (u != null) {
                        users.add(u);
                    }
                }
                result.adminList = users;
                setResultObject(result);
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    /**
     * Holds the parsed manager list; it is filled only on the success path.
     */
    public static class Result {
        public List<AdminInfo> adminList;
    }
}
