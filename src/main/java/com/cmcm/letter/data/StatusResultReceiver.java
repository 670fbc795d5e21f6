/*
 * Forwards the boolean under result_data to onStatus, whatever the result code.
 */
package com.cmcm.letter.data;

import android.os.Bundle;
import android.os.ResultReceiver;

public class StatusResultReceiver extends ResultReceiver {

    final DataController controller;
    final DataController.DataControllCb callback;

    public StatusResultReceiver(DataController controller, DataController.DataControllCb callback) {
        super(null);
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // A null bundle calls nothing, and a bundle without the key gives false, the Bundle
        // default.
        if (resultData != null) {
            boolean ret = resultData.getBoolean("result_data");
            if (callback != null) {
                callback.onStatus(ret);
            }
        }
    }
}
