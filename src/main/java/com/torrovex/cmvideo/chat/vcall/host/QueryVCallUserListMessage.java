/*
 * Sends a GET request through the session message base class to fetch the users tied to one video
 * and host, and turns the JSON reply into a list of VCallUser objects. The constructor stores the
 * two ids, attaches the callback and calls build(). getGetTextParam and getBaseUrl supply the
 * query and the endpoint. onRawResultContent parses the reply into a Result and hands it over
 * through setResultObject.
 */
package com.torrovex.cmvideo.chat.vcall.host;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryVCallUserListMessage extends SessionManager.BaseSessionHttpMsg2 {

    public static class Result {
        public List<VCallUser> users;
    }

    private String videoId;
    private String hostId;

    @Override
    public Map<String, String> getGetTextParam() {
        // Both ids go into the query string as vid and hostid, and getPostTextParam supplies no
        // text body.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("vid", videoId);
        parameters.put("hostid", hostId);
        return parameters;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.apiBaseUrl + "/Contribution/getVideoTqavUsers";
    }

    public QueryVCallUserListMessage(String videoId, String hostId, AsyncActionCallback callback) {
        super(true);
        this.videoId = videoId;
        this.hostId = hostId;
        setCallback(callback);
        // build() is the last step, run after both ids and the callback are in place.
        build();
    }

    @Override
    public int onRawResultContent(String json) {
        // An empty or null body skips parsing and falls through to the return of 2.
        if (!TextUtils.isEmpty(json)) {
            try {
                Result result = new Result();
                result.users = new ArrayList<>();
                JSONObject jsonObj = new JSONObject(json);
                // getJSONArray throws when "data" is missing or is not an array, and the catch
                // turns that into a return of 2.
                final JSONArray datas = jsonObj.getJSONArray("data");
                if (datas != null) {
                    for (int i = 0; i < datas.length(); i++) {
                        // Entries that fromJson rejects come back as null and are dropped, so one
                        // bad entry does not fail the whole list. An entry that is not an object
                        // throws from getJSONObject and fails it.
                        VCallUser info = VCallUser.fromJson(datas.getJSONObject(i));
                        if (info != null) {
                            result.users.add(info);
                        }
                    }
                }
                // The result is stored before returning 1, so an empty "data" array still yields 1
                // with an empty users list.
                setResultObject(result);
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return 2;
    }

}
