/*
 * Declares the recording processor contract and the QoS statistics support behind it. QosData is a
 * Bundle-backed property bag that accepts writes only between start() and stop(), and it records
 * start and end ticks in milliseconds relative to a shared stats origin. QosManager groups
 * StatsInfoListener instances into IntervalBucket objects keyed by a multiple of the minimum
 * sample period, and each bucket owns its own QosData. Producers push values through QosManager's
 * set and add methods, which write into every bucket. A Handler alarm fires every
 * mMinSampleSeconds seconds; for each bucket that is due, it stops the data, merges in the common
 * strings, notifies the listeners, then clears and restarts the data. Nothing is recorded until
 * startStats() has been called.
 */
package com.ralviria.recordlib.service.model.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.cm.common.run.IOThreadHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A processor is itself a Frame.Listener, and it also keeps its own set of frame listeners.
 */
public interface Processor extends Frame.Listener {
    void addFrameListener(Frame.Listener listener);
    void removeFrameListener(Frame.Listener listener);

    void setFrameDropping(Frame.Dropping dropping);

    void start();
    void proceed();
    void stop();
    void suspend();
    void cancel();
    void cancel(boolean deleteOutputFile);
    void enable(boolean enable);
    void setInfoListener(InfoListener listener);

    void addQosListener(int interval_in_seconds, QosManager.StatsInfoListener listener);
    void removeQosListener(QosManager.StatsInfoListener listener);

    public interface InfoListener {
        void onProcessorReady();

        void onProgress(long audio_tick, long video_tick);

        void onProcessorDestroyed();

        void onProcessorError(int what, String arg);

        void onProcessorQosStats(QosStats qos);
    }

    public interface QosStats {
        public enum Endpoint { INPUT, OUTPUT }
        public enum Action { KEEP, DROP }
        public enum Unit { FRAME, BYTE }

        /**
         * @param start true for the start tick, false for the end tick
         */
        long tick(boolean start);

        String queryString(String prop);

        long queryLong(String prop);

        /**
         * Looks up the long stored under the key that standardPropName builds from the four parts;
         * QosData answers 0 when nothing was recorded.
         */
        long query(Frame.StreamType type, Endpoint endpoint, Action action, Unit unit);
    }

    /**
     * NOT thread-safe
     */
    class QosData implements QosStats {
        /**
         * Keys carry the "l_" prefix from defineLongProp, so this one is "l_tick_start".
         */
        private static final String PROP_TICK_START = defineLongProp("tick_start");
        private static final String PROP_TICK_END = defineLongProp("tick_end");

        /**
         * Every value lives in this Bundle; clear() empties it, and isStarted() gates every write.
         */
        private Bundle mData = new Bundle();
        /**
         * Zero means stopped; start() sets it and stop() resets it, which is all isStarted()
         * checks.
         */
        private long mStartTimeNanos;
        /**
         * Start tick in milliseconds since the manager's stats origin; stop() reuses it to compute
         * the end tick.
         */
        private long mStartTick;

        public void start(long statsStartNanos) {
            mStartTimeNanos = TimeStamp.timeStamp();
            // Example: with an origin of 2,000,000,000 and a current timestamp of 7,000,000,000,
            // the start tick is 5,000,000,000 / 1,000,000 = 5000.
            mStartTick = (mStartTimeNanos - statsStartNanos) / 1000000;
            // This must come after mStartTimeNanos is assigned, because setLong drops writes while
            // isStarted() is false.
            setLong(PROP_TICK_START, mStartTick); // Store first tick
        }

        public void stop() {
            // The end tick is the start tick plus the time elapsed since start(): a period that
            // began at tick 5000 and ran 3,000,000,000 longer ends at 8000. It is written before
            // mStartTimeNanos is zeroed, because setLong would ignore it afterwards.
            setLong(PROP_TICK_END, mStartTick + (TimeStamp.timeStamp() - mStartTimeNanos) / 1000000); // Store last tick
            // From here on, writes are ignored until start() runs again, while tick(false) still
            // reads the stored end tick.
            mStartTimeNanos = 0;
        }

        public boolean isStarted() {
            return mStartTimeNanos != 0;
        }

