/*
 * Fetches bonus settings from the query bonus URL, with no POST or GET parameters, and turns an
 * enabled reply into a Gift named with the app's bonus_name string. A Gift result gives code 1; a
 * null one gives code 2.
 */
package com.torrovex.cmvideo.chat.request.param;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.gift.BonusManager;
import com.torrovex.money.util.Gift;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryBonusMessage extends SessionManager.BaseSessionHttpMsg2 {
	@Override
	public int onRawResultContent(String response) {
		Gift gift = parseGift(response);
		setResultObject(gift);
		// A disabled bonus and a parse failure both leave gift null, so both report code 2.
		return gift == null ? 2 : 1;
	}

	private static Gift parseGift(String response) {
		Gift gift = null;
		try {
			JSONObject jsonObject = new JSONObject(response);
			JSONObject data = jsonObject.getJSONObject("data");
			// Only isEnable equal to 1 builds a Gift; 0 or a missing key leaves the gift null
			// without reading anything else.
			int isOpening = data.optInt("isEnable", 0);
			if (isOpening == 1) {
				// When enabled, logo and gold are required; if either is missing, the
				// JSONException is caught and the gift stays null.
				String logo = data.getString("logo");
				int gold = data.getInt("gold");
				gift = new Gift();
				gift.giftId = BonusManager.defaultId;
				// The integer gold is stored as text, e.g. 50 becomes "50".
				gift.gold = String.valueOf(gold);
				gift.giftName = BloodEyeApplication.getInstance()
						.getString(R.string.bonus_name);
				gift.imageUrl = logo;
				gift.animationType = 0;
			}
		} catch (JSONException e) {
		}
		return gift;
	}

	@Override
	public String getPostTextParam() {
		return null;
	}

	@Override
	public String getBaseUrl() {
		return ServerAddressUtils.queryBonusUrl;
	}

	@Override
	public Map<String, String> getGetTextParam() {
		return null;
	}
}
