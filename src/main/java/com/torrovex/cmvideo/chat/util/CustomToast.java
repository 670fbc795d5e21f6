/*
 * Shows a single shared Toast and hides it after a caller-chosen number of milliseconds. Each new
 * call replaces the text of the visible toast and restarts the hide timer rather than stacking
 * toasts.
 */
package com.torrovex.cmvideo.chat.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class CustomToast {
    private static Toast toast = null;
    /**
     * Created at class load, so it posts to the looper of the thread that first uses CustomToast.
     */
    private static Handler handler = new Handler();
    private static Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
        }
    };

    /**
     * Skipped for a destroyed or finishing Activity. The toast uses LENGTH_LONG, so duration can
     * shorten its display but not extend it.
     */
    public static void show(Context context, String msg, int duration) {
        if (context instanceof Activity) {
            if (((Activity) context).isDestroyed()) {
                return;
            }
            if (((Activity) context).isFinishing()) {
                return;
            }
        }
        // Cancelling the pending hide first means a repeated call restarts the timer from the new
        // duration.
        handler.removeCallbacks(hideRunnable);
        if (toast != null) {
            toast.setText(msg);
        } else {
            toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        }
        handler.postDelayed(hideRunnable, duration);
        toast.show();
    }

    public static void show(Context context, int resId, int duration) {
        CustomToast.show(context, context.getResources().getString(resId), duration);
    }
}
