/*
 * Looks up an order on the server using the purchase's transaction id and the current account uid.
 * A status of 404 returns 1 with a null result object. A "data" object holding order_id and status
 * returns 1 with a Result. An empty body, or a missing status or "data", returns 2.
 */
package com.torrovex.money.util;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryUnFinishOrderMessage extends
		SessionManager.BaseSessionHttpMsg2 {

	private Purchase purchase;

	public QueryUnFinishOrderMessage(Purchase purchase,
			final AsyncActionCallback callback) {
		super(false);
		this.purchase = purchase;
		setCallback(callback);
		// Applied before build(), together with the callback. onRawResultContent reads the status
		// itself, including 404.
		setNeedCheckStatus(false);
		build();
	}

	@Override
	public String getPostTextParam() {
		StringBuilder sb = new StringBuilder();

		// Returns an empty string as the body, where the other messages return null.
		return sb.toString();
	}

	@Override
	public String getBaseUrl() {
		return ServerAddressUtils.queryUnfinishedOrderUrl;
	}

	@Override
	public Map<String, String> getGetTextParam() {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		// purchase must not be null, or this line throws NullPointerException.
		paramMap.put("transaction_id", purchase.transactionId);
		paramMap.put("uid", AccountManager.getInstance().getUid());
		return paramMap;
	}

	@Override
	public int onRawResultContent(String arg0) {
		if (!TextUtils.isEmpty(arg0)) {
			try {
				JSONObject jobj = new JSONObject(arg0);
				int status = jobj.getInt("status");
				// A 404 returns 1 with the result object set explicitly to null.
				if (status == 404) {
					setResultObject(null);
					return 1;
				}

				JSONObject data = jobj.getJSONObject("data");
				if (data != null) {
					Result result = parseResult(data);
					if (null != result) {
						setResultObject(result);
						return 1;
					}
				}
				// A "data" object lacking order_id or status also returns 1, with no result object
				// set here.
				return 1;
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return 2;
	}

	/**
	 * Returns null instead of throwing when order_id or status is missing.
	 */
	private static Result parseResult(JSONObject jsonObject) {
		Result result = null;
		try {
			result = new Result();
			result.orderId = jsonObject.getString("order_id");
			result.status = jsonObject.getString("status");
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static class Result {
		public String orderId;
		public String status;
	}

}
