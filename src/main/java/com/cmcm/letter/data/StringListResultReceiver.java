/*
 * Answers onUserListByKey with the userId given at construction. On code 1,
 * DataExchangeUtil.takeList turns the JSON string under result_data into a UserInfo list; any
 * other code passes null. Without a callback nothing runs, not even the parse.
 */
package com.cmcm.letter.data;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;

public class StringListResultReceiver extends ResultReceiver {

    final DataController controller;
    final DataController.DataControllCb callback;
    final String userId;

    public StringListResultReceiver(DataController controller, DataController.DataControllCb callback, String userId) {
        super(null);
        this.controller = controller;
        this.callback = callback;
        this.userId = userId;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (callback != null) {
            if (resultCode == 1) {
                String json = resultData.getString("result_data");
                ArrayList<UserInfo> users = DataExchangeUtil.takeList(json);
                callback.onUserListByKey(userId, users);
            } else {
                callback.onUserListByKey(userId, null);
            }
        }
    }
}
