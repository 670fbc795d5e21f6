// Stand-in for the RongCloud IM SDK (io.rong.*, not served by any registry): the IM client. The IM server is the app's
// server here: connect(token) fetches the stand-in server's IM delivery (shorts.server.url + "/im/pull"), which checks the
// token; once it answers, the status is CONNECTED and a thread fetches it every second, handing each pushed message
// (built with the SDK's or a registered message type of its objectName from its encoded content) to the receive listener. A send
// posts the message, its content in the content's own encoding (encode()), to "/im/send" for the token, which keeps it for
// its receivers (the private target, the group's members, those in the chat room); an image or voice message's local file
// is first uploaded ("/im/upload") and the message carries its address; a voice message received has its audio fetched
// from there into a file on this device, which its uri names. Joining and quitting a chat room go to
// "/im/chatroom/join" and "/im/chatroom/quit". Each call answers as the SDK does, after the round trip (its IPC and the
// server), on the main thread: the server's refusal code as its ErrorCode, no server as RC_NET_UNAVAILABLE, not connected
// as IPC_DISCONNECT. It keeps the listeners and the registered message types.
package io.rong.imlib;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

public class RongIMClient {
    private static final RongIMClient INSTANCE = new RongIMClient();
    /** The SDK's own message types, and those the app registers. */
    private static final List<Class<? extends MessageContent>> messageTypes = new ArrayList<>(java.util.Arrays.asList(
            TextMessage.class, ImageMessage.class, VoiceMessage.class, FileMessage.class));
    private static OnReceiveMessageListener receiveMessageListener;
    private static ConnectionStatusListener connectionStatusListener;
    private static ChatRoomActionListener chatRoomActionListener;
    private static volatile ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.UNCONNECTED;
    /** The token of the connection. */
    private static volatile String connectedToken;
    /** The connection fetching now: a new connect (same token or not) or a logout replaces it, and the one before fetches
     * and hands over nothing more. */
    private static volatile Object connection;
    /** The user the IM server answered for the connected token. */
    private static volatile String connectedUserId;

    public enum ErrorCode {
        UNKNOWN(-1, "Unknown error."),
        IPC_DISCONNECT(-2, "IPC is not connected"),
        RC_NET_UNAVAILABLE(30002, "Socket connection is unavailable."),
        RC_MSG_SEND_FAIL(30003, "Message send failed."),
        REJECTED_BY_BLACKLIST(405, "Rejected by blacklist."),
        NOT_IN_DISCUSSION(21406, "Not in the discussion."),
        NOT_IN_GROUP(22406, "Not in the group."),
        NOT_IN_CHATROOM(23406, "Not in the chat room."),
        RC_CHATROOM_NOT_EXIST(23410, "The chat room does not exist.");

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

