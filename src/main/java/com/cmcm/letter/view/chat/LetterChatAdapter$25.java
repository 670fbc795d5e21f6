/*
 * Result callback for a follow request: on either outcome it re-enables the follow button and
 * tells the adapter's chatListener that the follow state changed, both on the main thread.
 */
package com.cmcm.letter.view.chat;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.view.FollowButton;

final class LetterChatAdapter$25 implements FollowCommonManager.FollowCommonCallBack {
    final /* synthetic */ LetterChatAdapter adapter;
    final /* synthetic */ FollowButton button;
    final /* synthetic */ LetterChatInfo info;

    LetterChatAdapter$25(LetterChatAdapter letterChatAdapter,
            FollowButton followButton, LetterChatInfo letterChatInfo) {
        this.adapter = letterChatAdapter;
        this.button = followButton;
        this.info = letterChatInfo;
    }

    @Override
    public final void onSuccess(Object obj, boolean z) {
        // Success with a null button notifies nobody, whereas failure still posts and calls
        // onFollowChanged even when button is null.
        if (this.button != null) {
            MainThreadHandler.post(new Runnable() {
                public final void run() {
                    if (button != null) {
                        button.setEnabled(true);
                    }
                    // chatListener is read when the runnable runs on the main thread, not when the
                    // result arrives, so a listener cleared in between is skipped.
                    if (adapter.chatListener != null) {
                        adapter.chatListener.onFollowChanged();
                    }
                }
            });
        }
    }

    @Override
    public final void onFailure() {
        MainThreadHandler.post(new Runnable() {
            public final void run() {
                if (button != null) {
                    button.setEnabled(true);
                }
                if (adapter.chatListener != null) {
                    adapter.chatListener.onFollowChanged();
                }
            }
        });
    }
}
