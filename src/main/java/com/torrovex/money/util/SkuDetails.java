/*
 * Wraps one store item description. The raw JSON string is kept for toString. productId, type,
 * price, title and description are read with optString, so absent keys become empty strings.
 */
package com.torrovex.money.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String productId;
    String type;
    String price;
    String title;
    String description;
    String json;
    String sku;

    /**
     * itemType is stored in sku, not in type. Malformed JSON throws JSONException to the caller.
     */
    public SkuDetails(String itemType, String jsonSkuDetails)
            throws JSONException {
        sku = itemType;
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