        public void setLong(String property, long value) {
            if (isStarted()) {
                mData.putLong(property, value);
            }
        }

        public void addLong(String property, long value) {
            if (isStarted()) {
                // A missing key reads as 0, so the first add just stores the value; adding 3 and
                // then 4 leaves 7.
                mData.putLong(property, value + mData.getLong(property));
            }
        }

        public void set(Frame.StreamType type, QosStats.Endpoint endpoint, QosStats.Action action, QosStats.Unit unit, long value) {
            setLong(standardPropName(type, endpoint, action, unit), value);
        }

        public void add(Frame.StreamType type, QosStats.Endpoint endpoint, QosStats.Action action, QosStats.Unit unit, long value) {
            addLong(standardPropName(type, endpoint, action, unit), value);
        }

        public void setString(String property, String value) {
            if (isStarted()) {
                mData.putString(property, value);
            }
        }

        /**
         * Removes every value but leaves the started state as it is.
         */
        public void clear() {
            mData.clear();
        }

        @Override
        public long tick(boolean start) {
            return queryLong(start ? PROP_TICK_START : PROP_TICK_END);
        }

        @Override
        public String queryString(String property) {
            // A key that was never set, or that was dropped because the data was not started,
            // reads as null.
            return mData.getString(property, null);
        }

        @Override
        public long queryLong(String property) {
            // A missing key reads as 0, so "never recorded" and "recorded zero" look the same.
            return mData.getLong(property, 0);
        }

        @Override
        public long query(Frame.StreamType type, QosStats.Endpoint endpoint, QosStats.Action action, QosStats.Unit unit) {
            return queryLong(standardPropName(type, endpoint, action, unit));
        }

        /**
         * Joins the four enum names with underscores behind "l_", giving keys of the form
         * "l_<type>_OUTPUT_DROP_BYTE", where <type> is the stream type's string form.
         */
        static public String standardPropName(Frame.StreamType type, QosStats.Endpoint endpoint, QosStats.Action action, QosStats.Unit unit) {
            return defineLongProp(type + "_" + endpoint + "_" + action + "_" + unit);
        }

        static public String defineLongProp(String name) {
            return "l_" + name;
        }

        /**
         * Only builds a key name; strings are stored under whatever key the caller passes to
         * setString or setCommonString.
         */
        static public String defineStringProp(String name) {
            return "s_" + name;
        }
    }

    class QosManager {
        private static final int MSG_ALARM = 1;

        /**
         * There is one bucket per interval multiple. lock guards data against concurrent writers
         * and the alarm thread, and listeners is changed only under mListenersLock's write lock.
         */
        static final class IntervalBucket {
            final Object lock = new Object();
            int interval;
            HashSet<StatsInfoListener> listeners = new HashSet<StatsInfoListener>();
            QosData data = new QosData();
        }

        /**
         * Counts the alarms handled so far and is touched only in callListeners on the Handler
         * thread; it starts at 0, so the first alarm matches every bucket.
         */
        private long mCounter;
        private AtomicBoolean mStarted = new AtomicBoolean(false);
        private ReentrantReadWriteLock mListenersLock = new ReentrantReadWriteLock();
        /**
         * Keyed by interval multiple; structural changes happen under the write lock and every
         * traversal under the read lock.
         */
        private SparseArray<IntervalBucket> mListeners = new SparseArray<IntervalBucket>();

        private ReentrantReadWriteLock mCommonDataLock = new ReentrantReadWriteLock();
        /**
         * These strings are copied into each bucket's data just before it reports, so they survive
         * the per-period clear.
         */
        private HashMap<String, String> mCommonData = new HashMap<String, String>();
        private long mStartStatsTimeStampNanos;
        private int mMinSampleSeconds;
        private Handler mHandler;

        public QosManager(int minSampleSeconds, Looper looper) {
            // Clamped to at least 1, so the division in addListener never divides by zero and the
            // alarm never reschedules with no delay.
            mMinSampleSeconds = Math.max(minSampleSeconds, 1);
            mHandler = new Handler(looper, mHandlerCallback);
        }

        public QosManager(int sampleSeconds) {
            // Alarms then run on the looper of IOThreadHandler.
            this(sampleSeconds, IOThreadHandler.getInstance().getLooper());
        }

