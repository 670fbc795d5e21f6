/*
 * Callback for chat events: a received gift message with its count and total gold, and an updated
 * coin balance.
 */
package com.torrovex.cmvideo.chat.activity;

import com.torrovex.cmvideo.chat.msgcontent.GiftMsgContent;
import com.torrovex.money.util.KCoinInfo;

public interface IChatInterface {
	public void onGiftMessage(GiftMsgContent giftMsgContent, String giftCount, String totalGold);

	public void onCoinsUpdated(KCoinInfo kCoinInfo);
}
