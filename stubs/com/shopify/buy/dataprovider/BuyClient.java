// Stand-in for the Shopify mobile buy SDK (com.shopify.buy, not served by any registry; ShopifyObject and
// DateUtility are in the first commit): the store client. The store is not reachable
// from here: every call answers failure.
package com.shopify.buy.dataprovider;

import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.Product;

public class BuyClient {
    private final String shopDomain;

    BuyClient(String shopDomain) {
        this.shopDomain = shopDomain;
    }

    public void getProduct(Long productId, Callback<Product> callback) {
        callback.failure(new BuyClientError("store " + shopDomain + " not reachable"));
    }

    public void createCheckout(Checkout checkout, Callback<Checkout> callback) {
        callback.failure(new BuyClientError("store " + shopDomain + " not reachable"));
    }
}
