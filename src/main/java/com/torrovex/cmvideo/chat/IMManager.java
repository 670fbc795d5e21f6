/*
 * Routes chat traffic to one of two messaging backends, Rong IM and CMIM, each reached through the
 * IMDelegate interface and chosen by IMType in getDelegate, with a do-nothing delegate as
 * fallback. The ListenerDispatcher subclasses keep listener sets behind a read-write lock.
 * dispatch copies the set and then notifies each listener on the main thread, casting the data and
 * extra arguments to the types its listener interface expects. connect starts a backend's
 * connection, and addMessageReceiveListener registers one listener with both backends at once.
 */
package com.torrovex.cmvideo.chat;

import com.cm.common.run.MainThreadHandler;
import com.cm.crash.OpLog;
import com.cmcm.letter.util.ConnectionManager;
import com.cmcm.letter.util.RongIMDelegate;
import com.torrovex.cmvideo.chat.cmim.CMIMDelegate;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class IMManager {
    public interface MessageReceiveListener {
        void onMessageReceived(IMType imType, Message message);
    }

    public interface ConnectListener {
        void onConnected();
    }

    public interface IChatRoomActionListener {
        void onChatRoomActionChanged(String chatRoomId, boolean isJoined);
    }

    public interface ActionCallback {
        void onProgress(int progress);

        void onSuccess(Message data);

        void onError(Message data, RongIMClient.ErrorCode error);
    }

    public enum IMType {
        RONGYUN,
        CMIM
    }

    public static class MessageReceiveListenerManager extends ListenerDispatcher {
        /**
         * Counts notifications rather than messages: notifyListener runs once per listener, so
         * with two listeners one message advances the count by two.
         */
        private int messageCount = 0;
        private StringBuilder logBuilder = new StringBuilder();

        public MessageReceiveListenerManager() {
        }

        @Override
        protected final boolean isValidListener(Object listener) {
            return listener != null && (listener instanceof MessageReceiveListener);
        }

        @Override
        protected final void notifyListener(Object listener, Object data, Object extra) {
            MessageReceiveListener l = (MessageReceiveListener) listener;
            IMType imType = (IMType) extra;
            Message msg = (Message) data;
            l.onMessageReceived(imType, msg);

            // only every tenth message is logged
            if(messageCount++ %10 == 0) {
                // The check uses the value from before the increment, so notifications at counts
                // 0, 10 and 20 are logged. The one builder is reused, so it is emptied first.
                // msg.getContent() must be non-null here, or getClass throws.
                logBuilder.setLength(0);
                logBuilder.append("onMessageReceived: IMType: ").append(imType).append(" senderUserId: ").append(msg.getSenderUserId());
                logBuilder.append(" targetId: ").append(msg.getTargetId());
                logBuilder.append(" MsgContentClass: ").append(msg.getContent().getClass());
                OpLog.logDebug("IM", logBuilder.toString());
            }
        }
    }

    public static class ConnectListenerManager extends ListenerDispatcher {
        public ConnectListenerManager() {
        }

        @Override
        protected final boolean isValidListener(Object listener) {
            return listener != null && (listener instanceof ConnectListener);
        }

        @Override
        protected final void notifyListener(Object listener, Object data, Object extra) {
            ((ConnectListener) listener).onConnected();
            OpLog.logDebug("IM", "onConnected");
        }
    }

    public static class ChatRoomActionListenerManager extends ListenerDispatcher {
        public ChatRoomActionListenerManager() {
        }

        @Override
        protected final boolean isValidListener(Object listener) {
            return listener != null && (listener instanceof IChatRoomActionListener);
        }

        @Override
        protected final void notifyListener(Object listener, Object data, Object extra) {
            IChatRoomActionListener l = (IChatRoomActionListener) listener;
            String chatRoomId = (String) data;
            // extra must be a non-null Boolean, because calling booleanValue on null throws
            // NullPointerException.
            Boolean isJoined = (Boolean) extra;
            l.onChatRoomActionChanged(chatRoomId, isJoined.booleanValue());
            OpLog.logDebug("IM", String.format("onChatRoomActionChanged: %s : %s.", new Object[]{chatRoomId, isJoined.booleanValue() ? "joined" : "quitted"}));
        }
    }

    /**
     * Common surface of both backends, so callers can work with whichever instance getDelegate
     * returns.
     */
    public interface IMDelegate {
        boolean isConnected();

        void disconnect();

        void addMessageReceiveListener(MessageReceiveListener messageReceiveListener);

        void removeConnectListener(ConnectListener connectListener);

        void addChatRoomActionListener(IChatRoomActionListener iChatRoomActionListener);

        void addConnectListener(ConnectListener connectListener);

        void removeChatRoomActionListener(IChatRoomActionListener iChatRoomActionListener);

        void sendMessage2(Conversation.ConversationType conversationType, String targetId, MessageContent msgContent, String sessionId, String chatId, ActionCallback actionCallback);

        void joinChatRoom2(String chatRoomId, ActionCallback actionCallback);

        void quitChatRoom2(String chatRoomId, ActionCallback actionCallback);
    }

    /**
     * Base of the three listener managers: holds the registered listeners and hands each one to
     * the subclass's notifyListener. A subclass decides only which objects it accepts and how to
     * call them.
     */
    abstract static class ListenerDispatcher {
        private HashSet<Object> listeners;
        private ReentrantReadWriteLock lock;

        protected abstract void notifyListener(Object listener, Object data, Object extra);

        /**
         * Private, so only classes nested in IMManager can extend it.
         */
        private ListenerDispatcher() {
            this.listeners = new HashSet<>();
            this.lock = new ReentrantReadWriteLock();
        }

        /**
         * Subclasses narrow this to their listener interface. An object that fails the test is
         * silently ignored by both addListener and removeListener.
         */
        protected boolean isValidListener(Object listener) {
            return listener != null;
        }

        public void addListener(Object listener) {
            if (isValidListener(listener)) {
                this.lock.writeLock().lock();
                // The set ignores duplicates, so adding the same listener twice still gives one
                // notification per dispatch. Equality follows the listener's equals and hashCode.
                if (!this.listeners.contains(listener)) {
                    this.listeners.add(listener);
                }
                this.lock.writeLock().unlock();
            }
        }

        public void removeListener(Object listener) {
            if (isValidListener(listener)) {
                this.lock.writeLock().lock();
                this.listeners.remove(listener);
                this.lock.writeLock().unlock();
            }
        }

        /**
         * Copies the listeners under the read lock and releases it before notifying, so changes
         * made while notifications run apply from the next dispatch. Listeners are called on the
         * main thread in HashSet order, not registration order. data and extra1 become
         * notifyListener's data and extra.
         */
        public void dispatch(final Object data, final Object extra1, final Object extra2) {
            final HashSet<Object> snapshot = new HashSet<>();
            this.lock.readLock().lock();
            snapshot.addAll(this.listeners);
            this.lock.readLock().unlock();
            MainThreadHandler.runOnMainThread(new Runnable() {
                public void run() {
                    for (Object listener : snapshot) {
                        ListenerDispatcher.this.notifyListener(listener, data, extra1);
                    }
                }
            });
        }
    }

    /**
     * Fallback for an IMType without a backend case: it reports not connected, drops all listeners
     * and fails every action.
     */
    private static final IMDelegate noOpDelegate = new IMDelegate() {
        public final void sendMessage2(Conversation.ConversationType conversationType, String targetId, MessageContent content, String sessionId, String chatId, ActionCallback callback) {
            notifyFailure(callback);
        }

        public final void joinChatRoom2(String chatRoomId, ActionCallback callback) {
            notifyFailure(callback);
        }

        public final void quitChatRoom2(String chatRoomId, ActionCallback callback) {
            notifyFailure(callback);
        }

        // The error reaches the callback through MainThreadHandler.postOnMainThread with both
        // arguments null, so callbacks must accept a null message and a null error code. A null
        // callback gets nothing.
        private void notifyFailure(final ActionCallback callback) {
            if (callback != null) {
                MainThreadHandler.postOnMainThread(new Runnable() {
                    public final void run() {
                        callback.onError(null, null);
                    }
                });
            }
        }

        public final boolean isConnected() {
            return false;
        }

        public final void disconnect() {
        }

        public final void addConnectListener(ConnectListener listener) {
        }

        public final void addChatRoomActionListener(IChatRoomActionListener listener) {
        }

        public final void addMessageReceiveListener(MessageReceiveListener listener) {
        }

        public final void removeConnectListener(ConnectListener listener) {
        }

        public final void removeChatRoomActionListener(IChatRoomActionListener listener) {
        }
    };

    /**
     * A null type throws NullPointerException at the switch. Both current IMType values return
     * their backend's singleton, so the no-op delegate is reached only through the default branch.
     */
    public static IMDelegate getDelegate(IMType type) {
        IMDelegate delegate = noOpDelegate;
        switch (type) {
            case RONGYUN:
                return RongIMDelegate.getInstance();
            case CMIM:
                return CMIMDelegate.getInstance();
            default:
                return delegate;
        }
    }

    /**
     * Starts the connection of a backend, which the delegates themselves don't do: Rong through
     * ConnectionManager (ignored while connected or connecting), CMIM by logging in.
     */
    public static void connect(IMDelegate delegate) {
        // Compares by identity with the backend singletons, so only the instances getDelegate
        // returns start a connection. Any other object is ignored.
        if (delegate == RongIMDelegate.getInstance()) {
            ConnectionManager.getInstance().connect();
        } else if (delegate == CMIMDelegate.getInstance()) {
            CMIMDelegate.login();
        }
    }

    /**
     * The same listener goes to both backend singletons. IMManager has no matching call that
     * removes it from both.
     */
    public static void addMessageReceiveListener(MessageReceiveListener listener) {
        RongIMDelegate.getInstance().addMessageReceiveListener(listener);
        CMIMDelegate.getInstance().addMessageReceiveListener(listener);
    }
}
