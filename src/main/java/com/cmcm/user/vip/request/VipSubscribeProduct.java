/*
 * Parses the VIP subscription products on offer from a response whose "data" member is an array.
 * It reuses VipState's product type, so this response and the VIP state response yield the same
 * objects.
 */
package com.cmcm.user.vip.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The VIP subscription products on offer.
 */
public class VipSubscribeProduct {
    public ArrayList<VipState.VipStateOtherInfo> products = new ArrayList<>();

    /** Reads {"data": [{"product_id", "price"}]} into this object and returns it. */
    public VipSubscribeProduct parse(String json) throws JSONException {
        // A missing or non-array "data" leaves products untouched, because optJSONArray returns
        // null here instead of throwing.
        JSONArray list = new JSONObject(json).optJSONArray("data");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                // Entries that are not objects are skipped, and a missing field becomes "" through
                // optString.
                if (item == null) {
                    continue;
                }
                VipState.VipStateOtherInfo info = new VipState.VipStateOtherInfo();
                info.productId = item.optString("product_id");
                info.price = item.optString("price");
                // Appends rather than replaces, so calling parse twice on one instance gives both
                // lists in one.
                products.add(info);
            }
        }
        return this;
    }
}
