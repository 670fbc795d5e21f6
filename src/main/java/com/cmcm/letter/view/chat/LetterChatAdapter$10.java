/*
 * Click listener that shows the adapter's unsupported tip when the LetterChatInfo tagged on the
 * clicked view fails LetterVersionUtil's support check.
 */
package com.cmcm.letter.view.chat;

import android.view.View;

import com.cmcm.letter.util.LetterVersionUtil;

final class LetterChatAdapter$10 implements View.OnClickListener {
    final /* synthetic */ LetterChatAdapter adapter;

    LetterChatAdapter$10(LetterChatAdapter letterChatAdapter) {
        this.adapter = letterChatAdapter;
    }

    public final void onClick(View view) {
        // A null view, a null tag or a tag that is not a LetterChatInfo all skip the tip without
        // error.
        if (!(view == null || view.getTag() == null || !(view
                .getTag() instanceof LetterChatInfo)
                || LetterVersionUtil
                        .isChatInfoSupported((LetterChatInfo) view.getTag()))) {
            this.adapter.showUnsupportedTip();
        }
    }
}
