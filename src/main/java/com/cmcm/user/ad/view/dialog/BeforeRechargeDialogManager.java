/*
 * Shows the before-recharge dialog only when this manager can take the shared exclusive dialog
 * lock, so it never overlaps other dialogs guarded by that lock. onDismiss returns the lock
 * whatever closes the dialog. release dismisses a shown dialog and detaches the listener.
 */
package com.cmcm.user.ad.view.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;

public class BeforeRechargeDialogManager extends ExclusiveDialogBaseManager implements DialogInterface.OnDismissListener {
    private BeforeRechargeDialog dialog = null;
    private Context context = null;

    private String videoId = "";
    private int source;

    public BeforeRechargeDialogManager(ExclusiveDialogLock lock, Context context, String videoId, int source) {
        super(lock);
        this.context = context;
        this.videoId = videoId;
        this.source = source;
    }

    public final void showDialog() {
        if (super.lock == null) {
            return;
        }

        // If the lock is held elsewhere, the call returns without showing anything or retrying.
        if (!super.lock.tryLock(this)) {
            return;
        }

        // Video id and source are passed through so the dialog can choose its report.
        dialog = new BeforeRechargeDialog(this.context, this.videoId, this.source);
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public final void release() {
        super.release();
        if (dialog != null) {
            dialog.dismiss();
            dialog.setOnDismissListener(null);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (super.lock != null) {
            super.lock.unlock(this);
        }
    }
}