        public interface StatsInfoListener {
            void onStatsInfo(QosStats data);
        }

        /**
         * @param intervalInSecond come into force next time
         * @param l come into force next time
         */
        public void addListener(int intervalInSecond, StatsInfoListener l) {
            if (l == null) {
                return;
            }

            // Rounds the requested interval up to a multiple of the sample period. With 5-second
            // sampling, 12 seconds gives (12+4)/5 = 3, so the listener hears every third alarm,
            // that is every 15 seconds. Any value of 5 or less, including zero or a negative one,
            // gives 1.
            int intervalTimes = 1;
            if (intervalInSecond > mMinSampleSeconds) {
                intervalTimes = (intervalInSecond + mMinSampleSeconds - 1) / mMinSampleSeconds;
            }

            mListenersLock.writeLock().lock();

            IntervalBucket bucket = mListeners.get(intervalTimes);
            // A new bucket's data is not started, so it records nothing until an alarm whose
            // counter is a multiple of its interval starts it; its first report comes one full
            // interval after that.
            if (bucket == null) {
                bucket = new IntervalBucket();
                bucket.interval = intervalTimes;
                mListeners.put(intervalTimes, bucket);
            }

            // The set makes a repeat add with the same interval a no-op, but adding the same
            // listener under another interval puts it in a second bucket, and it is then called
            // from both.
            bucket.listeners.add(l);

            mListenersLock.writeLock().unlock();
        }

        public void removeListener(StatsInfoListener l) {
            if (l == null) {
                return;
            }

            mListenersLock.writeLock().lock();

            // Takes the listener out of every bucket; emptied buckets stay in the array and the
            // alarm keeps cycling them.
            for (int i = 0; i < mListeners.size(); i++) {
                IntervalBucket bucket = mListeners.valueAt(i);
                bucket.listeners.remove(l);
            }

            mListenersLock.writeLock().unlock();
        }

        public void removeAllListeners() {
            mListenersLock.writeLock().lock();

            for (int i = 0; i < mListeners.size(); i++) {
                IntervalBucket bucket = mListeners.valueAt(i);
                bucket.listeners.clear();
            }

            mListeners.clear();

            mListenersLock.writeLock().unlock();
        }

        private void callListeners() {
            if (! mStarted.get()) {
                return;
            }

            // This hook runs on the Handler thread, before any bucket is checked.
            preCallListeners();

            mListenersLock.readLock().lock();

            // Listeners are called while this read lock and the bucket lock are held, so a
            // listener must not call addListener, removeListener or removeAllListeners. Those need
            // the write lock, which a thread holding the read lock cannot acquire.
            for (int i = 0; i < mListeners.size(); i++) {
                IntervalBucket bucket = mListeners.valueAt(i);
                // Only report buckets whose interval has elapsed
                if (mCounter % bucket.interval != 0) {
                    continue;
                }

                synchronized (bucket.lock) {
                    // A bucket whose data was never started is not reported on this pass; it is
                    // only started.
                    if (bucket.data.isStarted()) {
                        bucket.data.stop();
                        mCommonDataLock.readLock().lock();
                        for (Map.Entry<String, String> entry : mCommonData.entrySet()) {
                            // Written straight into the Bundle because stop() has just made
                            // isStarted() false, and setString would drop them.
                            bucket.data.mData.putString(entry.getKey(), entry.getValue());
                        }

                        mCommonDataLock.readLock().unlock();

                        for (StatsInfoListener l : bucket.listeners) {
                            l.onStatsInfo(bucket.data);
                        }
                    }

                    // Every due bucket is reset and restarted, which opens its next period with a
                    // start tick measured from startStats().
                    bucket.data.clear();
                    bucket.data.start(mStartStatsTimeStampNanos);
                }
            }

            mListenersLock.readLock().unlock();

            // Incremented after the loop, so each bucket is compared against the number of alarms
            // handled before this one.
            mCounter++;
        }

