/*
 * Drives gifting for one video: it loads the gift catalogue at construction, sends gifts on
 * request and, after a successful send, asks for the updated ranking. Every server callback is
 * re-posted to the main thread before it touches fields, so giftList is written and read there.
 * Per-send outcomes go through ShortGiftWorkCallBack.onGiftResult. The catalogue being ready (what
 * 1) and the ranking reply (what 3) are posted to the supplied Handler.
 */
package com.cmcm.shortvideo.gift;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.gift.Message.ShortGiftListMessage;
import com.cmcm.shortvideo.gift.Message.ShortGiftTosInfoMessage;
import com.cmcm.shortvideo.gift.Message.ShortSendGiftMessage;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.NetworkUtil;

import java.util.List;

public class ShortGiftWorkManager {

    /**
     * Receives what 1 when giftList is loaded and what 3 with the ranking reply.
     */
    Handler handler;
    // 携带的参数
    private Context context;
    private String videoId;
    private String targetUid;
    // 回调对象
    public ShortGiftWorkCallBack callBack;
    public List<ShortGiftTopBean> topList;
    public List<ShortGiftBean> pendingGifts;
    public List<ShortGiftBean> recentGifts;
    public List<ShortGiftBean> giftList;

    private String feedId;

    public enum TOAST_TYPE_RANK {
        NO_CHANGE,
        UP,
        TO_TOP3,
        TO_TOP1,
        TOP3_NO_CHANGE
    }

    public interface ShortGiftWorkCallBack {
        /**
         * mode 1 means the server answered, and status is then its inner status, with 1 as
         * success. mode 2 means the request failed and status is -1. cnt and position are echoed
         * from sendGift.
         */
        void onGiftResult(int mode, int status, int queue, int cnt, int position);
    }

    /**
     * Asks the video's gift list; once it is in giftList, handler gets what 1.
     */
    public ShortGiftWorkManager(Context context, String videoId, String feedId, String targetUid,
                                ShortGiftWorkCallBack callBack, Handler handler) {
        this.context = context;
        this.videoId = videoId;
        this.feedId = feedId;
        this.targetUid = targetUid;
        this.callBack = callBack;
        this.handler = handler;
        // On failure nothing is stored or signalled, so giftList stays null.
        HttpManager.getInstance().add(new ShortGiftListMessage(videoId, feedId, 1, new AsyncActionCallback() {
            @Override
            public void onResult(final int result, final Object object) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == 1) {
                            giftList = (List<ShortGiftBean>) object;
                            ShortGiftWorkManager.this.handler.sendEmptyMessage(1);
                        }
                    }
                });
            }
        }));
    }

    /**
     * 触发送礼物到server的Message
     */
    public final void sendGift(final String giftId, final int cnt, final boolean useAltUrl, final int position) {
        int toast = 0;
        int duration= 0;
        // Sending to oneself is refused locally with a long toast and no request.
        // getCurrentAccount() must be non-null here.
        if (AccountManager.getInstance().getCurrentAccount().uid.equals(targetUid)){
            // 当前有逻辑会先判断本地所存用户是否为自己，是则直接判断失败，不会发送加减豆
            toast = R.string.short_gift_send_to_self;
            duration = Toast.LENGTH_LONG;
            Toast.makeText(context, toast, duration).show();
            return;
        }
        // Neither early exit invokes callBack.
        if(!NetworkUtil.isNetworkAvailable(context)){
            toast = R.string.no_net_error;
            duration = Toast.LENGTH_SHORT;
            Toast.makeText(context, toast, duration).show();
            return;
        }

        ShortSendGiftMessage sendMsg = new ShortSendGiftMessage(videoId, giftId, feedId, cnt, useAltUrl, new AsyncActionCallback() {
            @Override
            public void onResult(final int result, final Object object) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callBack == null) {
                            return;
                        }
                        // 1 表示请求成功；第三个参数 6 为星星，3 为金币
                        if (result == 1) {
                            ShortSendGiftMessage.ShortSendRes res = (ShortSendGiftMessage.ShortSendRes) object;
                            // A non-1 inner status is passed on as it is, and balances and ranking
                            // are left untouched.
                            if (res.status != 1) {
                                callBack.onGiftResult(1, res.status, useAltUrl
                                        ? 6 : 3, cnt, position);
                            } else if (res.status == 1) {
                                callBack.onGiftResult(1, 1, useAltUrl
                                        ? 6 : 3, cnt, position);
                                if (useAltUrl) {
                                    // remainGold replaces the local star or gold balance only on
                                    // inner status 1.
                                    AccountManager.getInstance().setStar(res.remainGold); //send star
                                } else {
                                    AccountManager.getInstance().setGold(res.remainGold); //send coin
                                }
                                // If giftList has not loaded yet or is empty, the ranking refresh
                                // is skipped.
                                if (callBack == null || giftList == null || giftList.size() <= 0) {
                                    return;
                                }
                                // 再发一次getTopInfo请求
                                String outGiftId = "";// 取类型为3的礼物id
                                for (ShortGiftBean giftBean : giftList) {
                                    // The type is parsed as an integer. With no gift of type 3,
                                    // outGiftId stays empty and is still sent.
                                    if (Integer.parseInt(giftBean.type) == 3) {
                                        outGiftId = giftBean.id;
                                        break;
                                    }
                                }
                                ShortGiftTosInfoMessage message = new ShortGiftTosInfoMessage(videoId,
                                        outGiftId, feedId,
                                        new AsyncActionCallback() {
                                            @Override
                                            public void onResult(final int status, final Object payload) {
                                                MainThreadHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // arg1 carries the ranking result code (1 or 2), and
                                                        // obj carries the TopRes, which is built even on
                                                        // failure.
                                                        Message msg = new Message();
                                                        msg.what = 3;
                                                        msg.obj = payload;
                                                        msg.arg1 = status;
                                                        handler.sendMessage(msg);
                                                    }
                                                });
                                            }
                                        });
                                HttpManager.getInstance().add(message);

                            }
                        } else {
                            // Any result other than 1 becomes mode 2 with status -1, whether the
                            // reply was empty, unparsable or not 200.
                            callBack.onGiftResult(2, -1, useAltUrl
                                    ? 6 : 3, cnt, position);
                        }
                    }
                });
            }
        });
        HttpManager.getInstance().add(sendMsg);
    }

}
