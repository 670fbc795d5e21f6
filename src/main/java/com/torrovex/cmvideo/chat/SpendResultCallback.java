/*
 * Handles the result of a paid-danmaku charge. On status 1 it builds the message with a type
 * chosen in this order: VIP account 5, thanks style 3, manager.mode 2 gives 4, otherwise 1. It
 * then updates the gold balance, hands the message to onPaySuccess and reports op 1. Any other
 * status calls onPayFailed and reports op 2; a step other than 1 or a null result only calls
 * onPayFinished and reports nothing.
 */
package com.torrovex.cmvideo.chat;

import com.cm.kinfoc.BaseTracer;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;
import com.torrovex.cmvideo.chat.gift.GiftsListManager;
import com.torrovex.cmvideo.chat.msgcontent.DanmakuMsgContent;
import com.torrovex.money.util.SpendDanmakuMessage;

/**
 * 付费弹幕扣费结果回调
 */

public final class SpendResultCallback implements AsyncActionCallback {
    final DanmakuManager manager;
    final String userId;
    final String nickname;
    final String logoUrl;
    final String message;
    final DanmakuManager.IDanmakuPayCallback payCallback;

    public SpendResultCallback(DanmakuManager manager, String uid, String uname, String logoUrl, String message, DanmakuManager.IDanmakuPayCallback callback) {
        this.manager = manager;
        this.userId = uid;
        this.nickname = uname;
        this.logoUrl = logoUrl;
        this.message = message;
        this.payCallback = callback;
    }

    @Override
    public void onResult(int step, Object arg) {
        if (step != 1) {
            this.payCallback.onPayFinished();
            return;
        }

        SpendDanmakuMessage.Result result = (SpendDanmakuMessage.Result) arg;
        if (result == null) {
            this.payCallback.onPayFinished();
            return;
        }

        final BaseTracer tracer;
        if (result.status == 1) {
            DanmakuMsgContent content;
            // Gold actually charged: preGold 100 and remainGold 90 give 10. It is stored in the
            // message and in GiftsListManager.limit.
            int diff = result.preGold - result.remainGold;
            if (AccountManager.getInstance().getCurrentAccount().isVip()) {
                // vip danmaku
                content = new DanmakuMsgContent(userId, nickname, logoUrl, message, diff, 5);
            } else if (result.danmakuStyle == 1) {
                // thinks
                content = new DanmakuMsgContent(userId, nickname, logoUrl, message, diff, 3);
                // Remembers that the thanks style was used; the type-1 branch below clears the
                // flag, and the VIP and voice branches leave it unchanged.
                if (!ConfigManager.getInstance().isDanmakuThink()) {
                    ConfigManager.getInstance().setDanmakuThink(true);
                }
            } else if (manager.mode == 2) {
                // voice
                content = new DanmakuMsgContent(userId, nickname, logoUrl, message, diff, 4);
            } else {
                // mine
                content = new DanmakuMsgContent(userId, nickname, logoUrl, message, diff, 1);
                if (ConfigManager.getInstance().isDanmakuThink()) {
                    ConfigManager.getInstance().setDanmakuThink(false);
                }
            }

            GiftsListManager.getInstance().limit = diff;
            AccountManager.getInstance().setGold(result.remainGold);
            this.payCallback.onPaySuccess(content);
            tracer = new BaseTracerImpl("shorts_stream_scrolling").put("op", 1);

        } else {
            this.payCallback.onPayFailed();
            tracer = new BaseTracerImpl("shorts_stream_scrolling").put("op", 2);
        }

        tracer.report();
    }
}
