/*
 * Queues outgoing IM messages as jobs, lets a transport pull their packets one at a time, matches
 * server replies to jobs by packet sequence, and reports results and incoming chat messages on a
 * worker Handler thread. enqueueSendJob builds the Packet, puts the Job in the priority or normal
 * deque under jobLock, then passes the packet to the helper's consumer. generate() takes priority
 * jobs first; a job whose message expects a reply waits in pendingReplies until consume() matches
 * it, and any other job finishes as soon as it is handed out. Every job added to finishedJobs and
 * every message added to recvQueue is followed by one worker message, and the worker pops one
 * entry per message to run callbacks and the info listener. The worker also sweeps for 30-second
 * timeouts once a second and can send heartbeats; the ready, started and stopped flags gate all of
 * this.
 */
package com.cmcm.cmim.logic;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.cmcm.cmim.data.Protocol.IMessage;
import com.cmcm.cmim.data.Protocol.Operation;
import com.cmcm.cmim.data.Protocol.Packet;
import com.cmcm.cmim.data.Protocol.Packet.IPacketConsumer;
import com.cmcm.cmim.data.Protocol.Packet.IPacketGenerator;
import com.cmcm.cmim.log.ILogger;
import com.cmcm.cmim.logic.IIMInfoListener.Info;
import com.cmcm.cmim.logic.IMClient.ActionError;
import com.cmcm.cmim.logic.IMClient.IActionCallback;
import com.cmcm.cmim.logic.IMClient.IChatRoomStatusListener;
import com.cmcm.cmim.logic.IMClient.INewMessageCallback;
import com.cmcm.cmim.msg.MessageAuth;
import com.cmcm.cmim.msg.MessageHeartbeat;
import com.cmcm.cmim.msg.MessageMsg;
import com.cmcm.cmim.msg.MessageMsgReq;
import com.cmcm.cmim.msg.MessageMsgReq.Type;
import com.cmcm.cmim.msg.MessageRoomEvent;

