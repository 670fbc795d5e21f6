package com.cmcm.cmim.msg;

import com.cmcm.cmim.data.Protocol;

/**
 * The server's acknowledgement of a sent message; it has no body.
 */
public class MessageMsgReply extends MessageBase {

    public static final MessageMsgReply INSTANCE = new MessageMsgReply();

    private MessageMsgReply() {
        setReply(true);
    }

    @Override
    public final Protocol.Operation getOperation() {
        return Protocol.Operation.OP_MSG_REPLY;
    }

    @Override
    public String toString() {
        return "MessageMsgReply";
    }
}
