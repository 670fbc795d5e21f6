/*
 * Progress bar type used by the login and loading dialogs; each constructor passes its arguments
 * unchanged to ProgressBar.
 */
package com.cmcm.user.login.view.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinning progress indicator of the login and loading dialogs.
 */
public class LoginProgressBar extends ProgressBar {

    public LoginProgressBar(Context context) {
        super(context);
    }

    public LoginProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
