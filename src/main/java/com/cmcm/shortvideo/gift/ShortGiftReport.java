/*
 * Sends short-video gifting analytics events. Each method builds a fresh BaseTracerImpl named by
 * its event key, fills it with string and int fields, and reports it in the same chain. The gift
 * and gift-board events also add the current account's uid as senduid, so they reflect whoever is
 * signed in at the moment of the call. The top-card event carries only the video, the target uid
 * and an action.
 */
package com.cmcm.shortvideo.gift;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.user.account.AccountManager;

/**
 * 短视频送礼统计类
 */
public class ShortGiftReport {

    /**
     * 礼物打赏统计
     */
    public static void reportGift(String kid, String gold, String videoid, int type, int success, String tuid) {
        // The type argument goes out under the key types and tuid under secvuid.
        // ShortGiftViewManager passes type 1 for exType 6 results and 2 for exType 3 results, with
        // success 1, 2, 3 or 4 depending on the result code.
        new BaseTracerImpl("shorts_video_gift")
                .putString("kid", kid)
                .putString("gold", gold)
                .putString("videoid", videoid)
                .putInt("types", type)
                .putInt("success", success)
                .putString("secvuid", tuid)
                .putString("senduid", AccountManager.getInstance().getUid())
                .report();
    }

    /**
     * 礼物板统计
     */
    public static void reportGiftBoard(String kid, String gold, int giftnum, String videoid, int success, String tuid) {
        // Same fields as reportGift, except that giftnum replaces types. It is used only for
        // exType 3 results whose from value is 2.
        new BaseTracerImpl("shorts_video_giftboard")
                .putString("kid", kid)
                .putString("gold", gold)
                .putString("videoid", videoid)
                .putInt("giftnum", giftnum)
                .putInt("success", success)
                .putString("secvuid", tuid)
                .putString("senduid", AccountManager.getInstance().getUid())
                .report();
    }

    /**
     * 礼物榜单卡片统计
     */
    public static void reportTopCard(String videoId, String tuid, int action) {
        // There is no senduid here. The view manager calls this with action 1, and only after a
        // ranking card dialog was created.
        new BaseTracerImpl("shorts_video_topcard")
                .putString("videoid", videoId)
                .putString("tuid", tuid)
                .putInt("action", action)
                .report();
    }
}
