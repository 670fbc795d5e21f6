/*
 * Creates a VIP order on the server for one product and, on success, passes back the new order's
 * id and product id as the result object. The product id and a fixed type of 21 are sent as query
 * parameters, with no body. The reply is parsed twice: once to read code, and again inside
 * Order.parse to fill the result.
 */
package com.cmcm.user.vip.request;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建vip订单
 */
public class VipCreateOrderMsg extends SessionManager.BaseSessionHttpMsg2 {
    private String productId;

    public VipCreateOrderMsg(AsyncActionCallback callback, String productId) {
        super(false);
        this.productId = productId;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.vipCreateOrderUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> map = new HashMap<>();
        map.put("type", "21");
        map.put("product_id", productId);
        return map;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    /**
     * A reply whose code is 0 returns 1 and sets an Order as the result. optInt reads a missing
     * code as 0, so a reply without code also counts as success. Malformed JSON or any other code
     * returns 2.
     */
    @Override
    public int onRawResultContent(String rawContent) {

        try {
            JSONObject jsonObject=new JSONObject(rawContent);

            int code=jsonObject.optInt("code");

            if(code==0){
                setResultObject(Order.parse(rawContent));
                return 1;
            }
        }catch (JSONException e){
            e.printStackTrace();
            return 2;
        }

        return 2;
    }

    public static class Order {
        public String orderId;
        public String productId;

        /**
         * If "data" is missing or is not an object, getJSONObject throws. The exception is caught
         * and the Order comes back with null fields. Keys missing inside data become empty strings
         * through optString.
         */
        public static Order parse(String content) {
            Order order = new Order();
            try {
                JSONObject jsonObject = new JSONObject(content);
                JSONObject data = jsonObject.getJSONObject("data");
                order.orderId = data.optString("order_id");
                order.productId = data.optString("product_id");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return order;
        }
    }
}
