/*
 * Fetches a gift list from giftHost + "/gift/giftToList" with no query parameters and no body. The
 * result object is a Result holding each gift that Gift.fromJson accepts, plus the top-level
 * bs_gold. The class declares no constructor, so no callback is set and build() is not called in
 * this class.
 */
package com.torrovex.money.util;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryGiftListMessage extends SessionManager.BaseSessionHttpMsg2 {

	@Override
	public String getPostTextParam() {
		return null;
	}

	@Override
	public String getBaseUrl() {
		String path = ServerAddressUtils.giftHost;
		return path + "/gift/giftToList";
	}

	@Override
	public Map<String, String> getGetTextParam() {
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
				// A missing bs_gold gives 0; this line overwrites the earlier assignment.
				result.bsGold = json.optInt("bs_gold", 0);
				// A missing or non-array "data" throws, and the method returns 2.
				JSONArray array = json.getJSONArray("data");
				if (null != array) {
					for (int i = 0; i < array.length(); i++) {
						Gift gift = Gift.fromJson(array.getJSONObject(i));
						// Null gifts are skipped, so gifts can hold fewer entries than the array.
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
	}
}
