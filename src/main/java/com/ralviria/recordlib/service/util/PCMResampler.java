/*
 * Resamples PCM frames of one fixed input format through a native converter, which is created with
 * a target of 16-bit samples, 44100 Hz and one channel. The converter's output is packed into
 * reused 2048-byte frames, and each frame goes to the callback with a timestamp. feed copies each
 * frame into a direct buffer and passes it to convert. convert checks the converter's output pts
 * against the expected pts: small drift moves the write position inside the current frame, larger
 * drift flushes the frame, and an input jump beyond tolerance rebuilds the converter. Instances
 * come only from createInstance, and the synchronized feed and flush share all output state.
 */
package com.ralviria.recordlib.service.util;

import android.media.AudioFormat;
import android.media.MediaFormat;
import android.util.Log;

import com.ralviria.recordlib.service.model.frame.PCMFrame;
import com.ralviria.recordlib.service.model.frame.PCMStandardFrame;

import java.nio.ByteBuffer;

public class PCMResampler {
    private final static String TAG = "PCMResampler";

    static {
        System.loadLibrary("cmpcmresample");
    }

    /**
     * Opaque converter handle; reset rebuilds the converter only while this is nonzero.
     */
    private long mNativeHandle;

    private int mEncoding;
    private int mSampleRate;
    private int mChannelCount;
    /**
     * Tolerance in nanoseconds, for example 0.1 s becomes 100000000. It is the input pts jump that
     * triggers reset, and it is passed back to native code in seconds.
     */
    private long mMinComp;

    public static interface OutputCallback {
        public void onNewFrameProduced(PCMStandardFrame frame);
    }

    /**
     * The same frame object is handed to every callback and silenced right after, so a receiver
     * must use or copy it before returning. The buffer's position counts the bytes written into
     * its first 2048 bytes.
     */
    private PCMStandardFrame mOutputFrame = new PCMStandardFrame();
    private ByteBuffer mOutputBuffer = ByteBuffer.wrap(
            mOutputFrame.data(), 0, 2048);
    private ByteBuffer mInputBuffer;

    /**
     * mOutputTimestamp is the pts of the frame being filled, and mOutputExpectingTimestamp is the
     * pts of the next byte written. mLastOutputTimestamp stays -1 until a frame is emitted, which
     * disables the jump check in convert.
     */
    private long mOutputTimestamp = 0, mOutputExpectingTimestamp = 0;
    private long mLastOutputTimestamp = -1;

    private OutputCallback mCallback = null;

    private boolean validFormat(PCMFrame frame) {
        return (frame.encoding() == mEncoding
                && frame.sampleRate() == mSampleRate
                && frame.channelCount() == mChannelCount);
    }

    /**
     * Reuses the direct buffer and replaces it only when a larger frame arrives.
     */
    private void prepareInputBuffer(int size) {
        if (mInputBuffer == null || mInputBuffer.capacity() < size) {
            mInputBuffer = ByteBuffer.allocateDirect(size);
        }
        mInputBuffer.clear();
    }

    /**
     * Emits only a frame holding at least one byte, then clears it. It shifts the expected pts by
     * error so the next frame starts where the converter's output really is. For example, error
     * +50000 ns moves the next frame's pts 50000 ns later.
     */
    private void flushOutputFrame(long error) {
        Log.d("QQQ"," PCMReSampler flushOutputFrame  ptsError: "+error+"   :"+mOutputFrame.codecflags());
        Log.v(TAG, "output: pts = " + mOutputTimestamp + ", error = " + error);
        if (mOutputBuffer.position() > 0) {
            mOutputFrame.timeStamp(mOutputTimestamp);
            mLastOutputTimestamp = mOutputTimestamp;

            if (mCallback != null) {
                mCallback.onNewFrameProduced(mOutputFrame);
            }
        }

        mOutputFrame.silence();
        mOutputBuffer.clear();

        mOutputExpectingTimestamp += error;
        mOutputTimestamp = mOutputExpectingTimestamp;
    }

