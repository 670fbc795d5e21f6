/*
 * Main-thread task that sets the tapped sticker view's status to 1 once its download is reported
 * ready.
 */
package com.torrovex.cmvideo.chat.activity;

final class ChatFraUplive$15$2$1 implements Runnable {
    final ChatFraUplive$15$2 parent;

    ChatFraUplive$15$2$1(ChatFraUplive$15$2 outer) {
        this.parent = outer;
    }

    @Override
    public final void run() {
        this.parent.view.setStatus((byte) 1);
    }
}
