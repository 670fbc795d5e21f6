package com.cmcm.user.vip.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The user's VIP subscription as the server reports it: status 0 not subscribed, 1 subscribed,
 * 2 expired; and the subscription products on offer.
 */
public class VipState {
    public int status;
    public ArrayList<VipStateOtherInfo> products = new ArrayList<>();

    /** One subscription product: its store id and its price as shown. */
    public static class VipStateOtherInfo {
        public String productId;
        public String price;
    }

    /** Reads {"data": {"status", "products": [{"product_id", "price"}]}}. */
    public static VipState parse(String json) throws JSONException {
        VipState state = new VipState();
        JSONObject data = new JSONObject(json).optJSONObject("data");
        if (data == null) {
            return state;
        }
        state.status = data.optInt("status");
        JSONArray list = data.optJSONArray("products");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                VipStateOtherInfo info = new VipStateOtherInfo();
                info.productId = item.optString("product_id");
                info.price = item.optString("price");
                state.products.add(info);
            }
        }
        return state;
    }
}
