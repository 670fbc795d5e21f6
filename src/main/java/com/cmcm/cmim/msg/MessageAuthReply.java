/*
 * Holds three shared, reply-flagged authentication outcomes. getOperation maps the stored outcome
 * to the protocol operation, and MessageFactory maps each of those operations back to the matching
 * constant.
 */
package com.cmcm.cmim.msg;

import com.cmcm.cmim.data.Protocol;

public class MessageAuthReply extends MessageBase {
    public static final MessageAuthReply SUCCESS_REPLY = new MessageAuthReply(Type.SUCCESS);

    public static final MessageAuthReply DENY_REPLY = new MessageAuthReply(Type.DENY);

    public static final MessageAuthReply NOT_SUPPORT_REPLY = new MessageAuthReply(Type.NOT_SUPPORT);

    private Type type;

    private MessageAuthReply(Type type) {
        setReply(true);
        this.type = type;
    }

    @Override
    public final Protocol.Operation getOperation() {
        // Each of the three outcomes has its own operation; the default branch returns null.
        switch (type) {
            case SUCCESS: {
                return Protocol.Operation.OP_AUTH_REPLY;
            }
            case DENY: {
                return Protocol.Operation.OP_AUTH_DENY;
            }
            case NOT_SUPPORT: {
                return Protocol.Operation.OP_NOT_SUPPORT;
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public String toString() {
        return "MessageAuthReply(" + type + ")";
    }

    public enum Type {
        SUCCESS,
        DENY,
        NOT_SUPPORT
    }
}
