// Stand-in for the Shopify mobile buy SDK (com.shopify.buy, not served by any registry; ShopifyObject and
// DateUtility are in the first commit): a failed store call.
package com.shopify.buy.dataprovider;

public class BuyClientError extends Exception {
    public BuyClientError(String message) {
        super(message);
    }
}
