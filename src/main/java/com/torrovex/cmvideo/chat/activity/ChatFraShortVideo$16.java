/*
 * Click listener that forwards every click to the fragment's startPlayComment method and ignores
 * which view was clicked.
 */
package com.torrovex.cmvideo.chat.activity;

import android.view.View;

final class ChatFraShortVideo$16 implements View.OnClickListener {
    final ChatFraShortVideo fragment;

    ChatFraShortVideo$16(ChatFraShortVideo fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.startPlayComment();
    }
}
