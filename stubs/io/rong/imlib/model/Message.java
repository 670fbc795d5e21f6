// Stand-in for the RongCloud IM SDK (io.rong.*, not served by any registry): one message of a conversation: where it goes,
// who sent it, its direction, times and body.
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;

public class Message implements Parcelable {
    public enum MessageDirection {
        SEND(1), RECEIVE(2);

        private final int value;

        MessageDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static MessageDirection setValue(int code) {
            return code == 2 ? RECEIVE : SEND;
        }
    }

    public enum SentStatus {
        SENDING(10), FAILED(20), SENT(30), RECEIVED(40), READ(50), DESTROYED(60), CANCELED(70);

        private final int value;

        SentStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private Conversation.ConversationType conversationType;
    private String targetId;
    private int messageId;
    private MessageDirection messageDirection;
    private String senderUserId;
    private SentStatus sentStatus;
    private long receivedTime;
    private long sentTime;
    private String objectName;
    private MessageContent content;
    private String extra;
    /**
     * Unlike the SDK's Message, which offers getUId and setUId, this stub has no accessor for uId,
     * so it holds only what a parcel carried in.
     */
    private String uId;

    public Message() {
    }

    public Message(Parcel in) {
        String type = ParcelUtils.readFromParcel(in);
        conversationType = type == null ? null : Conversation.ConversationType.valueOf(type);
        targetId = ParcelUtils.readFromParcel(in);
        Integer id = ParcelUtils.readIntFromParcel(in);
        messageId = id == null ? 0 : id;
        String direction = ParcelUtils.readFromParcel(in);
        messageDirection = direction == null ? null : MessageDirection.valueOf(direction);
        senderUserId = ParcelUtils.readFromParcel(in);
        Long received = ParcelUtils.readLongFromParcel(in);
        receivedTime = received == null ? 0 : received;
        Long sent = ParcelUtils.readLongFromParcel(in);
        sentTime = sent == null ? 0 : sent;
        objectName = ParcelUtils.readFromParcel(in);
        content = in.readParcelable(Message.class.getClassLoader());
        extra = ParcelUtils.readFromParcel(in);
        uId = ParcelUtils.readFromParcel(in);
    }

    public static Message obtain() {
        return new Message();
    }

    public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
        Message message = new Message();
        message.targetId = targetId;
        message.conversationType = type;
        message.content = content;
        return message;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(Conversation.ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public MessageDirection getMessageDirection() {
        return messageDirection;
    }

    public void setMessageDirection(MessageDirection messageDirection) {
        this.messageDirection = messageDirection;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    /**
     * Sent status, received time and object name can be set here, but unlike the SDK's Message,
     * which has getSentStatus, getReceivedTime and getObjectName, this stub gives no way to read
     * them back.
     */
    public void setSentStatus(SentStatus sentStatus) {
        this.sentStatus = sentStatus;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public MessageContent getContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, conversationType == null ? null : conversationType.name());
        ParcelUtils.writeToParcel(dest, targetId);
        ParcelUtils.writeToParcel(dest, Integer.valueOf(messageId));
        ParcelUtils.writeToParcel(dest, messageDirection == null ? null : messageDirection.name());
        ParcelUtils.writeToParcel(dest, senderUserId);
        ParcelUtils.writeToParcel(dest, Long.valueOf(receivedTime));
        ParcelUtils.writeToParcel(dest, Long.valueOf(sentTime));
        ParcelUtils.writeToParcel(dest, objectName);
        dest.writeParcelable(content, 0);
        ParcelUtils.writeToParcel(dest, extra);
        ParcelUtils.writeToParcel(dest, uId);
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
