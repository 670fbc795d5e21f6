/*
 * Wraps authentication bytes as an OP_AUTH message that never answers the other side. The bytes
 * are copied both in and out, so a later change to either array leaves the stored body as it was.
 */
package com.cmcm.cmim.msg;

import com.cmcm.cmim.data.Protocol;

/**
 * The authentication message; its body is passed through as received.
 */
public class MessageAuth extends MessageBase {

    private final byte[] body;

    public MessageAuth(byte[] body) {
        // A null body becomes an empty array, so getBody never returns null.
        this.body = body == null ? new byte[0] : body.clone();
        setReply(false);
    }

    @Override
    public final Protocol.Operation getOperation() {
        return Protocol.Operation.OP_AUTH;
    }

    @Override
    public final byte[] getBody() {
        return body.clone();
    }

    public static MessageAuth parse(byte[] data) {
        return new MessageAuth(data);
    }
}
