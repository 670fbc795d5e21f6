// Stand-in for the RongCloud IM SDK (io.rong.*, not served by any registry): the IM client. The IM server is not rebuilt, so
// this client never connects: connect reports an error, the status stays UNCONNECTED, every send and
// chat-room call answers with an error. It keeps the listeners and the registered message types.
package io.rong.imlib;

import java.util.ArrayList;
import java.util.List;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public class RongIMClient {
    private static final RongIMClient INSTANCE = new RongIMClient();
    private static final List<Class<? extends MessageContent>> messageTypes = new ArrayList<>();
    private static OnReceiveMessageListener receiveMessageListener;
    private static ConnectionStatusListener connectionStatusListener;
    private static ChatRoomActionListener chatRoomActionListener;

    public enum ErrorCode {
        UNKNOWN(-1, "Unknown error."),
        IPC_DISCONNECT(-2, "IPC is not connected"),
        RC_NET_UNAVAILABLE(30002, "Socket connection is unavailable."),
        RC_MSG_SEND_FAIL(30003, "Message send failed.");

        private final int code;
        private final String msg;

        ErrorCode(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public int getValue() {
            return code;
        }

        public String getMessage() {
            return msg;
        }
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class OperationCallback extends ResultCallback<Object> {
        public abstract void onSuccess();

        @Override
        public final void onSuccess(Object o) {
            onSuccess();
        }
    }

    public abstract static class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);

        public abstract void onTokenIncorrect();
    }

    public abstract static class SendMessageCallback extends ResultCallback<Integer> {
        @Override
        public final void onError(ErrorCode errorCode) {
            onError(null, errorCode);
        }

        public abstract void onError(Integer messageId, ErrorCode errorCode);
    }

    public abstract static class SendImageMessageCallback {
        public abstract void onAttached(Message message);

        public abstract void onError(Message message, ErrorCode errorCode);

        public abstract void onSuccess(Message message);

        public abstract void onProgress(Message message, int progress);
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            CONNECTED(0, "Connect Success."),
            UNCONNECTED(6, "Unconnected");

            private final int code;
            private final String msg;

            ConnectionStatus(int code, String msg) {
                this.code = code;
                this.msg = msg;
            }

            public int getValue() {
                return code;
            }

            public String getMessage() {
                return msg;
            }
        }

        void onChanged(ConnectionStatus status);
    }

    public interface ChatRoomActionListener {
        void onJoining(String chatRoomId);

        void onJoined(String chatRoomId);

        void onQuited(String chatRoomId);

        void onError(String chatRoomId, ErrorCode errorCode);
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    /** There is no IM server to reach: the connection fails with RC_NET_UNAVAILABLE. */
    public static RongIMClient connect(String token, ConnectCallback callback) {
        if (callback != null) {
            callback.onError(ErrorCode.RC_NET_UNAVAILABLE);
        }
        return INSTANCE;
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        if (type.getAnnotation(MessageTag.class) == null) {
            throw new IllegalArgumentException(type.getName() + " has no @MessageTag");
        }
        synchronized (messageTypes) {
            if (!messageTypes.contains(type)) {
                messageTypes.add(type);
            }
        }
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveMessageListener = listener;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        connectionStatusListener = listener;
    }

    public static void setChatRoomActionListener(ChatRoomActionListener listener) {
        chatRoomActionListener = listener;
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return ConnectionStatusListener.ConnectionStatus.UNCONNECTED;
    }

    public void logout() {
    }

    public void joinChatRoom(String chatRoomId, int defMessageCount, OperationCallback callback) {
        if (callback != null) {
            callback.onError(ErrorCode.IPC_DISCONNECT);
        }
    }

    public void quitChatRoom(String chatRoomId, OperationCallback callback) {
        if (callback != null) {
            callback.onError(ErrorCode.IPC_DISCONNECT);
        }
    }

    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                            String pushContent, String pushData, SendMessageCallback callback,
                            ResultCallback<Message> resultCallback) {
        if (callback != null) {
            callback.onError(null, ErrorCode.IPC_DISCONNECT);
        } else if (resultCallback != null) {
            resultCallback.onError(ErrorCode.IPC_DISCONNECT);
        }
    }

    public void sendImageMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                                 String pushContent, String pushData, SendImageMessageCallback callback) {
        Message message = Message.obtain(targetId, type, content);
        message.setSentStatus(Message.SentStatus.FAILED);
        if (callback != null) {
            callback.onError(message, ErrorCode.IPC_DISCONNECT);
        }
    }

    public void sendMediaMessage(Message message, String pushContent, String pushData,
                                 IRongCallback.ISendMediaMessageCallbackWithUploader callback) {
        message.setSentStatus(Message.SentStatus.FAILED);
        if (callback != null) {
            callback.onError(message, ErrorCode.IPC_DISCONNECT);
        }
    }
}
