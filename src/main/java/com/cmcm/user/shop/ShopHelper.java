/*
 * Finds the image URL and title of one Shopify product for a user. It posts a "homepage" shop
 * request, parses the reply into ShopInfo and scans for Shopify-type products whose realShopifyId
 * equals the given id. For each match it builds a Shopify BuyClient from that product's domain,
 * api key and app id, fetches the product, and hands a map of URL and name to the callback with
 * code 1 or 2. fillProduct copies the fields of a fetched Shopify Product into a ShopProduct.
 */
package com.cmcm.user.shop;

import android.text.Html;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AsyncActionCallback;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Image;
import com.shopify.buy.model.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ShopHelper {
	public static String URL_KEY = "url";
	public static String PRODUCT_NAME_KEY = "productName";

	/**
	 * The map passed back always holds both URL_KEY and PRODUCT_NAME_KEY; on failure both values
	 * are empty strings.
	 */
	public interface GetImageUrlCallback {
		/**
		 *
		 * @param resultCode
		 *            1 : 获取图片成功,  2 : 获取图片失败
		 */
		void onImageUrlFetched(HashMap<String, String> map,int resultCode);
	}

	public static void fetchImageUrl(final String userId, final String shopifyId, final GetImageUrlCallback callback) {
		final HashMap<String, String> result = new HashMap<String, String>();
		ShopHttpManager.ShopParams params = new ShopHttpManager.ShopParams();
		params.userId = userId;
		params.page = "homepage";
		ShopHttpManager.execute(params, new AsyncActionCallback() {
			@Override
			public void onResult(int code, Object data) {
				// Code 2 is the failure result from ShopHttpMsg.onRawResultContent. In this case,
				// as when there is no product list or no matching id, the callback is never
				// called.
				if (code == 2) {
					return;
				}

				String jsonStr = (String) data;

				ShopInfo info = new ShopInfo(jsonStr);
				if (info.productList == null) {
					return;
				}

				// Every matching product starts its own fetch, so duplicate ids call the callback
				// more than once and share the same result map.
				for (int i = 0; i < info.productList.size(); i++) {
					if (info.productList.get(i).pType == ShopInfo.SHOP_TYPE_SHOPIFY) {
						if (TextUtils.equals(info.productList.get(i).realShopifyId, shopifyId)) {

							final ShopProduct product = info.productList.get(i);
							BuyClientBuilder builder = new BuyClientBuilder();

							// The client allows up to 3 retries that start 200 ms apart and grow
							// by a factor of 1.5.
							BuyClient buyClient = builder
									.shopDomain(product.domanInShopify)
									.apiKey(product.apikeyInShopify)
									.appId(product.appidInShopify)
									.applicationName(BloodEyeApplication.getInstance().getPackageName())
									.networkRequestRetryPolicy(3, TimeUnit.MILLISECONDS.toMillis(200L), 1.5f)
									.build();

							// shopifyId must parse as a long; otherwise parseLong throws inside
							// this network callback.
							buyClient.getProduct(Long.valueOf(Long.parseLong(shopifyId)), new Callback<Product>() {
								@Override
								public void success(Product shopifyProduct) {
									// A null product is reported like a failure, with code 2 and
									// empty strings.
									if (shopifyProduct == null) {
										result.put(URL_KEY, "");
										result.put(PRODUCT_NAME_KEY, "");
										callback.onImageUrlFetched(result, 2);
									} else {
										result.put(URL_KEY, shopifyProduct.getFirstImageUrl());
										result.put(PRODUCT_NAME_KEY, shopifyProduct.getTitle());
										callback.onImageUrlFetched(result, 1);
									}
								}

								@Override
								public void failure(BuyClientError error) {
									result.put(URL_KEY, "");
									result.put(PRODUCT_NAME_KEY, "");
									callback.onImageUrlFetched(result, 2);
								}
							});
						}
					}
				}
			}
		});
	}

	/**
	 * imgList is replaced by a new list, so repeated fills do not stack images. productImgUrl
	 * changes only when Shopify gives a non-empty first image.
	 */
	public static ShopProduct fillProduct(Product shopifyProduct, ShopProduct product) {
		product.imgList = new ArrayList<String>();
		if (!TextUtils.isEmpty(shopifyProduct.getFirstImageUrl())) {
			product.productImgUrl = shopifyProduct.getFirstImageUrl();
		}
		product.title = shopifyProduct.getTitle();
		// The minimum variant price becomes the displayed discount price, and the first variant's
		// compare-at price becomes the original price.
		product.discountPrice = shopifyProduct.getMinimumPrice();
		if (shopifyProduct.getVariants() != null && shopifyProduct.getVariants().size() > 0) {
			product.price = shopifyProduct.getVariants().get(0).getCompareAtPrice();
		}
		product.shopifyProduct = shopifyProduct;
		// The HTML body is turned into plain text for the description.
		product.moreDesc = Html.fromHtml(shopifyProduct.getBodyHtml()).toString();
		final List<Image> images = shopifyProduct.getImages();
		if (images != null && images.size() > 0) {
			List<String> srcList = new ArrayList<String>();
			for (Image image : images) {
				srcList.add(image.getSrc());
			}
			product.imgList.addAll(srcList);
		}
		// The id becomes the numeric Shopify product id as a string.
		product.id = String.valueOf(shopifyProduct.getProductId());
		return product;
	}
}
