package com.cmcm.user.login.view.ui;

/**
 * 验证邮箱弹框
 */
public class EmailVerifyDialog extends GeneralDialog {

    /**
     * Protected; passes null to the GeneralDialog superclass.
     */
    protected EmailVerifyDialog() {//NOPMD
        super(null);
    }
}