    /**
     * Emits any pending bytes, rebuilds the converter with the same formats, and restarts output
     * timing at the given pts.
     */
    private void reset(long timestamp) {
        if (mNativeHandle != 0) {
            flushOutputFrame(0);
            native_destroy(mNativeHandle);
            mNativeHandle = native_create(mEncoding, mSampleRate, mChannelCount,
                    AudioFormat.ENCODING_PCM_16BIT, 44100,
                    1, (float)((double)mMinComp/NANOS_PER_SECOND));

            mOutputTimestamp = timestamp;
            mOutputExpectingTimestamp = timestamp;
            mLastOutputTimestamp = -1;
        }
    }

    private final static long NANOS_PER_SECOND = 1000000000;
    private final static long BYTES_PER_SAMPLE = 2;

    /**
     * null input with flush true only drains the partial frame. Drift above one output sample,
     * 1000000000/44100 = 22675 ns, is absorbed by moving the write position. For example, error
     * 1000000 ns gives 44 samples, or 88 bytes.
     */
    private void convert(ByteBuffer input, long pts, boolean flush) {
        if (mLastOutputTimestamp >= 0
                && Math.abs(pts - mLastOutputTimestamp) > mMinComp) {
            reset(pts);
        }
        ByteBuffer buffer = native_convert(mNativeHandle, input, pts);
        if (buffer != null) {
            long outPts = native_output_pts(mNativeHandle);
            long error = outPts - mOutputExpectingTimestamp;
            Log.v(TAG, "convert: pts = " + outPts
                    + ", exp = " + mOutputExpectingTimestamp + ", error = " + error);
            if (Math.abs(error) > (NANOS_PER_SECOND / 44100/* One Sample Duration */)) {
                long samplesFixed = error * 44100 / NANOS_PER_SECOND;
                long bytesFixed = samplesFixed * BYTES_PER_SAMPLE;
                long offset = mOutputBuffer.position() + bytesFixed;
                // A shift that would leave the frame starts a fresh frame at the corrected pts
                // instead.
                if (offset < 0 || offset >= 2048) {
                    flushOutputFrame(error);
                    error = 0;
                } else {
                    // Moving forward leaves a gap in the frame, and moving back overwrites bytes
                    // already written. Either way the expected pts is recomputed from the new
                    // position.
                    mOutputBuffer.position((int) offset);
                    mOutputExpectingTimestamp = mOutputTimestamp
                            + PCMStandardFrame.durationNanosOfSampleCount(offset / BYTES_PER_SAMPLE);
                    error = outPts - mOutputExpectingTimestamp;
                }
                Log.v(TAG, "convert: fixed pts = " + outPts
                        + ", exp = " + mOutputExpectingTimestamp + ", error = " + error);
            }
            // Drops an odd trailing byte so that only whole 16-bit samples are copied.
            int remaining = buffer.remaining() / 2 * 2;
            while (remaining > 0) {
                // Copies at most what fits in the current frame; the rest goes to the next frame.
                int out = Math.min(remaining, mOutputBuffer.remaining());
                remaining -= out;
                // A full 2048-byte output frame lasts 23219954 ns.
                mOutputExpectingTimestamp +=
                        out * 23219954L / 2048L;
                while (out > 0) {
                    mOutputBuffer.put(buffer.get());
                    --out;
                }
                // The drift error applies only to the first frame emitted; after that it is 0.
                if (mOutputBuffer.remaining() == 0) {
                    flushOutputFrame(error);
                    error = 0;
                }
            }
        }
        // Pads the expected pts by the unfilled remainder, so the next frame starts where a full
        // frame would end. For example, 1024 bytes left is 512 samples.
        if (flush && mOutputBuffer.position() > 0) {
            flushOutputFrame(PCMStandardFrame.durationNanosOfSampleCount(
                    mOutputBuffer.remaining() / 2));
        }
    }

    /**
     * A zero-size frame that has a data array becomes a two-byte frame, so its timestamp still
     * reaches the converter. A frame whose format does not match is dropped.
     */
    public synchronized void feed(PCMFrame frame) {
        if (frame != null) {
            Log.d("QQQ"," :: feed() frame.dataSize = "+frame.dataSize() +"  frame.data == null :"+ (frame.data()==null)+"  frame.timeStamp: "+frame.timeStamp());
        }
        if (frame != null && frame.data()!= null && frame.dataSize() == 0) {
            frame.data(new byte[2]);
            frame.dataSize(2);
        }
        if (frame != null && frame.data() != null && frame.dataSize() > 0 && validFormat(frame)) {
            prepareInputBuffer(frame.dataSize());
            mInputBuffer.put(frame.data(), 0, frame.dataSize());
            mInputBuffer.flip();
            convert(mInputBuffer, frame.timeStamp(), false);
        }
    }

