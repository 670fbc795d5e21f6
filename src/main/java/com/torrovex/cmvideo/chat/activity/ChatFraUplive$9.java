/*
 * Danmaku payment callbacks, each doing its UI work through MainThreadHandler.post so it runs on
 * the main thread. Success marks the message as the user's own and publishes it on the default
 * EventBus before clearing the input. A failed payment shows a no-money toast and opens a recharge
 * path, and a finished callback clears the input and shows a send-failure toast.
 */
package com.torrovex.cmvideo.chat.activity;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.RechargActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.ad.view.dialog.RechargeDialog;
import com.cmcm.util.CloudConfigDefine;
import com.torrovex.cmvideo.chat.DanmakuManager;
import com.torrovex.cmvideo.chat.msgcontent.DanmakuMsgContent;
import com.torrovex.cmvideo.chat.util.CustomToast;

import de.greenrobot.event.EventBus;

final class ChatFraUplive$9 implements DanmakuManager.IDanmakuPayCallback {
    final ChatFraUplive fragment;

    ChatFraUplive$9(ChatFraUplive chatFraUplive) {
        this.fragment = chatFraUplive;
    }

    @Override
    public final void onPaySuccess(DanmakuMsgContent danmaku) {
        danmaku.setIsMine(true);
        // setIsMine is called before posting so subscribers receive the message already marked as
        // the user's own.
        EventBus.getDefault().post(danmaku);
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                fragment.msgInputFragment.setInputText("");
            }
        });
    }

    @Override
    public final void onPayFailed() {
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (fragment.isActivityAlive()) {
                    CustomToast.show(fragment.getActivity(), fragment.getString(R.string.danmaku_no_money), 1000);
                    // A cloud config value of 1 picks the recharge dialog; any other value opens
                    // the recharge activity.
                    if (CloudConfigDefine.getLiveRechargePage() == 1) {
                        fragment.rechargeDialog = new RechargeDialog(fragment.getActivity(), fragment.vid, false);
                        fragment.rechargeDialog.show2();
                        return;
                    }
                    RechargActivity.startRechargeActivity(fragment.getActivity(), -1, 2);
                }
            }
        });
    }

    @Override
    public final void onPayFinished() {
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                fragment.msgInputFragment.setInputText("");
                // The input is cleared even when the activity is gone, but the toast needs a live
                // activity.
                if (fragment.isActivityAlive()) {
                    CustomToast.show(fragment.getActivity(), fragment.getString(R.string.danmaku_send_failure), 1000);
                }
            }
        });
    }
}
