/*
 * Notifies that new messages are waiting, carrying a sequence id. Room notifies all share one
 * instance with sequence id 0, because their body is not read. Private notifies are parsed from
 * the body. isRoomNotify alone decides which operation getOperation reports, and both kinds are
 * reply-flagged.
 */
package com.cmcm.cmim.msg;

import com.cmcm.cmim.data.Pb;
import com.cmcm.cmim.data.Protocol;

public class MessageMsgNotify extends MessageBase {
    public static final MessageMsgNotify ZERO_NOTIFY = new MessageMsgNotify(Pb.MsgNotify.newBuilder().setSeqId(0L).build(), true);

    private boolean isRoomNotify;

    private MessageMsgNotify(Pb.MsgNotify pbMsgNotify, boolean isRoomNotify) {
        setPbMessage(pbMsgNotify);
        setReply(true);

        this.isRoomNotify = isRoomNotify;
    }

    @Override
    public final Protocol.Operation getOperation() {
        if (isRoomNotify) {
            return Protocol.Operation.OP_ROOM_MSG_NOTIFY;
        } else {
            return Protocol.Operation.OP_PRIVATE_MSG_NOTIFY;
        }
    }

    public final long getSeqId() {
        // Without a MsgNotify inside, 0 is returned, the same value the shared room notify holds.
        if (pbMessage == null || !(pbMessage instanceof Pb.MsgNotify)) {
            return 0;
        }
        Pb.MsgNotify notify = (Pb.MsgNotify) pbMessage;
        return notify.seqId_;
    }

    public static MessageMsgNotify parse(byte[] data) {
        Pb.MsgNotify pbMsgNotify;
        try {
            pbMsgNotify = Pb.MsgNotify.parseFrom(data);
        } catch (Exception e) {
            pbMsgNotify = null;
        }
        
        // A body that fails to parse gives null rather than a notify with an empty protobuf.
        MessageMsgNotify message = (pbMsgNotify != null) ? new MessageMsgNotify(pbMsgNotify, false) : null;
        return message;
    }
}
