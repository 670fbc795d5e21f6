/*
 * A dismiss listener for the long-press tip popup that clears the activity's tipPopup reference,
 * so code checking that field sees no popup.
 */
package com.cmcm.letter.view.chat;

import android.widget.PopupWindow;

final class LetterChatAct$21$1 implements PopupWindow.OnDismissListener {
    final LetterChatAct$21 parent;

    LetterChatAct$21$1(LetterChatAct$21 letterChatAct$21) {
        this.parent = letterChatAct$21;
    }

    @Override
    public final void onDismiss() {
        this.parent.activity.tipPopup = null;
    }
}
