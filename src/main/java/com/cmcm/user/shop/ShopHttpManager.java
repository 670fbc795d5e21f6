/*
 * Sends the shop request. execute wraps the caller's ShopParams in a ShopHttpMsg and queues it on
 * HttpManager. The message copies the user id and page, adds the current session token, and posts
 * the three fields as a form body to SHOP_URL. The raw reply is accepted only when its JSON "code"
 * is 0. It is then stored as the result object with result 1; anything else gives 2.
 */
package com.cmcm.user.shop;

import com.cm.common.http.HttpManager;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopHttpManager {

	/**
	 * 请求参数
	 */
	public static class ShopParams {
		public String userId;
		public String token;
		public String page;
	}

	/**
	 * 发送网络请求
	 *
	 * @param params
	 *            封装的请求信息
	 * @param callback
	 *            后台回调
	 */
	public static void execute(ShopParams params, AsyncActionCallback callback) {
		ShopHttpMsg msg = new ShopHttpMsg(params, callback);
		HttpManager.getInstance().add(msg);
	}

	static final class ShopHttpMsg extends SessionManager.BaseSessionHttpMsg2 {
		/**
		 * Stays null when params or callback was null; in that case build is skipped as well.
		 */
		private ShopHttpManager.ShopParams params = null;

		ShopHttpMsg(ShopHttpManager.ShopParams params, AsyncActionCallback callback) {
			super(false);
			if (params == null) {
				return;
			}
			if (callback == null) {
				return;
			}

			this.params = new ShopHttpManager.ShopParams();
			this.params.userId = params.userId;
			// The token always comes from the session at construction time, and the caller's token
			// field is ignored.
			this.params.token = SessionManager.getInstance().getToken();
			this.params.page = params.page;
			setCallback(callback);
			build();
		}

		@Override
		public String getBaseUrl() {
			return ServerAddressUtils.SHOP_URL;
		}

		@Override
		public int onRawResultContent(String content) {
			try {
				JSONObject json = new JSONObject(content);
				// optInt gives 0 when "code" is absent, so a JSON object without a code counts as
				// success.
				int code = json.optInt("code");
				if (code == 0) {
					setResultObject(content);
					return 1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Reached for any non-zero code or any reply that is not valid JSON.
			return 2;
		}

		@Override
		public Map<String, String> getGetTextParam() {
			// No query parameters; all fields travel in the POST body.
			return null;
		}

		@Override
		public String getPostTextParam() {
			Map<String, String> valuePairs = new HashMap<String, String>();
			// String.valueOf turns a null field into the text "null".
			valuePairs.put("userid", String.valueOf(params.userId));
			valuePairs.put("token", String.valueOf(params.token));
			valuePairs.put("page", String.valueOf(params.page));
			return mapToValuesString(valuePairs);
		}

		/**
		 * Joins the entries as key=value pairs separated by "&", without URL-encoding and in
		 * HashMap iteration order, for example "page=homepage&userid=7&token=t".
		 */
		private String mapToValuesString(Map<String, String> valuesMap) {
			StringBuilder tempParams = new StringBuilder();
			Set<String> keys = valuesMap.keySet();
			String value = "";
			for (String key : keys) {
				value = valuesMap.get(key);
				tempParams.append("&");
				tempParams.append(key);
				tempParams.append("=");
				tempParams.append(value);
			}
			// substring(1) drops the leading "&" of the first pair; the map passed here always has
			// three entries.
			String params = tempParams.substring(1).toString();
			return params;
		}
	}
}
