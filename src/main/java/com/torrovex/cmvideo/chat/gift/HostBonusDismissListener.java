/*
 * Dismiss listener for HostBonusDialog that only reads the dialog's listener and calls neither of
 * its methods, so dismissal alone triggers no cancel or confirm.
 */
package com.torrovex.cmvideo.chat.gift;

import android.content.DialogInterface;

public final class HostBonusDismissListener implements DialogInterface.OnDismissListener {
    final HostBonusDialog dialog;

    public HostBonusDismissListener(HostBonusDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        HostBonusDialog.HostBonusInterface unused = this.dialog.listener;
    }
}
