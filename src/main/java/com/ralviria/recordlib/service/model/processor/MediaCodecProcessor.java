/*
 * Shared base for processors that push frames through a platform MediaCodec. onStart creates the
 * codec by name, lets the subclass configure it and starts it. It then launches a consumer thread
 * that drains output every 5 ms and hands each buffer to produceOutputFrames once the output
 * format is known. Input arrives through processFrame, which filters by stream type and calls
 * processInput to copy the frame into a codec input buffer. flushMediaCodec and processInput share
 * mFlushLock and the mFlush flag, so a flush abandons the frame being queued. onStop ends the
 * consumer thread before stopping and releasing the codec.
 */
package com.ralviria.recordlib.service.model.processor;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.model.frame.EncodedFrame;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class MediaCodecProcessor extends BaseProcessor {

    private static final int ERROR_OK = 0;
    private static final int ERROR_CODEC_CREATE = 1;
    private static final int ERROR_CODEC_CONFIG = 2;
    private static final int ERROR_CODEC_START = 3;

    protected MediaCodec mCodec;
    protected MediaFormat mOutputFormat;
    private Thread mConsumerThread;
    /**
     * Checked by the consumer loop between drain passes; setting it ends the thread after the
     * current pass.
     */
    private AtomicBoolean mConsumerStop = new AtomicBoolean(false);
    /**
     * Set by a flush and consumed by the next check in processInput, which then drops the frame it
     * was queueing.
     */
    private AtomicBoolean mFlush = new AtomicBoolean(false);
    private final Object mFlushLock = new Object();

    /**
     * Filled by each dequeueOutputBuffer call on the consumer thread and passed on to subclasses.
     */
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    protected String mCodecName;

    public MediaCodecProcessor(String codecName) {
        super(5);
        mCodecName = codecName;
    }

    protected abstract boolean configureCodec(MediaCodec mediaCodec);

    protected abstract Frame.StreamType streamType();

    protected abstract void produceOutputFrames(ByteBuffer outputBuffer,
            MediaCodec.BufferInfo bufferInfo);

    @Override
    protected void onStart() {
        int errCode = ERROR_OK;
        String errMessage = "";
        boolean success = false;
        try {
            mCodec = createByCodecName(mCodecName);
        } catch (Exception e) {
            errCode = ERROR_CODEC_CREATE;
            errMessage = e.getMessage();
            mCodec = null;
        }
        // Each failure releases the codec and records its step: creation gives code 1, a configure
        // exception or a false result from configureCodec gives 2, and a start exception gives 3.
        if (mCodec != null) {
            boolean configured = false;
            try {
                configured = configureCodec(mCodec);
            } catch (Exception e) {
                mCodec.release();
                mCodec = null;
                errMessage = e.getMessage();
                errCode = ERROR_CODEC_CONFIG;
            }
            if (configured) {
                try {
                    mCodec.start();
                    success = true;
                } catch (Exception e) {
                    mCodec.release();
                    mCodec = null;
                    errMessage = e.getMessage();
                    errCode = ERROR_CODEC_START;
                }
            } else if (mCodec != null) {
                mCodec.release();
                mCodec = null;
                errCode = ERROR_CODEC_CONFIG;
            }
        }
        if (success) {
            try {
                // Cleared before the thread starts so that a processor stopped earlier can be
                // started again.
                mConsumerStop.set(false);
                mConsumerThread = new Thread(mConsumerRunnable);
                mConsumerThread.start();
            } catch (Exception e) {
                mCodec = null;
            }
            super.onStart();
        } else {
            super.onStartFailed(errCode, errMessage);
        }
    }

    @Override
    protected void onStop() {
        if (mCodec != null) {
            try {
                if (mConsumerThread != null) {
                    mConsumerStop.set(true);
                    // Waits at most one second for the consumer to finish its pass before the
                    // codec is stopped under it.
                    mConsumerThread.join(1000);
                    mConsumerThread = null;
                }
                mCodec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mCodec.release();
            }
        }

        mCodec = null;
        super.onStop();
    }

    @Override
    protected void processFrame(Frame frame) {
        if (frame == null || !isWorking()) {
            return;
        }
        // The EOS marker passes whatever its stream type.
        if (frame.streamType() != streamType() && !frame.equals(Frame.EOS)) {
            return;
        }

        try {
            processInput(frame);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void processInput(Frame frame) {


        ByteBuffer[] inputBuffers;
        int inputBufferIdx = -1;
        synchronized (mFlushLock) {
            inputBuffers = mCodec.getInputBuffers();
        }
        // Polls with a 10 ms timeout until a buffer is free or the processor stops; a pending
        // flush ends the call without queueing.
        while (inputBufferIdx < 0 && isWorking()) {
            synchronized (mFlushLock) {
                if (mFlush.compareAndSet(true, false)) {
                    return;
                }
                inputBufferIdx = mCodec.dequeueInputBuffer(10000L);
            }
        }
        if (inputBufferIdx >= 0) {
            synchronized (mFlushLock) {
                if (mFlush.compareAndSet(true, false)) {
                    return;
                }
                // A frame without data skips the copy but is still queued with its flags and
                // dataSize.
                if (frame.data() != null) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIdx];
                    inputBuffer.clear();

                    inputBuffer.put(frame.data(), 0, frame.dataSize());
                }
            }

            // Flags come from the frame: the EOS marker sets end of stream, and an EncodedFrame
            // may add codec config, sync frame and end of stream.
            int flags = 0;
            if (frame.equals(Frame.EOS)) {
                flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            } else if (frame instanceof EncodedFrame) {
                EncodedFrame encodedFrame = (EncodedFrame) frame;
                if (encodedFrame.isCSD()) {
                    flags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                }
                if (encodedFrame.isIDR()) {
                    flags |= MediaCodec.BUFFER_FLAG_SYNC_FRAME;
                }
                if (encodedFrame.isEOS()) {
                    flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }
            }
            synchronized (mFlushLock) {
                if (mFlush.compareAndSet(true, false)) {
                    return;
                }
                // Frame timestamps are divided by 1000 for the codec, so 33000000 becomes 33000
                // microseconds.
                mCodec.queueInputBuffer(
                        inputBufferIdx,
                        0,
                        frame.dataSize(),
                        frame.timeStamp() / 1000L,
                        flags);
            }
        } else {
            // Reaching here means the processor stopped, so the frame moves from the kept counts
            // to the dropped counts: a 4096-byte frame adds -1 frame and -4096 bytes to KEEP, and
            // +1 frame and +4096 bytes to DROP.
            mQosMgr.add(frame.streamType(),
                    Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.KEEP,
                    Processor.QosStats.Unit.FRAME,
                    -1L);

            mQosMgr.add(frame.streamType(),
                    Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.KEEP,
                    Processor.QosStats.Unit.BYTE,
                    -frame.dataSize());

            mQosMgr.add(frame.streamType(),
                    Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.DROP,
                    Processor.QosStats.Unit.FRAME,
                    1L);

            mQosMgr.add(frame.streamType(),
                    Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.DROP,
                    Processor.QosStats.Unit.BYTE,
                    frame.dataSize());
        }
    }

    /**
     * Subclasses return true to have the released output buffer rendered to the codec's surface;
     * the default renders nothing.
     */
    protected boolean renderOutputOnRelease(ByteBuffer outputBuffer,
            MediaCodec.BufferInfo bufferInfo) {
        return false;
    }

    protected void processOutput() {

        if (mCodec == null) {
            return;
        }

        // The array is read once per pass; an output-buffers-changed notice falls into the final
        // branch and ends the pass, so the next pass reads the array again.
        ByteBuffer[] outputBuffers = mCodec.getOutputBuffers();
        while (true) {
            int outputBufferIdx =
                    mCodec.dequeueOutputBuffer(mBufferInfo, 5000L);

            if (outputBufferIdx >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIdx];

                // Buffers arriving before the output format is known are not consumed
                if (mOutputFormat == null) {
                    continue;
                }

                produceOutputFrames(outputBuffer, mBufferInfo);

                boolean releaseFrame = renderOutputOnRelease(outputBuffer, mBufferInfo);

                mCodec.releaseOutputBuffer(outputBufferIdx, releaseFrame);
            } else if (outputBufferIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outputFormat = mCodec.getOutputFormat();
                onOutputFormatChanged(outputFormat);
            } else {
                break;
            }
        }
    }

    protected void onOutputFormatChanged(MediaFormat outputFormat) {
        mOutputFormat = outputFormat;
    }

    protected void flushMediaCodec() {
        synchronized (mFlushLock) {
            try {
                // The flag is set only if the codec flush succeeds, and holding the lock keeps
                // processInput away from the buffers between the two steps.
                mCodec.flush();
                mFlush.set(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static MediaCodec createByCodecName(String name) throws Exception {
        return MediaCodec.createByCodecName(name);
    }

    private Runnable mConsumerRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the format on each start makes output wait for a fresh format notice from
            // the new codec.
            mOutputFormat = null;
            while (!mConsumerStop.get()) {
                try {
                    processOutput();
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
