/*
 * Wraps one EmojiItem in a public field, set by the constructor and still writable afterwards.
 */
package com.torrovex.cmvideo.chat.emoji.event;

import com.torrovex.cmvideo.chat.emoji.data.EmojiItem;

public class EmojiFaceIconClickedEvent {
    public EmojiItem emojiItem;

    public EmojiFaceIconClickedEvent(EmojiItem emojiItem) {
        this.emojiItem = emojiItem;
    }
}
