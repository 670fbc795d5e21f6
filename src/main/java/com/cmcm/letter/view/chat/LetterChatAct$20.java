/*
 * A touch-down callback for the chat list that hides the soft keyboard and sets a visible chooser
 * group to GONE directly, rather than toggling the tools panel.
 */
package com.cmcm.letter.view.chat;

import android.view.View;

final class LetterChatAct$20 implements LetterChatRecyclerView.IOnTouchEventCallBack {
    final LetterChatAct activity;

    LetterChatAct$20(LetterChatAct letterChatAct) {
        this.activity = letterChatAct;
    }

    @Override
    public final void onTouchDown() {
        this.activity.hideKeyboard(true);
        if (this.activity.keyboardView.chooserGroup.getVisibility() == View.VISIBLE) {
            this.activity.keyboardView.chooserGroup.setVisibility(View.GONE);
        }
    }
}
