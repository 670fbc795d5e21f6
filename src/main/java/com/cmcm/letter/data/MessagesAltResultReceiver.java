/*
 * Passes a BaseMessage list to onMessagesAlt: the list from result_data on code 1, or null
 * otherwise. Nothing is called while the callback field is null, which is its starting value.
 */
package com.cmcm.letter.data;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.ArrayList;

class MessagesAltResultReceiver extends ResultReceiver {
    DataController.DataControllCb callback;

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        ArrayList<BaseMessage> messages = null;
        if (resultCode == 1) {
            messages = resultData.getParcelableArrayList("result_data");
            if (callback == null)
                return;
        }
        if (callback != null)
            callback.onMessagesAlt(messages);
    }

    protected MessagesAltResultReceiver() {
        super((Handler) null);
    }
}
