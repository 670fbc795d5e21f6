package com.cmcm.user.login.view.ui;

import android.app.Dialog;

/**
 * Its only constructor is protected and passes a null context to Dialog.
 */
public class NicknameExistDialog extends Dialog {
    protected NicknameExistDialog() {
        super(null);
    }

    /**
     * This interface declares no methods.
     */
    public interface OnNicknameDialogListener {
    }

}
