package com.torrovex.cmvideo.chat.parser;

import io.rong.imlib.model.Message;

/**
 * A parser of letters and system notices (not room chat): each subclass picks the contents it
 * handles in handleSystemMessage.
 */
public abstract class BaseMsgSystemParser extends AbMessageParser {
    @Override
    public boolean handleMessage(Message message) {
        return handleSystemMessage(message);
    }

    public abstract boolean handleSystemMessage(Message message);
}