        public static ErrorCode valueOf(int code) {
            for (ErrorCode c : values()) {
                if (c.code == code) {
                    return c;
                }
            }
            return UNKNOWN;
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
        Object mine = new Object();
        connection = mine;
        connectedToken = token;
        new Thread(() -> {
            try {
                JSONObject answer = pull(token);
                connectedUserId = answer.optString("userId");
                status = ConnectionStatusListener.ConnectionStatus.CONNECTED;
                if (callback != null) {
                    callback.onSuccess(answer.optString("userId"));
                }
                if (connectionStatusListener != null) {
                    connectionStatusListener.onChanged(status);
                }
                while (true) {
                    JSONArray messages = answer.optJSONArray("data");
                    for (int i = 0; messages != null && i < messages.length(); i++) {
                        Message message = toMessage(messages.getJSONObject(i));
                        if (message != null && receiveMessageListener != null && connection == mine) {
                            receiveMessageListener.onReceived(message, messages.length() - 1 - i);
                        }
                    }
                    Thread.sleep(1000);
                    if (connection != mine) {
                        break; // replaced by another connect or a logout: it fetches nothing more
                    }
                    answer = pull(token);
                }
            } catch (FileNotFoundException e) {
                if (callback != null) {
                    callback.onTokenIncorrect();
                }
            } catch (Exception e) {
                if (connection == mine && callback != null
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
        if (content instanceof VoiceMessage && ((VoiceMessage) content).getUri() != null
                && ((VoiceMessage) content).getUri().toString().startsWith("http")) {
            content = fetched((VoiceMessage) content);
        }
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

    /** A received voice message whose audio is fetched from the address it was uploaded to into a file on this device. */
    private static VoiceMessage fetched(VoiceMessage voice) throws Exception {
        File file = File.createTempFile("voice", ".amr");
        try (java.io.InputStream in = new URL(voice.getUri().toString()).openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        VoiceMessage local = VoiceMessage.obtain(Uri.fromFile(file), voice.getDuration());
        local.setExtra(voice.getExtra());
        local.setUserInfo(voice.getUserInfo());
        return local;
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
        connection = null;
        connectedToken = null;
        status = ConnectionStatusListener.ConnectionStatus.UNCONNECTED;
    }

    public void joinChatRoom(String chatRoomId, int defMessageCount, OperationCallback callback) {
        if (chatRoomActionListener != null) {
            chatRoomActionListener.onJoining(chatRoomId);
        }
        chatRoomCall("/im/chatroom/join", chatRoomId, true, callback);
    }

    public void quitChatRoom(String chatRoomId, OperationCallback callback) {
        chatRoomCall("/im/chatroom/quit", chatRoomId, false, callback);
    }

    private static void chatRoomCall(String path, String chatRoomId, boolean join, OperationCallback callback) {
        roundTrip(() -> post(path, "chatRoomId=" + URLEncoder.encode(chatRoomId, "UTF-8"), null), (answer, error) -> {
            if (error == null && chatRoomActionListener != null) {
                if (join) {
                    chatRoomActionListener.onJoined(chatRoomId);
                } else {
                    chatRoomActionListener.onQuited(chatRoomId);
                }
            } else if (error != null && chatRoomActionListener != null) {
                chatRoomActionListener.onError(chatRoomId, error);
            }
            if (callback != null) {
                if (error == null) {
                    callback.onSuccess();
                } else {
                    callback.onError(error);
                }
            }
        });
    }

    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                            String pushContent, String pushData, SendMessageCallback callback,
                            ResultCallback<Message> resultCallback) {
        Message message = outgoing(Message.obtain(targetId, type, content));
        roundTrip(() -> {
            if (content instanceof VoiceMessage && ((VoiceMessage) content).getUri() != null
                    && "file".equals(((VoiceMessage) content).getUri().getScheme())) {
                VoiceMessage voice = (VoiceMessage) content;
                JSONObject uploaded = post("/im/upload", null,
                        Files.readAllBytes(new File(voice.getUri().getPath()).toPath()));
                if (uploaded.optInt("code") != 0) {
                    return uploaded;
                }
                VoiceMessage remote = VoiceMessage.obtain(Uri.parse(uploaded.optString("url")), voice.getDuration());
                remote.setExtra(voice.getExtra());
                remote.setUserInfo(voice.getUserInfo());
                return send(Message.obtain(targetId, type, remote), pushContent, pushData);
            }
            return send(message, pushContent, pushData);
        }, (answer, error) -> {
            if (error == null) {
                sent(message, answer);
                if (callback != null) {
                    callback.onSuccess(message.getMessageId());
                }
                if (resultCallback != null) {
                    resultCallback.onSuccess(message);
                }
            } else {
                message.setSentStatus(Message.SentStatus.FAILED);
                if (callback != null) {
                    callback.onError(message.getMessageId(), error);
                } else if (resultCallback != null) {
                    resultCallback.onError(error);
                }
            }
        });
    }

    public void sendImageMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                                 String pushContent, String pushData, SendImageMessageCallback callback) {
        Message message = outgoing(Message.obtain(targetId, type, content));
        if (callback != null) {
            callback.onAttached(message);
        }
        roundTrip(() -> {
            ImageMessage image = (ImageMessage) content;
            if (image.getRemoteUri() == null && image.getLocalUri() != null) {
                Uri local = image.getLocalUri();
                if ("file".equals(local.getScheme())) {
                    JSONObject uploaded = post("/im/upload", null, Files.readAllBytes(new File(local.getPath()).toPath()));
                    if (uploaded.optInt("code") != 0) {
                        return uploaded;
                    }
                    image.setRemoteUri(Uri.parse(uploaded.optString("url")));
                } else {
                    image.setRemoteUri(local);
                }
            }
            return send(message, pushContent, pushData);
        }, (answer, error) -> {
            if (callback == null) {
                return;
            }
            if (error == null) {
                sent(message, answer);
                callback.onProgress(message, 100);
                callback.onSuccess(message);
            } else {
                message.setSentStatus(Message.SentStatus.FAILED);
                callback.onError(message, error);
            }
        });
    }

    public void sendMediaMessage(Message message, String pushContent, String pushData,
                                 IRongCallback.ISendMediaMessageCallbackWithUploader callback) {
        outgoing(message);
        roundTrip(() -> send(message, pushContent, pushData), (answer, error) -> {
            if (callback == null) {
                return;
            }
            if (error == null) {
                sent(message, answer);
                callback.onSuccess(message);
            } else {
                message.setSentStatus(Message.SentStatus.FAILED);
                callback.onError(message, error);
            }
        });
    }

    /** A message on its way out from the connected user. */
    private static Message outgoing(Message message) {
        message.setMessageDirection(Message.MessageDirection.SEND);
        message.setSenderUserId(connectedUserId);
        message.setSentStatus(Message.SentStatus.SENDING);
        message.setObjectName(message.getContent().getClass().getAnnotation(MessageTag.class).value());
        return message;
    }

    private static void sent(Message message, JSONObject answer) {
        message.setMessageId(answer.optInt("messageId"));
        message.setSentTime(answer.optLong("sentTime"));
        message.setSentStatus(Message.SentStatus.SENT);
    }

    /** Posts the message, its content as its own encoding, to the IM server. */
    private static JSONObject send(Message message, String pushContent, String pushData) throws Exception {
        byte[] encoded = message.getContent().encode();
        return post("/im/send", "conversationType=" + message.getConversationType().name()
                + "&targetId=" + URLEncoder.encode(message.getTargetId(), "UTF-8")
                + "&objectName=" + URLEncoder.encode(message.getContent().getClass().getAnnotation(MessageTag.class).value(), "UTF-8")
                + "&content=" + URLEncoder.encode(encoded == null ? "" : new String(encoded, StandardCharsets.UTF_8), "UTF-8")
                + "&pushContent=" + URLEncoder.encode(pushContent == null ? "" : pushContent, "UTF-8")
                + "&pushData=" + URLEncoder.encode(pushData == null ? "" : pushData, "UTF-8"), null);
    }

    /** One request to the IM server for the connected token: a form, or bytes (an upload). Its answer's code: 0 is done. */
    private static JSONObject post(String path, String form, byte[] bytes) throws Exception {
        String server = System.getProperty("shorts.server.url");
        if (server == null) {
            throw new IOException("no IM server");
        }
        String token = URLEncoder.encode(connectedToken, "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(server + path + (bytes != null ? "?token=" + token : ""))
                .openConnection();
        c.setDoOutput(true);
        if (bytes != null) {
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.getOutputStream().write(bytes);
        } else {
            c.getOutputStream().write(("token=" + token + "&" + form).getBytes(StandardCharsets.UTF_8));
        }
        try (java.io.InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private interface Call {
        JSONObject run() throws Exception;
    }

    private interface Answer {
        void on(JSONObject answer, ErrorCode error);
    }

    /**
     * A call's answer, as the SDK gives it: after the round trip to its IM process and the server, on the main thread.
     * Not connected, it is IPC_DISCONNECT; no answer from the server, RC_NET_UNAVAILABLE; else the server's code.
     */
    private static void roundTrip(Call call, Answer answer) {
        new Thread(() -> {
            JSONObject result = null;
            ErrorCode error;
            if (status != ConnectionStatusListener.ConnectionStatus.CONNECTED || connectedToken == null) {
                error = ErrorCode.IPC_DISCONNECT;
            } else {
                try {
                    result = call.run();
                    error = result.optInt("code") == 0 ? null : ErrorCode.valueOf(result.optInt("code"));
                } catch (Exception e) {
                    error = ErrorCode.RC_NET_UNAVAILABLE;
                }
            }
            JSONObject done = result;
            ErrorCode failed = error;
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> answer.on(done, failed));
        }, "rong-im-call").start();
    }
}
