/*
 * Receives state changes for one sticker download started from a tap and turns them into view
 * updates posted to the main thread, whatever thread calls the listener. Progress moves the view's
 * bar and a failure marks the item for retry. Readiness marks it usable and reports how long the
 * download took, measured from the start time the tap stored in userLastSendTimes.
 */
package com.torrovex.cmvideo.chat.activity;

import android.text.TextUtils;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cm.show.pages.photo.camera.face.StickerManager;
import com.cmcm.sticker.view.StickersItemView;
import com.cmcm.user.account.AccountManager;

final class ChatFraUplive$15$2 implements StickerManager.StickerDownloadListener {
    final ChatFraUplive$15 parent;
    final StickersItemView view;

    ChatFraUplive$15$2(ChatFraUplive$15 outer, StickersItemView stickersItemView) {
        this.parent = outer;
        this.view = stickersItemView;
    }

    @Override
    public final void onStateChanged(int status, int percentage, String error) {
        // Updates are dropped once the activity is gone or finishing, so a closed screen gets no
        // view work and no report.
        if (this.parent.fragment.getActivity() != null && !this.parent.fragment.getActivity().isFinishing()) {
            // 4 and 0 mean the sticker is ready, 1 reports download progress, anything else is a failure
            if (status != 4 && status != 0) {
                Runnable toMainThreadRunnable;
                if (status == 1) {
                    toMainThreadRunnable = new ChatFraUplive$15$2$2(this, percentage);
                } else {
                    toMainThreadRunnable = new ChatFraUplive$15$2$3(this);
                }
                MainThreadHandler.runOnMainThread(toMainThreadRunnable);
                return;
            }
            MainThreadHandler.runOnMainThread(new ChatFraUplive$15$2$1(this));
            if (this.parent.fragment.userLastSendTimes.get(this.view.getData().stickerId) != null) {
                // This is the time elapsed since the tap: a stored 10000 and a current 12500 give
                // a length of 2500 ms.
                long downloadTime = System.currentTimeMillis() - this.parent.fragment.userLastSendTimes.get(this.view.getData().stickerId).longValue();
                if (this.parent.fragment.videoInfo != null && !TextUtils.isEmpty(this.parent.fragment.videoInfo.videoId)) {
                    // The download field is 1 here and 2 in the report sent when switching
                    // selection, so the two reports can be told apart. parseInt needs a numeric
                    // stickerId and throws NumberFormatException otherwise.
                    new BaseTracerImpl("shorts_sticker_click").put("kid", Integer.parseInt(this.view.getData().stickerId)).put("download", 1).putLong("length", downloadTime).put("userid2", AccountManager.getInstance().getUid()).put("liveid2", this.parent.fragment.videoInfo.videoId).report();
                }
            }
        }
    }
}
