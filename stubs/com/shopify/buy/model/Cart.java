// Stand-in for the Shopify mobile buy SDK (com.shopify.buy, not served by any registry; ShopifyObject and
// DateUtility are in the first commit): the variants to buy.
package com.shopify.buy.model;

import java.util.ArrayList;
import java.util.List;

public class Cart {
    private final List<ProductVariant> variants = new ArrayList<>();

    public void addVariant(ProductVariant variant) {
        variants.add(variant);
    }

    public List<ProductVariant> getVariants() {
        return variants;
    }
}
