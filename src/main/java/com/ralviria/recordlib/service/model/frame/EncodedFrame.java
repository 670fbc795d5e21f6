/*
 * Extends Frame with the MediaFormat the data belongs to and a bit set marking key frames (IDR),
 * codec config data (CSD) and end of stream. The bits are independent, so a frame can carry
 * several at once. The boolean setters change one bit without touching the others. copy() builds
 * an empty frame and fills it through copy(EncodedFrame), which takes the data via Frame.copy plus
 * flags and format. The format object itself is shared by reference.
 */
package com.ralviria.recordlib.service.model.frame;

import android.media.MediaFormat;

import com.ralviria.recordlib.service.model.base.Frame;

import java.nio.ByteBuffer;

public class EncodedFrame extends Frame {
    private MediaFormat mFormat;
    private int mDataFlag;

    public static final int DATA_FLAG_IDR = 0x01;
    public static final int DATA_FLAG_CSD = 0x02;
    public static final int DATA_FLAG_EOS = 0x04;

    public EncodedFrame(MediaFormat format, ByteBuffer data, long timeStamp, Frame.StreamType streamType, int dataFlag) {
        super(timeStamp, streamType);
        update(data);
        mDataFlag = dataFlag;
        mFormat = format;
    }

    public EncodedFrame(MediaFormat format, byte[] data, int offset, int size, long timeStamp, Frame.StreamType streamType, int dataFlag) {
        super(timeStamp, streamType);
        update(data, offset, size);
        mDataFlag = dataFlag;
        mFormat = format;
    }

    /**
     * Leaves flags at 0 and the format null, ready for copy(EncodedFrame) to fill.
     */
    public EncodedFrame() {
    }

    public MediaFormat format() {
        return mFormat;
    }

    public void format(MediaFormat format) {
        mFormat = format;
    }

    public int dataFlag() {
        return mDataFlag;
    }

    public void dataFlag(int flag) {
        mDataFlag = flag;
    }

    public boolean isIDR() {
        return (mDataFlag & DATA_FLAG_IDR) != 0;
    }

    public boolean isCSD() {
        return (mDataFlag & DATA_FLAG_CSD) != 0;
    }

    public boolean isEOS() {
        return (mDataFlag & DATA_FLAG_EOS) != 0;
    }

    private void setFlag(int flag, boolean isSet) {
        // Sets or clears only the given bit. Flags 0x03 with CSD cleared become 0x03 & ~0x02 =
        // 0x01.
        mDataFlag = isSet ? (mDataFlag | flag) : (mDataFlag & ~flag);
    }

    public void isIDR(boolean isSet) {
        setFlag(DATA_FLAG_IDR, isSet);
    }

    public void isCSD(boolean isSet) {
        setFlag(DATA_FLAG_CSD, isSet);
    }

    public void isEOS(boolean isSet) {
        setFlag(DATA_FLAG_EOS, isSet);
    }

    public void copy(EncodedFrame frame) {
        super.copy(frame);
        dataFlag(frame.dataFlag());
        format(frame.format());
    }

    @Override
    public EncodedFrame copy() {
        EncodedFrame frame = new EncodedFrame();
        frame.copy(this);
        return frame;
    }
}
