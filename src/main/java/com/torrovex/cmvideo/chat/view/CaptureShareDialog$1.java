/*
 * Runs when the captured bitmap is ready. If the activity is still alive and the dialog's
 * exclusive lock can be taken, the bitmap goes into the preview and the dialog is shown. If the
 * lock is refused or missing, the share callback's onShowFallback is called instead. In both cases
 * a centered capture-saved toast follows.
 */
package com.torrovex.cmvideo.chat.view;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.Toast;

import com.cmcm.shorts.R;

import rx.functions.Action1;

public final class CaptureShareDialog$1 implements Action1 {

    final CaptureShareDialog dialog;

    public CaptureShareDialog$1(CaptureShareDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void call(Object result) {
        Bitmap bitmap = (Bitmap)result;
        // A null activity, or one that is destroyed or finishing, ends the call with neither
        // dialog nor toast.
        if (dialog.activity != null) {
            if (dialog.activity.isDestroyed())
                return;
            if (dialog.activity.isFinishing())
                return;
            boolean flag;
            // tryLock is given the dialog object itself as owner, matching the unlock(this) in
            // onDismiss.
            if (dialog.dialogLock != null && dialog.dialogLock.tryLock(dialog))
                flag = true;
            else
                flag = false;
            if (flag) {
                dialog.screenImage.setImageBitmap(bitmap);
                dialog.dialog.show();
            } else if (dialog.shareCallback != null) {
                dialog.shareCallback.onShowFallback();
            }
            Toast toast = Toast.makeText(dialog.activity, dialog.activity.getString(R.string.capture_saved), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
