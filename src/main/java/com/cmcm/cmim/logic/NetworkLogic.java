/*
 * Keeps one TCP connection open to the server named by the helper's config, reconnects with
 * exponential backoff after failures, and moves packets between that socket and the helper. A
 * single HandlerThread worker runs a message-driven state machine: connect, connected, failed,
 * reset and received. Each step updates connectionStatus and notifies the listeners. Once
 * connected, a ReadThread and a WriteThread each block on their own selector over the same
 * non-blocking channel. Outgoing packets enter sendQueue through consume() or are pulled from the
 * helper's generator; incoming ones are framed into recvQueue and handed to the helper's consumer
 * on the worker. Any I/O or framing error posts MSG_RESET, which stops everything and calls
 * start() again from a separate thread.
 */
package com.cmcm.cmim.logic;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cmcm.cmim.data.Protocol;
import com.cmcm.cmim.log.ILogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Plays both packet roles for the helper. As consumer it queues packets to be written to the
 * socket; as generator it hands out packets that were read from the socket.
 */
public class NetworkLogic implements Protocol.Packet.IPacketConsumer, Protocol.Packet.IPacketGenerator {
    private static final String TAG = "cmim:network";

    /*
     * Network.
     */
    SocketChannel channel;
    /**
     * Created anew on each successful connect. stop() joins it for up to 2 s.
     */
    WriteThread writeThread;
    /**
     * This selector watches the channel for OP_WRITE only. stop() wakes it so the write thread can
     * leave select() and see the stop flags.
     */
    private Selector writeSelector;
    /**
     * Created anew on each successful connect. stop() joins it for up to 2 s, after waking
     * readSelector.
     */
    private ReadThread readThread;
    /**
     * This selector watches the channel for OP_READ only, so reads block independently of writes.
     */
    private Selector readSelector;
    // 重连计数,成功归0.
    private int retryCount;
    /**
     * The I/O threads use this as their loop condition. Any value other than CS_CONNECTED makes
     * them exit once select() returns.
     */
    IMClient.ConnectionStatus connectionStatus;

    /*
     * Worker.
     */
    HandlerThread workerThread;
    /**
     * Message target for the connect thread and both I/O threads. All state transitions are
     * funnelled through it.
     */
    WorkerHandler workerHandler;
    /**
     * Set when a MSG_RESET starts its teardown, and cleared by the next MSG_DO_CONNECT. If the
     * read and write threads both fail, the second MSG_RESET returns early instead of stopping and
     * restarting again.
     */
    boolean resetting;
    private boolean started;
    /**
     * start() and stop() always set started and stopped together as opposites. handleMessage and
     * the I/O loops check them so that late work is dropped after a stop.
     */
    private boolean stopped;

    /*
     * Send.
     */
    private ReentrantReadWriteLock sendLock = new ReentrantReadWriteLock();
    /**
     * LinkedList is not thread-safe, so every add, poll and size call on this queue is wrapped in
     * sendLock.
     */
    private Queue<Protocol.Packet> sendQueue = new LinkedList<Protocol.Packet>();

    /*
     * Recv.
     */
    ReentrantReadWriteLock recvLock = new ReentrantReadWriteLock();
    /**
     * The read thread adds to this queue and generate() polls it on the worker thread. Both sides
     * take recvLock's write lock.
     */
    Queue<Protocol.Packet> recvQueue = new LinkedList<Protocol.Packet>();

    /*
     * Monitor.
     */
    private IIMInfoListener infoListener = new IIMInfoListener() {
        // Sends each event to the helper's listener when there is one. Every event also goes to
        // the short-lived connection monitor, whose count sets the first connect delay in start().
        @Override
        public final void onInfo(Info info, long code, long rtt, String host, String serviceCode, Object packet, Object reqPacket, Object arg) {
            if (NetworkLogic.this.helper != null) {
                IIMInfoListener l = NetworkLogic.this.helper.getInfoListener();
                if (l != null) {
                    l.onInfo(info, code, rtt, host, serviceCode, packet, reqPacket, arg);
                }
            }
            // 统计短连接次数.
            ShortLifeConnectionMonitor.getInstance()
                    .onInfo(info, code, rtt, host, serviceCode, packet, reqPacket, arg);
        }
    };

    /*
     * Helper.
     */
    private INetworkLogicHelper helper;

    /**
     * The helper is dereferenced without null checks almost everywhere, so it must not be null.
     */
    public NetworkLogic(@NonNull INetworkLogicHelper helper) {
        this.helper = helper;
        connectionStatus = IMClient.ConnectionStatus.CS_NOT_CONNECTED;
    }

