/*
 * Keeps a DataController, a DataControllCb, an id array and a value fixed at 2. Its
 * onReceiveResult runs only the base ResultReceiver behaviour and calls nothing else.
 */
package com.cmcm.letter.data;

import android.os.Bundle;
import android.os.ResultReceiver;

public class StringArrayResultReceiver extends ResultReceiver {

    final DataController controller;
    final DataController.DataControllCb callback;
    final int value;
    final String ids[];

    public StringArrayResultReceiver(DataController controller, DataController.DataControllCb callback, String[] ids) {
        super(null);
        this.controller = controller;
        this.callback = callback;
        this.value = 2;
        this.ids = ids;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
    }
}
