package com.cmcm.user.shop;

/**
 * Told when the user taps the buy button of a product.
 */
public interface ShopifyBuyEvent {
    void onBuy(ShopProduct product);
}
