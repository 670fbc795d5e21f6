/*
 * Asynchronous action callback whose onResult ignores both the result code and the payload, so
 * every outcome is discarded.
 */
package com.torrovex.cmvideo.chat.activity;

import com.cmcm.user.account.AsyncActionCallback;

final class ChatFraShortVideo$19 implements AsyncActionCallback {
    final ChatFraShortVideo fragment;

    ChatFraShortVideo$19(ChatFraShortVideo fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(int i, Object obj) {
    }
}
