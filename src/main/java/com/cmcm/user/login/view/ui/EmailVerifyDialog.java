package com.cmcm.user.login.view.ui;

import android.content.Context;

/**
 * 验证邮箱弹框
 */
public class EmailVerifyDialog extends GeneralDialog {

    /**
     * Protected; passes its context to the GeneralDialog superclass.
     */
    protected EmailVerifyDialog(Context context) {//NOPMD
        super(context);
    }
}
