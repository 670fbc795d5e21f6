/*
 * On code 1 with a callback set, reads the Parcelable under result_data. Other codes, or a null
 * callback, end the call without reading.
 */
package com.cmcm.letter.data;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

class ParcelResultReceiver extends ResultReceiver {
    DataController.DataControllCb callback;

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        if (resultCode == 1) {
            if (callback == null)
                return;
            resultData.getParcelable("result_data");
        }
    }

    protected ParcelResultReceiver() {
        super((Handler) null);
    }
}
