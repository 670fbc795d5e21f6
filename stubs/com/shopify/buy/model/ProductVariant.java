// Stand-in for the Shopify mobile buy SDK (com.shopify.buy, not served by any registry; ShopifyObject and
// DateUtility are in the first commit): one buyable variant of a product.
package com.shopify.buy.model;

import java.util.List;

public class ProductVariant {
    private String price;
    private String compareAtPrice;
    private List<OptionValue> optionValues;

    public String getPrice() {
        return price;
    }

    public String getCompareAtPrice() {
        return compareAtPrice;
    }

    public List<OptionValue> getOptionValues() {
        return optionValues;
    }
}
