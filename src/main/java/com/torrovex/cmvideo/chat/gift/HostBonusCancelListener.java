/*
 * Click listener for the cancel button: it calls onCancel on the dialog's listener first, then
 * dismisses the dialog.
 */
package com.torrovex.cmvideo.chat.gift;

import android.view.View;

public final class HostBonusCancelListener implements View.OnClickListener {
    final HostBonusDialog dialog;

    public HostBonusCancelListener(HostBonusDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.listener.onCancel();
        this.dialog.dialog.dismiss();
    }
}
