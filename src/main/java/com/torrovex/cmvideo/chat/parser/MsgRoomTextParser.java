/*
 * Routes chatroom messages by comparing the message's target id with the chatroom tag held by
 * IMStateMachine. Messages with either id empty, or aimed at another room, are logged and reported
 * as handled without further work. A TextMessage in the current room is converted to
 * ChatMsgContent and posted on EventBus as a ReceiveMsgEvent. Other content in the current room
 * returns false.
 */
package com.torrovex.cmvideo.chat.parser;

import android.text.TextUtils;

import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.cmvideo.chat.activity.IMStateMachine;
import com.torrovex.cmvideo.chat.event.ReceiveMsgEvent;
import com.torrovex.cmvideo.chat.msgcontent.ChatMsgContent;
import com.torrovex.cmvideo.chat.util.CRLog;

import de.greenrobot.event.EventBus;

import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

public class MsgRoomTextParser extends AbMessageParser {
    @Override
    public final boolean handleMessage(Message message) {
        boolean handled;
        String targetId = message.getTargetId();
        String currentChatroom = IMStateMachine.getTag();
        // Returning true here marks the message as consumed even though nothing is delivered.
        if (TextUtils.isEmpty(targetId) || TextUtils.isEmpty(currentChatroom)) {
            KewlLiveLogger.log("ChatRoomClient::onReceived. skipped. targetId:"
                            + message.getTargetId() + ", currentChatroom:" + currentChatroom +
                            ", msgId:" + message.getMessageId());
            handled = true;
        } else if (targetId.equals(currentChatroom)) {
            if (message.getContent() instanceof TextMessage) {
                TextMessage textMessage = (TextMessage) message.getContent();
                new StringBuilder("ChatRoomClient::onReceived").append(textMessage.getContent()).append(",getExtra:")
                        .append(textMessage.getExtra());
                CRLog.log();
                CRLog.log();
                ChatMsgContent chatMsgContent = ChatMsgContent.createChatMsgFromTextMessage(textMessage);
                // When conversion yields null nothing is posted, but the message still counts as
                // handled.
                if (chatMsgContent != null) {
                    ReceiveMsgEvent event = new ReceiveMsgEvent(message.getTargetId(), chatMsgContent);
                    EventBus.getDefault().post(event);
                }
                handled = true;
            } else {
                // Only non-text content addressed to the current room reaches this false result.
                handled = false;
            }
        } else {
            // message belongs to another chatroom: only logged
            KewlLiveLogger.log("ChatRoomClient::onReceived. skipped. targetId:"
                    + message.getTargetId() + ", currentChatroom:" + currentChatroom +
                    ", msgId:" + message.getMessageId());
            handled = true;
        }
        return handled;
    }
}
