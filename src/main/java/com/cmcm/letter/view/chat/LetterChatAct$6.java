/*
 * Forwards an async action result to the activity's UI handler as message 105, with the request in
 * obj and the error code in arg1. The handler then processes it on its own thread rather than the
 * caller's.
 */
package com.cmcm.letter.view.chat;

import android.os.Message;

import com.cmcm.user.account.AsyncActionCallback;

final class LetterChatAct$6 implements AsyncActionCallback {
    final LetterChatAct activity;

    LetterChatAct$6(LetterChatAct letterChatAct) {
        this.activity = letterChatAct;
    }

    @Override
    public final void onResult(int errorCode, Object request) {
        Message msg = this.activity.uiHandler.obtainMessage(105);
        msg.obj = request;
        msg.arg1 = errorCode;
        this.activity.uiHandler.sendMessage(msg);
    }
}
