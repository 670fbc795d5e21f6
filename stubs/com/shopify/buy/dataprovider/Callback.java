// Stand-in for the Shopify mobile buy SDK (com.shopify.buy, not served by any registry; ShopifyObject and
// DateUtility are in the first commit): the answer of a store call.
package com.shopify.buy.dataprovider;

public interface Callback<T> {
    void success(T result);

    void failure(BuyClientError error);
}
