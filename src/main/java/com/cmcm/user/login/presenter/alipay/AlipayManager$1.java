/*
 * Dialog click listener holding an AlipayManager; its onClick body has no statements, so a click
 * changes nothing.
 */
package com.cmcm.user.login.presenter.alipay;

import android.content.DialogInterface;

public final class AlipayManager$1 implements DialogInterface.OnClickListener {
    final AlipayManager manager;

    public AlipayManager$1(AlipayManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
