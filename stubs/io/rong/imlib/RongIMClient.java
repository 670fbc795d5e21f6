// Stand-in for the RongCloud IM SDK (io.rong.*, not served by any registry): the IM client. The IM server is the app's
// server here: connect(token) fetches the stand-in server's IM delivery (shorts.server.url + "/im/pull"), which checks the
// token; once it answers, the status is CONNECTED and a thread fetches it every second, handing each pushed message
// (built with the registered message type of its objectName) to the receive listener. Every send and chat-room call
// answers with an error; a send answers as the SDK does, a moment later (its IPC) on the main thread. It keeps the
// listeners and the registered message types.
package io.rong.imlib;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
    private static volatile ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.UNCONNECTED;
    /** The token being fetched for; a new connect or logout ends the fetching of the one before. */
    private static volatile String connectedToken;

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

    /** The first fetch of the IM delivery decides: an unknown token is refused, no answer is RC_NET_UNAVAILABLE. */
    public static RongIMClient connect(String token, ConnectCallback callback) {
        connectedToken = token;
        new Thread(() -> {
            try {
                JSONObject answer = pull(token);
                status = ConnectionStatusListener.ConnectionStatus.CONNECTED;
                if (callback != null) {
                    callback.onSuccess(answer.optString("userId"));
                }
                if (connectionStatusListener != null) {
                    connectionStatusListener.onChanged(status);
                }
                while (token.equals(connectedToken)) {
                    JSONArray messages = answer.optJSONArray("data");
                    for (int i = 0; messages != null && i < messages.length(); i++) {
                        Message message = toMessage(messages.getJSONObject(i));
                        if (message != null && receiveMessageListener != null) {
                            receiveMessageListener.onReceived(message, messages.length() - 1 - i);
                        }
                    }
                    Thread.sleep(1000);
                    answer = pull(token);
                }
            } catch (FileNotFoundException e) {
                if (callback != null) {
                    callback.onTokenIncorrect();
                }
            } catch (Exception e) {
                if (token.equals(connectedToken) && callback != null
                        && status != ConnectionStatusListener.ConnectionStatus.CONNECTED) {
                    callback.onError(ErrorCode.RC_NET_UNAVAILABLE);
                }
            }
        }, "rong-im").start();
        return INSTANCE;
    }

    private static JSONObject pull(String token) throws Exception {
        String server = System.getProperty("shorts.server.url");
        if (server == null) {
            throw new IOException("no IM server");
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server + "/im/pull").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("token=" + URLEncoder.encode(token, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        try (java.io.InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A pushed message: its content is built by the registered type whose @MessageTag is its objectName. */
    private static Message toMessage(JSONObject push) throws Exception {
        String objectName = push.optString("objectName");
        Class<? extends MessageContent> type = null;
        synchronized (messageTypes) {
            for (Class<? extends MessageContent> c : messageTypes) {
                if (c.getAnnotation(MessageTag.class).value().equals(objectName)) {
                    type = c;
                }
            }
        }
        if (type == null) {
            return null;
        }
        MessageContent content = type.getConstructor(byte[].class)
                .newInstance((Object) push.optString("content").getBytes(StandardCharsets.UTF_8));
        Message message = Message.obtain(push.optString("targetId"),
                Conversation.ConversationType.valueOf(push.optString("conversationType")), content);
        message.setObjectName(objectName);
        message.setSenderUserId(push.optString("senderUserId"));
        message.setSentTime(push.optLong("sentTime"));
        message.setReceivedTime(System.currentTimeMillis());
        message.setMessageDirection(Message.MessageDirection.RECEIVE);
        message.setSentStatus(Message.SentStatus.RECEIVED);
        return message;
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
        return status;
    }

    public void logout() {
        connectedToken = null;
        status = ConnectionStatusListener.ConnectionStatus.UNCONNECTED;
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
        answer(() -> {
            if (callback != null) {
                callback.onError(null, ErrorCode.IPC_DISCONNECT);
            } else if (resultCallback != null) {
                resultCallback.onError(ErrorCode.IPC_DISCONNECT);
            }
        });
    }

    public void sendImageMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                                 String pushContent, String pushData, SendImageMessageCallback callback) {
        Message message = Message.obtain(targetId, type, content);
        message.setSentStatus(Message.SentStatus.FAILED);
        answer(() -> {
            if (callback != null) {
                callback.onError(message, ErrorCode.IPC_DISCONNECT);
            }
        });
    }

    public void sendMediaMessage(Message message, String pushContent, String pushData,
                                 IRongCallback.ISendMediaMessageCallbackWithUploader callback) {
        message.setSentStatus(Message.SentStatus.FAILED);
        answer(() -> {
            if (callback != null) {
                callback.onError(message, ErrorCode.IPC_DISCONNECT);
            }
        });
    }

    /** A send's answer: after the round trip to the SDK's IM process, on the main thread. */
    private static void answer(Runnable callback) {
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            new android.os.Handler(android.os.Looper.getMainLooper()).post(callback);
        }).start();
    }
}
