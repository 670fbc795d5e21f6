/*
 * Holds only an empty callback interface, with no fields or methods.
 */
package com.cmcm.user.dialog;

public class StarDialog {

    public static interface StarDialogCallBack {
    }
}
