/*
 * Runs one IM session with two cooperating parts. NetworkLogic gets the server, retry delays and
 * connection events through networkHelper. AppLogic runs on its own HandlerThread, generates
 * outgoing packets and consumes incoming ones. connect() builds both and starts NetworkLogic. When
 * the connection listener reports CS_CONNECTED, setConnected marks AppLogic ready, queues the auth
 * packet and schedules the timeout check and heartbeat. Outgoing work is signalled through
 * workLock: senders call signalWork, and the network side's awaitWork sleeps up to a second while
 * AppLogic has no packet waiting. disconnect() stops the network side, flags AppLogic stopped and
 * quits its thread.
 */
package com.cmcm.cmim.logic;

import android.os.HandlerThread;

import com.cmcm.cmim.data.Protocol;
import com.cmcm.cmim.log.ILogger;
import com.cmcm.cmim.msg.MessageAuth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The IM client: keeps one connection to the IM server (NetworkLogic) and the message jobs on it
 * (AppLogic). Once connected it authenticates with the account's token, then sends heartbeats;
 * received messages, room status and connection status go to the listeners set on it.
 */
public class IMClient {

    /**
     * The current value is kept in mConnectionStatus, which the connection listener below updates.
     */
    public enum ConnectionStatus {
        CS_NOT_CONNECTED,
        CS_CONNECTING,
        CS_CONNECTED
    }

    /**
     * Passed to IActionCallback.onFailed. sendMessage reports ERROR_NOT_READY when no AppLogic
     * exists yet.
     */
    public enum ActionError {
        ERROR_SUCCESS,
        ERROR_PARAMS,
        ERROR_NOT_READY,
        ERROR_TIMEOUT,
        ERROR_REFUSED_BY_SERVER,
        ERROR_NOT_SUPPORT,
        ERROR_INTERNAL
    }

    /** An IM server address. */
    public static class Server {
        public String host;
        public int port;

        public Server() {
        }

