package com.torrovex.cmvideo.chat.parser;

import io.rong.imlib.model.Message;

/**
 * Subclasses decide per message whether to consume it; only the boolean return reports that.
 */
public abstract class AbMessageParser {
    /**
     * handle a received server message
     * @param message server message
     * @return true if the message is handled by this parser
     */
    public abstract boolean handleMessage(Message message);
}
