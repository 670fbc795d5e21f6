/*
 * Download listener for the model library started from a sticker tap. Each state change stores the
 * reported percentage in the fragment's giftSendCount, which the loading toast reads.
 */
package com.torrovex.cmvideo.chat.activity;

import com.cm.show.pages.photo.camera.face.StickerManager;

final class ChatFraUplive$15$1 implements StickerManager.StickerDownloadListener {
    final ChatFraUplive$15 parent;

    ChatFraUplive$15$1(ChatFraUplive$15 o) {
        this.parent = o;
    }

    @Override
    public final void onStateChanged(int status, int percentage, String error) {
        this.parent.fragment.giftSendCount = percentage;
    }
};