        public Server(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    public interface IActionCallback {
        /**
         * Gets the result object of a finished action.
         */
        void onSuccess(Object obj);

        void onFailed(ActionError error, String err);
    }

    public interface INewMessageCallback {
        void onMessage(Protocol.IMessage message);
    }

    public interface IChatRoomStatusListener {
        void onStatusChanged(String chatroomId, boolean joined);
    }

    public interface IConnectionStatusListener {
        void onConnectionStatusChanged(ConnectionStatus status, ConnectionStatus previous);
    }

    /** The server, and the reconnect delays: base^attempt seconds, between min and max ms. */
    public interface INetworkConfig {
        /**
         * In this client the server comes from IIMClientHelper.getServer on every call.
         */
        Server getServer();

        long getRetryDelayMin();

        long getRetryDelayMax();

        double getRetryDelayBase();
    }

    /** Persistent values of the client. */
    public interface IStorage {
        long getLong(String key);

        void putLong(String key, long value);
    }

    /** What the client needs from the app: the account, its token, the server, log and reports. */
    public interface IIMClientHelper {
        String getUserId();

        String getToken();

        Server getServer();

        ILogger getLogger();

        IIMInfoListener getInfoListener();

        IStorage getStorage();

        void logout();
    }

    /**
     * Sent as "appid" in the auth JSON and returned to AppLogic by getAppId.
     */
    private static final String APP_ID = "shorts";
    /**
     * 30000 ms. It is both the delay before the first heartbeat after connecting and the interval
     * AppLogic reads.
     */
    private static final long HEART_BEAT_INTERVAL = 30 * 1000;

    final IIMClientHelper helper;
    /**
     * Replaced on each connect() and read by other threads without a lock, so readers copy it into
     * a local once.
     */
    public AppLogic mAppLogic;
    NetworkLogic mNetworkLogic;
    public volatile ConnectionStatus mConnectionStatus = ConnectionStatus.CS_NOT_CONNECTED;
    /**
     * Volatile because the network side reads it through isEnabled from another thread.
     */
    public volatile boolean mStarted = false;
    public INewMessageCallback mNewMessageCallback;
    public IChatRoomStatusListener mChatRoomStatusListener;
    public IConnectionStatusListener mConnectionStatusListener;

    /**
     * Used only to wait and notify between senders and the network thread; it guards no data.
     */
    private final Object workLock = new Object();

    public IMClient(IIMClientHelper helper) {
        this.helper = helper;
    }

    public final ILogger getLogger() {
        return helper.getLogger();
    }

    /** Wakes the network write thread: a packet may be waiting. */
    final void signalWork() {
        synchronized (workLock) {
            workLock.notifyAll();
        }
    }

    /**
     * The view of this client that AppLogic gets. Listener fields are read at call time, so
     * listeners set after connect() still reach AppLogic.
     */
    private final AppLogic.IAppLogicHelper appHelper = new AppLogic.IAppLogicHelper() {
        @Override
        public String getAppId() {
            return APP_ID;
        }

        @Override
        public String getUserId() {
            return helper.getUserId();
        }

        @Override
        public Protocol.Packet.IPacketConsumer getPacketConsumer() {
            // AppLogic hands its packets to NetworkLogic, while NetworkLogic consumes and
            // generates through AppLogic (see networkHelper), so packets flow both ways between
            // the two parts.
            return mNetworkLogic;
        }

        @Override
        public boolean checkSelfMessage() {
            return true;
        }

        @Override
        public ILogger getLogger() {
            return helper.getLogger();
        }

        @Override
        public INewMessageCallback getMessageCallback() {
            return mNewMessageCallback;
        }

        @Override
        public IIMInfoListener getInfoListener() {
            return helper.getInfoListener();
        }

        @Override
        public IChatRoomStatusListener getChatRoomStatusListener() {
            return mChatRoomStatusListener;
        }

        @Override
        public long getHeartBeatInterval() {
            return HEART_BEAT_INTERVAL;
        }
    };

    /**
     * The view of this client that NetworkLogic gets. It links NetworkLogic to the started flag,
     * the connection listener and the shared wait on workLock.
     */
    private final NetworkLogic.INetworkLogicHelper networkHelper = new NetworkLogic.INetworkLogicHelper() {
        @Override
        public ILogger getLogger() {
            return helper.getLogger();
        }

        @Override
        public boolean isEnabled() {
            // Becomes false as soon as disconnect() clears mStarted, so the network side can see
            // it should stop.
            return mStarted;
        }

        @Override
        public INetworkConfig getConfig() {
            // A new config on each call, with the server read from helper each time, so a changed
            // server is used on the next read.
            return new INetworkConfig() {
                @Override
                public Server getServer() {
                    return helper.getServer();
                }

                @Override
                public long getRetryDelayMin() {
                    return 1000;
                }

                @Override
                public long getRetryDelayMax() {
                    return 5 * 60 * 1000;
                }

                // With base 2 and attempt 1 the delay is 2^1 s = 2000 ms, kept between 1000 ms and
                // 300000 ms (5 minutes).
                @Override
                public double getRetryDelayBase() {
                    return 2;
                }
            };
        }

        @Override
        public IIMInfoListener getInfoListener() {
            return helper.getInfoListener();
        }

        @Override
        public IConnectionStatusListener getConnectionListener() {
            // Sets the status field first, then updates AppLogic, then tells the app's listener.
            // So on CS_CONNECTED the auth packet is already queued when the app hears of it.
            return new IConnectionStatusListener() {
                @Override
                public void onConnectionStatusChanged(ConnectionStatus status, ConnectionStatus previous) {
                    mConnectionStatus = status;
                    setConnected(status == ConnectionStatus.CS_CONNECTED);
                    IConnectionStatusListener l = mConnectionStatusListener;
                    if (l != null) {
                        l.onConnectionStatusChanged(status, previous);
                    }
                }
            };
        }

        @Override
        public boolean isWriteSelectEnabled() {
            AppLogic logic = mAppLogic;
            // Asks for write readiness only while AppLogic has a packet waiting; peekPacket looks
            // without removing it.
            return logic != null && logic.peekPacket() != null;
        }

        @Override
        public void awaitWork() {
            // The check runs under workLock, and signalWork needs the same lock. So a signal sent
            // after the check can only be delivered once wait has released the lock, and it is not
            // lost.
            synchronized (workLock) {
                AppLogic logic = mAppLogic;
                if (logic == null || logic.peekPacket() == null) {
                    try {
                        // The one-second timeout bounds the sleep even if no signal comes.
                        workLock.wait(1000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag, which catching the exception cleared.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        @Override
        public void onStop() {
            // Wakes the network thread at once instead of leaving it in awaitWork for up to a
            // second.
            signalWork();
        }

        @Override
        public Protocol.Packet.IPacketGenerator getPacketGenerator() {
            return mAppLogic;
        }

        @Override
        public Protocol.Packet.IPacketConsumer getPacketConsumer() {
            return mAppLogic;
        }
    };

    /**
     * On connection the jobs are opened: the auth message (uid and token) goes first, then the
     * timeout check and the heartbeats run. On loss of the connection they stop.
     */
    final void setConnected(boolean connected) {
        AppLogic logic = mAppLogic;
        if (logic == null) {
            return;
        }
        // Both flags follow the connection, so losing it stops sending and heartbeats. A later
        // reconnect turns them on again.
        logic.ready = connected;
        logic.heartBeatEnabled = connected;
        // The jobs are queued only when the worker thread exists, which connect() sets up before
        // the network side starts.
        if (connected && logic.workerHandler != null) {
            JSONObject auth = new JSONObject();
            try {
                auth.put("appid", APP_ID);
                auth.put("uid", helper.getUserId());
                auth.put("token", helper.getToken());
            } catch (JSONException e) {
                // If a put fails, the auth packet is still sent with the keys already put.
                e.printStackTrace();
            }
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            logic.enqueueSendJob(new MessageAuth(auth.toString().getBytes()), null, true, false);
            // The timeout check runs right away; the first heartbeat follows HEART_BEAT_INTERVAL
            // (30 s) later.
            logic.workerHandler.sendEmptyMessage(AppLogic.WorkerHandler.MSG_CHECK_TIMEOUT);
            logic.workerHandler.sendEmptyMessageDelayed(AppLogic.WorkerHandler.MSG_HEART_BEAT, HEART_BEAT_INTERVAL);
            // Wakes the network thread so the queued auth packet is written.
            signalWork();
        }
    }

    /** Starts the connection; does nothing while started. */
    public final synchronized void connect() {
        // connect() and disconnect() share this object's lock, so a start and a stop never
        // interleave.
        if (mStarted) {
            return;
        }
        AppLogic logic = new AppLogic(appHelper);
        // Each connect starts a new worker thread; disconnect() quits the previous one.
        HandlerThread thread = new HandlerThread("cmim-app");
        thread.start();
        logic.workerThread = thread;
        logic.workerHandler = logic.new WorkerHandler(thread.getLooper());
        // The flag is set under stateLock and notifyAll wakes any thread waiting on that lock for
        // the start.
        synchronized (logic.stateLock) {
            logic.started = true;
            logic.stateLock.notifyAll();
        }
        // AppLogic is set and mStarted is true before NetworkLogic starts, so the network side
        // sees a generator, a consumer and isEnabled true from its first call.
        mAppLogic = logic;
        mNetworkLogic = new NetworkLogic(networkHelper);
        mStarted = true;
        mNetworkLogic.start();
    }

    /** Closes the connection and ends the jobs. */
    public final synchronized void disconnect(Exception reason) {
        // Does nothing unless connected. reason is passed on to NetworkLogic.stop.
        if (!mStarted) {
            return;
        }
        mStarted = false;
        if (mNetworkLogic != null) {
            mNetworkLogic.stop(reason);
        }
        AppLogic logic = mAppLogic;
        if (logic != null) {
            // The flags are cleared before the worker thread is quit.
            logic.ready = false;
            logic.stopped = true;
            logic.heartBeatEnabled = false;
            if (logic.workerThread != null) {
                // HandlerThread.quit drops the messages still queued, including a pending
                // heartbeat or timeout check.
                logic.workerThread.quit();
            }
        }
        mConnectionStatus = ConnectionStatus.CS_NOT_CONNECTED;
        // Wakes the network thread if it is waiting in awaitWork.
        signalWork();
    }

    /** Sends a message; the callback hears of the result (ERROR_NOT_READY before connect). */
    public final void sendMessage(Protocol.IMessage message, IActionCallback callback) {
        // Read once so a concurrent connect() cannot swap the instance between the check and the
        // call.
        AppLogic logic = mAppLogic;
        if (logic == null) {
            AppLogic.notifyError(ActionError.ERROR_NOT_READY, "Not ready yet", callback);
            return;
        }
        logic.sendMessage2(message, callback);
        // Wakes the network thread so the newly queued packet is written without waiting out the
        // one-second timeout.
        signalWork();
    }
}
