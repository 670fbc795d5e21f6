/*
 * Loads one page of the current account's blacklist and turns each entry into a BlackUserInfo
 * wrapped in a Result. The signed body carries the host uid, the page number as text and the
 * AppUtil.getDeviceInfo() values. No status field is checked, so any reply with a data array
 * yields 1 with the Result stored. Empty content or a missing data array gives 2.
 */
package com.cmcm.letter.message;

import android.text.TextUtils;

import com.cmcm.letter.view.BO.BlackUserInfo;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBlacklistMessage extends SessionManager.BaseSessionHttpMsg2 {
    /**
     * Sent as the page parameter through String.valueOf, so 3 becomes "3"; no range check is made
     * here.
     */
    private int pageNumber;

    public static class Result {
        public List<BlackUserInfo> blackUsers;
    }

    public RequestBlacklistMessage(int pageNumber, AsyncActionCallback callback) {
        super(false);
        this.pageNumber = pageNumber;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.BASE_HOST + "/converse/getHostidBlacklist";
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<>();
        params.put("hostid", AccountManager.getInstance().getUid());
        params.put("page", String.valueOf(pageNumber));

        params.putAll(AppUtil.getDeviceInfo());
        return SignatureGen.sign(params);
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                List<BlackUserInfo> userInfos = new ArrayList<BlackUserInfo>();
                JSONObject jsonObject = new JSONObject(content);
                Result result = new Result();
                // Throws when data is absent or is not an array, which ends in 2 with no result
                // set.
                JSONArray jsonArray = jsonObject.getJSONArray("data");

                for (int i = 0; i < jsonArray.length(); i++) {
                    // Entries for which fromJson returns null are skipped, so a data array of 5
                    // where one entry is rejected yields a list of 4 users.
                    BlackUserInfo blackUser = BlackUserInfo.fromJson(jsonArray.optJSONObject(i));
                    if (blackUser != null) {
                        userInfos.add(blackUser);
                    }
                }
                result.blackUsers = userInfos;
                setResultObject(result);
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

}
