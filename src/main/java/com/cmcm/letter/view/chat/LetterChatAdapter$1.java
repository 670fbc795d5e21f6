/*
 * Click listener that holds the owning chat adapter; its onClick body is empty, so a click through
 * it changes nothing.
 */
package com.cmcm.letter.view.chat;

import android.view.View;

final class LetterChatAdapter$1 implements View.OnClickListener {
    final /* synthetic */ LetterChatAdapter adapter;

    LetterChatAdapter$1(LetterChatAdapter letterChatAdapter) {
        this.adapter = letterChatAdapter;
    }

    public final void onClick(View view) {
    }
}
