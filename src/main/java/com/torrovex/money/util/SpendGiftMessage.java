/*
 * Sends gifts to a video by posting to giftSendHost + "/gift/send". The body carries videoid, gid,
 * orderstamp, giftcount and watchsource, plus idscore when WatchSource holds a non-empty idScore.
 * A top-level status of 50004 returns at once with a Result of status 3. Otherwise parseResult
 * maps the "data" object, turning a server status of 1, 0 or anything else into Result status 1, 2
 * or 0.
 */
package com.torrovex.money.util;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.util.WatchSource;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SpendGiftMessage extends SessionManager.BaseSessionHttpMsg2 {

	private String giftId;
	private String videoId;
	private String orderStamp;
	private int giftCount;
	private int watchSource;

	public SpendGiftMessage(String gid, String vid, String orderStamp,
			int count, int source, AsyncActionCallback callback) {
		super(false);
		giftId = gid;
		videoId = vid;
		this.orderStamp = orderStamp;
		giftCount = count;
		watchSource = source;
		setCallback(callback);
		build();
	}

	@Override
	public String getBaseUrl() {
		return ServerAddressUtils.giftSendHost + "/gift/send";
	}

	@Override
	public Map<String, String> getGetTextParam() {
		return null;
	}

	@Override
	public String getPostTextParam() {
		StringBuilder params = new StringBuilder();
		params.append("videoid=" + videoId);
		params.append("&gid=" + giftId);
		params.append("&orderstamp=" + orderStamp);
		params.append("&giftcount=" + giftCount);
		params.append("&watchsource=" + watchSource);

		// This local variable shadows the int field of the same name; the field's value was
		// already appended above.
		WatchSource watchSource = WatchSource.getInstance();
		String idscore = watchSource.idScore;

		if (!TextUtils.isEmpty(idscore)) {
			params.append("&idscore=" + idscore);
		}

		return params.toString();
	}

	@Override
	public int onRawResultContent(String arg0) {
		if (!TextUtils.isEmpty(arg0)) {
			try {
				JSONObject json = new JSONObject(arg0);
				// 50004 is checked before "data" is read, so that reply needs no data object. Its
				// result has status 3 and every other field at zero.
				if (json.getInt("status") == 50004) {
					Result result = new Result();
					result.status = 3;
					setResultObject(result);
					return 1;
				}

				JSONObject data = json.getJSONObject("data");
				if (data != null) {
					Result result = parseResult(data);
					if (null != result) {
						setResultObject(result);
						return 1;
						
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 2;
	}

	private static Result parseResult(JSONObject jsonObject) {
		Result result = null;
		try {
			result = new Result();
			int status = jsonObject.getInt("status");
			// Example: status 1 with remain_gold 90, curLife 5 and pre_gold 100 gives status 1,
			// remainGold 90, currentLife 5 and preGold 100.
			if (status == 1) {
				result.status = 1;
				result.remainGold = jsonObject.getInt("remain_gold");
				result.currentLife = jsonObject.getInt("curLife");
			} else if(status == 0){
				// A server status of 0 maps to 2, and any other value maps to 0. In both cases
				// currentLife is -1 and remainGold stays 0.
				result.status = 2;
				result.currentLife = -1;
			} else {
				result.status = 0;
				result.currentLife = -1;
			}
			// pre_gold is required for every status; when it is missing, parseResult returns null
			// and the reply gives 2.
			result.preGold = jsonObject.getInt("pre_gold");
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * status holds 0, 1, 2 or 3, as set above.
	 */
	public static class Result {
		public int status = 0;
		public int preGold;
		public int remainGold;
		public int currentLife;
	}
}
