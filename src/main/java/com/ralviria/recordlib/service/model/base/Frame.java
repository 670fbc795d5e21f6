/*
 * Holds one media sample: a byte buffer with its count of valid bytes, a timestamp, a stream type
 * and codec flags. The buffer can be reused, since update grows it through realloc and only
 * overwrites its start. The nested Listener and ListenerManager pass frames to registered
 * callbacks, and Dropping lets a caller decide per frame whether to skip it. EOS and SURFACE are
 * shared marker instances that hold no data.
 */
package com.ralviria.recordlib.service.model.base;

import java.nio.ByteBuffer;

public class Frame {

    /**
     * Both markers are single shared instances with null data and timestamp 0. EOS has type
     * UNKNOWN and SURFACE has type VIDEO, so callers can compare by reference. Calling a setter on
     * either changes it for every holder.
     */
    public static final Frame EOS      = new Frame();
    public static final Frame SURFACE  = new Frame(0L, StreamType.VIDEO);

    public enum StreamType {
        
        UNKNOWN,
        AUDIO,
        VIDEO
    }

    protected byte[]        mData;
    /**
     * Count of valid bytes in mData. It can be smaller than mData.length once update has reused a
     * larger buffer.
     */
    protected int           mDataSize;
    protected long          mTimeStamp;
    protected StreamType    mType;

    protected int           mCodecflags;

    public Frame() {

        this((byte[])null, 0, StreamType.UNKNOWN);
    }

    public Frame(long timeStamp, StreamType streamType) {

        this((byte[])null, timeStamp, streamType);
    }

    public Frame(byte[] data, long timeStamp, StreamType streamType) {

        data(data);
        timeStamp(timeStamp);
        streamType(streamType);
    }

    public void codecflags(int codecflags) {

        mCodecflags = codecflags;
    }

    public int codecflags() {

        return mCodecflags;
    }

    public byte[] data() {

        return mData;
    }

    /**
     * Replacing the array also resets mDataSize to its full length, or to 0 for null.
     */
    public void data(byte[] data) {

        mData = data;
        mDataSize = ((null != data) ? data.length : 0);
    }

    public int dataSize() {

        return mDataSize;
    }

    public void dataSize(int size) {

        mDataSize = size;
    }

    public long timeStamp() {
        
        return mTimeStamp;
    }

    public void timeStamp(long timeStamp) {

        mTimeStamp = timeStamp;
    }

    public StreamType streamType() {

        return mType;
    }

    public void streamType(StreamType type) {

        mType = type;
    }

    public boolean isVideo() {

        return (StreamType.VIDEO == mType);
    }

    public boolean isAudio() {

        return (StreamType.AUDIO == mType);
    }

    /**
     * Allocates only when the buffer is null or shorter than size, and keeps the old bytes; it
     * never shrinks. A 100-byte buffer asked for 40 stays at 100, while realloc(200) copies those
     * 100 bytes into the new array.
     */
    public void realloc(int size) {
        
        if (null == mData || mData.length < size) {

            final byte[] data = new byte[size];
            if (null != mData) {

                System.arraycopy(mData, 0, data, 0, mData.length);
            }
            mData = data;
        }
    }

    /**
     * Copies size bytes from src at sourcePos to the start of mData. mDataSize becomes size even
     * when mData.length stays larger.
     */
    public void update(byte[] src, int sourcePos, int size) {

        realloc(size);
        if (null != src || 0 != size) {

            System.arraycopy(src, sourcePos, mData, 0, size);
        }
        mDataSize = size;
    }

    public void update(byte[] src) {

        update(src, 0, src.length);
    }

    /**
     * Reads every remaining byte, which moves the buffer's position up to its limit.
     */
    public void update(ByteBuffer buffer) {

        int size = buffer.remaining();
        realloc(size);
        buffer.get(mData, 0, size);
        mDataSize = size;
    }

    /**
     * Codec flags are not copied. The destination keeps or grows its own array, so it never shares
     * the source's array.
     */
    public void copy(Frame src) {

        update(src.data(), 0, src.dataSize());
        timeStamp(src.timeStamp());
        streamType(src.streamType());
    }

    public Frame copy() {

        Frame frame = new Frame();
        frame.copy(this);
        return frame;
    }

    public interface Listener {

        void onNewFrame(Frame frame);
    }

    public interface Dropping {

        boolean shouldDropFrame(Frame f, boolean sendingIFrame);

        /**
         * Shared policy that never drops a frame.
         */
        Dropping Default = new Dropping() {

            @Override
            public boolean shouldDropFrame(Frame f, boolean sendingIFrame) {

                return false;
            }
        };
    }

    public static class ListenerManager extends com.ralviria.recordlib.service.model.base.ListenerManager<Frame.Listener> {

        @Override
        protected void notifyListener(Listener listener, Object notice) {

            if (null != listener) {

                listener.onNewFrame((Frame)notice);
            }
        }

        /**
         * A null frame is ignored before any listener is reached.
         */
        public void notifyListeners(Frame frame) {

            if (null != frame) {

                super.notifyListeners(frame);
            }
        }
    }

    public static long currentTimeStampNanos() {

        return System.nanoTime();
    }
}
