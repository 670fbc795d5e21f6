/*
 * Logs the error it receives as text under the CaptureShareDialog tag. The argument is cast to
 * Throwable.
 */
package com.torrovex.cmvideo.chat.view;

import com.ralviria.recordlib.service.util.LogHelper;

import rx.functions.Action1;

public final class CaptureShareDialog$2 implements Action1 {
    final CaptureShareDialog dialog;

    public CaptureShareDialog$2(CaptureShareDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void call(Object error) {
        LogHelper.d("CaptureShareDialog", ((Throwable)error).toString());
    }
}
