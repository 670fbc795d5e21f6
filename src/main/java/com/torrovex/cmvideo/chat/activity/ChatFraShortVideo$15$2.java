/*
 * Main-thread failure handler that dims the share button and comment count view to 30% opacity and
 * makes both unclickable, then shows a short error toast.
 */
package com.torrovex.cmvideo.chat.activity;

import android.widget.Toast;

import com.cmcm.shorts.R;

final class ChatFraShortVideo$15$2 implements Runnable {
    final ChatFraShortVideo$15 callback;

    ChatFraShortVideo$15$2(ChatFraShortVideo$15 callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.callback.fragment.shareButton.setAlpha(0.3f);
        this.callback.fragment.shareButton.setClickable(false);
        this.callback.fragment.commentCountView.setAlpha(0.3f);
        this.callback.fragment.commentCountView.setClickable(false);
        // Without a context, as when the fragment is detached, no toast is shown, and the views
        // stay dimmed and disabled.
        if (this.callback.fragment.getContext() != null) {
            Toast.makeText(this.callback.fragment.getContext(), this.callback.fragment.getContext().getString(R.string.video_to_public_error), 0).show();
        }
    }
}
