/*
 * Handles the result of an asynchronous action. Code 1 posts the enabling runnable to the main
 * looper and posts a PermissionBean carrying the feed id on the default EventBus. Any other code
 * posts the disabling runnable.
 */
package com.torrovex.cmvideo.chat.activity;

import android.os.Handler;
import android.os.Looper;

import com.cmcm.user.account.AsyncActionCallback;

import de.greenrobot.event.EventBus;

final class ChatFraShortVideo$15 implements AsyncActionCallback {
    final ChatFraShortVideo fragment;

    ChatFraShortVideo$15(ChatFraShortVideo fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(int i, Object obj) {
        if (i == 1) {
            new Handler(Looper.getMainLooper()).post(new ChatFraShortVideo$15$1(this));
            // The event is posted from the calling thread, so subscribers may receive it before
            // the UI runnable has run.
            EventBus.getDefault().post(new ChatFraShortVideo.PermissionBean(this.fragment.feed.feedId));
            return;
        }
        new Handler(Looper.getMainLooper()).post(new ChatFraShortVideo$15$2(this));
    }
}