    /**
     * Does nothing while already started or when the helper reports disabled. stop() quits the
     * previous worker thread, so each call builds a fresh HandlerThread and handler. It then
     * schedules the first connect after a delay that grows with the number of recent short-lived
     * connections.
     */
    public final void start() {
        getLogger().debug(TAG, "start()");

        if (this.started) {
            getLogger().info(TAG, "start(): already started. do nothing and return.");
            return;
        }

        if (!this.helper.isEnabled()) {
            getLogger().info(TAG, "start(): refuse to start. I'm disabled.");
            return;
        }

        getLogger().info(TAG, "start(): starting worker thread.");

        // start worker thread.
        this.started = true;
        this.stopped = false;
        this.workerThread = new HandlerThread("CMIM.NetworkLogic.WorkerThread");
        this.workerThread.start();
        this.workerHandler = new WorkerHandler(this.workerThread.getLooper());
        // Reset here so the first MSG_DO_CONNECT reports a transition from NOT_CONNECTED to
        // CONNECTING.
        this.connectionStatus = IMClient.ConnectionStatus.CS_NOT_CONNECTED;

        // Uses the same backoff formula as reconnects. A short-life count of 0 gives 1000 ms, so
        // even a clean start waits one second.
        long delay = computeRetryDelay(ShortLifeConnectionMonitor.getInstance()
                .getShortLifeCount());
        this.workerHandler.sendEmptyMessageDelayed(WorkerHandler.MSG_DO_CONNECT, delay);
    }

    /**
     * The order matters. The flags are set first, so pending handler messages and both I/O loops
     * see the stop. Then the break is reported and the worker looper quits. Each selector is woken
     * so its thread returns from select(), and each thread is joined for up to 2 s. Only after
     * that are the selectors and the channel closed. Interrupted joins and wakeup failures are
     * ignored.
     */
    public final void stop(Exception e) {
        getLogger().debug(TAG, "stop()");

        if (!this.started) {
            getLogger().info(TAG, "already stopped. do nothing and return.");
            return;
        }

        this.started = false;
        this.stopped = true;
        // Uses the host and port of the latest connect attempt. Unlike reportConnectResult, an
        // empty host is not filtered out here.
        reportConnectBreak(this.host, this.port, e);

        getLogger().info(TAG, "stop(). waiting worker thread to quit.");
        // quitSafely still lets messages that are already due run. They return at once, because
        // stopped is now true.
        this.workerThread.quitSafely();

        getLogger().info(TAG, "stop(). waiting io thread to quit.");
        if (this.readSelector != null && this.readSelector.isOpen()) {
            try {
                this.readSelector.wakeup();
            } catch (Exception ex) {
            }
        }
        if (this.readThread != null) {
            try {
                this.readThread.join(2000);
            } catch (InterruptedException ex) {
            }
        }
        if (this.writeSelector != null && this.writeSelector.isOpen()) {
            try {
                this.writeSelector.wakeup();
            } catch (Exception ex) {
            }
        }
        // The write thread can be blocked in helper.awaitWork() rather than in select(), where a
        // selector wakeup cannot reach it. onStop() is called before the write thread is joined.
        this.helper.onStop();
        if (this.writeThread != null) {
            try {
                this.writeThread.join(2000);
            } catch (InterruptedException ex) {
            }
        }
        getLogger().info(TAG, "stop(). clean up.");
        // Runs after the joins, so both I/O threads have either left their select() or run out
        // their 2 s wait.
        closeChannelAndSelector();
    }

    final ILogger getLogger() {
        return this.helper.getLogger();
    }

    /**
     * May be called from any thread. The packet waits in sendQueue until the write thread next
     * finds the channel writable and its current buffer empty.
     */
    @Override
    public final void consume(Protocol.Packet packet) {
        getLogger().debug(TAG, "onNewPacket(). packet = " + packet);
        this.sendLock.writeLock().lock();
        this.sendQueue.add(packet);
        this.sendLock.writeLock().unlock();
    }

    /**
     * Returns the oldest received packet, or null when the queue is empty. The write lock is
     * needed because poll() changes the queue.
     */
    @Override
    public final Protocol.Packet generate() {
        // pop from queue.
        this.recvLock.writeLock().lock();
        Protocol.Packet packet = this.recvQueue.poll();
        this.recvLock.writeLock().unlock();

        getLogger().debug(TAG, "nextPacket() returns " + packet);
        return packet;
    }

    /**
     * Closing a selector cancels the channel's key on it. Each close has its own try, so one
     * IOException does not stop the next close.
     */
    private void closeChannelAndSelector() {
        getLogger().debug(TAG, "closeChannelAndSelector()");

        if (this.readSelector != null && this.readSelector.isOpen()) {
            try {
                this.readSelector.close();
            } catch (IOException ex) {
            }
        }
        if (this.writeSelector != null && this.writeSelector.isOpen()) {
            try {
                this.writeSelector.close();
            } catch (IOException ex) {
            }
        }
        SocketChannel channel = this.channel;
        try {
            if (channel != null) {
                this.channel.close();
            }
        } catch (IOException ex) {
        }
    }

