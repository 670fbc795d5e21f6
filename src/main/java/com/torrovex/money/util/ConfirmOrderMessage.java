/*
 * Sends a completed store purchase to the server for confirmation and reads back the resulting
 * gold totals. The constructor stores the purchase and order ids before calling build, so both
 * must be set by then. The request carries type=1 in the query and a form-encoded body. The data
 * object of the response becomes a Result passed through the callback.
 */
package com.torrovex.money.util;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrderMessage extends SessionManager.BaseSessionHttpMsg2 {
    private Purchase purchase;

    private OrderID orderId;

    public ConfirmOrderMessage(Purchase purchase, OrderID orderId, AsyncActionCallback callback) {
        super(false);
        this.purchase = purchase;
        this.orderId = orderId;

        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.confirmOrderUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<>();
        params.put("type", "1");
        return params;
    }

    @Override
    public String getPostTextParam() {
        String postParams = "signed_data";
        String encodedContent = purchase.originalJson;
        // getBytes uses the platform default charset. The purchase JSON is then Base64-encoded and
        // URL-encoded, so its special characters survive form encoding.
        byte[] contentBytes = encodedContent.getBytes();
        String content = Base64.encode(contentBytes);
        postParams += "=" + URLEncoder.encode(content);
        postParams += "&signature=" + URLEncoder.encode(purchase.signature);
        // The order id, transaction id and product id are appended without URL encoding, unlike
        // the two values above.
        postParams += "&order_id=" + orderId.orderId;
        postParams += "&transaction_id=" + orderId.transactionId;
        postParams += "&product_id=" + purchase.sku;
        return postParams;
    }

    @Override
    public int onRawResultContent(String s) {
        if (!TextUtils.isEmpty(s)) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                JSONObject data = jsonObject.getJSONObject("data");
                Result result = parseResult(data);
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

    /**
     * Returns null if any of the four keys is missing or cannot be converted; the caller turns
     * that into status 2.
     */
    private static Result parseResult(JSONObject jsonObject) {
        try {
            Result result = new Result();
            result.productId = jsonObject.getString("product_id");
            result.totalGold = jsonObject.getInt("total_gold");
            result.incrementGold = jsonObject.getInt("increment_gold");
            result.preGold = jsonObject.getInt("pre_gold");
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static class Result {
        public String productId;
        public int totalGold;
        public int incrementGold;
        public int preGold;
    }
}
