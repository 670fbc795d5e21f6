/*
 * Wraps a protobuf Msg for chat messages routed to a room or to one person. Outgoing messages come
 * from the public constructor, which stamps wall-clock time; incoming ones come from parse. The
 * reply flag selects the delivered form, which getOperation reports as OP_MSG_DELIVER rather than
 * OP_MSG. Getters read the generated protobuf fields directly.
 */
package com.cmcm.cmim.msg;

import com.cmcm.cmim.data.Pb;
import com.cmcm.cmim.data.Protocol;
import com.google.protobuf.ByteString;

public class MessageMsg extends MessageBase {
    public MessageMsg(String fromId, TargetType targetType, String toId, 
                      String contentType, byte[] msgBytes, boolean forwardMsg) {
        Pb.Msg.Builder b = Pb.Msg.newBuilder();
        Pb.MsgRouteType routeType = null;
        // Maps the public target type onto the protobuf route type: ROOM to ROOM, PRIVATE to
        // PERSONAL.
        if (targetType == TargetType.ROOM) {
            routeType = Pb.MsgRouteType.ROOM;
        } else if (targetType == TargetType.PRIVATE) {
            routeType = Pb.MsgRouteType.PERSONAL;
        }
        b.setFromId(fromId)
                .setRouteType(routeType)
                .setToId(toId)
                .setContentType(contentType)
                .setMsg(ByteString.copyFrom(msgBytes))
                .setTimestamp(System.currentTimeMillis());
        setPbMessage(b.build());
        setReply(forwardMsg);
    }

    private MessageMsg(Pb.Msg pbMsg, boolean delivered) {
        setPbMessage(pbMsg);
        setReply(delivered);
    }

    public final String getFromId() {
        Pb.Msg pbMsg = (Pb.Msg) pbMessage;
        // A protobuf string field holds either a String or undecoded ByteString. The bytes are
        // decoded on read, and cached back as a String only when they are valid UTF-8; otherwise
        // they are decoded again on every call.
        Object fromId = pbMsg.fromId_;
        if (fromId instanceof String) {
            return (String) fromId;
        } else {
            ByteString byteString = (ByteString) fromId;
            String strFromId = byteString.toStringUtf8();
            if (byteString.isValidUtf8()) {
                pbMsg.fromId_ = strFromId;
            }
            return strFromId;
        }
    }

    public final TargetType getTargetType() {
        Pb.Msg pbMsg = (Pb.Msg) pbMessage;
        Pb.MsgRouteType routeType = pbMsg.routeType_;
        if (routeType == Pb.MsgRouteType.ROOM) {
            return TargetType.ROOM;
        } else if (routeType == Pb.MsgRouteType.PERSONAL) {
            return TargetType.PRIVATE;
        } else {
            return null;
        }
    }

    public final String getToId() {
        Pb.Msg pbMsg = (Pb.Msg) pbMessage;
        Object toId = pbMsg.toId_;
        if (toId instanceof String) {
            return (String) toId;
        } else {
            ByteString byteString = (ByteString) toId;
            String strToId = byteString.toStringUtf8();
            if (byteString.isValidUtf8()) {
                pbMsg.toId_ = strToId;
            }
            return strToId;
        }
    }

    public final String getContentType() {
        Pb.Msg pbMsg = (Pb.Msg) pbMessage;
        Object contentType = pbMsg.contentType_;
        if (contentType instanceof String) {
            return (String) contentType;
        } else {
            ByteString byteString = (ByteString) contentType;
            String strContentType = byteString.toStringUtf8();
            if (byteString.isValidUtf8()) {
                pbMsg.contentType_ = strContentType;
            }
            return strContentType;
        }
    }

    public final long getSeqId() {
        Pb.Msg pbMsg = (Pb.Msg) pbMessage;
        return pbMsg.seqId_;
    }

    public final byte[] getMsgBytes() {
        Pb.Msg pbMsg = (Pb.Msg) pbMessage;
        // toByteArray returns a new copy on each call, so callers may modify the result freely.
        return pbMsg.msg_.toByteArray();
    }

    @Override
    public final Protocol.Operation getOperation() {
        if (this.reply) {
            return Protocol.Operation.OP_MSG_DELIVER;
        } else {
            return Protocol.Operation.OP_MSG;
        }
    }

    @Override
    public String toString() {
        TargetType targetType = getTargetType();
        // Concatenating with an empty string turns a null target type into the text "null" instead
        // of failing.
        String strTarget = targetType + "";
        return "MessageMsg(route=" + strTarget + ", target=" + getToId() + ", type=" + getContentType() + ")";
    }

    public enum TargetType {
        ROOM,
        PRIVATE
    }

    /**
     * Any exception while parsing is swallowed and reported as a null result.
     */
    public static MessageMsg parse(byte[] data, boolean delivered) {
        Pb.Msg pbMsg;
        try {
            pbMsg = Pb.Msg.parseFrom(data);
        } catch (Exception e) {
            pbMsg = null;
        }
        if (pbMsg == null) {
            return null;
        } else {
            return new MessageMsg(pbMsg, delivered);
        }
    }
}
