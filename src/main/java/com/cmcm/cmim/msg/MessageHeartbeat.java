/*
 * Provides two shared heartbeat messages, request and reply, which differ only in the reply flag
 * set by the private constructor; getOperation and toString both branch on that flag.
 */
package com.cmcm.cmim.msg;

import com.cmcm.cmim.data.Protocol;

public class MessageHeartbeat extends MessageBase {
    public static final MessageHeartbeat HEARTBEAT = new MessageHeartbeat(false);

    public static final MessageHeartbeat HEARTBEAT_REPLY = new MessageHeartbeat(true);

    private MessageHeartbeat(boolean reply) {
        setReply(reply);
    }

    @Override
    public final Protocol.Operation getOperation() {
        if (this.reply) {
            return Protocol.Operation.OP_HEARTBEAT_REPLY;
        }
        return Protocol.Operation.OP_HEARTBEAT;
    }

    @Override
    public String toString() {
        return "MessageHeartbeat" + (isReplyMessage() ? "(reply)" : "");
    }
}
