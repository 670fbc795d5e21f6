/*
 * Posts a gift-by-type request to the Halloween endpoint and parses the gold and life figures from
 * the reply into a Result. As in the info message, build() runs last in the constructor, and
 * onRawResultContent returns 1 only after a Result is stored.
 */
package com.cmcm.game.halloween;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendGiftByTypeMessage extends SessionManager.BaseSessionHttpMsg2 {
	private String videoId;
	private int animateType;

	public SendGiftByTypeMessage(String userId, AsyncActionCallback callback) {
		super(true);
		this.videoId = userId;
		// Every request carries this fixed animate type; no constructor argument changes it.
		this.animateType = 4000;
		setCallback(callback);
		build();
	}

	@Override
	public String getBaseUrl() {
		return ServerAddressUtils.baseUrl + "/halloween/sendGiftByType";
	}

	@Override
	public Map<String, String> getGetTextParam() {
		HashMap<String, String> params = new HashMap();
		params.put("videoid", this.videoId);
		// Concatenating with an empty string sends the int as its decimal text, so 4000 becomes
		// "4000".
		params.put("animateType", "" + this.animateType);
		return params;
	}

	@Override
	public String getPostTextParam() {
		return null;
	}

	@Override
	public int onRawResultContent(String content) {
		// 2 = failure, 1 = success
		int ret = 2;
		Result result = null;
		if (!TextUtils.isEmpty(content)) {
			try {
				JSONObject data = new JSONObject(content)
						.getJSONObject("data");
				if (data != null) {
					result = new Result();
					result.status = data.optInt("status");
					// The gold values use snake_case keys, while leftLife does not. Any missing
					// key reads as 0.
					result.preGold = data.optInt("pre_gold");
					result.remainGold = data
							.optInt("remain_gold");
					result.leftLife = data.optInt("leftLife");
				}
				if (null != result) {
					setResultObject(result);
					ret = 1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public static class Result {
		public int leftLife;

		public int preGold;

		public int remainGold;

		public int status = 0;
	}
}
