/*
 * Adapts the RongIM client to the app's IMManager interface. The single instance registers itself
 * as the SDK's receive, connection-status and chat-room listener when first created, then fans
 * those events out through three listener managers to whoever subscribed through the add methods.
 * Outgoing join, quit and send calls go through the SDK, and their callbacks are translated into
 * IMManager.ActionCallback calls, with the send path chosen by content type. Connection state
 * lives in ConnectionManager: this class sets it true on a CONNECTED status and false on
 * disconnect.
 */
package com.cmcm.letter.util;

import com.cm.crash.OpLog;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.ralviria.recordlib.service.util.LogHelper;
import com.torrovex.cmvideo.chat.IMManager;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;

public class RongIMDelegate implements ConnectionManager.OnConnectListener, IMManager.IMDelegate, RongIMClient.ChatRoomActionListener, RongIMClient.ConnectionStatusListener, RongIMClient.OnReceiveMessageListener {
    /**
     * Created under lock, so the SDK listeners are registered exactly once.
     */
    private static RongIMDelegate instance;
    private static final Object lock = new Object();
    /**
     * Subscriber lists that SDK events are dispatched to; each one is fed by one of the listener
     * methods at the bottom.
     */
    private IMManager.ChatRoomActionListenerManager chatRoomActionManager = new IMManager.ChatRoomActionListenerManager();
    private IMManager.ConnectListenerManager connectListenerManager = new IMManager.ConnectListenerManager();
    private IMManager.MessageReceiveListenerManager messageReceiveManager = new IMManager.MessageReceiveListenerManager();

    /**
     * Events that arrive before the first call here reach no subscriber, because the SDK listeners
     * are attached only when the instance is built.
     */
    public static RongIMDelegate getInstance() {
        RongIMDelegate rongIMDelegate;
        synchronized (lock) {
            if (instance == null) {
                instance = new RongIMDelegate();
                RongIMClient.setOnReceiveMessageListener(instance);
                RongIMClient.setConnectionStatusListener(instance);
                RongIMClient.setChatRoomActionListener(instance);
            }
            rongIMDelegate = instance;
        }
        return rongIMDelegate;
    }

    /**
     * Reads ConnectionManager's flag, not the SDK's live status.
     */
    @Override
    public final boolean isConnected() {
        return ConnectionManager.getInstance().isConnected();
    }

    /**
     * Logs out of the SDK and clears the flag, so isConnected reports false at once.
     */
    @Override
    public final void disconnect() {
        RongIMClient.getInstance().logout();
        ConnectionManager.getInstance().setConnected(false);
    }

    @Override
    public final void addConnectListener(IMManager.ConnectListener listener) {
        this.connectListenerManager.addListener(listener);
    }

    @Override
    public final void removeConnectListener(IMManager.ConnectListener listener) {
        this.connectListenerManager.removeListener(listener);
    }

