/*
 * Works like the JSON-based list receiver, but here result_data already holds a parcelable
 * UserInfo list. That list is passed with the stored userId to onStringUsers; non-1 codes pass
 * null, and a null callback skips everything.
 */
package com.cmcm.letter.data;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;

public class StringUsersResultReceiver extends ResultReceiver {

    final DataController controller;
    final DataController.DataControllCb callback;
    final String userId;

    public StringUsersResultReceiver(DataController controller, DataController.DataControllCb callback, String userId) {
        super(null);
        this.controller = controller;
        this.callback = callback;
        this.userId = userId;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (callback != null) {
            if (resultCode == 1) {
                ArrayList<UserInfo> users = resultData.getParcelableArrayList("result_data");
                callback.onStringUsers(userId, users);
            } else {
                callback.onStringUsers(userId, null);
            }
        }
    }
}
