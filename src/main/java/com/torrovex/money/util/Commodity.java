/*
 * Holds one purchasable item read from a JSON object, with every value kept as a string.
 */
package com.torrovex.money.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Commodity {
    public String productId;
    public String money;
    public String gold;
    public String containFree;
    public String moneyDesc;
    public String extra;

    public static Commodity fromJson(JSONObject json) {
        Commodity commodity = new Commodity();
        try {
            commodity.productId = json.getString("product_id");
            commodity.money = json.getString("money");
            commodity.gold = json.getString("gold");
            commodity.containFree = json.getString("contain_free");
            commodity.moneyDesc = json.getString("moneydesc");
            // The f key is optional. When it is absent, optString stores an empty string.
            commodity.extra = json.optString("f");

        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing required key discards the whole object, so callers must check for null.
            return null;
        }

        return commodity;
    }
}
