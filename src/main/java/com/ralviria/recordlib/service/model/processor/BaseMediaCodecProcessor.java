/*
 * Wraps an Android MediaCodec as a frame processor. onStart creates the codec by name, lets the
 * subclass configure it, starts it, and by default launches a worker thread that drains output
 * every 5 ms until onStop sets mFeedStop. Frames of the subclass's stream type are copied into
 * codec input buffers by processInput. processOutput turns each output buffer into the single
 * reused EncodedFrame and passes it to the base class's listener notification. processOutput is
 * synchronized because the worker thread and the input path (when no input buffer is free) can
 * both call it.
 */
package com.ralviria.recordlib.service.model.processor;

import android.annotation.TargetApi;
import android.media.MediaCodec;

import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.model.frame.EncodedFrame;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public abstract class BaseMediaCodecProcessor extends BaseProcessor {

    /**
     * Error codes passed to onStartFailed, each naming the step that failed: codec creation,
     * configuration or start.
     */
    private static final int ERROR_OK = 0;
    private static final int ERROR_CODEC_CREATE = ERROR_OK + 1;
    private static final int ERROR_CODEC_CONFIG = ERROR_CODEC_CREATE + 1;
    private static final int ERROR_CODEC_START = ERROR_CODEC_CONFIG + 1;

    protected String mCodecName;
    protected MediaCodec mCodec;

    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private EncodedFrame mOutputFrame = new EncodedFrame();

    private Thread mWorkerThread;
    /**
     * When true, the worker thread drains output; when false, processFrame drains it once after
     * each input. It is read in onStart, so it must be set before start.
     */
    protected boolean mEnableProcessOutputNewThread = true;
    private AtomicLong mFeedCount = new AtomicLong(0);
    /**
     * Stops the worker loop; cleared on each start and set in onStop before the join.
     */
    private AtomicBoolean mFeedStop = new AtomicBoolean(false);

    private OnMediaCodecListener onMediaCodecListener;
    private Runnable mWorkerRunnable = new Runnable(){
        @Override
        public final void run() {
            // The loop ends only through mFeedStop; an exception from processOutput is printed and
            // the loop keeps running.
            while (!mFeedStop.get() ) {
                try {
                    processOutput();
                    Thread.sleep(5L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    /**
     * Largest output timestamp seen so far, in nanoseconds; it stands in for outputs with a
     * non-positive timestamp and is reset on stop.
     */
    private long mMaxPtsEverSeen;
    /**
     * Counts consecutive failed input dequeues; a successful dequeue resets it to zero.
     */
    private int mRetryCount = 0;

    public void setOnMediaCodecListener(OnMediaCodecListener onMediaCodecListener) {
        this.onMediaCodecListener = onMediaCodecListener;
    }

    public BaseMediaCodecProcessor(String codecName) {
        super(5);
        mCodecName = codecName;
    }

    @Override
    protected void onStart() {
        boolean startSuccess = true;
        String startError = "";
        // errorFlag holds the last step that succeeded; the catch maps it to the step that failed
        int errorFlag = ERROR_OK;
        try {
            mCodec = MediaCodec.createByCodecName(mCodecName);

            errorFlag = ERROR_CODEC_CREATE;
            // A false result throws nothing, so errorFlag is set to the configuration step here
            // and the codec is released directly.
            if (!configureCodec(mCodec)) {
                startSuccess = false;
                errorFlag = ERROR_CODEC_CONFIG;
                mCodec.release();
                mCodec = null;
            } else {
                errorFlag = ERROR_CODEC_CONFIG;
                mCodec.start();
                errorFlag = ERROR_CODEC_START;
                mFeedCount.set(0);
                mFeedStop.set(false);
                if (mEnableProcessOutputNewThread){
                    mWorkerThread = new Thread(mWorkerRunnable);
                    mWorkerThread.start();
                }
            }
        }catch (Exception e){
            startSuccess = false;
            startError = e.getMessage();
            if (mCodec != null)
                mCodec.release();
            mCodec = null;
            // Moves errorFlag from the last finished step to the one that threw: if start()
            // throws, errorFlag is ERROR_CODEC_CONFIG and becomes ERROR_CODEC_START.
            if (errorFlag == ERROR_OK)
                errorFlag = ERROR_CODEC_CREATE;
            else if (errorFlag == ERROR_CODEC_CREATE)
                errorFlag = ERROR_CODEC_CONFIG;
            else if (errorFlag == ERROR_CODEC_CONFIG)
                errorFlag = ERROR_CODEC_START;
        }

        if (startSuccess)
            super.onStart();
        else
            super.onStartFailed(errorFlag, startError);
    }

    @Override
    protected void onStop() {
        if (mCodec != null) {
            try {
                if(mWorkerThread != null){
                    mFeedStop.set(true);
                    // Waits at most one second for the worker to leave its loop before the codec
                    // is stopped.
                    mWorkerThread.join(1000);
                    mWorkerThread = null;
                }

                mCodec.stop();
            } catch (Exception ex) {
                // failures while stopping the codec are ignored
            } finally {
                // Release runs even when stop() throws, and mCodec is cleared after it.
                mCodec.release();
            }
        }
        mCodec = null;
        mMaxPtsEverSeen = 0;
        super.onStop();
    }

    protected abstract boolean configureCodec(MediaCodec codec);
    protected abstract Frame.StreamType streamType();

    @Override
    protected void processFrame(Frame frame) {
        // Frames arriving before start finishes or after stop are ignored, as are frames of
        // another stream type.
        if (frame == null || !isWorking() )
            return;

        if (frame.streamType() != streamType()){
            return;
        }


        processInput(frame);

        if (!mEnableProcessOutputNewThread) {
            processOutput();
        }
    }

    protected void processInput(Frame frame) {
        ByteBuffer[] buffers = mCodec.getInputBuffers();

        // Waits up to 10 000 µs for a free input buffer; a negative index means none was free.
        int buffIndex = mCodec.dequeueInputBuffer(10000);

        if (buffIndex >= 0) {
            mRetryCount = 0;
            // A frame with null data still queues the buffer with its size and flags, so its flags
            // reach the codec without copying any bytes.
            if (frame.data() != null) {
                ByteBuffer buffer = buffers[buffIndex];
                buffer.clear();
                buffer.put(frame.data(), 0, frame.dataSize());
            }

            // Frame timestamps are divided by 1000 to get microseconds, e.g. 33 000 000 becomes 33
            // 000; processOutput multiplies by 1000 to reverse this.
            mCodec.queueInputBuffer(buffIndex, 0, frame.dataSize(), frame.timeStamp() / 1000, frame.codecflags());
        } else {
            ++mRetryCount;

            // Reverses the KEEP counts that onNewFrame recorded for this frame and records it as a
            // DROP instead.
            mQosMgr.add(frame.streamType(), Processor.QosStats.Endpoint.INPUT, Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.FRAME, -1);
            mQosMgr.add(frame.streamType(), Processor.QosStats.Endpoint.INPUT, Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.BYTE, -frame.dataSize());

            mQosMgr.add(frame.streamType(), Processor.QosStats.Endpoint.INPUT, Processor.QosStats.Action.DROP, Processor.QosStats.Unit.FRAME, 1);
            mQosMgr.add(frame.streamType(), Processor.QosStats.Endpoint.INPUT, Processor.QosStats.Action.DROP, Processor.QosStats.Unit.BYTE, frame.dataSize());

            // Draining output first lets the codec free buffers before the listener is told that
            // this frame failed.
            if (isWorking() && onMediaCodecListener != null) {
                processOutput();
                onMediaCodecListener.inputFrameError(frame,this);
            }
        }
    }

    /**
     * reset() needs API 21; any exception, including one from a null mCodec, is printed and not
     * rethrown.
     */
    @TargetApi(21)
    public void resetMediaCodec(){
        try {
            mCodec.reset();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void flushMediaCodec(){
        try {
            mCodec.flush();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    protected synchronized void processOutput() {
        if(mCodec == null){
            return;
        }
        ByteBuffer[] codecOutputBuffers = mCodec.getOutputBuffers();

        do {
            // Waits up to 5 ms per output buffer; with the worker enabled the loop keeps draining
            // until no buffer is ready.
            int bufferIndex = mCodec.dequeueOutputBuffer(mBufferInfo, 5000);

            if (bufferIndex < 0) {
                // continue jumps to the while test, so a format change keeps draining only when
                // the worker is enabled; any other negative index ends the call.
                if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    continue;
                }
                break;
            }

            // The same frame object is filled for every output buffer, so listeners must not keep
            // it past their callback.
            mOutputFrame.format(mCodec.getOutputFormat());
            mOutputFrame.streamType(streamType());
            mOutputFrame.dataFlag(0);

            ByteBuffer buffer = codecOutputBuffers[bufferIndex];
            buffer.position(mBufferInfo.offset).limit(mBufferInfo.offset + mBufferInfo.size);
            // Key frame is checked first, so a buffer carrying several flags gets only the first
            // flag that matches.
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                mOutputFrame.isIDR(true);
            } else if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                mOutputFrame.isEOS(true);
            } else if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                mOutputFrame.isCSD(true);
            }
            // The data is taken before releaseOutputBuffer hands the buffer back to the codec for
            // reuse.
            mOutputFrame.update(buffer);

            mCodec.releaseOutputBuffer(bufferIndex, false);

            // Microseconds become nanoseconds; a buffer with timestamp 0 after one at 40 000 000
            // ns is stamped 40 000 000.
            long pts = mBufferInfo.presentationTimeUs * 1000;
            mMaxPtsEverSeen = Math.max(pts, mMaxPtsEverSeen);
            if (pts <= 0)
                pts = mMaxPtsEverSeen;
            mOutputFrame.timeStamp(pts);
            notifyFrameListeners(mOutputFrame);
        } while (mEnableProcessOutputNewThread);
    }


    /**
     * Called when no input buffer was free within 10 ms, after output has been drained once.
     */
    public interface OnMediaCodecListener {
        void inputFrameError(Frame frame, BaseMediaCodecProcessor baseMediaCodecProcessor);
    }
}
