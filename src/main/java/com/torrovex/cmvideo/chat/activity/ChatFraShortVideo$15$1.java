/*
 * Main-thread success handler that restores the share button and comment count view to full
 * opacity and makes both clickable, then shows a short publish-success toast.
 */
package com.torrovex.cmvideo.chat.activity;

import android.widget.Toast;

import com.cmcm.shorts.R;

final class ChatFraShortVideo$15$1 implements Runnable {
    final ChatFraShortVideo$15 callback;

    ChatFraShortVideo$15$1(ChatFraShortVideo$15 callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.callback.fragment.shareButton.setAlpha(1.0f);
        this.callback.fragment.shareButton.setClickable(true);
        this.callback.fragment.commentCountView.setAlpha(1.0f);
        this.callback.fragment.commentCountView.setClickable(true);
        // getContext() can be null when the fragment is detached. The toast is then skipped, but
        // the view changes above still run.
        if (this.callback.fragment.getContext() != null) {
            Toast.makeText(this.callback.fragment.getContext(), this.callback.fragment.getContext().getString(R.string.video_publish_success), 0).show();
        }
    }
}
