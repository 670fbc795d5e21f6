/*
 * When the popup is dismissed, records the dismissal time in lastMoreClickTime and switches the
 * arrow button back to its down icon.
 */
package com.torrovex.cmvideo.chat.activity;

import android.widget.PopupWindow;

import com.cmcm.shorts.R;

final class ChatFraUplive$7 implements PopupWindow.OnDismissListener {
    final ChatFraUplive fragment;

    ChatFraUplive$7(ChatFraUplive chatFraUplive) {
        this.fragment = chatFraUplive;
    }

    @Override
    public final void onDismiss() {
        this.fragment.lastMoreClickTime = System.currentTimeMillis();
        this.fragment.arrowButton.setImageResource(R.drawable.liveup_arrow_down);
    }
}
