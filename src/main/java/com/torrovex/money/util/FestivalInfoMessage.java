/*
 * Requests one activity's info from /activities/info on the API host, sending tuid and activity id
 * as query parameters and no body. build runs in the constructor after both fields are assigned,
 * so the parameter methods see them. The response's data object is copied into a Result and
 * reported with status 1. Otherwise the status is 2.
 */
package com.torrovex.money.util;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FestivalInfoMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String tuid;
    private int activityId;

    public FestivalInfoMessage(String tuid, int activityId, AsyncActionCallback callback) {
        super(true);

        this.tuid = tuid;
        this.activityId = activityId;

        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.apiHost + "/activities/info";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> map = new HashMap<>();
        map.put("tuid", tuid);
        map.put("activity_id", activityId + "" );
        return map;
    }

    @Override
    public String getPostTextParam() {
        // There is no request body; all input travels in the query string.
        return null;
    }

    @Override
    public int onRawResultContent(String s) {
        if (!TextUtils.isEmpty(s)) {
            try {
                // getJSONObject throws when data is missing or is not an object, so that case
                // lands in the catch and returns 2. The null check below does not handle it.
                JSONObject jsonObject = new JSONObject(s).getJSONObject("data");
                Result result = null;
                if (jsonObject != null) {
                    result = new Result();
                    // optString fills absent keys with empty strings. A data object lacking all
                    // five keys still yields a Result with status 1.
                    result.status = jsonObject.optString("status");
                    result.activityId = jsonObject.optString("activity_id");
                    result.startTime = jsonObject.optString("stime");
                    result.endTime = jsonObject.optString("etime");
                    result.ext = jsonObject.optString("ext");
                }
                if (result != null) {
                    setResultObject(result);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    public static class Result {
        public String activityId;
        public String status;
        public String startTime;
        public String endTime;
        public String ext;

        @Override
        public String toString() {
            return "Result{" +
                    "activity_id='" + activityId + '\'' +
                    ", status='" + status + '\'' +
                    ", stime='" + startTime + '\'' +
                    ", etime='" + endTime + '\'' +
                    ", ext='" + ext + '\'' +
                    '}';
        }
    }
}
