/*
 * Requests one page of a discovery video list and turns the JSON reply into a FeedMessage.Result.
 * The constructor maps the caller's type code to the server's list type, stores the cursor and
 * page size, sets the callback, and calls build() only after these fields are set.
 * getPostTextParam signs the type, limit and cursor into the POST body. onRawResultContent returns
 * 1 when the reply status is 200 and 2 otherwise.
 */
package com.cmcm.user.discovery;

import android.text.TextUtils;

import com.cmcm.dynamic.model.FeedMessage;
import com.cmcm.dynamic.model.MessageUtil;
import com.cmcm.dynamic.presenter.bo.FeedBO;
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

/**
 * 发现列表详情Msg
 */

public class DiscoveryDetailsListMessage extends SessionManager.BaseSessionHttpMsg2 {

    private int listType;
    private int pageLimit = 18;
    private String lastCursor = "0";

    /**
     * Type 49 maps to list 0 and type 50 to list 1; any other code leaves listType at its default
     * of 0.
     */
    public DiscoveryDetailsListMessage(int type, String last, int limit, AsyncActionCallback callback) {
        super(false);
        this.lastCursor = last;
        // A limit of 0 or less keeps the default of 18, so limit 0 requests 18 items and limit 30
        // requests 30.
        this.pageLimit = limit > 0 ? limit : pageLimit;
        switch (type) {
            case 49:
                listType = 0;
                break;
            case 50:
                listType = 1;
                break;
        }
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.DISCOVERY_DETAILS_LIST_SERVER_ADDRESS;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(listType));
        params.put("limit", String.valueOf(pageLimit));
        // A null cursor is sent as the text "null", because String.valueOf returns that text for a
        // null reference.
        params.put("last", String.valueOf(lastCursor));
        //签名处理
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.optInt("status") == 200) {
                    FeedMessage.Result data = new FeedMessage.Result();
                    JSONObject dataObj = jsonObject.optJSONObject("data");
                    // The server's "last" value is stored in the result's label.
                    String lastStr = dataObj.optString("last");
                    data.label = lastStr;
                    JSONArray dataArr = jsonObject.optJSONObject("data").optJSONArray("list");
                    List<FeedBO> list = new ArrayList<FeedBO>();
                    FeedBO feedBO = null;
                    for (int i = 0; i < dataArr.length(); i++) {
                        JSONObject object = dataArr.optJSONObject(i);
                        feedBO = MessageUtil.parseFeedSimple(object);
                        list.add(feedBO);
                    }
                    data.feeds = list;
                    // hasNext defaults to true when the reply has no "hasnext" key; when the key
                    // is present, only the value 1 gives true.
                    data.hasNext = true;
                    if (jsonObject.optJSONObject("data").has("hasnext")) {
                        data.hasNext = (jsonObject.optJSONObject("data").optInt("hasnext") == 1);
                    }

                    // A first-page request (cursor "0") that returns no items sets a null result;
                    // an empty later page sets a result with an empty list. Both cases return 1.
                    if("0".equals(lastCursor) && list.size() == 0){
                        setResultObject(null);
                    } else {
                        setResultObject(data);
                    }
                    return 1;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Reached for an empty reply, a status other than 200, or a JSONException.
        return 2;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }
}
