package com.cmcm.user.login.presenter.instagram;

/**
 * Instagram sign-in helpers.
 */
public class InstagramUtil {

    /** Told when the Instagram sign-in dialog opens and closes. */
    public interface OnDialogStateListener {
        void onDialogShow();

        void onDialogDismiss();
    }
}
