/*
 * Lazily created singleton that holds a ProductInfo. findCommodity scans productInfo.commodities
 * in order for the first entry whose productId equals the given id. It returns early on an empty
 * id or price, missing product info, or an empty commodity list.
 */
package com.cmcm.util;

import android.text.TextUtils;

import com.torrovex.money.util.Commodity;
import com.torrovex.money.util.ProductInfo;

public class FacebookHelper {
    private static FacebookHelper instance;
    public ProductInfo productInfo;

    private FacebookHelper() {
    }

    public static final FacebookHelper getInstance() {
        if (instance == null) {
            instance = new FacebookHelper();
        }
        return instance;
    }

    /**
     * findCommodity:(查找指定productId的商品). <br/>
     *
     * @param [productId]
     * @param [price]
     */
    public final void findCommodity(String productId,String price) {
        if (TextUtils.isEmpty(productId)) {
            return;
        }
        // The price only gates the search and is never compared with any commodity.
        if (TextUtils.isEmpty(price)) {
            return;
        }
        int i = 0;
        if (productInfo == null) {
            return;
        }
        if (productInfo.commodities == null) {
            return;
        }

        if (productInfo.commodities.size() <= 0) {
                return;
        }
        // The loop leaves i at the matching index, or at -1 when nothing matches. With ids [a, b],
        // searching for b ends with i = 1. Null entries are skipped.
        while (true) {
            if (i < productInfo.commodities.size()) {
                Commodity c = productInfo.commodities.get(i);
                if (c != null && TextUtils.equals(productId, c.productId)) {
                    break;
                }
                i++;
            } else {
                i = -1;
                break;
            }
        }
        if (i < 0) {
            return;
        }
        productInfo.commodities.get(i);
    }
}
