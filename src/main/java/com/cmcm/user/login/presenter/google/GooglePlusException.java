/*
 * A checked exception whose only constructor takes the message text.
 */
package com.cmcm.user.login.presenter.google;

public class GooglePlusException extends Exception {

    public GooglePlusException(String msg) {
        super(msg);
    }
}
