/*
 * Shows a captured screen image in a centered, title-less dialog with share and close buttons. The
 * companion $3 function fills sharePath and capturedBitmap. $1 puts the bitmap into screenImage
 * and shows the dialog only when the exclusive dialog lock accepts it, reaching these
 * package-private fields directly. Every dismissal, whether by button or by touching outside, goes
 * through onDismiss, which frees the lock and drops the bitmap reference. The share button hands
 * sharePath to ShareCallback.onShareRequested.
 */
package com.torrovex.cmvideo.chat.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;

public class CaptureShareDialog implements DialogInterface.OnDismissListener, View.OnClickListener {

    /**
     * 此Activity禁止传递ApplicationContext , 因为内部需要用到Activity
     */
    public Activity activity;
    ExclusiveDialogBaseManager.ExclusiveDialogLock dialogLock;
    Dialog dialog;
    public ShareCallback shareCallback;
    Bitmap capturedBitmap;
    String sharePath;
    ImageView screenImage;
    private View closeButton;
    private TextView shareButton;
    public CaptureShareDialog(final Activity activity, ExclusiveDialogBaseManager.ExclusiveDialogLock lock) {

        this.activity = activity;
        this.dialogLock = lock;

        dialog = new Dialog(activity, 0);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.screen_share_layout);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(this);
        Window window = dialog.getWindow();
        // An empty BitmapDrawable replaces the window's default background.
        window.setBackgroundDrawable(new BitmapDrawable());

        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);

        lp.x = 0;
        lp.y = 0;

        // The window sits centered at offset 0,0 and is sized to its content.
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        screenImage = (ImageView) dialog.findViewById(R.id.screen_img);
        shareButton = (TextView) dialog.findViewById(R.id.share);
        closeButton = dialog.findViewById(R.id.close_share);
        shareButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

    }

    public interface ShareCallback {
        void onShowFallback();
        void onBitmapReleased();
        void onShareRequested(String path);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The lock that $1 took with this object as owner is released here, whatever closed the
        // dialog.
        if (dialogLock != null) {
            dialogLock.unlock(this);
        }
        // Only the reference is dropped, and recycle() is not called here. onBitmapReleased is
        // sent only while a live bitmap is held, so a second dismissal does not repeat it.
        if (capturedBitmap != null && !capturedBitmap.isRecycled()) {
            capturedBitmap = null;
            if (shareCallback != null) {
                shareCallback.onBitmapReleased();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share:
                // onDismiss does not clear sharePath, so it still holds the saved file path when
                // passed on.
                dialog.dismiss();
                if(shareCallback!=null) {
                    shareCallback.onShareRequested(sharePath);
                }
                break;
            case R.id.close_share:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }
}
