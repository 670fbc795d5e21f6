/*
 * Reads a long from result_data whenever a bundle arrives, whatever the result code. A missing key
 * yields 0.
 */
package com.cmcm.letter.data;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

class LongResultReceiver extends ResultReceiver {
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        if (resultData != null) {
            long index = resultData.getLong("result_data");
        }
    }

    protected LongResultReceiver() {
        super((Handler) null);
    }
}