    /**
     * The read and write threads call this on any error. It hands the exception to the worker as
     * MSG_RESET, so teardown always happens on the worker thread. After stop() the handler's
     * looper is quitting, and the message is dropped.
     */
    private void fatalError(Exception e) {
        getLogger().debug(TAG, "fatalError(). e = " + e);
        if (this.workerHandler != null) {
            this.workerHandler.sendMessage(Message.obtain(this.workerHandler, WorkerHandler.MSG_RESET, e));
        }
    }

    /**
     * Backoff is base^i seconds, clamped to between 1 s and 5 min, then rounded to a long. With a
     * base of 2: i=0 gives 1000 ms, i=3 gives 8000 ms, and i=9 gives 512000 ms, which is clamped
     * to 300000 ms.
     */
    private long computeRetryDelay(int i) {
        this.helper.getConfig().getRetryDelayMin();
        this.helper.getConfig().getRetryDelayMax();
        return Math.round(Math.max(Math.min(Math.pow(this.helper.getConfig().getRetryDelayBase(), i) * 1000, 60 * 5 * 1000), 1000));
    }

    /**
     * Nothing is reported without a host. The port travels in the listener's code argument, and
     * rtt is always 0.
     */
    private void reportConnectResult(final String ip, final int port, boolean succ, Exception e) {
        if (TextUtils.isEmpty(ip)) {
            return;
        }
        infoListener.onInfo(succ ? IIMInfoListener.Info.CONNECT_SUCC : IIMInfoListener.Info.CONNECT_FAIL,
                port, 0, ip, null, null, null, e);
    }

    private void reportConnectBreak(final String ip, final int port, Exception e) {
        infoListener.onInfo(IIMInfoListener.Info.CONNECT_BREAK, port, 0, ip, null, null, null, e);
    }

    /*
     * Wokrer thread handler.
     */
    private String host;
    /**
     * Together with host, this is the address of the latest connect attempt. The success, failure
     * and break reports use it.
     */
    private int port;

