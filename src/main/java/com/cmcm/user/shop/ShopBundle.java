/*
 * Passes a shop user id, user name, product id, entry, shop type and direct URL between components
 * as a Parcelable.
 */
package com.cmcm.user.shop;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 * The constructor leaves entry at 0, so callers assign it directly.
 */
public class ShopBundle implements Parcelable {

    private static final int SHOP_TYPE_COMMON = 1;
    private static final int SHOP_TYPE_MUSIC = 2;
    private static final int SHOP_TYPE_SHOPIFY = 3;

    public String userId;
    public String productId;
    public int shopType;
    public String userName;
    public int entry;
    public int trueFalse;
    public String shopDirectUrl;

    public ShopBundle(String userId, @Nullable String userName, String productId, int shopType, String shopDirectUrl) {
        this.userId = userId;
        this.userName = userName;
        this.productId = productId;
        this.shopType = shopType;
        this.shopDirectUrl = shopDirectUrl;
    }


    /**
     * The fields are read in exactly the order writeToParcel writes them; changing one order
     * without the other would shift every value that follows.
     */
    protected ShopBundle(Parcel in) {
        userId = in.readString();
        userName = in.readString();
        productId = in.readString();
        entry = in.readInt();
        shopType = in.readInt();
        shopDirectUrl = in.readString();
    }

    /**
     * The order is userId, userName, productId, entry, shopType and shopDirectUrl, and it must
     * match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(productId);
        dest.writeInt(entry);
        dest.writeInt(shopType);
        dest.writeString(shopDirectUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShopBundle> CREATOR = new Creator<ShopBundle>() {
        @Override
        public ShopBundle createFromParcel(Parcel in) {
            return new ShopBundle(in);
        }

        @Override
        public ShopBundle[] newArray(int size) {
            return new ShopBundle[size];
        }
    };
}