    @Override
    public final void joinChatRoom2(String roomId, final IMManager.ActionCallback callback) {
        // The SDK's callbacks carry no message, so the caller's onSuccess receives null, and
        // onError receives a null message with the SDK error code.
        RongIMClient.getInstance().joinChatRoom(roomId, -1, new RongIMClient.OperationCallback() {
            @Override
            public final void onSuccess() {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public final void onError(RongIMClient.ErrorCode errorCode) {
                if (callback != null) {
                    callback.onError(null, errorCode);
                }
            }
        });
    }

    @Override
    public final void quitChatRoom2(String roomId, final IMManager.ActionCallback callback) {
        // Same callback translation as joinChatRoom2.
        RongIMClient.getInstance().quitChatRoom(roomId, new RongIMClient.OperationCallback() {
            @Override
            public final void onSuccess() {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public final void onError(RongIMClient.ErrorCode errorCode) {
                if (callback != null) {
                    callback.onError(null, errorCode);
                }
            }
        });
    }

    /**
     * Image content goes through the image upload API, file content through the media upload API
     * wrapped in a Message, and anything else through plain sendMessage; the callback may be null
     * on every path.
     */
    @Override
    public final void sendMessage2(Conversation.ConversationType type, String targetId, MessageContent msg, String pushContent, String pushData, final IMManager.ActionCallback callback) {
        if (msg instanceof ImageMessage) {
            RongIMClient.getInstance().sendImageMessage(type, targetId, msg, pushContent, pushData, new RongIMClient.SendImageMessageCallback() {
                // The attached notice is not forwarded, so callers hear only progress, success and
                // error.
                @Override
                public final void onAttached(Message message) {
                }

                @Override
                public final void onError(Message message, RongIMClient.ErrorCode errorCode) {
                    if (callback != null) {
                        callback.onError(message, errorCode);
                    }
                }

                @Override
                public final void onSuccess(Message message) {
                    if (callback != null) {
                        callback.onSuccess(message);
                    }
                }

                @Override
                public final void onProgress(Message message, int progress) {
                    if (callback != null) {
                        callback.onProgress(progress);
                    }
                }
            });
        } else if (msg instanceof FileMessage) {
            // The media API takes a full Message, so the content, target and conversation type are
            // copied onto a new one.
            Message message = new Message();
            message.setContent(msg);
            message.setTargetId(targetId);
            message.setConversationType(type);
            RongIMClient.getInstance().sendMediaMessage(message, pushContent, pushData, new IRongCallback.ISendMediaMessageCallbackWithUploader() {
                @Override
                public final void onProgress(Message message, int progress) {
                    if (callback != null) {
                        callback.onProgress(progress);
                    }
                }

                @Override
                public final void onSuccess(Message message) {
                    if (callback != null) {
                        callback.onSuccess(message);
                    }
                }

                @Override
                public final void onError(Message message, RongIMClient.ErrorCode errorCode) {
                    if (callback != null) {
                        callback.onError(message, errorCode);
                    }
                }

                // Attach and cancel are not forwarded, so a cancelled upload never reaches the
                // caller's callback.
                @Override
                public final void onAttached(Message message, IRongCallback.MediaMessageUploader mediaMessageUploader) {
                }

                @Override
                public final void onCanceled(Message message) {
                }
            });
        } else {
            LogHelper.d("RONG_YUN", "sendMessage  targetId \uff1d " + targetId);
            // Two SDK callbacks are supplied, and both forward to the same callback: the first
            // with a null message, the second with the result Message. A caller may therefore see
            // onSuccess or onError more than once.
            RongIMClient.getInstance().sendMessage(type, targetId, msg, pushContent, pushData, new RongIMClient.SendMessageCallback() {
                @Override
                public final void onSuccess(Integer integer) {
                    LogHelper.d("RONG_YUN", "sendMessage SendMessageCallback success");
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public final void onError(Integer integer, RongIMClient.ErrorCode errorCode) {
                    LogHelper.d("RONG_YUN", "sendMessage SendMessageCallback error : " + errorCode);
                    if (callback != null) {
                        callback.onError(null, errorCode);
                    }
                }
            }, new RongIMClient.ResultCallback() {
                @Override
                public final void onSuccess(Object result) {
                    Message message = (Message) result;
                    LogHelper.d("RONG_YUN", "sendMessage ResultCallback success");
                    if (callback != null) {
                        callback.onSuccess(message);
                    }
                }

                @Override
                public final void onError(RongIMClient.ErrorCode errorCode) {
                    LogHelper.d("RONG_YUN", "sendMessage ResultCallback error : " + errorCode);
                    if (callback != null) {
                        callback.onError(null, errorCode);
                    }
                }
            });
        }
    }

    @Override
    public final void addMessageReceiveListener(IMManager.MessageReceiveListener listener) {
        this.messageReceiveManager.addListener(listener);
    }

    @Override
    public final void addChatRoomActionListener(IMManager.IChatRoomActionListener listener) {
        this.chatRoomActionManager.addListener(listener);
    }

    @Override
    public final void removeChatRoomActionListener(IMManager.IChatRoomActionListener listener) {
        this.chatRoomActionManager.removeListener(listener);
    }

    /**
     * Joined and quit reach subscribers as TRUE and FALSE for the room; joining and errors are not
     * dispatched.
     */
    @Override
    public void onJoined(String chatRoomId) {
        this.chatRoomActionManager.dispatch(chatRoomId, Boolean.TRUE, null);
    }

    @Override
    public void onJoining(String chatRoomId) {
    }

    @Override
    public void onQuited(String chatRoomId) {
        this.chatRoomActionManager.dispatch(chatRoomId, Boolean.FALSE, null);
    }

    @Override
    public void onError(String chatRoomId, RongIMClient.ErrorCode errorCode) {
    }

    /**
     * Only a change to connected is announced; a lost connection is not dispatched.
     */
    @Override
    public final void onConnectChanged(boolean isConnected) {
        if (isConnected) {
            this.connectListenerManager.dispatch(null, null, null);
        }
    }

    /**
     * Dispatches each received message tagged as RONGYUN, then returns true.
     */
    @Override
    public boolean onReceived(Message message, int i) {
        this.messageReceiveManager.dispatch(message, IMManager.IMType.RONGYUN, null);
        return true;
    }

    /**
     * Sets the shared flag only when the status is CONNECTED and the flag was false; other
     * statuses leave it unchanged, so within this class only disconnect clears it. Every change is
     * logged.
     */
    @Override
    public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        if (connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED && !ConnectionManager.getInstance().isConnected()) {
            ConnectionManager.getInstance().setConnected(true);
        }
        KewlLiveLogger.log("ChatRoomClient::onConnectionStatusChanged:" + connectionStatus.getMessage());
        OpLog.logDebug("IM", "RY Connect change: " + connectionStatus);
    }
}