    /**
     * Runs only on the single worker thread, so connection state changes are serialized. The async
     * connect thread and both I/O threads only post messages here.
     */
    final class WorkerHandler extends Handler {
        static final int MSG_DO_CONNECT = 1;
        static final int MSG_CONNECT_SUCC = 2;
        static final int MSG_CONNECT_FAIL = 3;
        static final int MSG_RECV_PACKET = 6;
        static final int MSG_RESET = 4;

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Every message is dropped once the client is stopped, not started, or disabled. This is
         * how stale connect, retry and receive messages die after stop().
         */
        @Override
        public final void handleMessage(Message msg) {
            // called by worker thread.
            if (NetworkLogic.this.stopped
                    || !NetworkLogic.this.started
                    || !NetworkLogic.this.helper.isEnabled())
            {
                getLogger().debug(TAG, "WorkerHandler: stop sign");
                return;
            }

            IMClient.ConnectionStatus oldStatus;
            switch (msg.what) {
                // Sets CONNECTING, resolves the server address again from config, and starts a
                // non-blocking connect. The result always returns as MSG_CONNECT_SUCC or
                // MSG_CONNECT_FAIL.
                case MSG_DO_CONNECT:
                    getLogger().debug(TAG, "WorkerHandler: MSG_DO_CONNECT");

                    oldStatus = NetworkLogic.this.connectionStatus;
                    NetworkLogic.this.connectionStatus = IMClient.ConnectionStatus.CS_CONNECTING;

                    // Listeners hear about real changes only. A retry that is already in
                    // CONNECTING is not reported twice.
                    if (IMClient.ConnectionStatus.CS_CONNECTING != oldStatus
                            && NetworkLogic.this.helper != null)
                    {
                        IMClient.IConnectionStatusListener l = NetworkLogic.this.helper.getConnectionListener();
                        if (l != null) {
                            l.onConnectionStatusChanged(IMClient.ConnectionStatus.CS_CONNECTING, oldStatus);
                        }
                    }

                    // Clearing this here lets a later error trigger a new reset cycle.
                    NetworkLogic.this.resetting = false;

                    if (!NetworkLogic.this.helper.isEnabled()) {
                        getLogger().info(TAG, "start(): refuse to connect. I'm disabled.");
                        return;
                    }

                    // The server is read from config on every attempt, so a changed address takes
                    // effect on the next reconnect.
                    IMClient.Server server = NetworkLogic.this.helper.getConfig().getServer();
                    final String host = server.host;
                    final int port = server.port;
                    NetworkLogic.this.host = host;
                    NetworkLogic.this.port = port;

                    getLogger().debug(TAG, "doConnect(). " + host + ":" + port);

                    // begin connect.
                    if (!TextUtils.isEmpty(host)) {
                        infoListener.onInfo(IIMInfoListener.Info.CONNECT, port, 0, host, null, null, null, null);
                    }

                    // connect asynchronously.
                    try {
                        NetworkLogic.this.channel = SocketChannel.open();
                        NetworkLogic.this.channel.configureBlocking(false);
                        // In non-blocking mode, connect() returns true only when the connection
                        // completes at once. Otherwise it stays pending, and the polling thread
                        // below finishes it.
                        if (NetworkLogic.this.channel.connect(new InetSocketAddress(host, port))) {
                            getLogger().debug(TAG, "doConnect(). sync connect finished. connected = " + NetworkLogic.this.channel.isConnected());
                            if (NetworkLogic.this.workerHandler != null) {
                                NetworkLogic.this.workerHandler.sendEmptyMessage(NetworkLogic.this.channel.isConnected() ? WorkerHandler.MSG_CONNECT_SUCC : WorkerHandler.MSG_CONNECT_FAIL);
                            }
                            break;
                        }
                    } catch (AssertionError ex) {
                        getLogger().error(TAG, "doConnect(). failed create socket channel or connect:" + ex);

                        if (NetworkLogic.this.workerHandler != null) {
                            NetworkLogic.this.workerHandler.sendMessage(Message.obtain(NetworkLogic.this.workerHandler, WorkerHandler.MSG_CONNECT_FAIL, new Exception("buggy assertion:" + ex)));
                        }
                        break;
                    } catch (Exception ex) {
                        getLogger().error(TAG, "doConnect(). failed create socket channel or connect:" + ex);

                        if (NetworkLogic.this.workerHandler != null) {
                            NetworkLogic.this.workerHandler.sendMessage(Message.obtain(NetworkLogic.this.workerHandler, WorkerHandler.MSG_CONNECT_FAIL, ex));
                        }
                        break;
                    }

                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            // Polls finishConnect() every 10 ms until it returns true or throws. A
                            // refused or unreachable connect surfaces as the exception that
                            // travels with MSG_CONNECT_FAIL.
                            boolean connected = false;
                            Exception e = null;
                            try {
                                while (true) {
                                    if (NetworkLogic.this.channel.finishConnect()) {
                                        connected = NetworkLogic.this.channel.isConnected();
                                        break;
                                    } else {
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException ex) {
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                e = ex;
                                connected = false;
                            }

                            getLogger().debug(TAG, "doConnect(). async connect finished. connected = " + connected);

                            // This runs on the polling thread, so the outcome is posted to the
                            // worker rather than acted on here.
                            if (NetworkLogic.this.workerHandler != null) {
                                if (connected) {
                                    NetworkLogic.this.workerHandler.sendEmptyMessage(WorkerHandler.MSG_CONNECT_SUCC);
                                } else {
                                    NetworkLogic.this.workerHandler.sendMessage(Message.obtain(NetworkLogic.this.workerHandler, WorkerHandler.MSG_CONNECT_FAIL, e));
                                }
                            }
                        }
                    }).start();
                    break;
                // Marks the connection as up, resets the backoff counter and starts the two I/O
                // threads.
                case MSG_CONNECT_SUCC:
                    getLogger().debug(TAG, "WorkerHandler: MSG_CONNECT_SUCC");

                    oldStatus = NetworkLogic.this.connectionStatus;
                    NetworkLogic.this.connectionStatus = IMClient.ConnectionStatus.CS_CONNECTED;

                    if (IMClient.ConnectionStatus.CS_CONNECTED != oldStatus
                            && NetworkLogic.this.helper != null)
                    {
                        IMClient.IConnectionStatusListener l = NetworkLogic.this.helper.getConnectionListener();
                        if (l != null) {
                            l.onConnectionStatusChanged(IMClient.ConnectionStatus.CS_CONNECTED, oldStatus);
                        }
                    }

                    getLogger().debug(TAG, "onConnectSucceed()");

                    NetworkLogic.this.reportConnectResult(NetworkLogic.this.host, NetworkLogic.this.port, true, null);

                    // Setting this to 0 makes the next failure after a good connection retry after
                    // 1000 ms.
                    NetworkLogic.this.retryCount = 0;

                    getLogger().debug(TAG, "onConnectSucceed(). creating io thread.");
                    getLogger().debug(TAG, "createIOThread()");
                    try {
                        // A channel may be registered with several selectors. One selector per
                        // direction lets the read thread and the write thread each block in
                        // select() without sharing keys.
                        NetworkLogic.this.readSelector = Selector.open();
                        NetworkLogic.this.writeSelector = Selector.open();

                        NetworkLogic.this.channel.register(NetworkLogic.this.readSelector,
                                SelectionKey.OP_READ);
                        NetworkLogic.this.channel.register(NetworkLogic.this.writeSelector,
                                SelectionKey.OP_WRITE);
                    } catch (Exception e) {
                        getLogger().error(TAG, "createIOThread(). selector failed:" + e);
                        // The channel is connected but cannot be served. It is treated like an I/O
                        // error and goes through a full reset instead of a plain retry.
                        fatalError(e);
                        return;
                    }
                    // Both threads are started only after connectionStatus is CS_CONNECTED, since
                    // that is their loop condition.
                    NetworkLogic.this.readThread = new ReadThread();
                    NetworkLogic.this.readThread.start();
                    NetworkLogic.this.writeThread = new WriteThread();
                    NetworkLogic.this.writeThread.start();
                    break;
                // Closes the channel and schedules another MSG_DO_CONNECT after a growing delay.
                case MSG_CONNECT_FAIL:
                    getLogger().debug(TAG, "WorkerHandler: MSG_CONNECT_FAIL");

                    oldStatus = NetworkLogic.this.connectionStatus;
                    NetworkLogic.this.connectionStatus = IMClient.ConnectionStatus.CS_NOT_CONNECTED;

                    if (IMClient.ConnectionStatus.CS_NOT_CONNECTED != oldStatus
                            && NetworkLogic.this.helper != null)
                    {
                        IMClient.IConnectionStatusListener l = NetworkLogic.this.helper.getConnectionListener();
                        if (l != null) {
                            l.onConnectionStatusChanged(IMClient.ConnectionStatus.CS_NOT_CONNECTED, oldStatus);
                        }
                    }

                    // This is null when the immediate connect finished without being connected,
                    // because that path posts an empty message.
                    Exception e = (Exception)msg.obj;

                    getLogger().debug(TAG, "onConnectFailed()");

                    reportConnectResult(NetworkLogic.this.host, NetworkLogic.this.port, false, e);

                    if (NetworkLogic.this.channel != null) {
                        try {
                            NetworkLogic.this.channel.close();
                        } catch (IOException ex) {
                        }
                    }

                    // The delay is computed before the increment. With a base of 2, the first
                    // failure waits 1000 ms, the second 2000 ms, and the third 4000 ms.
                    long delay = computeRetryDelay(NetworkLogic.this.retryCount);

                    getLogger().debug(TAG, "onConnectFailed(). reconnect " + delay + "ms later.");
                    if (NetworkLogic.this.workerHandler != null) {
                        NetworkLogic.this.workerHandler.sendEmptyMessageDelayed(WorkerHandler.MSG_DO_CONNECT, delay);
                    }

                    NetworkLogic.this.retryCount++;
                    break;
                // Tears the connection down with stop() and restarts it with start(). The worker
                // thread cannot do the restart itself, because it has to wait for its own looper
                // to end.
                case MSG_RESET:
                    getLogger().debug(TAG, "WorkerHandler: MSG_RESET");

                    oldStatus = NetworkLogic.this.connectionStatus;
                    NetworkLogic.this.connectionStatus = IMClient.ConnectionStatus.CS_NOT_CONNECTED;

                    if (IMClient.ConnectionStatus.CS_NOT_CONNECTED != oldStatus
                            && NetworkLogic.this.helper != null)
                    {
                        IMClient.IConnectionStatusListener l = NetworkLogic.this.helper.getConnectionListener();
                        if (l != null) {
                            l.onConnectionStatusChanged(IMClient.ConnectionStatus.CS_NOT_CONNECTED, oldStatus);
                        }
                    }

                    e = (Exception)msg.obj;

                    getLogger().debug(TAG, "disconnect(). e = " + e);

                    // 防止重复reset.
                    getLogger().debug(TAG, "reset()");
                    // When the read and write threads both fail, two MSG_RESET messages can
                    // arrive. Only the first one continues.
                    if (NetworkLogic.this.resetting) {
                        getLogger().debug(TAG, "reset(). reset is being executing.");
                        return;
                    }
                    NetworkLogic.this.resetting = true;

                    // This runs on the worker thread. It quits its own looper safely, wakes and
                    // joins the I/O threads, and closes the channel.
                    NetworkLogic.this.stop(e);

                    // 起线程等待worker线程退出后重新start.
                    new Thread(new Runnable() {
                        // Runs on a separate thread because the worker cannot join itself. It
                        // waits up to 3 s for the old worker to end, then start() builds a new
                        // worker and schedules a connect.
                        @Override
                        public final void run() {
                            if (NetworkLogic.this.workerThread != null) {
                                try {
                                    NetworkLogic.this.workerThread.join(3000);
                                } catch (InterruptedException ex) {
                                }
                            }
                            NetworkLogic.this.start();
                        }
                    }).start();
                    break;
                case MSG_RECV_PACKET:
                    getLogger().debug(TAG, "WorkerHandler: MSG_RECV_PACKET");

                    // 上报收到的信包.
                    getLogger().debug(TAG, "reportRecvPacket()");
                    // Each message drains every packet queued so far, including any queued while
                    // no message was posted. A null means the queue has already been drained.
                    Protocol.Packet packet;
                    while ((packet = NetworkLogic.this.generate()) != null) {
                        // The helper's consumer is always called on the worker thread, never on
                        // the read thread.
                        NetworkLogic.this.helper.getPacketConsumer().consume(packet);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * Write thread.
     */
    final class WriteThread extends Thread {
        /**
         * Holds the remaining bytes of the packet being sent. It survives across select rounds, so
         * a partial write resumes where it stopped.
         */
        ByteBuffer writing;

        @Override
        public final void run() {
            getLogger().debug(TAG, "WriteThread: started");
            this.writing = null;

            try {
                while (NetworkLogic.this.connectionStatus == IMClient.ConnectionStatus.CS_CONNECTED
                        && !NetworkLogic.this.stopped)
                {
                    // Called on every pass, before the writability check.
                    NetworkLogic.this.helper.awaitWork();

                    if (NetworkLogic.this.connectionStatus == IMClient.ConnectionStatus.CS_CONNECTED
                            && !NetworkLogic.this.stopped
                            && NetworkLogic.this.helper.isWriteSelectEnabled()) {
                        // Blocks until the socket can accept bytes or stop() wakes the selector.
                        // The status is checked again afterwards because a wakeup also returns
                        // here.
                        int n = NetworkLogic.this.writeSelector.select();

                        if (NetworkLogic.this.connectionStatus != IMClient.ConnectionStatus.CS_CONNECTED
                                || NetworkLogic.this.stopped) {
                            break;
                        }
                        // A return of 0 usually means a wakeup happened without a writable key.
                        // The short sleep keeps the loop from spinning.
                        if (n <= 0) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException ex) {
                            }
                            continue;
                        }

                        Iterator<SelectionKey> keysIt = NetworkLogic.this.writeSelector.selectedKeys()
                                .iterator();

                        while (keysIt.hasNext()) {
                            SelectionKey key = keysIt.next();
                            // The key is removed because the selector never clears selectedKeys
                            // itself. Otherwise the same key would be handled again on the next
                            // round.
                            keysIt.remove();

                            if (!key.isWritable()) {
                                continue;
                            }

                            SocketChannel channel = (SocketChannel) key.channel();

                            boolean error = false;
                            boolean incomplete = false;
                            Exception e = null;
                            // Sends packet after packet until there is nothing more to send or the
                            // socket stops accepting bytes. Either case returns the loop to
                            // select.
                            while (!error & !incomplete) {
                                if (this.writing == null || !this.writing.hasRemaining()) {
                                    // The helper's generator is asked only when sendQueue is
                                    // empty, so packets pushed through consume() go out first. At
                                    // most one packet is pulled per pass.
                                    if (pendingPacketCount() == 0) {
                                        Protocol.Packet pkt = NetworkLogic.this.helper.getPacketGenerator().generate();
                                        if (pkt != null) {
                                            NetworkLogic.this.consume(pkt);
                                        }
                                    }

                                    if (pendingPacketCount() > 0) {
                                        // pop from queue.
                                        NetworkLogic.this.sendLock.writeLock().lock();
                                        Protocol.Packet packet = NetworkLogic.this.sendQueue.poll();
                                        NetworkLogic.this.sendLock.writeLock().unlock();

                                        if (packet != null) {
                                            getLogger().info(TAG, "WriteThread: got new packet to send.");

                                            byte[] buff = packet.encode();
                                            // A null or empty encoding leaves writing drained, so
                                            // the check below ends this round.
                                            if (buff != null && buff.length > 0) {
                                                this.writing = ByteBuffer.wrap(buff);
                                            }
                                        }
                                    }
                                }

                                // Nothing to send. The round ends, and the thread goes back to
                                // awaitWork() and select.
                                if (this.writing == null || !this.writing.hasRemaining()) {
                                    incomplete = true;
                                    continue;
                                }

                                try {
                                    // Writes until write() returns 0. For example, a 40-byte
                                    // buffer accepted in full returns 40 and then 0 with nothing
                                    // remaining, so incomplete stays false and the next packet is
                                    // fetched. If the socket takes only 10 bytes, the 0 comes with
                                    // bytes remaining, so incomplete is set and the rest waits for
                                    // the next writable select.
                                    for (;;) {
                                        int x = channel.write(this.writing);
                                        if (x <= 0) {
                                            error = x < 0;
                                            incomplete = x == 0 && this.writing.hasRemaining();
                                            break;
                                        }
                                    }
                                } catch (Exception ex) {
                                    error = true;
                                    e = ex;
                                    getLogger().error(TAG, "WriteThread: write error:" + e);
                                }
                            }

                            if (error) {
                                getLogger().error(TAG, "WriteThread: write error.");
                                // Rethrowing reaches the outer catch, which turns the failure into
                                // a reset through fatalError.
                                throw e == null ? new Exception("write failed") : e;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                getLogger().debug(TAG, "WriteThread: error:" + e);

                fatalError(e);
            }

            getLogger().debug(TAG, "WriteThread: exit.");
        }

        /**
         * The read lock is enough here because size() does not change the queue.
         */
        private int pendingPacketCount() {
            NetworkLogic.this.sendLock.readLock().lock();
            int n = NetworkLogic.this.sendQueue.size();
            NetworkLogic.this.sendLock.readLock().unlock();

            return n;
        }
    }

    /*
     * Read thread.
     */
    final class ReadThread extends Thread {
        /**
         * These fields track how far the current frame has been read: fixed header, then header
         * extension, then body. They persist across select rounds until all three parts are
         * complete.
         */
        private boolean headerParsed;
        private boolean extParsed;
        private boolean bodyParsed;
        /**
         * Holds the fixed 16-byte header that starts every frame.
         */
        private ByteBuffer headerBuffer = ByteBuffer.allocate(16);
        private ByteBuffer extBuffer;
        private ByteBuffer bodyBuffer;
        private int extLength;
        private int bodyLength;

        /**
         * Reads frames incrementally. Each readable event reads as much as is available into the
         * current part's buffer. When the part is full, reading moves on to the next one. A
         * complete frame becomes a Packet in recvQueue.
         */
        @Override
        public final void run() {
            getLogger().debug(TAG, "ReadThread: started");

            this.headerParsed = false;
            this.extParsed = false;
            this.bodyParsed = false;
            // Clears any partial frame left over, so each connection starts framing from scratch.
            this.headerBuffer.clear();
            this.extBuffer = null;
            this.bodyBuffer = null;

            try {
                while (NetworkLogic.this.connectionStatus == IMClient.ConnectionStatus.CS_CONNECTED
                        && !NetworkLogic.this.stopped)
                {
                    // Blocks until data arrives or stop() wakes the selector. The status is
                    // checked again afterwards so a wakeup ends the thread.
                    int n = NetworkLogic.this.readSelector.select();

                    if (NetworkLogic.this.connectionStatus != IMClient.ConnectionStatus.CS_CONNECTED
                            || NetworkLogic.this.stopped) {
                        break;
                    }
                    if (n <= 0) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {
                        }
                        continue;
                    }

                    // Keys are removed as they are handled, because the selector does not clear
                    // selectedKeys on its own.
                    Iterator<SelectionKey> keysIt = NetworkLogic.this.readSelector.selectedKeys()
                            .iterator();

                    while (keysIt.hasNext()) {
                        SelectionKey key = keysIt.next();
                        keysIt.remove();

                        if (!key.isReadable()) {
                            continue;
                        }

                        SocketChannel channel = (SocketChannel) key.channel();

                        // read packet header.
                        if (!this.headerParsed) {
                            boolean error = false;
                            Exception e = null;
                            try {
                                // Reads until the channel has no more data (0) or the peer has
                                // closed (-1). Only -1 counts as an error.
                                for (;;) {
                                    int x = channel.read(this.headerBuffer);
                                    if (x <= 0) {
                                        error = x < 0;
                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                                e = ex;
                                error = true;
                            }

                            if (error) {
                                getLogger().error(TAG, "ReadThread: error reading packet header.");
                                throw e == null ? new Exception("read failed. possible broken connection.") : e;
                            }
                            // The header is still partial. The thread waits for the next readable
                            // event and continues filling the same buffer.
                            if (this.headerBuffer.hasRemaining()) {
                                continue;
                            }
                            // flip() sets the limit to 16 and the position to 0, so Packet.parse
                            // later sees exactly the header bytes.
                            this.headerBuffer.flip();
                            this.headerParsed = true;

                            Protocol.Packet.Header header = Protocol.Packet.Header.parseHeader(this.headerBuffer.array(), this.headerBuffer.arrayOffset());
                            if (header == null) {
                                getLogger().error(TAG, "ReadThread: invalid packet header.");
                                throw new Exception("invalid packet header.");
                            }

                            int packetSize = header.packetLength;
                            int headerSize = header.headerLength;

                            // Rejects frames shorter than the fixed header, header lengths outside
                            // 16..packetLength, and frames over 2097152 bytes. This bounds the
                            // buffer allocations that follow.
                            if (packetSize < 16
                                    || packetSize < headerSize
                                    || packetSize > 2097152
                                    || headerSize < 16)
                            {
                                getLogger().error(TAG, "ReadThread: invalid packet header members." + "packetSize=" + packetSize + ", headerSize=" + headerSize);
                                throw new Exception("invalid packet header members.");
                            }

                            // Example: headerLength 24 and packetLength 100 give an 8-byte
                            // extension and a 76-byte body.
                            this.extLength = headerSize - 16;
                            this.bodyLength = packetSize - headerSize;
                            if (this.extLength == 0) {
                                if (this.extBuffer != null) {
                                    this.extBuffer.clear();
                                }
                                this.extParsed = true;
                            } else {
                                // An extension buffer of the same size is reused. Any other size
                                // gets a new allocation.
                                if (this.extBuffer == null || this.extLength != this.extBuffer.capacity()) {
                                    this.extBuffer = ByteBuffer.allocate(this.extLength);
                                }
                                this.extParsed = false;
                            }
                            if (this.bodyLength == 0) {
                                // With an empty body the frame can be completed in this same pass.
                                this.bodyBuffer = null;
                                this.bodyParsed = true;
                            } else {
                                this.bodyBuffer = ByteBuffer.allocate(this.bodyLength);
                                this.bodyParsed = false;
                            }
                        }

                        // read header ext.
                        if (!this.extParsed) {
                            // Runs in the same pass as the header when bytes are still available,
                            // so a whole frame can be read on one readable event.
                            boolean error = false;
                            Exception e = null;
                            try {
                                for (;;) {
                                    int x = channel.read(this.extBuffer);
                                    if (x <= 0) {
                                        error = x < 0;
                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                                e = ex;
                                error = true;
                            }

                            if (error) {
                                getLogger().error(TAG, "ReadThread: error reading packet headerExt.");
                                throw e == null ? new Exception("read failed. possible broken connection.") : e;
                            }
                            // The extension is incomplete. The body is not attempted until a later
                            // event has filled it.
                            if (this.extBuffer.hasRemaining()) {
                                continue;
                            }
                            this.extBuffer.flip();
                            this.extParsed = true;
                        }

                        // read packet body.
                        if (!this.bodyParsed) {
                            boolean error = false;
                            Exception e = null;
                            try {
                                for (;;) {
                                    int x = channel.read(this.bodyBuffer);
                                    if (x <= 0) {
                                        error = x < 0;
                                        break;
                                    }

                                }
                            } catch (Exception ex) {
                                e = ex;
                                error = true;
                            }

                            if (error) {
                                getLogger().error(TAG, "ReadThread: error reading packet body.");
                                throw e == null ? new Exception("read failed. possible broken connection.") : e;
                            }
                            // A partial body leaves bodyParsed false, so the assembly step below
                            // is skipped until more data arrives.
                            if (!this.bodyBuffer.hasRemaining()) {
                                this.bodyBuffer.flip();
                                this.bodyParsed = true;
                            }
                        }

                        if (this.headerParsed && this.extParsed && this.bodyParsed) {
                            // All three parts are complete. The flipped buffers are passed
                            // straight to Packet.parse.
                            Protocol.Packet packet = Protocol.Packet.parse(this.headerBuffer, this.extBuffer, this.bodyBuffer);

                            // A frame that cannot be parsed is dropped without an error. Reading
                            // continues with the next frame.
                            if (packet != null) {
                                getLogger().debug(TAG, "ReadThread: recvd new packet: " + packet);

                                NetworkLogic.this.recvLock.writeLock().lock();
                                NetworkLogic.this.recvQueue.add(packet);
                                NetworkLogic.this.recvLock.writeLock().unlock();

                                // The packet is queued even when no message is posted. Queued
                                // packets are drained by the next MSG_RECV_PACKET.
                                if (NetworkLogic.this.workerHandler != null
                                        && NetworkLogic.this.started
                                        && !NetworkLogic.this.stopped)
                                {
                                    NetworkLogic.this.workerHandler.sendEmptyMessage(WorkerHandler.MSG_RECV_PACKET);
                                }
                            }

                            // for next packet.
                            this.headerBuffer.clear();
                            if (this.extBuffer != null) {
                                this.extBuffer.clear();
                            }
                            this.headerParsed = false;
                            this.extParsed = false;
                            this.bodyParsed = false;
                        }
                    }
                }
            } catch (Exception e) {
                getLogger().debug(TAG, "ReadThread: error:" + e);

                fatalError(e);
            }

            getLogger().debug(TAG, "ReadThread: exit.");
        }
    }

    /**
     * This is the contract NetworkLogic relies on. It supplies logging, enablement, server config,
     * the listeners and the packet source and sink. It also controls pacing through awaitWork(),
     * isWriteSelectEnabled() and onStop().
     */
    public interface INetworkLogicHelper {
        ILogger getLogger();
        boolean isEnabled();
        IMClient.INetworkConfig getConfig();
        IIMInfoListener getInfoListener();
        IMClient.IConnectionStatusListener getConnectionListener();
        boolean isWriteSelectEnabled();
        void awaitWork();
        void onStop();
        Protocol.Packet.IPacketGenerator getPacketGenerator();
        Protocol.Packet.IPacketConsumer getPacketConsumer();
    }
}
