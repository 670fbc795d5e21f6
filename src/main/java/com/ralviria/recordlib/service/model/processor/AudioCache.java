/*
 * Buffers PCM frames pushed by a producer and hands them out by timestamp, so several sources can
 * be mixed into one output frame. The cache has two sides. processFrame → writeCache blocks the
 * producer while the queue holds more than the high watermark. pop copies the bytes that fall in a
 * requested window into an output frame, drops the used frames from the head, and wakes the
 * producer once the queue falls below the watermark. Whenever both locks are taken, mCacheLock
 * comes before mInputNeededLock. The nested Mixer pops each registered cache into a scratch frame
 * and folds it into the caller's frame with a saturating mix.
 */
package com.ralviria.recordlib.service.model.processor;

import com.ralviria.recordlib.service.model.frame.PCMStandardFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AudioCache extends PCMStandardFrameConsumer {
    private final Object mCacheLock = new Object();
    private final Object mInputNeededLock = new Object();
    /**
     * Guarded by mInputNeededLock. When false, writeCache waits in waitUntilInputNeeded until pop
     * or clear sets it back to true, or the cache stops working.
     */
    private boolean mInputNeeded;
    private LinkedList<PCMStandardFrame> mQueue = new LinkedList<>();
    private int mLowWatermarkFrames;
    private int mHighWatermarkFrames;

    public AudioCache(float lowWatermarkSeconds, float highWatermarkSeconds) {
        mLowWatermarkFrames = frameCountOfDuration(lowWatermarkSeconds);
        mHighWatermarkFrames = frameCountOfDuration(highWatermarkSeconds);
    }

    public AudioCache(float maxSeconds) {
        this(0.5f * maxSeconds, maxSeconds);
    }

    public AudioCache() {
        this(3.0f);
    }

    /**
     * Worked example for the default 3.0 seconds: 3 * 44100 / 1024 = 129.2, and ceil gives 130
     * frames. The matching low value, 1.5 seconds, gives ceil(64.6) = 65.
     */
    private static int frameCountOfDuration(float seconds) {
        return (int) Math.round(Math.ceil(seconds * 44100.0f / 1024.0f));
    }

    @Override
    protected void onStart() {
        synchronized (mCacheLock) {
            mQueue.clear();
        }
        synchronized (mInputNeededLock) {
            mInputNeeded = true;
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // super.onStop() runs before the notify, so a writer woken here rechecks isWorking() with
        // the stopped state in place.
        super.onStop();
        synchronized (mInputNeededLock) {
            mInputNeededLock.notifyAll();
        }
        synchronized (mCacheLock) {
            mQueue.clear();
        }
    }

    @Override
    protected void processFrame(PCMStandardFrame frame) {
        writeCache(frame.copy());
    }

    private void writeCache(PCMStandardFrame frame) {
        // Runs before mCacheLock is taken, so a blocked producer never holds the queue lock that
        // pop needs in order to drain.
        waitUntilInputNeeded();

        if (isWorking()) {
            synchronized (mCacheLock) {
                mQueue.add(frame);

                // The producer blocks only from its next write on, once the queue has grown past
                // the high watermark; the frame just added is still kept.
                if (mQueue.size() > mHighWatermarkFrames) {
                    synchronized (mInputNeededLock) {
                        mInputNeeded = false;
                    }
                }
            }

        }
    }

    private void waitUntilInputNeeded() {
        synchronized (mInputNeededLock) {
            while (!mInputNeeded && isWorking()) {
                try {
                    mInputNeededLock.wait();
                } catch (InterruptedException e) {
                    // An interrupt is only printed, and the loop goes back to waiting while the
                    // condition still holds.
                    e.printStackTrace();
                }
            }
        }
    }

    private static int byteOffsetIntoFrame(PCMStandardFrame frame, long timestamp, long haltOffset) {
        // The time difference is divided by 22675 in long arithmetic, truncated toward zero, then
        // doubled into a byte offset. For example, a difference of 1,000,000 gives 44 * 2 = 88.
        // Any difference between -22674 and 22674 gives 0.
        return (int) ((timestamp - frame.timeStamp() - haltOffset) / 22675L) * 2;
    }

    public boolean pop(long fromTs, PCMStandardFrame frame, PCMStandardFrame buffer,
                       float volume) {
        return pop(fromTs, frame, buffer, 0L, new FramePopState(0), volume);
    }

    public boolean pop(long fromTs, PCMStandardFrame frame, PCMStandardFrame buffer, long haltOffset,
                       FramePopState popState, float volume) {
        boolean retval = false;
        // A null frame or a stopped cache returns false without touching the queue.
        if (isWorking() && frame != null) {
            frame.silence();
            synchronized(mCacheLock) {

                // Returning here leaves the queue and popState.index untouched and does not wake
                // the producer.
                if (interruptPop(mQueue, fromTs, haltOffset, popState)) {
                    return false;
                }

                int loops = 0;
                int i = popState.index;
                while (i < mQueue.size()) {
                    // consumed: the cached frame is used up; finish: the output frame is complete
                    boolean consumed;
                    boolean finish;
                    PCMStandardFrame pcm = mQueue.get(i);
                    int startOffset = byteOffsetIntoFrame(pcm, fromTs, haltOffset);
                    // The window length 23219954 divided by 22675 truncates to 1024, so endOffset
                    // is about startOffset + 2048, one full 2048-byte frame later.
                    int endOffset = byteOffsetIntoFrame(pcm, fromTs + 23219954L, haltOffset);
                    // The window starts inside this cached frame, so its tail from startOffset
                    // fills the front of the output. Only a zero startOffset fills the whole
                    // output in one copy.
                    if (startOffset >= 0 && startOffset < 2048) {
                        retval = true;
                        System.arraycopy(
                                pcm.data(),
                                startOffset,
                                frame.data(),
                                0,
                                2048 - startOffset
                        );
                        consumed = true;
                        finish = startOffset == 0;
                    } else if (endOffset < 0 || endOffset > 2048) {
                        // A frame that lies wholly before the window is stale and is dropped.
                        consumed = endOffset > 2048;
                        finish = false;
                    } else {
                        retval = true;
                        System.arraycopy(
                                pcm.data(),
                                0,
                                frame.data(),
                                2048 - endOffset,
                                endOffset
                        );
                        consumed = endOffset == 2048;
                        finish = true;
                    }
                    if (consumed) {
                        // popState.index ends up as one past the last consumed frame counted from
                        // where the loop started, and popEnd removes that many frames from the
                        // head.
                        popState.index = loops + 1;
                    }
                    loops++;
                    if (finish) {
                        break;
                    }
                    i++;
                }
                popEnd(popState);

                // Checking against the high watermark after removal is what releases a producer
                // blocked in waitUntilInputNeeded.
                if (mQueue.size() < mHighWatermarkFrames) {
                    synchronized (mInputNeededLock) {
                        mInputNeeded = true;
                        mInputNeededLock.notifyAll();
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Hook for subclasses: returning true makes pop return false before any copying, with only the
     * output frame silenced.
     */
    protected boolean interruptPop(LinkedList<PCMStandardFrame> queue, long fromTs, long haltOffset, FramePopState popState) {
        return false;
    }

    protected void addTimestamp(long fromTs) {
        // Nothing
    }

    /**
     * Polls from the head, so the cache assumes frames were queued in timestamp order.
     */
    protected void popEnd(FramePopState popState) {
        for (int i = 0; i < popState.index; ++i) {
            mQueue.poll();
        }
    }

    public void clear() {
        // When the cache is not working, clear does nothing, leaving both the queue and the flag
        // as they are.
        if (isWorking()) {
            synchronized (mCacheLock) {
                mQueue.clear();
            }
            synchronized (mInputNeededLock) {
                mInputNeeded = true;
                mInputNeededLock.notifyAll();
            }
        }
    }

    /**
     * equals and hashCode compare only timestamp, so index and pop do not affect equality.
     */
    public static class FramePopState {
        public static final int POP_WAITING = 1;
        public static final int POP_RUNNING = 0;
        public static final int POP_FINISH = 2;
        public long timestamp;
        public int index;
        public int pop;

        public FramePopState(long newTimestamp) {
            timestamp = newTimestamp;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof FramePopState)) {
                return false;
            }

            FramePopState framePopState = (FramePopState) o;

            if (timestamp != framePopState.timestamp) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return (int) (timestamp ^ (timestamp >>> 32));
        }
    }

    public static class Mixer {
        private HashSet<AudioCache> mInputs = new HashSet<>();
        private ReentrantReadWriteLock mInputLock = new ReentrantReadWriteLock();
        /**
         * Scratch frame that each input's pop writes into. mFrameBuffer is a view over its bytes,
         * so it sees every pop without being rebuilt.
         */
        private PCMStandardFrame mFrame;
        private ShortBuffer mFrameBuffer;
        private HashMap<AudioCache, Float> mVolumes = new HashMap<>();
        private List<AudioCache> mDeleteList = new ArrayList<>();

        public Mixer() {
            mFrame = new PCMStandardFrame();
            mFrameBuffer = shortBufferFromFrame(mFrame);
        }

        public AudioCache createInput() {
            AudioCache audioCache = new AudioCache();
            mInputLock.writeLock().lock();
            mInputs.add(audioCache);
            mInputLock.writeLock().unlock();
            return audioCache;
        }

        public AudioRepeatCache createRepeatCacheInput(List<Long> ts) {
            AudioRepeatCache audioCache = new AudioRepeatCache(ts);
            mInputLock.writeLock().lock();
            mInputs.add(audioCache);
            mInputLock.writeLock().unlock();
            return audioCache;
        }

        public AudioRepeatCache createRepeatCacheInput() {
            AudioRepeatCache audioCache = new AudioRepeatCache();
            mInputLock.writeLock().lock();
            mInputs.add(audioCache);
            mInputLock.writeLock().unlock();
            return audioCache;
        }

        public void removeInput(AudioCache input) {
            if (input != null) {
                mInputLock.writeLock().lock();
                mInputs.remove(input);
                mInputLock.writeLock().unlock();
            }
        }

        public void release() {
            mInputLock.writeLock().lock();
            mInputs.clear();
            mInputLock.writeLock().unlock();
        }

        public synchronized void addTimestamp(AudioCache store, long ts) {
            store.addTimestamp(ts);
        }

        /**
         * Synchronized, so concurrent calls cannot share mFrame. The read lock keeps mInputs and
         * mVolumes from changing during the loop.
         */
        public synchronized void get(long fromTs, PCMStandardFrame frame) {
            if (frame != null) {
                frame.silence();
                ShortBuffer dstBuffer = shortBufferFromFrame(frame);
                mInputLock.readLock().lock();
                for (AudioCache input : mInputs) {
                    Float volume = mVolumes.get(input);
                    if (volume == null) { // 没有设置过 则认为当前音量是100%
                        volume = 1.0f;
                    }
                    if (input.pop(fromTs, mFrame, frame, volume)) {
                        // Both buffers are rewound so mixing always covers the full 1024 samples
                        // from the start.
                        dstBuffer.rewind();
                        mFrameBuffer.rewind();
                        mix(dstBuffer, mFrameBuffer, volume);
                    }
                }
                mInputLock.readLock().unlock();
            }
        }

        public void setInputVolume(AudioCache input, float volume) {
            // Clamps to [0, 1], so 1.5 is stored as 1.0 and -0.2 as 0.0.
            volume = Math.min(Math.max(volume, 0.0f), 1.0f);
            mInputLock.writeLock().lock();
            mVolumes.put(input, volume);
            mInputLock.writeLock().unlock();
        }

        public static void mix(ShortBuffer dst, ShortBuffer src, float volume) {
            int samplesToMix = Math.min(dst.remaining(), src.remaining());
            int position = dst.position();

            for (int i = 0; i < samplesToMix; i++) {
                long s = dst.get();
                long t = src.get();
                // The source sample is scaled by volume and narrowed to a short before mixing.
                t = (short) (int) (t * volume);

                // the product term is added when both samples are negative, subtracted otherwise
                long product = (s * t) >> 16;
                if (s >= 0 || t >= 0) {
                    product = -product;
                }
                short mixed = (short) (int) Math.max(-32768, Math.min(32767, s + t + product));
                // The absolute put leaves dst's position where the relative get() calls advanced
                // it.
                dst.put(position + i, mixed);
            }
        }

        public static void mix(PCMStandardFrame audioFrame, PCMStandardFrame musicFrame, float volume) {
            if (audioFrame != null && musicFrame != null) {
                ShortBuffer musicBuffer = shortBufferFromFrame(musicFrame);
                ShortBuffer audioBuffer = shortBufferFromFrame(audioFrame);

                mix(audioBuffer, musicBuffer, volume);
            }
        }

        public static ShortBuffer shortBufferFromFrame(PCMStandardFrame audioFrame) {
            // Wrapping shares the frame's byte array, so writes through the returned view change
            // the frame itself. Its 2048 bytes become 1024 native-order shorts.
            return ByteBuffer.wrap(audioFrame.data(), 0, 2048).order(ByteOrder.nativeOrder()).asShortBuffer();
        }
    }
}
