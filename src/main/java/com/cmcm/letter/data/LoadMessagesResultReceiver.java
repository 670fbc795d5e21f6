/*
 * Standalone form of the loadMessages reply handling: it reports the XListData page to the
 * callback and moves the controller's paging cursor to the page's last IMMsg.
 */
package com.cmcm.letter.data;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.cmcm.user.account.AsyncActionCallback;
import com.welsalia.xbean.XListData;

class LoadMessagesResultReceiver extends ResultReceiver {

    DataController controller;
    AsyncActionCallback callback;

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // A success without XListData is reported as status 2. The cursor moves only when a
        // callback exists and the page is non-empty.
        if(resultCode == 1) {
            if (callback != null) {
                XListData xbaseData = (XListData) resultData.getParcelable("result_data");
                if (xbaseData != null) {
                    if (xbaseData.getList() != null && xbaseData.getList().size() > 0) {
                        IMMsg lastMsg = (IMMsg) xbaseData.getList().get(xbaseData.getList().size() - 1);
                        controller.lastOnlineTime = lastMsg.onLineTime;
                        controller.lastMsgId = lastMsg.msgId;
                    }
                    callback.onResult(1, xbaseData);
                } else {
                    callback.onResult(2, null);
                }
            }
        }else {
            if (callback != null){
                callback.onResult(2, null);
            }
        }
        // Clears controller.requesting on every path, so controller must be set before any result
        // arrives; otherwise this line throws.
        controller.requesting = false;
    }

    protected LoadMessagesResultReceiver() {
        super((Handler) null);
    }
}
