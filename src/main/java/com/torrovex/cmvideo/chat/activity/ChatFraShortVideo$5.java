/*
 * When the popup window closes, clears the fragment's guideShowPending flag and then calls
 * onPopupDismissed, so that method already sees the flag as false.
 */
package com.torrovex.cmvideo.chat.activity;

import android.widget.PopupWindow;

final class ChatFraShortVideo$5 implements PopupWindow.OnDismissListener {
    final ChatFraShortVideo fragment;

    ChatFraShortVideo$5(ChatFraShortVideo fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss() {
        this.fragment.guideShowPending = false;
        this.fragment.onPopupDismissed();
    }
}
