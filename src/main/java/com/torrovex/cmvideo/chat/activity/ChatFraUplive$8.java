/*
 * Key listener that closes the popup on a menu key press, provided the view passes
 * isViewTokenValid and the popup is showing. Other keys and key-up events return false so they
 * reach normal handling.
 */
package com.torrovex.cmvideo.chat.activity;

import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

final class ChatFraUplive$8 implements View.OnKeyListener {
    final ChatFraUplive fragment;
    final PopupWindow window;

    ChatFraUplive$8(ChatFraUplive chatFraUplive, PopupWindow popupWindow) {
        this.fragment = chatFraUplive;
        this.window = popupWindow;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_MENU || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        // a menu key press is consumed even when the popup is not dismissed
        if (this.fragment.isViewTokenValid(v) && this.window.isShowing()) {
            this.window.dismiss();
        }
        return true;
    }
}
