/*
 * Holds a batch of private messages, each stored as a serialized Msg in msgsInPB_, and decodes
 * single entries on request. Every batch is marked as a reply. parse always returns an object: a
 * malformed body leaves no protobuf inside, and the batch then reads as holding zero messages.
 */
package com.cmcm.cmim.msg;

import com.cmcm.cmim.data.Pb;
import com.cmcm.cmim.data.Protocol;
import com.google.protobuf.ByteString;

public class MessageMsgBatch extends MessageBase {

  private MessageMsgBatch(Pb.MsgBatch batch) {
    setPbMessage(batch);
    setReply(true);
  }
  
  public final int getMsgCount() {
    if (pbMessage == null || !(pbMessage instanceof Pb.MsgBatch)) {
      return 0;
    }
    
    Pb.MsgBatch batch = (Pb.MsgBatch)pbMessage;
    return batch.msgsInPB_.size();
  }
  
  public final MessageMsg getMessage(int index) {
    // With 3 entries, indexes 0 to 2 are accepted and 3 returns null; the count check also covers
    // a batch with no protobuf.
    if (index < 0 || index >= getMsgCount()) {
      return null;
    }
    
    if (pbMessage == null || !(pbMessage instanceof Pb.MsgBatch)) {
      return null;
    }
    
    Pb.MsgBatch batch = (Pb.MsgBatch)pbMessage;
    ByteString data = batch.msgsInPB_.get(index);
    if (data == null) {
      return null;
    }
    
    // Entries are parsed as delivered messages, so each reports OP_MSG_DELIVER; an entry that
    // fails to parse gives null.
    MessageMsg msg = MessageMsg.parse(data.toByteArray(), true);
    return msg;
  }

  @Override
  public final Protocol.Operation getOperation() {
    return Protocol.Operation.OP_PRIVATE_MSG_BATCH;
  }
  
  public static MessageMsgBatch parse(byte[] data) {
    Pb.MsgBatch batch;
    try {
      batch = Pb.MsgBatch.parseFrom(data);
    } catch (Exception e) {
      batch = null;
    }
    
    MessageMsgBatch message = new MessageMsgBatch(batch);
    return message;
  }
}
