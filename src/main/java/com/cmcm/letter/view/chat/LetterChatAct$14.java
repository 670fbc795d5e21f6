/*
 * A result callback that sets the chat adapter's actionSucceeded flag when the action reports code
 * 1; any other code leaves the flag as it was.
 */
package com.cmcm.letter.view.chat;

import com.cmcm.user.account.AsyncActionCallback;

final class LetterChatAct$14 implements AsyncActionCallback {
    final LetterChatAct activity;

    LetterChatAct$14(LetterChatAct letterChatAct) {
        this.activity = letterChatAct;
    }

    @Override
    public final void onResult(int errorCode, Object object) {
        if (errorCode == 1) {
            this.activity.chatAdapter.actionSucceeded = true;
        }
    }
}