        public void startStats() {
            if (! mStarted.get()) {
                mStarted.set(true);
                // This is the origin for every tick of this run.
                mStartStatsTimeStampNanos = TimeStamp.timeStamp();
                // Any pending alarm is dropped and one is posted for immediate delivery. That
                // first alarm only starts the bucket data; later ones repeat every
                // mMinSampleSeconds seconds.
                mHandler.removeMessages(MSG_ALARM);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_ALARM, mMinSampleSeconds, 0));
            }
        }

        public void stopStats() {
            if (mStarted.get()) {
                mStarted.set(false);
                // Bucket data and mCounter are left as they are.
                mHandler.removeMessages(MSG_ALARM);
            }
        }

        /**
         * Each setter copies the value into every bucket, because each bucket reports on its own
         * schedule. Values sent before startStats(), or to a bucket not yet started, are dropped.
         */
        public void setLong(String property, long value) {
            if (! mStarted.get()) {
                return;
            }

            mListenersLock.readLock().lock();

            for (int i = 0; i < mListeners.size(); i++) {
                IntervalBucket bucket = mListeners.valueAt(i);
                synchronized (bucket.lock) {
                    bucket.data.setLong(property, value);
                }
            }

            mListenersLock.readLock().unlock();
        }

        /**
         * Adds to each bucket's running total. Buckets are cleared only when they report, so a
         * bucket with interval 3 accumulates three sample periods' worth.
         */
        public void addLong(String property, long value) {
            if (! mStarted.get()) {
                return;
            }

            mListenersLock.readLock().lock();

            for (int i = 0; i < mListeners.size(); i++) {
                IntervalBucket bucket = mListeners.valueAt(i);
                synchronized (bucket.lock) {
                    bucket.data.addLong(property, value);
                }
            }

            mListenersLock.readLock().unlock();
        }

        public void set(Frame.StreamType type, QosStats.Endpoint endpoint, QosStats.Action action, QosStats.Unit unit, long value) {
            if (! mStarted.get()) {
                return;
            }

            mListenersLock.readLock().lock();

            for (int i = 0; i < mListeners.size(); i++) {
                IntervalBucket bucket = mListeners.valueAt(i);
                synchronized (bucket.lock) {
                    bucket.data.set(type, endpoint, action, unit, value);
                }
            }

            mListenersLock.readLock().unlock();
        }

        public void add(Frame.StreamType type, QosStats.Endpoint endpoint, QosStats.Action action, QosStats.Unit unit, long value) {
            if (! mStarted.get()) {
                return;
            }

            mListenersLock.readLock().lock();
                for (int i = 0; i < mListeners.size(); i++) {
                    IntervalBucket bucket = mListeners.valueAt(i);
                    synchronized (bucket.lock) {
                        bucket.data.add(type, endpoint, action, unit, value);
                    }
                }
            mListenersLock.readLock().unlock();
        }

        public void setString(String property, String value) {
            if (! mStarted.get()) {
                return;
            }

            mListenersLock.readLock().lock();

            for (int i = 0; i < mListeners.size(); i++) {
                IntervalBucket bucket = mListeners.valueAt(i);
                synchronized (bucket.lock) {
                    bucket.data.setString(property, value);
                }
            }

            mListenersLock.readLock().unlock();
        }

        /**
         * Unlike the other setters, this works before startStats() too, and the value persists
         * across periods until it is overwritten.
         */
        public void setCommonString(String property, String v) {
            mCommonDataLock.writeLock().lock();
            mCommonData.put(property, v);
            mCommonDataLock.writeLock().unlock();
        }

        private void onAlarm() {
            callListeners();
            mHandler.removeMessages(MSG_ALARM);
            // Reschedules after mMinSampleSeconds seconds; removing pending alarms first keeps at
            // most one in the queue.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ALARM, mMinSampleSeconds, 0), mMinSampleSeconds * 1000L);
        }

        private Handler.Callback mHandlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Alarms that arrive after stopStats() are ignored, which also ends the
                // rescheduling loop.
                if (mStarted.get() && (msg.what == MSG_ALARM)) {
                    onAlarm();
                }

                // Returning true marks the message as handled, so the Handler's own handleMessage
                // is not invoked.
                return true;
            }
        };

        /**
         * Empty by default; it runs each time callListeners gets past its started check, before
         * the buckets are examined.
         */
        protected void preCallListeners() {

        }
    }
}
