/*
 * Asks the server to place an order for one product, sending product_id and type "1" as query
 * parameters. The reply's "data" object becomes an OrderID. Its productId is copied from this
 * message before it is set as the result object.
 */
package com.torrovex.money.util;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceOrderMessage extends SessionManager.BaseSessionHttpMsg2 {

	/**
	 * 要购买的商品ID
	 */
	private String productId;
	
	/**
	 * build() is called after productId is stored, because the query map reads it.
	 */
	public PlaceOrderMessage(String productId,AsyncActionCallback callback) {
		super(false);
		this.productId = productId;
		setCallback(callback);
		build();
	}

	@Override
	public String getPostTextParam() {
		return null;
	}

	@Override
	public String getBaseUrl() {
		return ServerAddressUtils.placeOrderUrl;
	}

	@Override
	public Map<String, String> getGetTextParam() {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("product_id", productId);
		paramMap.put("type", "1");
		return paramMap;
	}

	@Override
	public int onRawResultContent(String content) {
		
		if(!TextUtils.isEmpty(content)) {
			try {
				JSONObject jobj = new JSONObject(content);
				OrderID order = OrderID.fromJson(jobj.getJSONObject("data"));
				if(null != order) {
					// fromJson leaves productId unset, so it is filled here from the request.
					order.productId = productId;
					setResultObject(order);
					return 1;
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		// Reached on an empty body, a JSON error, or a "data" object missing order_id or
		// transaction_id.
		return 2;
	}

}
