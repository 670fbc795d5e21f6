/*
 * Sends an async action result to the UI handler as message 106, with the request in obj and the
 * error code in arg1. The handler's case for 106 decides what follows.
 */
package com.cmcm.letter.view.chat;

import android.os.Message;

import com.cmcm.user.account.AsyncActionCallback;

final class LetterChatAct$9 implements AsyncActionCallback {
    final LetterChatAct activity;

    LetterChatAct$9(LetterChatAct letterChatAct) {
        this.activity = letterChatAct;
    }

    @Override
    public final void onResult(int errorCode, Object request) {
        Message msg = this.activity.uiHandler.obtainMessage(106);
        msg.obj = request;
        msg.arg1 = errorCode;
        this.activity.uiHandler.sendMessage(msg);
    }
}
