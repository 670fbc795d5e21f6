/*
 * When the dialog it is attached to is shown, notifies the fragment's playback listener through
 * onDialogShow. If that listener is null, the event is dropped.
 */
package com.torrovex.cmvideo.chat.activity;

import android.content.DialogInterface;

final class ChatFraShortVideo$20 implements DialogInterface.OnShowListener {
    final ChatFraShortVideo fragment;

    ChatFraShortVideo$20(ChatFraShortVideo fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        if (this.fragment.playbackListener != null) {
            this.fragment.playbackListener.onDialogShow();
        }
    }
}
