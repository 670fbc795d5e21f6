/*
 * A Runnable that the UI handler runs and that repackages a stored result as message 103, with the
 * result in obj and the code in arg1. The result therefore reaches the handler a second time, as a
 * message.
 */
package com.cmcm.letter.view.chat;

import android.os.Message;

final class LetterChatAct$7$1 implements Runnable {
    final LetterChatAct$7 parent;
    final Object result;
    final int resultCode;

    LetterChatAct$7$1(LetterChatAct$7 parent, Object result, int resultCode) {
        this.parent = parent;
        this.result = result;
        this.resultCode = resultCode;
    }

    @Override
    public final void run() {
        Message msg = this.parent.activity.uiHandler.obtainMessage(103);
        msg.obj = this.result;
        msg.arg1 = this.resultCode;
        this.parent.activity.uiHandler.sendMessage(msg);
    }
}
