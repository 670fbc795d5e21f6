/*
 * Main-thread task that sets the sticker view's status to 3 after a failed download, so a later
 * tap starts the download again.
 */
package com.torrovex.cmvideo.chat.activity;

final class ChatFraUplive$15$2$3 implements Runnable {
    final ChatFraUplive$15$2 parent;

    ChatFraUplive$15$2$3(ChatFraUplive$15$2 outer) {
        this.parent = outer;
    }

    @Override
    public final void run() {
        this.parent.view.setStatus((byte) 3);
    }
}
