/*
 * Fetches the purchasable products over HTTP, keeps the result in productInfo and in the
 * AppsFlyerHelper and FacebookHelper singletons, and reports progress to a Handler.
 */
package com.torrovex.cmvideo.chat;

import android.os.Handler;
import android.os.Message;

import com.cm.common.http.HttpManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.AppsFlyerHelper;
import com.cmcm.util.FacebookHelper;
import com.torrovex.money.util.ProductInfo;
import com.torrovex.money.util.QueryCommoditysMessage;

public class LiveRechargeManager {
    public static volatile LiveRechargeManager instance = null;
    public ProductInfo productInfo;

	/**
	 * The handler first gets message 101, sent before the request is queued. It then gets message
	 * 100, carrying the ProductInfo, only when the result code is 1 and the product is non-null.
	 * Any other result sends nothing further.
	 */
	public final void loadProducts(final Handler handler) {
		QueryCommoditysMessage commoditysMsg = new QueryCommoditysMessage(new AsyncActionCallback() {
			@Override
			public void onResult(int code, Object object) {
				if(code == 1) {
					productInfo = (ProductInfo) object;
					if(productInfo != null) {
						AppsFlyerHelper.getInstance().productInfo = productInfo;
						FacebookHelper.getInstance().productInfo = productInfo;
						if(handler != null) {
							Message msg = Message.obtain();
							msg.obj = productInfo;
							msg.what = 100;

							handler.sendMessage(msg);
						}
					}
				}
			}
		}, true);

		if(handler != null) {
			handler.sendEmptyMessage(101);
		}

		HttpManager.getInstance().add(commoditysMsg);
	}
}
