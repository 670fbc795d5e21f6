/*
 * Turns a received operation code and its body bytes into a message object. create first resolves
 * the code with Protocol.Operation.fromValue, then picks a builder for it. Operations without a
 * meaningful body return shared singletons. The rest go to each message type's parse, with a flag
 * or type recording which operation the message arrived as, so its getOperation gives that
 * operation back.
 */
package com.cmcm.cmim.msg;

import com.cmcm.cmim.data.Protocol;

public class MessageFactory implements Protocol.IMessageFactory {

    private static MessageFactory instance;
    private static final Object instanceLock = new Object();

    public static MessageFactory getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new MessageFactory();
            }
            return instance;
        }
    }

    @Override
    public final Protocol.IMessage create(int op, byte[] body) {
        Protocol.Operation operation = Protocol.Operation.fromValue(op);
        // An unrecognised code yields null, so callers must handle a null message.
        if (operation == null) {
            return null;
        }
        if (operation == Protocol.Operation.OP_HEARTBEAT) {
            return MessageHeartbeat.HEARTBEAT;
        }
        if (operation == Protocol.Operation.OP_HEARTBEAT_REPLY) {
            return MessageHeartbeat.HEARTBEAT_REPLY;
        }
        if (operation == Protocol.Operation.OP_AUTH) {
            return MessageAuth.parse(body);
        } 
        if (operation == Protocol.Operation.OP_AUTH_REPLY) {
            return MessageAuthReply.SUCCESS_REPLY;
        }
        if (operation == Protocol.Operation.OP_AUTH_DENY) {
            return MessageAuthReply.DENY_REPLY;
        }
        if (operation == Protocol.Operation.OP_NOT_SUPPORT) {
            return MessageAuthReply.NOT_SUPPORT_REPLY;
        }
        if (operation == Protocol.Operation.OP_MSG) {
            // False marks the plain form; MessageMsg.getOperation then reports OP_MSG, while true
            // in the deliver case reports OP_MSG_DELIVER.
            return MessageMsg.parse(body, false);
        }
        if (operation == Protocol.Operation.OP_MSG_REPLY) {
            return MessageMsgReply.INSTANCE;
        }
        if (operation == Protocol.Operation.OP_MSG_DELIVER) {
            return MessageMsg.parse(body, true);
        }
        if (operation == Protocol.Operation.OP_ROOM_EVENT) {
            // The boolean becomes the reply flag: false keeps OP_ROOM_EVENT, true gives
            // OP_ROOM_EVENT_REPLY.
            return MessageRoomEvent.parse(body, false);
        }
        if (operation == Protocol.Operation.OP_ROOM_EVENT_REPLY) {
            return MessageRoomEvent.parse(body, true);
        }
        if (operation == Protocol.Operation.OP_ROOM_MSG_NOTIFY) {
            // The body is ignored for room notifies; every one becomes the shared instance with
            // sequence id 0, unlike private notifies, which are parsed.
            return MessageMsgNotify.ZERO_NOTIFY;
        }
        if (operation == Protocol.Operation.OP_PRIVATE_MSG_NOTIFY) {
            return MessageMsgNotify.parse(body);
        }
        if (operation == Protocol.Operation.OP_ROOM_MSG_REQ) {
            // The type passed here is what MessageMsgReq.getOperation later returns, so each of
            // the four request operations comes back the same way.
            return MessageMsgReq.parse(body, MessageMsgReq.Type.ROOM_REQ);
        }
        if (operation == Protocol.Operation.OP_PRIVATE_MSG_REQ) {
            return MessageMsgReq.parse(body, MessageMsgReq.Type.PRIVATE_REQ);
        }
        if (operation == Protocol.Operation.OP_PRIVATE_MSG_PULL) {
            return MessageMsgReq.parse(body, MessageMsgReq.Type.PRIVATE_PULL);
        }
        if (operation == Protocol.Operation.OP_PRIVATE_MSG_OK) {
            return MessageMsgReq.parse(body, MessageMsgReq.Type.PRIVATE_OK);
        }
        if (operation == Protocol.Operation.OP_PRIVATE_MSG_BATCH) {
            // MessageMsgBatch.parse never returns null; a malformed body gives an empty batch
            // instead.
            return MessageMsgBatch.parse(body);
        }
        // Any recognised operation not matched above also yields null.
        return null;
    }
}
