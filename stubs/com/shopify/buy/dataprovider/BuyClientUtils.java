// Stand-in for the Shopify mobile buy SDK (com.shopify.buy, not served by any registry; ShopifyObject and
// DateUtility are in the first commit): the Gson the models are written with.
package com.shopify.buy.dataprovider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class BuyClientUtils {
    private BuyClientUtils() {
    }

    public static Gson createDefaultGson() {
        return new GsonBuilder().create();
    }
}