import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AppLogic implements IPacketConsumer, IPacketGenerator {

    /**
     * A helper object for accessing app-specific resources and information.
     */
    public interface IAppLogicHelper {

        /**
         * Get application id.
         */
        String getAppId();

        /**
         * Get current user id.
         */
        String getUserId();

        /**
         * Get packet consumer.
         */
        IPacketConsumer getPacketConsumer();

        /**
         * Called when a delivered message was sent by the current user.
         */
        boolean checkSelfMessage();

        /**
         * Get logger.
         */
        ILogger getLogger();

        /**
         * Get message callback.
         */
        INewMessageCallback getMessageCallback();

        /**
         * Get information listener.
         */
        IIMInfoListener getInfoListener();

        /**
         * Get chat room status listener.
         */
        IChatRoomStatusListener getChatRoomStatusListener();

        /**
         * Get heart beat interval, in milliseconds.
         */
        long getHeartBeatInterval();
    }

    /**
     * While false, enqueueSendJob fails with ERROR_NOT_READY, consume drops every packet, and the
     * worker ignores its messages.
     */
    boolean ready = false;
    WorkerHandler workerHandler;
    HandlerThread workerThread;
    /**
     * Read and waited on under stateLock; waitUntilStarted blocks callers until this is true.
     */
    boolean started = false;

    /**
     * Returns "" rather than null when there is no helper or it has no user id, so callers can
     * build messages without null checks.
     */
    public final String getUserId() {
        String uid = "";
        if (helper != null) {
            uid = helper.getUserId();
            if (uid == null) {
                uid = "";
            }
        }

        return uid;
    }

    /**
     * Waits in a loop so spurious wakeups and interrupts are absorbed; it returns only once
     * started is true, so whoever sets it must notify on stateLock or waiting threads stay
     * blocked.
     */
    private void waitUntilStarted() {
        synchronized (stateLock) {
            while (started == false) {
                try {
                    stateLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * No null check, so the helper must be set before anything logs.
     */
    final ILogger getLogger() {
        return helper.getLogger();
    }

    /**
     * All job callbacks and new-message callbacks reached through this handler run on its looper's
     * thread, one finished job or received message per MSG_FINISH_SEND or MSG_FINISH_RECV.
     */
    final class WorkerHandler extends Handler {
        static final int MSG_CHECK_TIMEOUT = 1;
        static final int MSG_FINISH_SEND = 2;
        static final int MSG_FINISH_RECV = 3;
        static final int MSG_HEART_BEAT = 4;

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Checked for every message; once stopped or not ready, MSG_CHECK_TIMEOUT and
            // MSG_HEART_BEAT are not re-posted, so both loops end until something posts them
            // again.
            if (stopped || ready == false) {
                getLogger().log(TAG, "WorkerHandler: stop sign");
                return;
            }

            switch (msg.what) {
            case MSG_CHECK_TIMEOUT:
                int forceFinishCount = removeTooOldUnfinshedSendJobs();
                if (forceFinishCount > 0) {
                    getLogger().log(TAG, "removeTooOldUnfinshedSendJobs() force finished "
                            + forceFinishCount + " jobs.");
                }
                // Re-posts itself, so the timeout sweep repeats about once a second for as long as
                // the handler is active.
                sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, 1000);
                break;
            case MSG_FINISH_SEND:
                getLogger().log(TAG, "WorkerHandler: MSG_FINISH_SEND");
                // Pops exactly one finished job; producers post one MSG_FINISH_SEND per job they
                // add, so posts and jobs stay paired.
                removeFinshedSendJob();
                break;
            case MSG_FINISH_RECV:
                getLogger().log(TAG, "WorkerHandler: MSG_FINISH_RECV");
                removeRecvdMessage();
                break;
            case MSG_HEART_BEAT:
                getLogger().log(TAG, "WorkerHandler: MSG_HEART_BEAT");
                if (heartBeatEnabled) {
                    // The heartbeat goes through the normal send queue, then the next one is
                    // scheduled after the helper's interval; when heartBeatEnabled is false the
                    // loop stops here.
                    sendMessage2(MessageHeartbeat.HEARTBEAT, null);
                    long delay = helper.getHeartBeatInterval();
                    sendEmptyMessageDelayed(MSG_HEART_BEAT, delay);
                }
                break;
            }
        }
    }

    /**
     * Posts to the main looper, so the failure reaches the callback asynchronously on the main
     * thread whatever thread reported it; a null callback makes this a no-op.
     */
    public static void notifyError(final ActionError error, final String err, final IActionCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed(error, err);
                }
            });
        }
    }

    /**
     * Monitor for started; waitUntilStarted waits on it.
     */
    final Object stateLock = new Object();
    IAppLogicHelper helper;
    /**
     * Compared with a delivered message's sender in consume to drop echoes of the user's own
     * messages; null or empty turns that check off.
     */
    String selfId;
    boolean heartBeatEnabled;
    boolean stopped;

    static final String TAG = "cmim:app";

    public AppLogic(IAppLogicHelper helper) {
        this.helper = helper;
    }

    /**
     * One outgoing message through its life: a send deque, then pendingReplies if a reply is
     * expected, then finishedJobs. Times are SystemClock.elapsedRealtime milliseconds, and
     * timeouts count from createdAt, so time spent queued counts too.
     */
    static final class Job {
        public IMessage message;
        public Packet packet;
        public IActionCallback callback;
        public long createdAt;
        public long finishedAt;
        public Result result;
    }

    /**
     * Guards both send deques, pendingReplies and finishedJobs; every access in this class takes
     * it.
     */
    ReentrantReadWriteLock jobLock = new ReentrantReadWriteLock();
    Deque<Job> sendQueue = new LinkedList<Job>(); // queued but not sent
    Deque<Job> prioritySendQueue = new LinkedList<Job>(); // queued but not sent, high priority
    /**
     * Keyed by packet sequence; SparseArray.put replaces an earlier job stored under the same
     * sequence.
     */
    private SparseArray<Job> pendingReplies = new SparseArray<Job>(); // sent but no reply
    private Queue<Job> finishedJobs = new LinkedList<Job>(); // finished and succeeded/failed

    /**
     * Outcome of a job; removeFinshedSendJob treats a job as successful only when error is
     * ERROR_SUCCESS.
     */
    static final class Result {
        public ActionError error;
        public String text;

        public static final Result SUCCESS = new Result(ActionError.ERROR_SUCCESS, "Success.");
        public static final Result REFUSED_BY_SERVER = new Result(ActionError.ERROR_REFUSED_BY_SERVER, "Refused by server.");
        public static final Result TIMEOUT = new Result(ActionError.ERROR_TIMEOUT, "Timeout.");
        public static final Result NOT_SUPPORTED = new Result(ActionError.ERROR_NOT_SUPPORT, "Not supported.");

        private Result(ActionError error, String text) {
            this.error = error;
            this.text = text;
        }

        /**
         * Decides which incoming packets consume matches against pendingReplies; of the other
         * operations, consume handles only OP_MSG_DELIVER.
         */
        public static boolean isReplyOperation(Operation operation) {
            if (operation == null) {
                return false;
            }
            switch (operation) {
                case OP_HEARTBEAT_REPLY:
                case OP_AUTH_DENY:
                case OP_AUTH_REPLY:
                case OP_NOT_SUPPORT:
                case OP_ROOM_EVENT_REPLY:
                case OP_MSG_REPLY:
                    return true;
            }

            return false;
        }

        /**
         * Maps a reply packet to a Result; null means the reply is ignored and the pending job
         * stays until it times out. A room-event reply is decoded: isSuccessful gives SUCCESS,
         * otherwise REFUSED_BY_SERVER, and a body that does not decode to MessageRoomEvent gives
         * null.
         */
        public static Result fromPacket(Packet packet) {
            if (packet == null) {
                return null;
            }

            Operation operation = Operation.fromValue(packet.getOperation());
            if (operation == null) {
                return null;
            }
            switch (operation) {
                case OP_AUTH_REPLY:
                case OP_HEARTBEAT_REPLY: {
                    return SUCCESS;
                }
                case OP_AUTH_DENY: {
                    return REFUSED_BY_SERVER;
                }
                case OP_ROOM_EVENT_REPLY: {
                    IMessage message = packet.decodeMessage();
                    if (message != null && message instanceof MessageRoomEvent) {
                        MessageRoomEvent roomEvent = (MessageRoomEvent) message;
                        return roomEvent.isSuccessful() ? SUCCESS : REFUSED_BY_SERVER;
                    }
                    break;
                }
                case OP_NOT_SUPPORT:
                    return NOT_SUPPORTED;
                case OP_MSG_REPLY:
                    return SUCCESS;
                default:
                    break;
            }

            return null;
        }
    }

    /**
     * Checks run in order (ready, then block until started, then message, then packet), and each
     * failure goes to notifyError before anything is queued. prioritize picks the deque and begin
     * puts the job at its head instead of its tail.
     */
    final void enqueueSendJob(IMessage message, IActionCallback callback, boolean prioritize, boolean begin) {
        ActionError err = ActionError.ERROR_PARAMS;
        String errStr = "Invalid params";

        if (ready == false) {
            err = ActionError.ERROR_NOT_READY;
            errStr = "Not ready yet";
            notifyError(err, errStr, callback);
            return;
        }

        // Blocks the calling thread until started is set, even though ready is already true.
        waitUntilStarted();

        if (message == null) {
            notifyError(err, errStr, callback);
            return;
        }

        Packet packet = Packet.fromMessage(message);
        if (packet == null) {
            err = ActionError.ERROR_INTERNAL;
            errStr = "Internal error";
            notifyError(err, errStr, callback);
            return;
        }

        Job job = new Job();
        job.message = message;
        job.packet = packet;
        job.callback = callback;
        job.createdAt = SystemClock.elapsedRealtime();
        job.finishedAt = 0;
        job.result = null;

        // Auth always jumps to the head of the priority deque: with priority [A] and normal [B],
        // queuing auth X gives [X, A], so generate returns X, A, then B.
        if (message instanceof MessageAuth) {
            prioritize = true;
            begin = true;
        }

        getLogger().log(TAG, "addNewSendJob(). job:" + job);
        jobLock.writeLock().lock();
        Deque<Job> queue;
        if (prioritize) {
            queue = prioritySendQueue;
        } else {
            queue = sendQueue;
        }
        if (begin) {
            queue.addFirst(job);
        } else {
            queue.add(job);
        }
        jobLock.writeLock().unlock();
        // Called after the job is queued and the lock released, so a consumer that calls generate
        // or peekPacket finds this job.
        helper.getPacketConsumer().consume(packet);

        // Notify info listener.
        if (message != null) {
            Operation operation = message.getOperation();
            if (operation != null) {
                IIMInfoListener.Info info = null;
                String user = null;
                String chatroom = null;
                String content = null;
                MessageMsg.TargetType type = null;

                // Reports the attempt with zero elapsed time and zero counter; the outcome is
                // reported later by removeFinshedSendJob with the same mapping.
                switch (operation) {
                    case OP_AUTH: {
                        info = Info.AUTH;
                        break;
                    }
                    case OP_ROOM_EVENT: {
                        MessageRoomEvent roomEvent = (MessageRoomEvent) message;
                        if (roomEvent.isEnter()) {
                            info = Info.JOIN_CHATROOM;
                        } else {
                            info = Info.LEAVE_CHATROOM;
                        }
                        // The room id goes in the listener's user slot, with chatroom left null.
                        user = roomEvent.getRoomId();
                        break;
                    }
                    case OP_HEARTBEAT: {
                        info = Info.HEART_BEAT;
                        break;
                    }
                    case OP_MSG: {
                        info = Info.SEND_MSG;
                        MessageMsg msg = (MessageMsg) message;
                        user = msg.getFromId();
                        chatroom = msg.getToId();
                        content = msg.getContentType();
                        type = msg.getTargetType();
                        break;
                    }
                    case OP_ROOM_MSG_REQ: {
                        info = Info.ROOM_REQ;
                        break;
                    }
                    case OP_PRIVATE_MSG_REQ: {
                        info = Info.PRIVATE_REQ;
                        break;
                    }
                    case OP_PRIVATE_MSG_OK: {
                        info = Info.PRIVATE_REQ_END;
                        break;
                    }
                    case OP_PRIVATE_MSG_PULL: {
                        info = Info.PRIVATE_PULL;
                        break;
                    }
                    default:
                        break;
                }

                if (info != null) {
                    IIMInfoListener listener = helper.getInfoListener();
                    if (listener != null) {
                        listener.onInfo(info, 0, 0, user, chatroom, content, type, null);
                    }
                }
            }
        } // if (message != null)
    }

    /**
     * Normal priority, appended at the tail.
     */
    public final void sendMessage2(IMessage message, IActionCallback callback) {
        getLogger().log(TAG, "sendMessage()");
        enqueueSendJob(message, callback, false, false);
    }

    /**
     * The room sits in joiningChatrooms until the join resolves, then moves to joinedChatrooms on
     * success or is dropped on failure. The wrapper runs on the worker thread, or on the main
     * thread when enqueueSendJob rejects the request early.
     */
    public final void joinChatroom(final String chatroomId, final IActionCallback callback, boolean begin) {
        MessageRoomEvent roomEvent = new MessageRoomEvent(getUserId(), chatroomId, true /* entering */);

        // Added before queuing so the wrapper's onFailed, which also runs for early enqueue
        // failures, always has an entry to remove.
        chatroomLock.writeLock().lock();
        joiningChatrooms.add(chatroomId);
        chatroomLock.writeLock().unlock();

        enqueueSendJob(roomEvent, new IActionCallback() {
            @Override
            public void onSuccess(Object obj) {
                getLogger().log(TAG, "joinChatroom OK. chatroom=" + chatroomId);
                chatroomLock.writeLock().lock();
                joinedChatrooms.add(chatroomId);
                joiningChatrooms.remove(chatroomId);
                chatroomLock.writeLock().unlock();
                if (callback != null) {
                    callback.onSuccess(obj);
                }
                // The status listener is told only for a non-empty room id, after the caller's
                // callback.
                if (!(TextUtils.isEmpty(chatroomId) || helper == null)) {
                    IChatRoomStatusListener listener = helper.getChatRoomStatusListener();
                    if (listener != null) {
                        listener.onStatusChanged(chatroomId, true);
                    }
                }
            }

            @Override
            public void onFailed(ActionError error, String err) {
                getLogger().log(TAG, "joinChatroom failed. chatroom=" + chatroomId + ", err=" + err);
                chatroomLock.writeLock().lock();
                joiningChatrooms.remove(chatroomId);
                chatroomLock.writeLock().unlock();
                if (callback != null) {
                    callback.onFailed(error, err);
                }
            }
        }, begin, false);
    }

    /**
     * Each of the three private-message requests is queued at normal priority with no callback,
     * carrying lastSeq and differing only in type.
     */
    public final void pullPrivateMessages(long lastSeq) {
        sendMessage2(new MessageMsgReq(helper.getUserId(), lastSeq, Type.PRIVATE_PULL), null);
    }

    public final void requestPrivateMessages(long lastSeq) {
        sendMessage2(new MessageMsgReq(helper.getUserId(), lastSeq, Type.PRIVATE_REQ), null);
    }

    public final void confirmPrivateMessages(long lastSeq) {
        sendMessage2(new MessageMsgReq(helper.getUserId(), lastSeq, Type.PRIVATE_OK), null);
    }

    /**
     * Write-locked around every change to the room sets in this class and in
     * LeaveChatroomCallback.
     */
    public ReentrantReadWriteLock chatroomLock = new ReentrantReadWriteLock();
    public Set<String> chatroomIds = new HashSet<String>();

    Set<String> joiningChatrooms = new HashSet<String>();
    public Set<String> joinedChatrooms = new HashSet<String>();

    /**
     * Guards recvQueue between the thread calling consume and the worker.
     */
    private ReentrantReadWriteLock recvLock = new ReentrantReadWriteLock();
    private Queue<IMessage> recvQueue = new LinkedList<IMessage>();

    /**
     * Entry point for incoming packets; returns silently when not ready, on a null packet, or on
     * an unknown operation, and may block until started.
     */
    @Override
    public final void consume(Packet packet) {
        getLogger().log(TAG, "onNewPacket()");

        if (ready == false) {
            return;
        }

        waitUntilStarted();

        if (packet == null) {
            return;
        }

        Operation operation = Operation.fromValue(packet.getOperation());
        if (operation == null) {
            return;
        }

        if (Result.isReplyOperation(operation)) {
            getLogger().log(TAG, "recvReplyPacket()");
            if (packet == null) {
                return;
            }
            // The sequence finds the job that sent the request; a reply whose job is gone, for
            // example already timed out, is dropped.
            Result result = Result.fromPacket(packet);
            int seq = packet.getSequence();
            if (result == null) {
                return;
            }

            jobLock.writeLock().lock();
            Job job = pendingReplies.get(seq);
            if (job != null) {
                pendingReplies.remove(seq);
                job.finishedAt = SystemClock.elapsedRealtime();
                job.result = result;
                finishedJobs.add(job);
                if (workerHandler != null) {
                    // Only the callback delivery is deferred to the worker; the job is already in
                    // finishedJobs.
                    workerHandler.sendEmptyMessage(WorkerHandler.MSG_FINISH_SEND);
                }
            }
            jobLock.writeLock().unlock();
        } else if (operation == Operation.OP_MSG_DELIVER) {
            IMessage message = packet.decodeMessage();
            if (message == null) {
                return;
            }

            boolean isMsg = (message instanceof MessageMsg);
            if (isMsg) {
                getLogger().log(TAG, "onNewPacket(): msg = " + message);

                MessageMsg msg = (MessageMsg) message;

                String fromId = msg.getFromId();
                String selfId = this.selfId;
                // True only when both ids are non-empty and equal: fromId "u1" with selfId "u1" is
                // an echo, while a null selfId never matches, so everything is queued.
                boolean self = (!(TextUtils.isEmpty(fromId) || TextUtils.isEmpty(selfId)) && fromId
                        .equals(selfId));

                if (self) {
                    // An echo is neither queued nor reported to the info listener; the helper's
                    // return value is ignored.
                    helper.checkSelfMessage();
                    return;
                }

                // Queued before the info listener is told and before MSG_FINISH_RECV is posted, so
                // the worker always finds the message.
                recvLock.writeLock().lock();
                recvQueue.add(message);
                recvLock.writeLock().unlock();

                // Notify message information.
                if (message != null && isMsg) {
                    IIMInfoListener listener = helper.getInfoListener();
                    if (listener != null) {
                        listener.onInfo(Info.RECV_MSG, 0, 0, msg.getFromId(), msg.getToId(), msg.getContentType(), msg.getTargetType(), null);
                    }
                }

                if (workerHandler != null) {
                    workerHandler.sendEmptyMessage(WorkerHandler.MSG_FINISH_RECV);
                }
            } // if (isMsg)
        }
    }

    /**
     * Takes one job per call, priority deque first. A job without a packet is polled and
     * discarded. Jobs expecting a reply move to pendingReplies; others finish at once as SUCCESS,
     * meaning handed to the transport rather than confirmed.
     */
    @Override
    public final Packet generate() {
        Packet packet = null;

        Job job;
        jobLock.writeLock().lock();
        job = prioritySendQueue.poll();
        if (job == null) {
            job = sendQueue.poll();
        }
        if (job != null && job.packet != null) {
            if (job.message.isReply()) {
                pendingReplies.put(job.packet.getSequence(), job);
            } else { // No reply needed.
                job.finishedAt = SystemClock.elapsedRealtime();
                job.result = Result.SUCCESS;
                finishedJobs.add(job);

                if (workerHandler != null) {
                    workerHandler.sendEmptyMessage(WorkerHandler.MSG_FINISH_SEND);
                }
            }
        } else {
            // The job was already polled, so it leaves the queue without a callback.
            job = null; // avoid invalid job
        }
        jobLock.writeLock().unlock();

        if (job != null) {
            getLogger().log(TAG, "pickJobForSending() returns " + job);
        }

        packet = (job == null) ? null : job.packet;

        if (packet != null) {
            getLogger().log(TAG, "nextPacket() returns " + packet);
        }

        return packet;
    }

    /**
     * Same order as generate but removes nothing and only takes the read lock.
     */
    public final Packet peekPacket() {
        jobLock.readLock().lock();
        Job job = prioritySendQueue.peek();
        if (job == null) {
            job = sendQueue.peek();
        }
        jobLock.readLock().unlock();

        return (job == null) ? null : job.packet;
    }

    // Returns the number of jobs finished by timeout.
    private int removeTooOldUnfinshedSendJobs() {
        int count = 0;
        final long now = SystemClock.elapsedRealtime();
        // A job counts as timed out when createdAt is at or before now minus 30000 ms: created at
        // 10000, it is swept once now reaches 40000.
        final long timeoutBase = now - 30000;

        jobLock.writeLock().lock();
        // Remove too old jobs in sendQueue.
        while (true) {
            // Stops at the first job younger than the cutoff, which assumes sendQueue is ordered
            // by createdAt; sendMessage2 and joinChatroom append only to its tail.
            Job job = sendQueue.peek();
            if (job == null) {
                break;
            } else {
                if (job.createdAt <= timeoutBase) {
                    sendQueue.poll();
                    finishTimedOut(job, now);
                    count++;
                } else {
                    break;
                }
            }
        }

        // Remove too old jobs in prioritySendQueue. Entries may be added at the head, so every
        // entry is checked.
        Iterator<Job> priorityIt = prioritySendQueue.iterator();
        while (priorityIt.hasNext()) {
            Job job = priorityIt.next();
            if (job.createdAt <= timeoutBase) {
                priorityIt.remove();
                finishTimedOut(job, now);
                count++;
            }
        }

        // Remove too old jobs in pendingReplies, from the end so removals don't shift unvisited entries.
        int size = pendingReplies.size();
        for (int i = size - 1; i >= 0; i--) {
            Job job = pendingReplies.valueAt(i);
            if (job != null) {
                if (job.createdAt <= timeoutBase) {
                    pendingReplies.removeAt(i);
                    finishTimedOut(job, now);
                    count++;
                }
            }
        }
        jobLock.writeLock().unlock();

        return count;
    }

    /** Marks a job timed out at now and hands it to the worker to finish. */
    private void finishTimedOut(Job job, long now) {
        // Called with the write lock held, which also covers finishedJobs.
        job.finishedAt = now;
        job.result = Result.TIMEOUT;
        finishedJobs.add(job);
        if (workerHandler != null) {
            workerHandler.sendEmptyMessage(WorkerHandler.MSG_FINISH_SEND);
        }
    }

    /**
     * Polls one job under the lock but runs the callback and listener after releasing it, so a
     * callback can queue new jobs; on success the callback receives the original message.
     */
    private void removeFinshedSendJob() {
        getLogger().log(TAG, "removeFinshedSendJob()");

        jobLock.writeLock().lock();
        Job job = finishedJobs.poll();
        jobLock.writeLock().unlock();

        if (job != null && job.result != null && job.callback != null) {
            if (job.result.error == ActionError.ERROR_SUCCESS) {
                job.callback.onSuccess(job.message);
            } else {
                job.callback.onFailed(job.result.error, job.result.text);
            }
        }

        // Notify info listener.
        if (job != null && job.result != null && job != null && job.message != null) {
            if (job.result == null) {
                return;
            }

            Operation operation = job.message.getOperation();
            if (operation != null) {
                boolean success = (job.result.error == ActionError.ERROR_SUCCESS);
                // Milliseconds from creation to finish, so created at 5000 and answered at 5250
                // gives 250, and a timed-out job reports at least 30000.
                long elapsedTime = job.finishedAt - job.createdAt;
                Info info = null;
                String user = null;
                String chatroom = null;
                String content = null;
                MessageMsg.TargetType type = null;
                // Passed to the listener on success as well, where it is ERROR_SUCCESS.
                ActionError error = job.result.error;

                switch (operation) {
                    case OP_AUTH: {
                        info = success ? Info.AUTH_SUCC : Info.AUTH_FAIL;
                        break;
                    }
                    case OP_ROOM_EVENT: {
                        MessageRoomEvent roomEvent = (MessageRoomEvent) job.message;
                        if (roomEvent.isEnter()) {
                            info = success ? Info.JOIN_CHATROOM_SUCC : Info.JOIN_CHATROOM_FAIL;
                        } else {
                            info = success ? Info.LEAVE_CHATROOM_SUCC : Info.LEAVE_CHATROOM_FAIL;
                        }
                        user = roomEvent.getRoomId();
                        break;
                    }
                    case OP_HEARTBEAT: {
                        info = success ? Info.HEART_BEAT_SUCC : Info.HEART_BEAT_FAIL;
                        break;
                    }
                    case OP_MSG: {
                        info = success ? Info.SEND_MSG_SUCC : Info.SEND_MSG_FAIL;

                        MessageMsg msg = (MessageMsg) job.message;
                        user = msg.getFromId();
                        chatroom = msg.getToId();
                        content = msg.getContentType();
                        type = msg.getTargetType();
                        break;
                    }
                    case OP_ROOM_MSG_REQ: {
                        info = success ? Info.ROOM_REQ_SUCC : Info.ROOM_REQ_FAIL;
                        break;
                    }
                    case OP_PRIVATE_MSG_REQ: {
                        info = success ? Info.PRIVATE_REQ_SUCC : Info.PRIVATE_REQ_FAIL;
                        break;
                    }
                    case OP_PRIVATE_MSG_OK: {
                        info = success ? Info.PRIVATE_REQ_END_SUCC : Info.PRIVATE_REQ_END_FAIL;
                        break;
                    }
                    case OP_PRIVATE_MSG_PULL: {
                        info = success ? Info.PRIVATE_PULL_SUCC : Info.PRIVATE_PULL_FAIL;
                        break;
                    }
                    default:
                        break;
                }

                if (info != null) {
                    IIMInfoListener listener = helper.getInfoListener();
                    if (listener != null) {
                        listener.onInfo(info, elapsedTime, 0, user, chatroom, content, type, error);
                    }
                }
            }
        } // if (job != null)
    }

    /**
     * Delivers one received message per MSG_FINISH_RECV on the worker thread, outside recvLock;
     * with no message callback the message is dropped.
     */
    private void removeRecvdMessage() {
        getLogger().log(TAG, "removeRecvdMessage()");

        IMessage message = null;

        recvLock.writeLock().lock();
        message = recvQueue.poll();
        recvLock.writeLock().unlock();

        if (message == null) {
            return;
        }

        INewMessageCallback callback = null;
        if (helper != null) {
            callback = helper.getMessageCallback();
        }

        getLogger().log(TAG, "removeRecvdMessage(). msg: " + message.getClass());

        if (callback != null) {
            callback.onMessage(message);
        }
    }

}
