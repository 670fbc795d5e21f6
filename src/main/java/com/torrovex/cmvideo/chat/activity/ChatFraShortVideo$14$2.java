/*
 * Runs on the main thread when the async action fails: it shows a short connection-error toast
 * using the application context, then closes the more dialog if one exists.
 */
package com.torrovex.cmvideo.chat.activity;

import android.widget.Toast;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;

final class ChatFraShortVideo$14$2 implements Runnable {
    final ChatFraShortVideo$14 callback;

    ChatFraShortVideo$14$2(ChatFraShortVideo$14 callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        Toast.makeText(BloodEyeApplication.getInstance(), R.string.tips_connection_error, 0).show();
        if (this.callback.fragment.moreDialog != null) {
            this.callback.fragment.moreDialog.dismiss();
        }
    }
}
