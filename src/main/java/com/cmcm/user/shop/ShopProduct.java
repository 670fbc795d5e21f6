/*
 * Holds one shop product, built from a server JSON object, from a Parcel, or filled later by
 * ShopHelper.fillProduct. In the JSON form, p_type picks which key set is read: Shopify, normal or
 * music. A Shopify entry carries only ids, store credentials and display options, and its title,
 * prices and images come later from the Shopify fetch. The parcel constructor must read fields in
 * exactly the order writeToParcel writes them. shopifyProduct, userWordInNormal, isHomePage and
 * showInHomePage are not parceled, so they are lost in a parcel round trip.
 */
package com.cmcm.user.shop;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.shopify.buy.model.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopProduct implements Parcelable {
    public static final int SMALL_CARD = 0;
    public static final int BIG_CARD = 1;
    public String id;
    public String productThumbnailImg;
    public String productImgUrl;
    public String title;
    public String price;
    public String discountPrice;
    public int quantity;
    public String priceDesc;
    public String moreDesc;
    public String appUrl;
    public String userWordInNormal;
    public String webUrl;
    /**
     * Starts as an empty list so the normal-type parsing can add to it; the parcel constructor
     * replaces it.
     */
    public List<String> imgList = new ArrayList<String>();
    public int bigCard;
    public String hotIconUrl;
    public int pType;
    public int position;
    public String domanInShopify;
    public String apikeyInShopify;
    public String appidInShopify;
    public String realShopifyId;
    /**
     * Set by fillProduct after the Shopify fetch and not written to a parcel.
     */
    public Product shopifyProduct;
    public boolean showInHomePage;
    public int isHomePage;
    public String normal_button;
    public String music_button;
    public String shopify_button;

    public ShopProduct() {
    }

    /**
     * appidInShopify is read before apikeyInShopify, matching the write order below.
     */
    protected ShopProduct(Parcel in) {
        id = in.readString();
        productThumbnailImg = in.readString();
        productImgUrl = in.readString();
        title = in.readString();
        price = in.readString();
        discountPrice = in.readString();
        quantity = in.readInt();
        priceDesc = in.readString();
        moreDesc = in.readString();
        appUrl = in.readString();
        webUrl = in.readString();
        // Gives null if a null list was written.
        imgList = in.createStringArrayList();
        bigCard = in.readInt();
        hotIconUrl = in.readString();
        pType = in.readInt();
        position = in.readInt();
        domanInShopify = in.readString();
        appidInShopify = in.readString();
        apikeyInShopify = in.readString();
        realShopifyId = in.readString();
        normal_button = in.readString();
        music_button = in.readString();
        shopify_button = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(productThumbnailImg);
        dest.writeString(productImgUrl);
        dest.writeString(title);
        dest.writeString(price);
        dest.writeString(discountPrice);
        dest.writeInt(quantity);
        dest.writeString(priceDesc);
        dest.writeString(moreDesc);
        dest.writeString(appUrl);
        dest.writeString(webUrl);
        dest.writeStringList(imgList);
        dest.writeInt(bigCard);
        dest.writeString(hotIconUrl);
        dest.writeInt(pType);
        dest.writeInt(position);
        dest.writeString(domanInShopify);
        dest.writeString(appidInShopify);
        dest.writeString(apikeyInShopify);
        dest.writeString(realShopifyId);
        dest.writeString(normal_button);
        dest.writeString(music_button);
        dest.writeString(shopify_button);
    }

    public static final Creator<ShopProduct> CREATOR = new Creator<ShopProduct>() {
        @Override
        public ShopProduct createFromParcel(Parcel in) {
            return new ShopProduct(in);
        }

        @Override
        public ShopProduct[] newArray(int size) {
            return new ShopProduct[size];
        }
    };

    public ShopProduct(JSONObject object) {
        // A null object leaves the defaults: pType 0, which matches no case, and showInHomePage
        // false.
        if (object == null) {
            return;
        }
        // An unknown p_type falls to the default case, so only pType is set.
        pType = object.optInt("p_type");
        switch (pType) {
            case ShopInfo.SHOP_TYPE_SHOPIFY:
                // Keeps only the digits of the id, so "sp-123" becomes "123".
                id = Pattern.compile("[^0-9]").matcher(object.optString("p_shopify_id")).replaceAll("").trim();
                position = object.optInt("p_order");
                // This is the id that ShopHelper.fetchImageUrl matches and parses as a long.
                realShopifyId = object.optString("p_shopify_pid");
                isHomePage = object.optInt("p_shopify_homepage");
                productThumbnailImg = object.optString("p_shopify_smpic");
                domanInShopify = object.optString("p_shopify_domain");
                apikeyInShopify = object.optString("p_shopify_apikey");
                appidInShopify = object.optString("p_shopify_appid");
                hotIconUrl = object.optString("p_shopify_hot");
                bigCard = object.optInt("p_shopify_bigcard");
                shopify_button = object.optString("p_shopify_button");
                break;
            case ShopInfo.SHOP_TYPE_NORMAL:
                id = Pattern.compile("[^0-9]").matcher(object.optString("p_nomal_id")).replaceAll("").trim();
                // A normal product with no p_order gets -1, so it sorts before the others; Shopify
                // and music products default to 0.
                position = object.optInt("p_order", -1);
                title = object.optString("p_nomal_name");
                quantity = object.optInt("p_nomal_num");
                price = object.optString("p_nomal_oldprice");
                discountPrice = object.optString("p_nomal_nowprice");
                isHomePage = object.optInt("p_nomal_homepage");
                appUrl = object.optString("p_nomal_android");
                webUrl = object.optString("p_nomal_web");
                moreDesc = object.optString("p_nomal_remark");
                productThumbnailImg = object.optString("p_nomal_smpic");
                productImgUrl = object.optString("p_nomal_pic");
                // The main picture is always added first, even when optString gives an empty
                // string for a missing key.
                imgList.add(productImgUrl);
                userWordInNormal = object.optString("p_nomal_userword");
                JSONArray normalUserPic = object.optJSONArray("p_nomal_userpic");
                // When the main picture is empty, the user pictures follow that empty entry, so ""
                // with ["b"] gives ["", "b"]. With a main picture and no user pictures, it is
                // added a second time, so "a" gives ["a", "a"]. Otherwise the user pictures are
                // appended, so "a" with ["b", "c"] gives ["a", "b", "c"].
                if (TextUtils.isEmpty(productImgUrl)) {
                    if (normalUserPic != null && normalUserPic.length() > 0) {
                        for (int i = 0; i < normalUserPic.length(); i++) {
                            String userPic = normalUserPic.optString(i);
                            imgList.add(userPic);
                        }
                    }
                } else {
                    if (normalUserPic == null || normalUserPic.length() == 0) {
                        imgList.add(productImgUrl);
                    } else {
                        for (int i = 0; i < normalUserPic.length(); i++) {
                            String userPic = normalUserPic.optString(i);
                            imgList.add(userPic);
                        }
                    }
                }
                hotIconUrl = object.optString("p_nomal_hot");
                bigCard = object.optInt("p_nomal_bigcard");
                normal_button = object.optString("p_nomal_button");
                break;
            // Music entries set no quantity, web URL or thumbnail and add nothing to imgList.
            case ShopInfo.SHOP_TYPE_MUSIC:
                id = Pattern.compile("[^0-9]").matcher(object.optString("p_music_id")).replaceAll("").trim();
                position = object.optInt("p_order");
                title = object.optString("p_music_name");
                price = object.optString("p_music_oldprice");
                discountPrice = object.optString("p_music_nowprice");
                isHomePage = object.optInt("p_music_homepage");
                appUrl = object.optString("p_music_android");
                moreDesc = object.optString("p_music_remark");
                productImgUrl = object.optString("p_music_pic");
                hotIconUrl = object.optString("p_music_hot");
                bigCard = object.optInt("p_music_bigcard");
                music_button = object.optString("p_music_button");
                break;
            default:
                break;
        }
        // Only the value 1 makes showInHomePage true; any other value leaves it false.
        if (isHomePage == 0) {
            showInHomePage = false;
        }
        if (isHomePage == 1) {
            showInHomePage = true;
        }
    }

}
