/*
 * Lazily created singleton that fetches gift lists per key through HttpManager and caches them in
 * giftsByKey. queryGifts either serves the cached map or queues a request. The request's callback
 * moves to the main thread, then stores the list and notifies the listener on success, or drops
 * the entry and retries on failure.
 */
package com.cmcm.letter.view.chat;

import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.letter.message.QueryChatGiftListMessage;
import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.money.util.Gift;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatGiftsListManager {
	private String TAG = "ChatGiftsListManager";
	private List<Gift> gifts = null; // 礼物列表
	private String queryKey; // 礼物列表配置的key
	private static ChatGiftsListManager instance;
	Map<String, List<Gift>> giftsByKey = null; // 需要支持多key存储
	private int retryCount = 0;

	public static ChatGiftsListManager getInstance() {
		if (instance == null) {
			synchronized (ChatGiftsListManager.class) {
				if (instance == null) {
					instance = new ChatGiftsListManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 查询所有的礼物列表
	 * 
	 * @param force
	 *            为true时，已有缓存不回调
	 */
	public final void queryGifts(final String key,
			final QueryGiftsListener listener, final boolean force) {

		// Null and empty keys share the "" cache slot.
		final String cacheKey = nullToEmpty(key);

		if (giftsByKey == null || !giftsByKey.containsKey(cacheKey)) {
			QueryChatGiftListMessage message = new QueryChatGiftListMessage(
					key, new AsyncActionCallback() {

						@Override
						public void onResult(final int resultCode,
								final Object data) {
							MainThreadHandler.post(new Runnable() {

								@Override
								public void run() {

									// 1 表示成功
									if (resultCode == 1) {
										QueryChatGiftListMessage.Result result = (QueryChatGiftListMessage.Result) data;
										gifts = result.gifts;
										queryKey = key;
										if (giftsByKey == null) {
											giftsByKey = new LinkedHashMap<String, List<Gift>>();
										}
										giftsByKey.put(cacheKey, gifts);
										if (listener != null) {
											listener.onGiftsLoaded(giftsByKey);
										}
										retryCount = 0;

									} else { 
										// Removing the placeholder lets the recursive call below
										// pass the containsKey check and send a fresh request.
										giftsByKey.remove(cacheKey);
										// retryCount is shared across all keys; after the first
										// attempt plus two retries (three failures) the listener
										// gets null and the count resets to 0.
										if (++retryCount < 3) {
											queryGifts(key, listener, force);
										} else {
											retryCount = 0;
											if (listener != null) {
												listener.onGiftsLoaded(null);
											}
										}
									}
								}
							});
						}

					});

			if (giftsByKey == null) {
				giftsByKey = new LinkedHashMap<String, List<Gift>>();
			}
			// An empty placeholder is stored before sending, so repeat calls while the request is
			// in flight take the cached branch instead of sending again.
			giftsByKey.put(cacheKey, new ArrayList<Gift>());

			HttpManager.getInstance().add(message);

		} else {
			// Without force, the listener gets the whole map, in which this key may still map to
			// the empty placeholder while its request is pending.
			if (force || listener == null) {
				return;
			}
			listener.onGiftsLoaded(giftsByKey);
		}

	}

	public static String nullToEmpty(String src) {
		return TextUtils.isEmpty(src) ? "" : src;
	}

	public interface QueryGiftsListener {
		/**
		 * 礼物列表加载结果
		 * 
		 * @param gifts
		 *            mapKey对应的礼物列表，多次重试失败后为null
		 */
		void onGiftsLoaded(Map<String, List<Gift>> gifts);
	}
}
