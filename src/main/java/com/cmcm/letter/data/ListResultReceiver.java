/*
 * A ResultReceiver with no Handler that holds a DataController. On code 1 it reads a UserInfo list
 * from result_data; any other code leaves the list null.
 */
package com.cmcm.letter.data;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;

public class ListResultReceiver extends ResultReceiver {

    final DataController controller;

    public ListResultReceiver(DataController controller) {
        super(null);
        this.controller = controller;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        ArrayList<UserInfo> payloads = null;
        if (resultCode == 1) {
            payloads = resultData.getParcelableArrayList("result_data");
        }
    }
}
