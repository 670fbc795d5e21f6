/*
 * Sends a guard purchase request for a host, price and video and turns the server's reply into a
 * Result. The constructor stores the three query values, registers the callback and calls build(),
 * and getBaseUrl and getGetTextParam supply the endpoint and query. onRawResultContent reads the
 * reply's data object through parseResult, stores the Result with setResultObject and returns 1,
 * or returns 2 otherwise. The Result carries the status, the remaining coins, the anchor's
 * diamonds and a new GuardInfoBean with the guard list.
 */
package com.cmcm.user.guardin;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuardinBuyMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String hostId;
    private int price;
    private String videoId;

    public static class Result {
        public GuardinInfoMessage.GuardInfoBean guardInfo;
        public int leftCoin;
        public int status;
        public int anchorDiamond;
    }

    public GuardinBuyMessage(String hostId, int price, String videoId, AsyncActionCallback cb) {
        super(true);
        this.hostId = hostId;
        this.price = price;
        this.videoId = videoId;
        setCallback(cb);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.apiBaseUrl + "/guard/purchase";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<>();
        params.put("hostid", this.hostId);
        // price is sent as its decimal string, for example 3000 becomes "3000".
        params.put("price", this.price + "");
        params.put("videoid", this.videoId);
        return params;
    }

    @Override
    public int onRawResultContent(String rawResult) {
        // A null or empty body, a body that is not JSON, or one without a "data" object all end in
        // 2 with no result object set.
        if (!TextUtils.isEmpty(rawResult)) {
            try {
                JSONObject jsonObj = new JSONObject(rawResult);
                JSONObject dataJson = jsonObj.getJSONObject("data");
                Result r = parseResult(dataJson);
                if (r != null) {
                    setResultObject(r);
                    return 1;
                }
                return 2;
            } catch (JSONException e) {
                e.printStackTrace();
                return 2;
            }
        }
        return 2;
    }

    private static Result parseResult(JSONObject jsonObj) {
        if (jsonObj == null) {
            return null;
        }
        Result result = null;
        try {
            result = new Result();
            result.status = jsonObj.optInt("status", 0);
            // -1 marks anchorDiamond or leftCoin as absent from the reply, while status defaults
            // to 0 and guardMinPrice to 1000.
            result.anchorDiamond = jsonObj.optInt("anchorDiamond", -1);
            result.leftCoin = jsonObj.optInt("leftCoin", -1);
            result.guardInfo = new GuardinInfoMessage.GuardInfoBean();
            result.guardInfo.minPrice = jsonObj.optInt("guardMinPrice", 1000);
            result.guardInfo.guardDuration = jsonObj.optLong("guardDuration", 0L);
            // The purchase reply never fills myGuard or hasGuard, so hasGuard keeps its default of
            // false.
            result.guardInfo.myGuard = null;
            // A missing or non-array guard_list throws here, and the catch below then returns the
            // Result built so far, with guardList left null.
            JSONArray guardListArray = jsonObj.getJSONArray("guard_list");
            if (guardListArray != null) {
                result.guardInfo.guardList = new ArrayList<>();
                for (int i = 0; i < guardListArray.length(); i++) {
                    JSONObject guardJson = guardListArray.getJSONObject(i);
                    GuardinInfoMessage.GuardBean guard = new GuardinInfoMessage.GuardBean();
                    guard.uid = guardJson.optString("uid", "");
                    guard.name = guardJson.optString("name", "");
                    guard.avatar = guardJson.optString("avatar", "");
                    guard.sex = guardJson.optString("sex", "-1");
                    // Entries with an empty or missing uid are dropped, so guardList can hold
                    // fewer entries than the array.
                    if (!TextUtils.isEmpty(guard.uid)) {
                        result.guardInfo.guardList.add(guard);
                    }
                }
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return result;
        }
    }

    @Override
    public String getPostTextParam() {
        return null;
    }
}
