/*
 * Holds the order, product and transaction ids of one order. create fills all three. fromJson
 * reads only order_id and transaction_id and leaves productId null for the caller to set.
 */
package com.torrovex.money.util;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderID {
	public String orderId;
	public String productId;
	public String transactionId;
	
	public static OrderID create(String productId,String transId,String orderId){
		OrderID order = null;
		order = new OrderID();
		order.orderId = orderId;
		order.productId = productId;
		order.transactionId = transId;
		return order;
	}
	
	public static OrderID fromJson(JSONObject json) {
		OrderID order = null;
		try {
			order = new OrderID();
			// A missing key throws here, so fromJson returns null instead of a half-filled order.
			order.orderId = json.getString("order_id");
			order.transactionId = json.getString("transaction_id");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return order;
	}
}
