/*
 * Parses the shop reply into fields. The top-level "data" holds the user id, a "shopinfo" object
 * with cover, title, description, icon and entry text, and a "product" array. Each product entry
 * becomes a ShopProduct, and the list is then ordered by ascending position. The class is also
 * Parcelable, and the parcel constructor must read the fields in the same order that writeToParcel
 * writes them.
 */
package com.cmcm.user.shop;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopInfo implements Parcelable {
	/**
	 * These p_type values select which key set ShopProduct reads.
	 */
	public static final int SHOP_TYPE_NORMAL = 1;
	public static final int SHOP_TYPE_MUSIC = 2;
	public static final int SHOP_TYPE_SHOPIFY = 3;

	public String userId;
	public String coverUrl;
	public String shopIcon;
	public String shopTitle;
	public String desc;
	public String shopEntryDec;
	public String marketUrl;
	public String webUrl;
	public String appId;
	public String appKey;
	public int productNum;
	public List<ShopProduct> productList;

	public ShopInfo(String dataJson) {
		// Null or empty input leaves every field null. A JSONException, for example from a missing
		// "data" or "shopinfo" key, stops parsing and keeps the fields set so far.
		if (TextUtils.isEmpty(dataJson)) {
			return;
		}

		try {
			JSONObject object = new JSONObject(dataJson);
			String data = object.getString("data");
			JSONObject dataObject = new JSONObject(data);
			userId = dataObject.optString("userid");
			String shopInfo = dataObject.getString("shopinfo");
			JSONObject shopJsonobject = new JSONObject(shopInfo);
			coverUrl = shopJsonobject.optString("shop_cover");
			shopTitle = shopJsonobject.optString("shop_title");
			desc = shopJsonobject.optString("shop_desc");
			shopIcon = shopJsonobject.optString("shop_icon");
			shopEntryDec = shopJsonobject.optString("shop_entry_dec");
			JSONArray producrArray = dataObject.optJSONArray("product");
			// productList stays null when the array is missing or empty, which fetchImageUrl
			// checks for.
			if (producrArray != null && producrArray.length() > 0) {
				productList = new ArrayList<ShopProduct>();
				for (int i = 0; i < producrArray.length(); i++) {
					JSONObject productObject = producrArray.optJSONObject(i);
					ShopProduct product = new ShopProduct(productObject);
					productList.add(product);
				}
			}
			sortByPosition(productList);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * marketUrl and webUrl are carried through the parcel, while appId, appKey and productNum are
	 * not.
	 */
	protected ShopInfo(Parcel in) {
		userId = in.readString();
		coverUrl = in.readString();
		shopIcon = in.readString();
		desc = in.readString();
		shopTitle = in.readString();
		shopEntryDec = in.readString();
		marketUrl = in.readString();
		webUrl = in.readString();
		productList = in.createTypedArrayList(ShopProduct.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userId);
		dest.writeString(coverUrl);
		dest.writeString(shopIcon);
		dest.writeString(desc);
		dest.writeString(shopTitle);
		dest.writeString(shopEntryDec);
		dest.writeString(marketUrl);
		dest.writeString(webUrl);
		dest.writeTypedList(productList);
	}

	public static final Creator<ShopInfo> CREATOR = new Creator<ShopInfo>() {
		@Override
		public ShopInfo createFromParcel(Parcel in) {
			return new ShopInfo(in);
		}

		@Override
		public ShopInfo[] newArray(int size) {
			return new ShopInfo[size];
		}
	};


	/**
	 * 从小到大排序
	 * @param productList
	 */
	private void sortByPosition(List<ShopProduct> productList) {
		// Sorts the positions, then takes, for each one, the first remaining product with that
		// position and removes it, so equal positions map to distinct products in their original
		// order. For example, positions [3, 1, 3] give the product at 1, then the first 3, then
		// the second 3.
		if (productList == null) {
			return;
		}
		if (productList.size() <= 0) {
			return;
		}

		int length = productList.size();
		List<ShopProduct> tmpList = new ArrayList<ShopProduct>();
		List<Integer> posList = new ArrayList<Integer>();
		for (int i = 0; i < length; i++) {
			posList.add(productList.get(i).position);
		}
		Collections.sort(posList);
		for (int i = 0; i < posList.size(); i++) {
			for (int j = 0; j < productList.size(); j++) {
				if (productList.get(j).position == posList.get(i)) {
					tmpList.add(productList.get(j));
					productList.remove(j);
					break;
				}
			}
		}
		// The same list object is refilled, so the caller's productList field is reordered in
		// place.
		productList.clear();
		productList.addAll(tmpList);
	}
}
