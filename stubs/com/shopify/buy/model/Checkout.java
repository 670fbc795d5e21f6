// Stand-in for the Shopify mobile buy SDK (com.shopify.buy, not served by any registry; ShopifyObject and
// DateUtility are in the first commit): a checkout of a cart (its token and web page come
// from the store).
package com.shopify.buy.model;

public class Checkout {
    private final transient Cart cart;
    private String token;
    private String webUrl;

    public Checkout(Cart cart) {
        this.cart = cart;
    }

    public String getToken() {
        return token;
    }

    public String getWebUrl() {
        return webUrl;
    }
}
