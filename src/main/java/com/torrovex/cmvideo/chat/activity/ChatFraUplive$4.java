/*
 * Touch interceptor for the chat message layout. In share mode any touch calls onChatReady,
 * otherwise an open sticker panel is toggled; both cases consume the touch, and when neither
 * applies the touch passes through.
 */
package com.torrovex.cmvideo.chat.activity;

import android.view.MotionEvent;
import android.view.View;

import com.torrovex.cmvideo.chat.view.ChatMsgFrameLayout;

final class ChatFraUplive$4 implements ChatMsgFrameLayout.TouchCallBack {
    final ChatFraUplive fragment;

    ChatFraUplive$4(ChatFraUplive chatFraUplive) {
        this.fragment = chatFraUplive;
    }

    @Override
    public final boolean onTouchIntercept(View view, MotionEvent motionEvent) {
        if (this.fragment.shareMode) {
            this.fragment.onChatReady();
        } else if (!this.fragment.isStickerShown) {
            return false;
        } else {
            this.fragment.toggleStickerPanel();
        }
        return true;
    }
}
