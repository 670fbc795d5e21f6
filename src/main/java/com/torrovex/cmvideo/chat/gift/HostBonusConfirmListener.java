/*
 * Click listener for the confirm button: it calls onConfirm on the dialog's listener first, then
 * dismisses the dialog.
 */
package com.torrovex.cmvideo.chat.gift;

import android.view.View;

public final class HostBonusConfirmListener implements View.OnClickListener {
    final HostBonusDialog dialog;

    public HostBonusConfirmListener(HostBonusDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.listener.onConfirm();
        this.dialog.dialog.dismiss();
    }
}
