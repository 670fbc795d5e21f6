package com.torrovex.cmvideo.chat.activity;

import com.cmcm.user.account.AsyncActionCallback;

final class ChatFraShortVideo$18 implements AsyncActionCallback {
    final ChatFraShortVideo fragment;

    ChatFraShortVideo$18(ChatFraShortVideo fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(int i, Object obj) {
        // Only result code 1 triggers showReportDialog. Any other code is ignored without feedback.
        if (i == 1) {
            this.fragment.showReportDialog();
        }
    }
}
