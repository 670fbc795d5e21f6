/*
 * Click listener that checks the LetterChatInfo tagged on the clicked view against two version
 * rules and shows the adapter's unsupported tip when either rule fails.
 */
package com.cmcm.letter.view.chat;

import android.view.View;

import com.cmcm.letter.util.LetterVersionUtil;

final class LetterChatAdapter$11 implements View.OnClickListener {
    final /* synthetic */ LetterChatAdapter adapter;

    LetterChatAdapter$11(LetterChatAdapter letterChatAdapter) {
        this.adapter = letterChatAdapter;
    }

    public final void onClick(View view) {
        if (!(view == null || view.getTag() == null || !(view
                .getTag() instanceof LetterChatInfo))) {
            LetterChatInfo letterChatInfo = (LetterChatInfo) view.getTag();
            // The tip shows if the message's miniversion is not yet reached or its type is not
            // supported by adapter.versionInfo; both checks must pass for the click to stay
            // silent.
            if (!LetterVersionUtil.isVersionAtLeast(letterChatInfo.miniversion)
                    || !LetterVersionUtil.isMsgSupported(this.adapter.versionInfo,
                            letterChatInfo.type)) {
                this.adapter.showUnsupportedTip();
            }
        }
    }
}
