/*
 * Wraps a RoomDoorBell protobuf for entering or leaving a room. The public constructor builds an
 * outgoing request. parse builds a message from received bytes, with its flag marking the reply
 * form. In replies the event type also carries the outcome, since isSuccessful is false only for
 * FAILED.
 */
package com.cmcm.cmim.msg;

import com.cmcm.cmim.data.Pb;
import com.cmcm.cmim.data.Protocol;
import com.google.protobuf.ByteString;

public class MessageRoomEvent extends MessageBase {
    
  public MessageRoomEvent(String roomId, String userId, boolean join) {
    Pb.RoomDoorBell.Builder b = Pb.RoomDoorBell.newBuilder();
    // join true sends ENTER and false sends LEAVE.
    b.setRoomId(roomId).setUserId(userId).setType(join ? Pb.RoomEvent.ENTER : Pb.RoomEvent.LEAVE);
    
    Pb.RoomDoorBell pbMsg = b.build();
    setPbMessage(pbMsg);
    setReply(false);
  }

  private MessageRoomEvent(Pb.RoomDoorBell pbMsg, boolean success) {
    setPbMessage(pbMsg);
    setReply(success);
  }

  @Override
  public final Protocol.Operation getOperation() {
    if (this.reply) {
      return Protocol.Operation.OP_ROOM_EVENT_REPLY;
    } else {
      return Protocol.Operation.OP_ROOM_EVENT;
    }
  }

  public final String getRoomId() {
    Pb.RoomDoorBell pbMsg = (Pb.RoomDoorBell) pbMessage;
    // Decodes the room id the same way as the string getters in MessageMsg, caching it only when
    // the bytes are valid UTF-8.
    Object roomId = pbMsg.roomId_;
    if (roomId instanceof String) {
      return (String) roomId;
    } else {
      ByteString byteString = (ByteString) roomId;
      String strRoomId = byteString.toStringUtf8();
      if (byteString.isValidUtf8()) {
        pbMsg.roomId_ = strRoomId;
      }
      return strRoomId;
    }
  }
  
  public final boolean isEnter() {
    Pb.RoomDoorBell pbMsg = (Pb.RoomDoorBell) pbMessage;
    // False for both LEAVE and FAILED, so a failed reply prints as leave.
    return pbMsg.type_ == Pb.RoomEvent.ENTER;
  }

  public final boolean isSuccessful() {
    Pb.RoomDoorBell pbMsg = (Pb.RoomDoorBell) pbMessage;
    // Any type other than FAILED counts as success, including on requests that are not replies.
    return pbMsg.type_ != Pb.RoomEvent.FAILED;
  }

  @Override
  public String toString() {
    // A failed join reply prints as MessageRoomEvent(room=r1, leave, reply:fail), because isEnter
    // is false for FAILED.
    return "MessageRoomEvent(room=" + getRoomId() + ", " + (isEnter() ? "join" : "leave") + (isReplyMessage() ? (", reply:" + (isSuccessful() ? "succ" : "fail")) : "") + ")";
  }
  
  public static MessageRoomEvent parse(byte[] data, boolean success) {
    Pb.RoomDoorBell pbMsg;
    
    try {
      pbMsg = Pb.RoomDoorBell.parseFrom(data);
    } catch (Exception e) {
      pbMsg = null;
    }
    
    // A body that fails to parse gives null.
    MessageRoomEvent message = (pbMsg != null) ? new MessageRoomEvent(pbMsg, success) : null;
    return message;
  }
}
