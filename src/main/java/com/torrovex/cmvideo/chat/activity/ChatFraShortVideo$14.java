/*
 * Receives the result of an asynchronous action and hands the follow-up work to the main thread.
 * Result code 1 runs the success runnable and any other code runs the failure runnable. The obj
 * argument is unused.
 */
package com.torrovex.cmvideo.chat.activity;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.fragment.IPlayerFragment;
import com.cmcm.user.account.AsyncActionCallback;

final class ChatFraShortVideo$14 implements AsyncActionCallback {
    final ChatFraShortVideo fragment;
    final IPlayerFragment playerFragment;

    ChatFraShortVideo$14(ChatFraShortVideo fragment, IPlayerFragment playerFragment) {
        this.fragment = fragment;
        this.playerFragment = playerFragment;
    }

    @Override
    public final void onResult(int i, Object obj) {
        MainThreadHandler.post(i == 1 ? new ChatFraShortVideo$14$1(this) : new ChatFraShortVideo$14$2(this));
    }
}
