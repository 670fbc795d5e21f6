/*
 * A touch listener that toggles the keyboard view's tools panel whenever its chooser group is
 * visible.
 */
package com.cmcm.letter.view.chat;

import android.view.MotionEvent;
import android.view.View;

final class LetterChatAct$18 implements View.OnTouchListener {
    final LetterChatAct activity;

    LetterChatAct$18(LetterChatAct letterChatAct) {
        this.activity = letterChatAct;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (this.activity.keyboardView != null && this.activity.keyboardView.chooserGroup.getVisibility() == View.VISIBLE) {
            this.activity.keyboardView.toggleToolsPanel();
        }
        // Returning false leaves the event unconsumed, so the touched view still handles it
        // normally.
        return false;
    }
}
