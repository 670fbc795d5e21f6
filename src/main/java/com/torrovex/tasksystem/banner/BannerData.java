/*
 * Parses a banner JSON response into a list of BannerItemData and exposes its first entry as the
 * default banner. parse returns a non-null BannerData with a non-null list on every path, so
 * callers can iterate the list without a null check.
 */
package com.torrovex.tasksystem.banner;

import android.text.TextUtils;

import com.torrovex.db.Keepbase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * {
 *  "img"    -- 图片地址
 *  "status" -- 广告位状态
 *  "url"    -- 广告跳转的地址 ;内链或外链
 *  "title"  -- 图片tips标签
 *  "order"  -- 排序
 *  "id"     -- 广告位编号ID
 *  "type"   -- 1：外链图片 2：内部图片
 *  "extra"  -- 扩展字段
 * }
 * </pre>
 */
public class BannerData implements Keepbase {
	
	public static final int BANNER_NOT_EXISTED = 2;

	public ArrayList<BannerItemData> data = null;
	
	public BannerData(){
		
	}
	
	/**
	 * Null or empty input gives an empty list. A missing "data" array or a non-object entry throws
	 * JSONException, which is caught here, so entries parsed before the failure stay in the list.
	 */
	public static BannerData parse(String jsonStr) {
		BannerData bannerData = new BannerData();
		bannerData.data = new ArrayList<BannerItemData>();
		
		if (TextUtils.isEmpty(jsonStr)) {
			return bannerData;
		}

		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			
			if (jsonObject == null || jsonArray == null) {
				return bannerData;
			}
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject subJsonObject = jsonArray.getJSONObject(i);
				BannerItemData bannerItemData = new BannerItemData();
				// The item is added before its fields are filled, so each list position matches
				// its index in the JSON array.
				bannerData.data.add(bannerItemData);
				
				if(subJsonObject == null) {
					continue;
				}
				
				// optString yields an empty string for a missing key and turns numbers into text,
				// so "type":1 is stored as "1".
				bannerItemData.id = subJsonObject.optString("id");
				bannerItemData.title = subJsonObject.optString("title");
				bannerItemData.img = subJsonObject.optString("img");
				bannerItemData.url = subJsonObject.optString("url");
				bannerItemData.type = subJsonObject.optString("type");
				bannerItemData.status = subJsonObject.optString("status");
				bannerItemData.order = subJsonObject.optString("order");
				bannerItemData.extra = subJsonObject.optString("extra");
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bannerData;
	}

	/**
	 * Returns null when the list is null or empty. parse always sets the list, so the null case
	 * only arises for an instance built with the public constructor.
	 */
	public BannerItemData getDefaultData() {
		if (data == null) {
			return null;
		}
		
		if (data != null && data.size() > 0) {
			return data.get(0);
		}
		
		return null;
	}
}
