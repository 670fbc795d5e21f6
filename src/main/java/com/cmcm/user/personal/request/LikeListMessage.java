/*
 * Requests a list of accounts, sending the session id and a timestamp as GET parameters to the
 * like-list URL with no POST body. onRawResultContent turns the JSON reply into an InsDetailsBo
 * that holds one AnchorFriend per list entry plus the total count. It stores that object with
 * setResultObject and returns 1, or returns 2 for status 400 or malformed JSON.
 */
package com.cmcm.user.personal.request;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.personal.bo.InsDetailsBo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikeListMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String sessionId;
    private long timestamp;

    public LikeListMessage(AsyncActionCallback callback, String sessionId, long timestamp) {
        super(true);
        setCallback(callback);
        this.sessionId = sessionId;
        this.timestamp = timestamp;
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.likeListUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> param = new HashMap<String, String>();
        // Concatenating with an empty string sends a null sessionId as the text "null" instead of
        // leaving the parameter out.
        param.put("sid", "" + sessionId);
        param.put("time", "" + timestamp);
        return param;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String json) {
        try {
            JSONObject response = new JSONObject(json);
            // optInt yields 0 when status is missing, so only an explicit 400 stops early; any
            // other status, including 0, goes on to parse data.
            int status = response.optInt("status");
            if(status == 400) {
                return 2;
            }else {
                InsDetailsBo bo = new InsDetailsBo();
                List<AccountActionUtil.AnchorFriend> anchorFriends = new ArrayList<>();
                // getJSONObject throws when data is absent or not an object, and the catch below
                // then makes the method return 2.
                JSONObject jsonData = response.getJSONObject("data");
                JSONArray jsonArray = jsonData.optJSONArray("list");
                // total is read independently of list, so a reply with total 12 and no list still
                // gives numberOfLiker 12 with an empty friend list.
                int numberOfLiker = jsonData.optInt("total");
                if(jsonArray != null){
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject itemJsonObject = jsonArray.getJSONObject(i);
                        AccountActionUtil.AnchorFriend accountInfo = AccountActionUtil.AnchorFriend.fromJson(itemJsonObject);
                        accountInfo.time = itemJsonObject.optLong("time");
                        // Relation codes 50001 and 50008 map to state 1; every other value,
                        // including a missing relation read as 0, maps to state 0.
                        int relationFromServer = itemJsonObject.optInt("relation");
                        if(50001 == relationFromServer||
                                50008 == relationFromServer){
                            accountInfo.state = 1;
                        }else{
                            accountInfo.state = 0;
                        }
                        if(accountInfo != null){
                            anchorFriends.add(accountInfo);
                        }
                    }
                }
                bo.anchorFriends = anchorFriends;
                bo.numberOfLiker = numberOfLiker;
                setResultObject(bo);
                return 1;
            }
        }catch(JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException, since both branches of the try return.
        return 2;
    }
}
