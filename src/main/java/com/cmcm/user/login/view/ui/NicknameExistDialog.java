package com.cmcm.user.login.view.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * Its only constructor is protected and passes its context to Dialog.
 */
public class NicknameExistDialog extends Dialog {
    protected NicknameExistDialog(Context context) {
        super(context);
    }

    /**
     * This interface declares no methods.
     */
    public interface OnNicknameDialogListener {
    }

}
