/*
 * Keeps per-connection chat statistics for the whole process: connect and join flags, first
 * success timestamps, join latency and send counters. Every value lives in one Bundle under a
 * composite string key built from the IM type, broadcast id and item, and a read-write lock guards
 * each access. The record methods write those entries and the getters read them back, and a
 * missing entry reads as 0. Int-valued items are stored as longs, so one map serves both kinds.
 */
package com.torrovex.cmvideo.chat.stats;

import android.os.Bundle;
import android.os.SystemClock;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class IMStats {

    /**
     * Monitor for lazy creation of the singleton, so two threads calling getInstance at once
     * cannot build two instances.
     */
    private static final Object LOCK = new Object();
    private static IMStats instance;
    /**
     * Holds every statistic, flat and keyed by key(); it is only read or written while holding the
     * matching side of lock.
     */
    private Bundle data = new Bundle();
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public static IMStats getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new IMStats();
            }
            return instance;
        }
    }

    /**
     * Joins the enum names and broadcast id with colons, so (CMIM, "room1", Send) becomes
     * "CMIM:room1:Send". Different broadcasts and IM types therefore never share an entry.
     */
    private static String key(IMType type, String broadcastId, StatsItem item) {
        return type + ":" + broadcastId + ":" + item;
    }

    private IMStats() {

    }

    public final void setLong(IMType type, String broadcastId, StatsItem item, long value) {
        String key = key(type, broadcastId, item);
        lock.writeLock().lock();
        data.putLong(key, value);
        lock.writeLock().unlock();
    }

    /**
     * A missing key yields 0, so an unrecorded flag reads as false, a counter starts from 0 and an
     * unset timestamp reads as "not yet".
     */
    private long getLong(IMType type, String broadcastId, StatsItem item) {
        String key = key(type, broadcastId, item);
        lock.readLock().lock();
        long value = data.getLong(key, 0L);
        lock.readLock().unlock();
        return value;
    }

    /**
     * Widens to long so int items share the Bundle's long storage; getInt narrows the value back
     * with a cast.
     */
    private void setInt(IMType type, String broadcastId, StatsItem item, int value) {
        setLong(type, broadcastId, item, value);
    }

    private int getInt(IMType type, String broadcastId, StatsItem item) {
        return (int) getLong(type, broadcastId, item);
    }

    /**
     * Holds the write lock across the read and the write so two concurrent increments cannot read
     * the same old value. The nested lock calls inside getInt and setInt succeed because the lock
     * is reentrant and a thread holding the write lock may also take the read lock. Example: a
     * stored 2 becomes 3, and 3 is returned.
     */
    private int incrementCounter(IMType type, String broadcastId, StatsItem item) {
        lock.writeLock().lock();
        int old = getInt(type, broadcastId, item);
        int now = old + 1;
        setInt(type, broadcastId, item, now);
        lock.writeLock().unlock();
        return now;
    }

    /**
     * Drops every entry for all types and broadcasts, so later reads return 0 and the next
     * successful connect or join stamps a fresh time.
     */
    public final void clear() {
        lock.writeLock().lock();
        data.clear();
        lock.writeLock().unlock();
    }

    /**
     * Reads the Init entry stored under the Unknown type with an empty broadcast id, and returns 0
     * if nothing was set there.
     */
    public final long getInitTime() {
        return getLong(IMType.Unknown, "", StatsItem.Init);
    }

    /**
     * The success flag is overwritten on every call, but ConnectTime is stamped only while it is
     * still 0. A later reconnect therefore keeps the first success time, and a failure leaves the
     * stored time in place.
     */
    public final void recordConnect(IMType type, String broadcastId, boolean ok) {
        new StringBuilder("[").append(type).append("][").append(broadcastId).append("] connect = ").append(ok);
        setInt(type, broadcastId, StatsItem.ConnectOK, ok ? 1 : 0);
        if (ok && getConnectTime(type, broadcastId) <= 0) {
            setLong(type, broadcastId, StatsItem.ConnectTime, SystemClock.elapsedRealtime());
        }
    }

    /**
     * JoinTime and JoinSuccTime are set once, on the first success after a clear. startJoinTime
     * must come from SystemClock.elapsedRealtime for the difference to mean anything: a start of
     * 12,000 ms and a success at 12,500 ms store a JoinSuccTime of 500.
     */
    public final void recordJoin(IMType type, String broadcastId, boolean ok, long startJoinTime) {
        new StringBuilder("[").append(type).append("][").append(broadcastId).append("] join = ").append(ok);
        setInt(type, broadcastId, StatsItem.JoinOK, ok ? 1 : 0);
        if (ok && getJoinTime(type,broadcastId) <= 0) {
            long curTime = SystemClock.elapsedRealtime();
            setLong(type, broadcastId, StatsItem.JoinTime, curTime);
            setLong(type, broadcastId, StatsItem.JoinSuccTime, curTime - startJoinTime);
        }
    }

    public final void recordConnectAtEntrance(IMType type, String broadcastId, boolean ok) {
        new StringBuilder("[").append(type).append("][").append(broadcastId).append("] connect at entrance = ").append(ok);
        setInt(type, broadcastId, StatsItem.ConnectedAtEntrance, ok ? 1 : 0);
    }

    public final void recordSend(IMType type, String broadcastId) {
        int count = incrementCounter(type, broadcastId, StatsItem.Send);
        new StringBuilder("[").append(type).append("][").append(broadcastId).append("] send count = ").append(count);
    }

    /**
     * Counts successes and failures under separate items, so their sum can be compared with the
     * Send count.
     */
    public final void recordSendResult(IMType type, String broadcastId, boolean succ) {
        int count = incrementCounter(type, broadcastId, succ ? StatsItem.SendSucc : StatsItem.SendFail);
        new StringBuilder("[").append(type).append("][").append(broadcastId).append("] send ").append(succ ? "succ" : "fail").append(" count = ").append(count);
    }

    /**
     * Reflects only the most recent recordConnect call, because any nonzero stored value counts as
     * connected.
     */
    public final boolean isConnected(IMType type, String broadcastId) {
        return getInt(type, broadcastId, StatsItem.ConnectOK) != 0;
    }

    public final boolean isJoined(IMType type, String broadcastId) {
        return getInt(type, broadcastId, StatsItem.JoinOK) != 0;
    }

    public final int getSendCount(IMType type, String broadcastId) {
        return getInt(type, broadcastId, StatsItem.Send);
    }

    public final int getSendResultCount(IMType type, String broadcastId, boolean succ) {
        return getInt(type, broadcastId, succ ? StatsItem.SendSucc : StatsItem.SendFail);
    }

    public final long getJoinTime(IMType type, String broadcastId) {
        return getLong(type, broadcastId, StatsItem.JoinTime);
    }

    public final long getConnectTime(IMType type, String broadcastId) {
        return getLong(type, broadcastId, StatsItem.ConnectTime);
    }

    public final long getJoinSuccTime(IMType type, String broadcastId) {
        return getLong(type, broadcastId, StatsItem.JoinSuccTime);
    }

    public final boolean isConnectedAtEntrance(IMType type, String broadcastId) {
        return getInt(type, broadcastId, StatsItem.ConnectedAtEntrance) != 0;
    }

    public enum IMType {
        Unknown,
        Rongyun,
        CMIM
    }

    public enum StatsItem {
        ConnectOK,
        JoinOK,
        Send,
        SendSucc,
        SendFail,
        Init,
        JoinTime,
        JoinSuccTime,
        ConnectedAtEntrance,
        ConnectTime
    }
}
