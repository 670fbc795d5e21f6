// Stand-in for the Zalo SDK (com.ralravel.zalo.zalosdk, vendor SDK not served by any registry; the first commit holds a few
// of its files and calls the rest under shrunk member names): the web login screen; its login fragments ask the
// host for dialogs whose buttons report through OnDialogClickListener.
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Activity;

public class WebLoginActivity extends Activity {
    public interface OnDialogClickListener {
        void onConfirm();
    }
}
