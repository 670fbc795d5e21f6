/*
 * Represents four request operations that each carry a user id and a sequence id in a PullReq
 * protobuf; the Type decides which operation is sent. Outgoing requests use the public
 * constructor, and incoming ones come from parse. Neither path marks the message as a reply.
 */
package com.cmcm.cmim.msg;

import com.cmcm.cmim.data.Pb;
import com.cmcm.cmim.data.Protocol;

public class MessageMsgReq extends MessageBase {
    private Type type;

    public MessageMsgReq(String userId, long seqId, Type type) {
        Pb.PullReq pbPullReq = Pb.PullReq.newBuilder()
                .setUserId(userId)
                .setSeqId(seqId)
                .build();
        setPbMessage(pbPullReq);
        setReply(false);

        this.type = type;
    }

    private MessageMsgReq(Pb.PullReq pbPullReq, Type type) {
        setPbMessage(pbPullReq);
        setReply(false);
        this.type = type;
    }

    /**
     * The override reports false whatever the inherited reply logic would compute.
     */
    @Override
    public final boolean isReply() {
        return false;
    }

    @Override
    public final Protocol.Operation getOperation() {
        // Each Type maps to exactly one operation, and MessageFactory maps those operations back
        // to the same Type, so a request keeps its kind from one side to the other.
        switch (type) {
            case ROOM_REQ: {
                return Protocol.Operation.OP_ROOM_MSG_REQ;
            }
            case PRIVATE_PULL: {
                return Protocol.Operation.OP_PRIVATE_MSG_PULL;
            }
            case PRIVATE_REQ: {
                return Protocol.Operation.OP_PRIVATE_MSG_REQ;
            }
            case PRIVATE_OK: {
                return Protocol.Operation.OP_PRIVATE_MSG_OK;
            }
            default: {
                return null;
            }
        }
    }

    public enum Type {
        ROOM_REQ,
        PRIVATE_PULL,
        PRIVATE_REQ,
        PRIVATE_OK
    }

    /**
     * A malformed body gives null, which MessageFactory passes straight back to its caller.
     */
    public static MessageMsgReq parse(byte[] data, Type type) {
        Pb.PullReq pbMsg;
        try {
            pbMsg = Pb.PullReq.parseFrom(data);
        } catch (Exception e) {
            pbMsg = null;
        }
        if (pbMsg == null) {
            return null;
        } else {
            return new MessageMsgReq(pbMsg, type);
        }
    }
}
