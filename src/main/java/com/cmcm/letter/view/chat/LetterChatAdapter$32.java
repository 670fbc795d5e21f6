/*
 * Click listener that forwards its captured LetterChatInfo to the adapter's
 * chatListener.onChatInfoClick.
 */
package com.cmcm.letter.view.chat;

import android.view.View;

final class LetterChatAdapter$32 implements View.OnClickListener {
    final /* synthetic */ LetterChatAdapter adapter;
    final /* synthetic */ LetterChatInfo info;

    LetterChatAdapter$32(LetterChatAdapter letterChatAdapter,
            LetterChatInfo letterChatInfo) {
        this.adapter = letterChatAdapter;
        this.info = letterChatInfo;
    }

    public final void onClick(View view) {
        // The listener is looked up at click time; with none set, the click does nothing.
        if (this.adapter.chatListener != null) {
            this.adapter.chatListener.onChatInfoClick(this.info);
        }
    }
}
