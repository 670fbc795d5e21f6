/*
 * Reduces a service result to a boolean: code 1 calls onFlag(true), and any other code calls
 * onFlag(false). Nothing happens without a callback, and the bundle is never read, so a null
 * bundle is harmless.
 */
package com.cmcm.letter.data;

import android.os.Bundle;
import android.os.ResultReceiver;

public class FlagResultReceiver extends ResultReceiver {

    final DataController controller;
    final DataController.DataControllCb callback;

    public FlagResultReceiver(DataController controller, DataController.DataControllCb callback) {
        super(null);
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        if (resultCode == 1) {
            if (callback != null) {
                callback.onFlag(true);
            }
        } else {
            if (callback != null) {
                callback.onFlag(false);
            }
        }
    }
}
