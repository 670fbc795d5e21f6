// Stand-in for the Shopify mobile buy SDK (com.shopify.buy, not served by any registry; ShopifyObject and
// DateUtility are in the first commit): a product option (size, colour...).
package com.shopify.buy.model;

public class Option {
    private String name;

    public String getName() {
        return name;
    }
}
