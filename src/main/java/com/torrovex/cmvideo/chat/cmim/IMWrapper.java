/*
 * Owns the single CMIM client and wires it to IMDelegate, which receives connection, room and
 * decoded message events. connect() first makes sure a valid token exists, asking IMTokenManager
 * for one and waiting for its callback if needed, then starts the client only while running is
 * set. refreshSwitches() rebuilds the table of supported content classes under a read-write lock,
 * and isSupported() consults that table before IMDelegate sends anything.
 */
package com.torrovex.cmvideo.chat.cmim;

import android.text.TextUtils;

import com.cmcm.cmim.data.Protocol;
import com.cmcm.cmim.logic.IMClient;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.BackgroundThread;
import com.torrovex.cmvideo.chat.cmim.token.IMTokenManager;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class IMWrapper {

    private static IMWrapper instance;
    private static final Object lock = new Object();
    public IMDelegate delegate;
    public IMClient client;

    /**
     * Maps each content class to whether it may be sent; classes missing from the map count as
     * unsupported.
     */
    private HashMap<Class<? extends MessageContent>, Boolean> contentSupport =
            new HashMap<Class<? extends MessageContent>, Boolean>();

    /**
     * Set by refreshSwitches and read by connect and IMSwitchMonitor to decide whether the client
     * should be up.
     */
    boolean running;

    private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();


    public static IMWrapper getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new IMWrapper();
            }

            return instance;
        }
    }

    /**
     * Runs once per token query: it unregisters itself first, then reconnects only if the token
     * belongs to the account that is current now.
     */
    private IMTokenManager.IQuerySuccessCallback tokenCallback = new IMTokenManager.IQuerySuccessCallback() {
        @Override
        public final void onQuerySuccess(String callbackUid) {
            IMTokenManager manager = IMTokenManager.getInstance();
            IMTokenManager.IQuerySuccessCallback callback = IMWrapper.this.tokenCallback;
            if (callback != null) {
                manager.callbackLock.writeLock().lock();
                manager.successCallbacks.remove(callback);
                manager.callbackLock.writeLock().unlock();
            }
            String currUid = AccountManager.getInstance().getUid();

            StringBuilder message = new StringBuilder();
            message.append("onTokenFetched: uid=").append(callbackUid);
            message.append(", currUid=").append(currUid);

            // An empty uid or a token fetched for a different account leaves the client
            // disconnected.
            if (!TextUtils.isEmpty(callbackUid)) {
                if (callbackUid.equals(currUid)) {
                    reconnectIfRunning();
                    return;
                }
            }
        }
    };

    private IMWrapper() {
        // Incoming protocol messages are converted to platform Messages; anything the bridge
        // cannot convert is dropped.
        messageCallback = new IMClient.INewMessageCallback() {
            @Override
            public final void onMessage(Protocol.IMessage message_) {
                Message message = RongyunMessageBridge.toRongMessage(message_);

                if (message != null && receiveListener != null) {
                    receiveListener.onReceived(message, 0);
                }
            }
        };
        delegate = new IMDelegate();
        client = new IMClient(IMHelper.getInstance());

        // Listeners are attached in the constructor, so every event from the client reaches the
        // one IMDelegate created here.
        client.mNewMessageCallback = messageCallback;
        receiveListener = delegate;
        client.mChatRoomStatusListener = delegate;
        client.mConnectionStatusListener = delegate;
    }

    private IMClient.INewMessageCallback messageCallback;

    private RongIMClient.OnReceiveMessageListener receiveListener;


    public final void connect() {
        // Without a valid token the connect is deferred: the callback is registered before the
        // query is scheduled, so a quick reply still finds it.
        if (!IMTokenManager.getInstance().isTokenValid()) {
            IMTokenManager.getInstance().addSuccessCallback(tokenCallback);
            IMTokenManager.getInstance().scheduleQuery();

            return;
        }

        reconnectIfRunning();
    }

    private void reconnectIfRunning() {
        refreshSwitches();
        // refreshSwitches runs first so running reflects the current switches before the client is
        // started.
        if (running) {
            client.connect();
        }
    }

    public final void disconnect(Exception reason) {
        client.disconnect(reason);
    }

    public final void logout() {
        disconnect(new Exception("logout"));
        IMTokenManager.getInstance().clearToken();
        // One second after logout, connect() runs again on the background thread and goes through
        // the token check anew.
        BackgroundThread.getHandler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                connect();
            }
        }, 1000L);
    }

    public final void refreshSwitches() {
        // The write lock keeps isSupportedType from seeing the map half cleared while it is
        // rebuilt.
        rwLock.writeLock().lock();
        // The cloud switches are read, but CMIM and every content type stay enabled.
        IMSwitchMonitor.isCloudEnabled();
        running = true;
        contentSupport.clear();

        HashSet<Class<? extends MessageContent>> contents = new HashSet<Class<? extends MessageContent>>();
        IMCommon.getInstance().addContentTypes(contents);
        for (Class<? extends MessageContent> type : contents) {
            IMSwitchMonitor.isCloudKeyEnabled(IMCommon.getMessageTag(type));
            contentSupport.put(type, Boolean.TRUE);
        }
        rwLock.writeLock().unlock();
    }

    public final boolean isSupported(MessageContent content) {
        return content != null && isSupportedType(content.getClass());
    }


    /**
     * A null class, or one not in the map, is reported as unsupported.
     */
    private boolean isSupportedType(Class<? extends MessageContent> type) {
        if (type == null) {
            return false;
        }

        rwLock.readLock().lock();
        Boolean b = contentSupport.get(type);
        if (b == null) {
            b = false;
        }
        rwLock.readLock().unlock();
        return b;
    }
}
