/*
 * Pairs a user id with an IM MessageContent; the count passed to BaseEvent is always 0, and only
 * the message is public.
 */
package com.torrovex.cmvideo.chat.event;

import io.rong.imlib.model.MessageContent;

public class ReceiveMsgEvent extends BaseEvent {
    public MessageContent message;
    private String userId;

    public ReceiveMsgEvent(String userId, MessageContent message) {
        super(0);
        this.userId = userId;
        this.message = message;
    }
}
