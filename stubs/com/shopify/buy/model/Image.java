// Stand-in for the Shopify mobile buy SDK (com.shopify.buy, not served by any registry; ShopifyObject and
// DateUtility are in the first commit): a product image.
package com.shopify.buy.model;

public class Image {
    private String src;

    public String getSrc() {
        return src;
    }
}
