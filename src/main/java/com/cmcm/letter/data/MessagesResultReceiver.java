/*
 * Passes the BaseMessage list from result_data to onMessages on code 1, and null for any other
 * code.
 */
package com.cmcm.letter.data;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;

public class MessagesResultReceiver extends ResultReceiver {

    final DataController controller;
    final DataController.DataControllCb callback;

    public MessagesResultReceiver(DataController controller, DataController.DataControllCb callback) {
        super(null);
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        ArrayList<BaseMessage> messages = null;
        if (resultCode == 1) {
            messages = resultData.getParcelableArrayList("result_data");
        }
        // There is no null check here, so the callback given to the constructor must be non-null.
        callback.onMessages(messages);
    }
}
