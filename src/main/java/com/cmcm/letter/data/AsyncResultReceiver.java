/*
 * Turns a service result code into an AsyncActionCallback status: code 1 stays 1, any other code
 * becomes 2, always with null data. The callback field starts null, and while it is null every
 * result is dropped.
 */
package com.cmcm.letter.data;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.cmcm.user.account.AsyncActionCallback;

class AsyncResultReceiver extends ResultReceiver {
    AsyncActionCallback callback;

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

    protected AsyncResultReceiver() {
        super((Handler) null);
    }
}
