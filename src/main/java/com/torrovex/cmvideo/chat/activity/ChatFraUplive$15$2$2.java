/*
 * Main-thread task that passes a download percentage to the sticker view as a fraction, so 40
 * becomes 0.4f.
 */
package com.torrovex.cmvideo.chat.activity;

final class ChatFraUplive$15$2$2 implements Runnable {
    final ChatFraUplive$15$2 parent;
    final int progress;

    ChatFraUplive$15$2$2(ChatFraUplive$15$2 outer, int i) {
        this.parent = outer;
        this.progress = i;
    }

    @Override
    public final void run() {
        this.parent.view.setDownloadProgress(this.progress * 1.0f / 100.0f);
    }
}
