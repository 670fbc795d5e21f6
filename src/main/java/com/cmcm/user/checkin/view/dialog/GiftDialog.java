package com.cmcm.user.checkin.view.dialog;

public class GiftDialog extends CheckInBaseDialog {

    /**
     * Protected, and hands null up to CheckInBaseDialog as its argument.
     */
    protected GiftDialog() {
        super(null);
    }
}
