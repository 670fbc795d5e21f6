/*
 * An exclusive-dialog manager that holds one guide dialog. When the dialog is dismissed, it
 * unlocks the inherited lock for this manager; release dismisses the dialog and detaches its
 * listeners.
 */
package com.cmcm.game.voice.view;

import android.content.DialogInterface;

import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;

public class VoiceGuideDialogManager extends ExclusiveDialogBaseManager implements DialogInterface.OnDismissListener,
        VoiceGuideDialog.OnVoteClickListener {

    private VoiceGuideDialog dialog;
    public interface OnVoteClickListener {
    }

    protected VoiceGuideDialogManager() {
        super(null);
    }

    @Override
    public final void release() {
        super.release();
        if (dialog != null) {
            dialog.dismiss();
            dialog.voteListener = null;
            dialog.setOnDismissListener(null);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // lock is inherited and may be null, in which case nothing is unlocked.
        if (lock != null) {
            lock.unlock(this);
        }
    }

}
