/*
 * Adapts the app's IMManager chat interface onto the CMIM client owned by the IMWrapper singleton.
 * Outgoing calls (connect state, joining and leaving rooms, sending) go through that shared
 * client. Incoming events reach this class as the client's listeners: connection changes, room
 * status and decoded messages. These are fanned out through three listener managers. Results of
 * client actions return to app code through CallbackWrapper.
 */
package com.torrovex.cmvideo.chat.cmim;

import com.cm.crash.OpLog;
import com.cmcm.cmim.data.Protocol;
import com.cmcm.cmim.logic.AppLogic;
import com.cmcm.cmim.logic.LeaveChatroomCallback;
import com.cmcm.cmim.logic.IMClient;
import com.cmcm.cmim.msg.MessageRoomEvent;
import com.cmcm.user.account.AccountManager;
import com.torrovex.cmvideo.chat.IMManager;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public class IMDelegate implements IMClient.IChatRoomStatusListener, IMClient.IConnectionStatusListener, IMManager.IMDelegate, RongIMClient.OnReceiveMessageListener {

    /**
     * Each manager holds the listeners for one kind of event; the add/remove methods below edit
     * them and the client callbacks dispatch to them.
     */
    private IMManager.MessageReceiveListenerManager messageReceiveListenerManager = new IMManager.MessageReceiveListenerManager();
    private IMManager.ConnectListenerManager connectListenerManager = new IMManager.ConnectListenerManager();
    private IMManager.ChatRoomActionListenerManager chatRoomActionListenerManager = new IMManager.ChatRoomActionListenerManager();

    @Override
    public final void addChatRoomActionListener(IMManager.IChatRoomActionListener listener) {
        chatRoomActionListenerManager.addListener(listener);
    }

    @Override
    public final void removeChatRoomActionListener(IMManager.IChatRoomActionListener listener) {
        chatRoomActionListenerManager.removeListener(listener);
    }

    @Override
    public final boolean isConnected() {
        // Only CS_CONNECTED counts; every other status of the shared client reads as not
        // connected.
        return IMWrapper.getInstance().client.mConnectionStatus == IMClient.ConnectionStatus.CS_CONNECTED;
    }

    @Override
    public final void disconnect() {
        // The exception is handed over as the disconnect reason, not thrown.
        IMWrapper.getInstance().disconnect(new Exception("disconnect"));
    }

    @Override
    public final void addConnectListener(IMManager.ConnectListener listener) {
        connectListenerManager.addListener(listener);
    }

    @Override
    public final void removeConnectListener(IMManager.ConnectListener listener) {
        connectListenerManager.removeListener(listener);
    }

    @Override
    public final void joinChatRoom2(String chatroom, IMManager.ActionCallback callback) {
        IMWrapper wrapper = IMWrapper.getInstance();
        CallbackWrapper callbackWrapper = new CallbackWrapper(callback);
        IMClient client = wrapper.client;
        client.getLogger().debug("cmim:client", "joinChatroom(), chatroom = ".concat(String.valueOf(chatroom)));
        if (client.mAppLogic != null) {
            AppLogic logic = client.mAppLogic;
            // The room is added to joinedChatrooms under the write lock before the join request,
            // so the set lists it while the request is pending; the lock is released before
            // joinChatroom is called.
            logic.chatroomLock.writeLock().lock();
            logic.joinedChatrooms.add(chatroom);
            logic.chatroomLock.writeLock().unlock();
            logic.joinChatroom(chatroom, callbackWrapper, false);
            return;
        }
        // When the client has no AppLogic yet, the caller gets a failure through its callback
        // instead of a join attempt.
        AppLogic.notifyError(IMClient.ActionError.ERROR_NOT_READY, "Not ready yet", callbackWrapper);
    }

    @Override
    public final void quitChatRoom2(String chatroom, IMManager.ActionCallback callback) {
        IMWrapper wrapper = IMWrapper.getInstance();
        CallbackWrapper callbackWrapper = new CallbackWrapper(callback);
        IMClient client = wrapper.client;
        client.getLogger().debug("cmim:client", "leaveChatroom(), chatroom = ".concat(String.valueOf(chatroom)));
        if (client.mAppLogic != null) {
            AppLogic logic = client.mAppLogic;
            logic.chatroomLock.writeLock().lock();
            // The room leaves the tracked set first; the leave is then sent as a room event with
            // the flag false, and LeaveChatroomCallback reports the outcome to callbackWrapper.
            logic.joinedChatrooms.remove(chatroom);
            logic.chatroomLock.writeLock().unlock();
            logic.sendMessage2(new MessageRoomEvent(logic.getUserId(), chatroom, false),
                    new LeaveChatroomCallback(logic, chatroom, callbackWrapper));
            return;
        }
        AppLogic.notifyError(IMClient.ActionError.ERROR_NOT_READY, "Not ready yet", callbackWrapper);
    }

    @Override
    public final void sendMessage2(Conversation.ConversationType type, String targetId, MessageContent content,
                                  String pushContent, String pushData, IMManager.ActionCallback callback) {
        CallbackWrapper callbackWrapper;

        Protocol.IMessage message;
        IMClient client;
        // Only CHATROOM and PRIVATE are sent; any other type, or content IMWrapper does not list
        // as supported, returns without ever calling the callback.
        switch (type) {
            case CHATROOM: {
                IMWrapper wrapper = IMWrapper.getInstance();
                callbackWrapper = new CallbackWrapper(callback);
                if (wrapper.isSupported(content)) {
                    // The content is wrapped in a platform Message marked SEND with the current
                    // uid as sender, so the bridge encodes it with that sender and a false receive
                    // flag.
                    Message rongMessage = Message.obtain(targetId, Conversation.ConversationType.CHATROOM, content);
                    rongMessage.setMessageDirection(Message.MessageDirection.SEND);
                    IMHelper.getInstance();
                    rongMessage.setSenderUserId(AccountManager.getInstance().getUid());
                    message = RongyunMessageBridge.toProtocolMessage(rongMessage);
                    client = wrapper.client;
                } else {
                    return;
                }
                break;
            }
            case PRIVATE: {
                IMWrapper wrapper = IMWrapper.getInstance();
                callbackWrapper = new CallbackWrapper(callback);
                if (wrapper.isSupported(content)) {
                    Message rongMessage = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, content);
                    rongMessage.setMessageDirection(Message.MessageDirection.SEND);
                    IMHelper.getInstance();
                    rongMessage.setSenderUserId(AccountManager.getInstance().getUid());
                    message = RongyunMessageBridge.toProtocolMessage(rongMessage);
                    client = wrapper.client;
                } else {
                    return;
                }
                break;
            }
            default:
                return;
        }
        // Both branches leave message, client and callbackWrapper set, so this single send serves
        // both conversation types.
        client.sendMessage(message, callbackWrapper);
    }

    @Override
    public final void addMessageReceiveListener(IMManager.MessageReceiveListener listener) {
        messageReceiveListenerManager.addListener(listener);
    }

    @Override
    public final void onConnectionStatusChanged(IMClient.ConnectionStatus status, IMClient.ConnectionStatus previous) {
        if (status == IMClient.ConnectionStatus.CS_CONNECTED) {
            // Listeners hear only about reaching CS_CONNECTED; other transitions are just logged.
            connectListenerManager.dispatch(null, null, null);
        }
        OpLog.logInfo("IM", "CMIM Connect change: " + status);
    }

    public final void onConnectionIdle() {
    }

    @Override
    public boolean onReceived(Message rongMessage, int left) {
        // Messages arrive here from IMWrapper's new-message callback and go to every receive
        // listener tagged as CMIM.
        messageReceiveListenerManager.dispatch(rongMessage, IMManager.IMType.CMIM, null);
        return true;
    }

    @Override
    public final void onStatusChanged(String chatroom, boolean isInChatroom) {
        // Room membership changes from the client are passed on unchanged to the room action
        // listeners.
        chatRoomActionListenerManager.dispatch(chatroom, isInChatroom, null);
    }

    // Adapts CMIM action callbacks to IMManager.ActionCallback.
    static final class CallbackWrapper implements IMClient.IActionCallback {

        /**
         * May be null, in which case both outcomes are silently dropped.
         */
        private IMManager.ActionCallback callback = null;

        public CallbackWrapper(IMManager.ActionCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onSuccess(Object object) {
            if (callback != null) {
                // Only the fact of success is passed on; the result object is replaced by null.
                callback.onSuccess(null);
            }
        }

        @Override
        public final void onFailed(IMClient.ActionError error, String desc) {
            if (callback != null) {
                // Error code and description are not forwarded; onError receives nulls.
                callback.onError(null, null);
            }
        }
    }
}
