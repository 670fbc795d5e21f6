/*
 * An async callback that defers its result to the UI handler by posting LetterChatAct$7$1, which
 * then sends it on as message 103.
 */
package com.cmcm.letter.view.chat;

import com.cmcm.user.account.AsyncActionCallback;

final class LetterChatAct$7 implements AsyncActionCallback {
    final LetterChatAct activity;

    LetterChatAct$7(LetterChatAct letterChatAct) {
        this.activity = letterChatAct;
    }

    @Override
    public final void onResult(int resultCode, Object result) {
        // The runnable's constructor takes the result before the code, the reverse of this
        // method's parameter order.
        this.activity.uiHandler.post(new LetterChatAct$7$1(this, result, resultCode));
    }
}
