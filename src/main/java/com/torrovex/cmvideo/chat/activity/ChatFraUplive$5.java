/*
 * Reacts to a screenshot only while captureSharePending is set. It builds the capture share
 * dialog, loads the image at the given path with the dialog's photo radius on an IO thread, and
 * hands the result to the dialog's success or error handler on the main thread. The flag is then
 * cleared, so later screenshots are ignored until it is set again, and one share event is
 * reported.
 */
package com.torrovex.cmvideo.chat.activity;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shorts.R;
import com.torrovex.cmvideo.chat.util.CaptureShare;
import com.torrovex.cmvideo.chat.view.CaptureShareDialog;
import com.torrovex.cmvideo.chat.view.CaptureShareDialog$1;
import com.torrovex.cmvideo.chat.view.CaptureShareDialog$2;
import com.torrovex.cmvideo.chat.view.CaptureShareDialog$3;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

 final class ChatFraUplive$5 implements CaptureShare.ScreenShotListener {
    final ChatFraUplive fragment;

    ChatFraUplive$5(ChatFraUplive chatFraUplive) {
        this.fragment = chatFraUplive;
    }

    @Override
    public final void onScreenShot(String path) {
        if (this.fragment.captureSharePending) {
            this.fragment.createCaptureShareDialog();
            CaptureShareDialog captureShareDialog = this.fragment.captureShareDialog;
            float radius = captureShareDialog.activity.getResources().getDimension(R.dimen.photo_radius);
            // subscribe returns at once, so the flag below is cleared before the image work
            // finishes.
            Observable.just(path).map(new CaptureShareDialog$3(captureShareDialog, radius)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CaptureShareDialog$1(captureShareDialog), new CaptureShareDialog$2(captureShareDialog));
            this.fragment.captureSharePending = false;
            new BaseTracerImpl("shorts_share_screenshot").put("kid", 1).report();
        }
    }
}
