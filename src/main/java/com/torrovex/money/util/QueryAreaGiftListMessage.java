/*
 * Fetches the gift list for one video from giftHost + "/gift/lists", sending vid and ptver "8" as
 * query parameters. The result object is a Result holding each gift that Gift.fromJson accepts,
 * plus the top-level bs_gold and countryCode.
 */
package com.torrovex.money.util;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryAreaGiftListMessage extends SessionManager.BaseSessionHttpMsg2 {

	private String videoId;

	/**
	 * build() runs after videoId is stored, because the query map reads it.
	 */
	public QueryAreaGiftListMessage(String vid, AsyncActionCallback callback) {
		super(false);
		videoId = vid;
		setCallback(callback);
		build();
	}

	@Override
	public String getBaseUrl() {
		String path = ServerAddressUtils.giftHost;
		return path + "/gift/lists";
	}

	@Override
	public Map<String, String> getGetTextParam() {
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("vid", videoId);
		paramMap.put("ptver", "8");
		return paramMap;
	}

	@Override
	public String getPostTextParam() {
		return null;
	}

	@Override
	public int onRawResultContent(String content) {
		if (!TextUtils.isEmpty(content)) {
			try {
				JSONObject json = new JSONObject(content);
				Result result = new Result();
				result.gifts = new ArrayList<Gift>();
				result.bsGold = 0;
				// bs_gold sits at the top level beside "data", not inside it; a missing key gives
				// 0.
				result.bsGold = json.optInt("bs_gold", 0);
                result.countryCode = json.optString("countryCode");
				// getJSONArray throws when "data" is absent or is not an array, so the whole reply
				// returns 2.
				JSONArray array = json.getJSONArray("data");
				if (null != array) {
					for (int i = 0; i < array.length(); i++) {
						Gift gift = Gift.fromJson(array.getJSONObject(i));
						// Entries that Gift.fromJson turns into null are skipped. An empty array
						// still returns 1, with an empty list.
						if (null != gift) {
							result.gifts.add(gift);
						}
					}
				}
				setResultObject(result);
				return 1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 2;
	}

	public static class Result {
		public List<Gift> gifts;
		public int bsGold = 0;
        public String countryCode;
	}
}
