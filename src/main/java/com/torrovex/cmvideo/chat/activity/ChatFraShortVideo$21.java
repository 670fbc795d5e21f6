/*
 * When its dialog is dismissed, calls onDialogDismiss on the fragment's playback listener if one
 * is set. With a null listener nothing happens.
 */
package com.torrovex.cmvideo.chat.activity;

import android.content.DialogInterface;

final class ChatFraShortVideo$21 implements DialogInterface.OnDismissListener {
    final ChatFraShortVideo fragment;

    ChatFraShortVideo$21(ChatFraShortVideo fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if (this.fragment.playbackListener != null) {
            this.fragment.playbackListener.onDialogDismiss();
        }
    }
}
