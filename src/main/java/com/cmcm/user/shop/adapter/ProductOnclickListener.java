package com.cmcm.user.shop.adapter;

import com.cmcm.user.shop.ShopInfo;
import com.cmcm.user.shop.ShopProduct;

/**
 * Told when the user taps a product of a shop.
 */
public interface ProductOnclickListener {
    void onProductClick(ShopProduct product, ShopInfo shopInfo);
}
