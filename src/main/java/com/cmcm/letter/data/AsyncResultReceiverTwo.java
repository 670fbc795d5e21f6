/*
 * A ResultReceiver with no Handler that keeps its DataController and maps result code 1 to
 * AsyncActionCallback status 1 and any other code to status 2, passing no data. A null callback
 * field means no call is made.
 */
package com.cmcm.letter.data;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.cmcm.user.account.AsyncActionCallback;

public class AsyncResultReceiverTwo extends ResultReceiver {

    final DataController controller;
    final AsyncActionCallback callback;

    public AsyncResultReceiverTwo(DataController controller) {
        super(null);
        this.controller = controller;
        this.callback = null;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        if (resultCode == 1){
            if (callback != null){
                callback.onResult(1, null);
            }
        }else {
            if (callback != null){
                callback.onResult(2, null);
            }
        }
    }
}
