/*
 * Shows the after-recharge dialog only when this manager can take the shared exclusive dialog
 * lock, so it never overlaps other dialogs guarded by the same lock. Whatever closes the dialog,
 * onDismiss gives the lock back. release dismisses a shown dialog and detaches the listener.
 */
package com.cmcm.user.ad.view.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.cmcm.user.ad.presenter.bo.EndAdBO;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;

public class AfterRechargeDialogManager extends ExclusiveDialogBaseManager implements DialogInterface.OnDismissListener{
    private AfterRechargeDialog dialog = null;
    private Context context = null;
    private EndAdBO endAdInfo = null;

    public AfterRechargeDialogManager(ExclusiveDialogLock lock, Context context, EndAdBO endAdInfo) {
        super(lock);
        this.context = context;
        this.endAdInfo = endAdInfo;
    }

    public final void showDialog() {
        if (super.lock == null) {
            return;
        }

        // If another holder owns the lock, nothing is shown and no retry is scheduled.
        if (!super.lock.tryLock(this)) {
            return;
        }

        dialog = new AfterRechargeDialog(this.context, this.endAdInfo);
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public final void release() {
        super.release();
        // dialog stays null until showDialog has taken the lock.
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
