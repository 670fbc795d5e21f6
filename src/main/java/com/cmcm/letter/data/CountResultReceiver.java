/*
 * Delivers a count from the service to DataControllCb.onCount when the result code is 1. Any other
 * code calls nothing.
 */
package com.cmcm.letter.data;

import android.os.Bundle;
import android.os.ResultReceiver;

public class CountResultReceiver extends ResultReceiver {

    final DataController controller;
    final DataController.DataControllCb callback;

    public CountResultReceiver(DataController controller, DataController.DataControllCb callback) {
        super(null);
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // The count comes from result_data and the table from request_param, so a bundle holding 5
        // and 3 gives onCount(5, 3). The bundle must be non-null when the code is 1.
        if (resultCode == 1) {
            int number = resultData.getInt("result_data");
            int table = resultData.getInt("request_param");
            int followType = resultData.getInt("request_follow");
            if (callback != null) {
                callback.onCount(number, table);
            }
        }
    }
}
