/*
 * Converts messages between the platform Message model and CMIM's MessageMsg. Outgoing content is
 * encoded to bytes tagged with its message tag. Incoming bytes are decoded by looking the tag up
 * in a registry and calling the registered class's byte[] constructor. Conversation types map
 * PRIVATE to PRIVATE and CHATROOM to ROOM in both directions. The direction maps to the reply
 * flag. Classes must be registered before their messages can be decoded.
 */
package com.torrovex.cmvideo.chat.cmim;

import android.text.TextUtils;

import com.cmcm.cmim.data.Protocol;
import com.cmcm.cmim.msg.MessageMsg;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class RongyunMessageBridge {

    /**
     * Registry from message tag to content class, guarded by lock because registration and lookup
     * may happen on different threads.
     */
    private static HashMap<String, Class<? extends MessageContent>> contentClasses =
            new HashMap<String, Class<? extends MessageContent>>();

    private static final Object lock = new Object();

    public static Protocol.IMessage toProtocolMessage(Message message) {

        if (message == null) {
            return null;
        }

        if (message.getContent() == null) {
            return null;
        }

        MessageContent content = message.getContent();

        Conversation.ConversationType type = message.getConversationType();
        MessageMsg.TargetType targetType = null;
        // Conversation types other than PRIVATE and CHATROOM leave targetType null, and the method
        // then returns null.
        switch (type) {
            case PRIVATE:
                targetType = MessageMsg.TargetType.PRIVATE;
                break;
            case CHATROOM:
                targetType = MessageMsg.TargetType.ROOM;
                break;
        }

        // A class without a tag is sent with an empty content type rather than failing.
        String contentType = content != null ? getTypeName(content.getClass()) : null;
        if (TextUtils.isEmpty(contentType)) {
            contentType = "";
        }

        if (targetType != null && contentType != null) {
            // A RECEIVE message is marked as a reply, mirroring how toRongMessage maps the flag
            // back.
            return new MessageMsg(message.getSenderUserId(),
                    targetType,
                    message.getTargetId(),
                    contentType,
                    content.encode(),
                    message.getMessageDirection() == Message.MessageDirection.RECEIVE);
        }

        return null;
    }

    private static String getTypeName(Class<? extends MessageContent> contentType) {
        String typeName = IMCommon.getMessageTag(contentType);
        if (TextUtils.isEmpty(typeName)) {
            typeName = "";
        }
        return typeName;
    }

    public static Message toRongMessage(Protocol.IMessage msg) {
        if (msg == null) {
            return null;
        }

        if (msg instanceof MessageMsg) {
            MessageMsg message = (MessageMsg) msg;
            MessageContent content = null;

            String contentType = message.getContentType();
            byte[] bytes = message.getMsgBytes();
            // Empty or missing bytes, or a tag with no registered class, leave content null and
            // the method returns null.
            if (bytes != null && bytes.length > 0) {
                Class<? extends MessageContent> type = findContentClass(contentType);
                if (type != null) {
                    try {
                        Constructor<? extends MessageContent> c =
                                type.getConstructor(byte[].class);
                        if (c != null) {
                            content = c.newInstance(new Object[]{bytes});
                        }
                    } catch (Exception e) {
                        // Content that cannot be decoded is ignored.
                    }
                }
            }

            if (content != null) {
                Conversation.ConversationType conversationType = null;

                MessageMsg.TargetType targetType = message.getTargetType();

                if (targetType != null) {
                    if (targetType == MessageMsg.TargetType.ROOM) {
                        conversationType = Conversation.ConversationType.CHATROOM;
                    } else if (targetType == MessageMsg.TargetType.PRIVATE) {
                        conversationType = Conversation.ConversationType.PRIVATE;
                    }
                }

                if (conversationType != null) {
                    Message rongMessage = Message.obtain(
                            message.getToId(),
                            conversationType,
                            content);
                    rongMessage.setSenderUserId(message.getFromId());
                    // A reply flag of true becomes RECEIVE and false becomes SEND, the reverse of
                    // the mapping in toProtocolMessage.
                    rongMessage.setMessageDirection(message.isReplyMessage() ?
                            Message.MessageDirection.RECEIVE : Message.MessageDirection.SEND);
                    return rongMessage;
                }
            }
        }

        return null;
    }


    /**
     * Classes without a tag are not registered; registering a second class under the same tag
     * replaces the first.
     */
    public static void registerContentType(Class<? extends MessageContent> type) {
        if (type == null) {
            return;
        }

        String typeName = getTypeName(type);
        if (!TextUtils.isEmpty(typeName)) {
            synchronized (lock) {
                contentClasses.put(typeName, type);
            }
        }
    }

    /**
     * An empty tag returns null without touching the registry.
     */
    private static Class<? extends MessageContent> findContentClass(String typeName) {
        if (!TextUtils.isEmpty(typeName)) {
            synchronized (lock) {
                return contentClasses.get(typeName);
            }
        }
        return null;
    }

}