    public synchronized void flush() {
        convert(null, mOutputExpectingTimestamp, true);
    }

    @Override
    public String toString() {
        String encStr;
        if (mEncoding == AudioFormat.ENCODING_PCM_16BIT) {
            encStr = "s16";
        } else if (mEncoding == AudioFormat.ENCODING_PCM_8BIT) {
            encStr = "u8";
        } else {
            encStr = "f32";
        }
        return super.toString() + ", " + encStr + "|" + mChannelCount + "|" + mSampleRate;
    }

    /**
     * The tolerance arrives in seconds; it is stored in nanoseconds and passed in seconds to the
     * native side.
     */
    private PCMResampler(int encoding, int sampleRate, int channelCount, float tolerance, OutputCallback callback) {
        mCallback = callback;
        mEncoding = encoding;
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
        mMinComp = Math.round(NANOS_PER_SECOND * (double) tolerance);
        Log.e(TAG, "new instance = " + this);
        mNativeHandle = native_create(mEncoding, mSampleRate, mChannelCount,
                AudioFormat.ENCODING_PCM_16BIT, 44100,
                1,tolerance);
    }

    @Override
    protected void finalize() throws Throwable {
        Log.e(TAG, "delete instance = " + this);
        if (mNativeHandle != 0) {
            native_destroy(mNativeHandle);
        }
        super.finalize();
    }

    private static native long native_create(int encoding, int sampleRate, int channelCount,
                                             int encoding2, int sampleRate2, int channelCount2,
                                             float tolerance);
    private static native void native_destroy(long handle);
    private static native ByteBuffer native_convert(long handle, ByteBuffer input, long pts);
    private static native long native_output_pts(long handle);

    public final static int MAX_CHANNELS = 8;

    /**
     * Returns null unless the mime is audio/raw, the encoding is 16-bit, 8-bit or float (missing
     * means 16-bit), and sample-rate is positive. A positive channel-count is used as given. A
     * mask other than 0 or 1 marks the count as unsure, and then the count must equal the mask's
     * bit count, which is also used when the count is missing. For example, count 2 with mask 0x3
     * passes, but mask 0x4 fails. More than MAX_CHANNELS also gives null.
     */
    public static PCMResampler createInstance(MediaFormat format, float compensation, OutputCallback callback) {
        if (format != null) {
            if ("audio/raw".equals(MediaFormatHelper.getString(format, "mime"))) {
                int encoding = MediaFormatHelper.getInteger(format,
                        "pcm-encoding", AudioFormat.ENCODING_PCM_16BIT);
                int sampleRate = MediaFormatHelper.getInteger(format,
                        "sample-rate");
                int channelCount = MediaFormatHelper.getInteger(format,
                        "channel-count");
                boolean channelNotSure = false;
                int channelMask = MediaFormatHelper.getInteger(format,
                        "channel-mask", 0);
                int nChannel = 0;
                // A channel mask of 0 or 1 is not trusted.
                if (channelMask != 0) {
                    nChannel = Integer.bitCount(channelMask);
                    if (channelMask != 1) {
                        channelNotSure = true;
                    }
                }
                if ((encoding == AudioFormat.ENCODING_PCM_16BIT
                        || encoding == AudioFormat.ENCODING_PCM_8BIT
                        || encoding == AudioFormat.ENCODING_PCM_FLOAT)
                        && sampleRate > 0) {
                    if (channelCount > 0) {
                        // OK
                    } else if (channelNotSure){
                        channelCount = nChannel;
                    } else {
                        return null;
                    }
                    if (channelCount>MAX_CHANNELS) {
                        return null;
                    } else if (!channelNotSure || channelCount == nChannel) {
                        return new PCMResampler(encoding, sampleRate, channelCount, compensation, callback);
                    } else {
                        Log.d(TAG, "createInstance: channels not sure. " + channelCount + " or " + nChannel);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses the default tolerance of 0.1 s.
     */
    public static PCMResampler createInstance(MediaFormat format, OutputCallback callback) {
        return createInstance(format, (float) 0.1, callback);
    }
}
