// Stand-in for the Shopify mobile buy SDK (com.shopify.buy, not served by any registry; ShopifyObject and
// DateUtility are in the first commit): a product of the store.
package com.shopify.buy.model;

import java.util.List;

public class Product {
    private Long id;
    private String title;
    private String bodyHtml;
    private List<Image> images;
    private List<Option> options;
    private List<ProductVariant> variants;

    public Long getProductId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }

    public List<Image> getImages() {
        return images;
    }

    public String getFirstImageUrl() {
        return images == null || images.isEmpty() ? null : images.get(0).getSrc();
    }

    public List<Option> getOptions() {
        return options;
    }

    public List<ProductVariant> getVariants() {
        return variants;
    }

    /** The lowest variant price, or null without variants. */
    public String getMinimumPrice() {
        String min = null;
        if (variants != null) {
            for (ProductVariant variant : variants) {
                String price = variant.getPrice();
                if (price != null && (min == null || Double.parseDouble(price) < Double.parseDouble(min))) {
                    min = price;
                }
            }
        }
        return min;
    }
}
