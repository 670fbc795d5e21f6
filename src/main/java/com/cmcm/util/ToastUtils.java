/*
 * Shows short toasts through one shared Toast. It is created from the application context on first
 * use and reused afterwards, so each message replaces the previous text instead of queuing another
 * toast.
 */
package com.cmcm.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.cmcm.BloodEyeApplication;

public class ToastUtils {
    private static Toast toast;

    @SuppressLint({"ShowToast"})
    public static void showToast(final String text) {
        if (toast == null) {
            toast = Toast.makeText(BloodEyeApplication.getInstance(), text, Toast.LENGTH_SHORT);
        }
        toast.setText(text);
        toast.show();
    }

    /**
     * A null activity or empty text shows nothing. Otherwise the toast is posted to the activity's
     * UI thread.
     */
    public static void showToastOnUiThread(Activity activity, final String text) {
        if (activity == null) {
            return;
        }
        if (!TextUtils.isEmpty(text)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ToastUtils.showToast(text);
                }
            });
        }
    }
}
