package com.cmcm.user.checkin.view.dialog;

import android.content.Context;

public class GiftDialog extends CheckInBaseDialog {

    /**
     * Protected, and hands the context up to CheckInBaseDialog.
     */
    protected GiftDialog(Context context) {
        super(context);
    }
}
