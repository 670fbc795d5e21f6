/*
 * Handles the reply to an unread-count decrease. The result code becomes AsyncActionCallback
 * status 1 or 2, and on success any IMSession in the returned PureMsg is pushed to the
 * controller's session listeners.
 */
package com.cmcm.letter.data;

import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.cmcm.user.account.AsyncActionCallback;
import com.ralviria.recordlib.service.util.LogHelper;

public class UnreadDecreaseResultReceiver extends ResultReceiver {
    final DataController controller;
    final AsyncActionCallback callback;

    public UnreadDecreaseResultReceiver(DataController controller) {
        super(null);
        this.controller = controller;
        this.callback = null;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        if (resultCode == 1){
            if (callback != null) {
                callback.onResult(1, null);
            }
            DataController.PureMsg resultMsg = null;
            // The returned PureMsg sits under request_param. A missing bundle or entry leaves
            // resultMsg null, and no listener is called.
            if (resultData != null && resultData.getParcelable("request_param") != null) {
                Parcelable parcelable = resultData.getParcelable("request_param");
                resultMsg = (DataController.PureMsg)parcelable;
            }
            if (resultMsg != null && resultMsg.imSession != null) {
                // 处理会话
                if (controller.sessionReceivers != null) {
                    LogHelper.d("cmim_java", "减少未读数 IM会话回馈 " + resultMsg.imSession);
                    // sessionReceivers is a copy-on-write snapshot, so listeners added or removed
                    // while this loop runs do not change what it iterates.
                    for (DataController.CMIMSessionReceiver receiver : controller.sessionReceivers) {
                        receiver.onSessionReceived(resultMsg.imSession);
                    }
                }
            }
        }else {
            if (callback != null){
                callback.onResult(2, null);
            }
        }
    }
}
