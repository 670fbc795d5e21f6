/*
 * Dialog click listener that first runs pauseForDialog on the player fragment. It resets the
 * watch-live state only when the chat fragment is a ChatFraWatchLive.
 */
package com.cmcm.cmlive.activity;

import android.content.DialogInterface;

import com.torrovex.cmvideo.chat.activity.ChatFraWatchLive;

final class CMVideoPlayerFragment$27 implements DialogInterface.OnClickListener {
    final CMVideoPlayerFragment playerFragment;

    CMVideoPlayerFragment$27(CMVideoPlayerFragment cMVideoPlayerFragment) {
        this.playerFragment = cMVideoPlayerFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CMVideoPlayerFragment.pauseForDialog(this.playerFragment);
        // A null chat fragment, or any other type, skips the reset. The pause call has already run
        // either way.
        if (!(this.playerFragment.chatFragment == null || !(this.playerFragment.chatFragment instanceof ChatFraWatchLive))) {
            CMVideoPlayerFragment.resetWatchLiveState(this.playerFragment);
        }
    }
}
