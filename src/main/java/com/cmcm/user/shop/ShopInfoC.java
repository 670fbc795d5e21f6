/*
 * Sends analytics rows to three tables: store detail, store broadcast and single products. Each
 * static method builds a BaseTracerImpl for its table, puts the caller's values plus some fixed
 * zero fields, and reports at once.
 */
package com.cmcm.user.shop;

import com.cm.kinfoc.BaseTracerImpl;

public class ShopInfoC {

	public interface DetailTrace {
	}

	/**
	 * 1. 专用于详情页
	 * table_name : shorts_store_detail
	 */
	public static void traceDetail(int source, long staytime2, int action, String broadcasterId, String liveId2) {
		// staytime and loadingtime are always 0; only staytime2 carries the caller's duration.
		new BaseTracerImpl("shorts_store_detail")
				.putInt("source", source)
				.putLong("staytime", 0L)
				.putLong("staytime2", staytime2)
				.putLong("loadingtime", 0L)
				.putInt("action", action)
				.putString("broadcasterid", broadcasterId)
				.putString("liveid2", liveId2)
				.report();
	}


	public interface ProductTrace {
	}

	/**
	 * 2. table_name : shorts_store_broadcast
	 */
	public static void traceBroadcast(int scource, int trueFalse, int action, int clickTime, int usercount, String broadcasterId, String linveId) {
		// showtime and storetime are always 0. clickTime is written as clicktime, and
		// ShopHandleMgr passes its elapsed seconds there.
		new BaseTracerImpl("shorts_store_broadcast")
				.putInt("source", scource)
				.putInt("truefalse", trueFalse)
				.putInt("action", action)
				.putInt("showtime", 0)
				.putInt("clicktime", clickTime)
				.putInt("storetime", 0)
				.putInt("usercount", usercount)
				.putString("broadcasterid", broadcasterId)
				.putString("liveid2", linveId)
				.report();
	}

	/**
	 * 3. 单品上报参数
	 * table_name : shorts_store_product
	 */
	public static void traceProduct(int source, int action, int cardType,
	                                int productType, int tag, String productId, int position, String broadcaster, String shopifyid) {
		// The shopifyid argument is written to the liveid2 column.
		new BaseTracerImpl("shorts_store_product")
				.putInt("source", source)
				.putInt("action", action)
				.putInt("cardtype", cardType)
				.putInt("producttype", productType)
				.putInt("tag", tag)
				.putString("productid", productId)
				.putInt("position", position)
				.putString("broadcasterid", broadcaster)
				.putString("liveid2", shopifyid)
				.report();
	}
}
