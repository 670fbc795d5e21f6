/*
 * Clickable text span whose click calls LetterChatAdapter.access$7200 on the adapter.
 */
package com.cmcm.letter.view.chat;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

final class LetterChatAdapter$2 extends ClickableSpan {
    final /* synthetic */ LetterChatAdapter adapter;

    LetterChatAdapter$2(LetterChatAdapter letterChatAdapter) {
        this.adapter = letterChatAdapter;
    }

    public final void onClick(View view) {
        LetterChatAdapter.access$7200(this.adapter);
    }

    public final void updateDrawState(TextPaint textPaint) {
        // Overriding without calling super skips ClickableSpan's default link colour and
        // underline, so the span keeps the look of the surrounding text.
        textPaint.setUnderlineText(false);
    }
}
