/*
 * Shows a guide dialog for the match feature only when this instance can take the exclusive lock
 * from its base class. showDialog takes the lock, shows the dialog once and reports a show event
 * with the user id. onDismiss returns the lock, stops the animation and GIF, and notifies
 * dismissListener. release also dismisses a dialog that is still showing.
 */
package com.cmcm.match.view;

import android.animation.AnimatorSet;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.view.GifRoundImageView;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;

/**
 * 连麦直播的引导对话框
 */
public class MatchEntranceDialog extends ExclusiveDialogBaseManager implements DialogInterface.OnDismissListener {

    private Dialog dialog;

    public String tag;

    private AnimatorSet animatorSet;

    public TextView textView;

    private GifRoundImageView gifImageView;

    public interface DismissListener {
        void onDismissed();
    }

    public DismissListener dismissListener;

    /**
     * show the entrance dialog
     */
    public final void showDialog() {
        // With no lock, or when another holder has it, nothing is shown and no event is reported.
        if (lock != null && lock.tryLock(this)) {
            if (!dialog.isShowing()) {
                dialog.show();
                new BaseTracerImpl("shorts_matchlive_show").putString("userid2", AccountManager.getInstance().getUid()).report();
            }
        }
    }

    @Override
    public final void release() {
        super.release();
        // The dialog is dismissed and dropped only while it is showing; a hidden one keeps its
        // reference.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialogInterface) {
        if (lock != null) {
            lock.unlock(this);
        }
        if (animatorSet != null) {
            animatorSet.cancel();
            // cancel stops the running animators, and end then moves any left to their final
            // values.
            animatorSet.end();
            animatorSet = null;
        }
        if (gifImageView != null) {
            gifImageView.stopGif();
            gifImageView.setAnimationRunCallback(1, null);
            gifImageView = null;
        }
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    protected MatchEntranceDialog() {
        super(null);
    }

}
