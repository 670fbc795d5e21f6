/*
 * Schedules one delayed "unblocked" notice on the main thread. postUnblockMessage replaces any
 * pending task with a new one. When that task fires, it builds a GlobalForbidMsgContent from the
 * localized unblocked text and the current account's uid and nickname, then posts it on the
 * default EventBus. cancelUnblockMessage drops whatever is still pending.
 */
package com.torrovex.cmvideo.chat.util;

import android.os.Handler;
import android.os.Looper;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.torrovex.cmvideo.chat.msgcontent.GlobalForbidMsgContent;

import de.greenrobot.event.EventBus;

/**
 * 用于延时显示解除禁言成功提示的manager。
 */

public class DelayManager {
    private static DelayManager instance;
    /**
     * Bound to the main looper, so the posted task runs on the UI thread whichever thread
     * schedules it.
     */
    private Handler handler;

    private Runnable pendingTask;

    private DelayManager() {
        if (handler == null) {
            handler = new Handler(Looper
                    .getMainLooper());
        }
    }

    public static DelayManager getInstance() {
        if (instance == null) {
            instance = new DelayManager();
        }
        return instance;
    }

    /**
     * Removing the old task first keeps at most one notice queued from this manager, so only the
     * latest delay counts. The delay is converted to milliseconds, e.g. 5 becomes 5000.
     */
    public final void postUnblockMessage(int delayInSecond) {
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
        }

        pendingTask = new Runnable() {
            @Override
            public final void run() {
                // 显示解除禁言成功的提示
                String unblockedText = BloodEyeApplication.getInstance().getString(R.string.forbid_unblocked);
                String uid = AccountManager.getInstance().getUid();
                String name = AccountManager.getInstance().getCurrentAccount().nickName;
                String url = "";
                GlobalForbidMsgContent unblockMsg = new GlobalForbidMsgContent(0, unblockedText, uid, name, url, 0);
                // 通过EventBus发出提示消息
                EventBus.getDefault().post(unblockMsg);
            }
        };
        handler.postDelayed(pendingTask, delayInSecond * 1000);
    }

    public final void cancelUnblockMessage() {
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
        }
    }
}
