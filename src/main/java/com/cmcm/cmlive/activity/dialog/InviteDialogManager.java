/*
 * Shows an InviteDialog only when a shared exclusive-dialog lock can be taken for this manager,
 * and gives the lock back when the dialog is dismissed. Button codes from the dialog are passed on
 * to the owner's listener.
 */
package com.cmcm.cmlive.activity.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;

public class InviteDialogManager extends ExclusiveDialogBaseManager implements DialogInterface.OnDismissListener, InviteDialog.OnClickBtnListener {
    private InviteDialog dialog;
    private Context context;
    private OnClickBtnListener listener;

    public interface OnClickBtnListener {
        void onDialogBtnClick(int i);
    }

    public InviteDialogManager(ExclusiveDialogLock exclusiveDialogLock, Context context, OnClickBtnListener onClickBtnListener) {
        super(exclusiveDialogLock);
        this.context = context;
        this.listener = onClickBtnListener;
    }

    public final void show() {
        // If there is no lock, or another holder has it, nothing is shown and no dialog is
        // created.
        if (this.lock != null && this.lock.tryLock(this)) {
            this.dialog = InviteDialog.newInstance(this.context);
            this.dialog.setOnDismissListener(this);
            this.dialog.listener = this;
            this.dialog.show();
        }
    }

    public final void dismiss() {
        super.release();
        if (this.dialog != null) {
            this.dialog.dismiss();
            // Detaching the listeners after dismissing keeps later clicks or dismiss callbacks
            // from this dialog from reaching the manager.
            this.dialog.listener = null;
            this.dialog.setOnDismissListener(null);
        }
    }

    @Override
    public final void onClickBtn(int i) {
        if (this.listener != null) {
            this.listener.onDialogBtnClick(i);
        }
    }

    public void onDismiss(DialogInterface dialogInterface) {
        if (this.lock != null) {
            this.lock.unlock(this);
        }
    }
}
