/*
 * Relays the end of each auto focus pass to a handler as a delayed message carrying the success
 * flag, so the receiver can start the next pass.
 */
package com.cmcm.user.lib_zxing.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

/**
 * Tells the handler set last, 1.5 s after a focus pass ends, that another pass may start.
 */
public final class AutoFocusCallback implements Camera.AutoFocusCallback {

    private static final long AUTOFOCUS_INTERVAL_MS = 1500L;

    private Handler autoFocusHandler;
    private int autoFocusMessage;

    public void setHandler(Handler autoFocusHandler, int autoFocusMessage) {
        this.autoFocusHandler = autoFocusHandler;
        this.autoFocusMessage = autoFocusMessage;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (autoFocusHandler != null) {
            // The success flag rides as the message's obj and the message id as its what.
            Message message = autoFocusHandler.obtainMessage(autoFocusMessage, success);
            autoFocusHandler.sendMessageDelayed(message, AUTOFOCUS_INTERVAL_MS);
            // Cleared after one send, so a later pass reports nothing until setHandler is called
            // again.
            autoFocusHandler = null;
        }
    }
}
