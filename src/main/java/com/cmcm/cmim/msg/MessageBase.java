package com.cmcm.cmim.msg;

import com.cmcm.cmim.data.Pb;
import com.cmcm.cmim.data.Protocol;

/**
 * A message of the IM protocol: its operation, whether it answers the other side, and the
 * protobuf body (none for bodiless messages such as heartbeats).
 */
public abstract class MessageBase implements Protocol.IMessage {

    protected Pb.Message pbMessage;
    protected boolean reply;

    protected final void setPbMessage(Pb.Message pbMessage) {
        this.pbMessage = pbMessage;
    }

    protected final void setReply(boolean reply) {
        this.reply = reply;
    }

    public final boolean isReplyMessage() {
        return reply;
    }

    @Override
    public boolean isReply() {
        return reply;
    }

    @Override
    public byte[] getBody() {
        return pbMessage == null ? new byte[0] : pbMessage.toByteArray();
    }

    @Override
    public abstract Protocol.Operation getOperation();
}
