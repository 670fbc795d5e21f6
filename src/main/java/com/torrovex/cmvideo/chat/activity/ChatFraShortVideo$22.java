/*
 * Runnable that hides the fragment's double-click guide layout with View.GONE, which also removes
 * it from layout, and then stores true under the "show_video_guide" key in ConfigManager.
 */
package com.torrovex.cmvideo.chat.activity;

import android.view.View;

import com.cmcm.user.config.ConfigManager;

final class ChatFraShortVideo$22 implements Runnable {
    final ChatFraShortVideo fragment;

    ChatFraShortVideo$22(ChatFraShortVideo fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.guideDoubleClickLayout.setVisibility(View.GONE);
        ConfigManager.getInstance().saveBoolean("show_video_guide", true);
    }
}
