/*
 * Runs an Android MediaCodec as a processor stage. Frames of the subclass's stream type are queued
 * into the codec's input buffers, and each output buffer is tagged with key-frame, end-of-stream
 * or config flags and a timestamp, then passed to frame listeners. onStart creates the codec by
 * name, lets the subclass configure it and starts it; in threaded mode it also launches a worker
 * that polls processOutput about every 5 ms. onStop ends that worker before stopping and releasing
 * the codec. Input and output loops both read flags from the player controller reached through
 * mMp4InputProcessor, so that processor must be set before frames flow.
 */
package com.ralviria.recordlib.service.model.processor;

import android.media.MediaCodec;

import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.model.frame.EncodedFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public abstract class BaseShortVideoCodecProcessor extends BaseProcessor {

    /**
     * Passed to onStartFailed; onStart advances errorCode before each step, so a failure reports
     * the stage it reached.
     */
    private static final int ERROR_OK = 0;
    private static final int ERROR_CODEC_CREATE = 1;
    private static final int ERROR_CODEC_CONFIG = 2;
    private static final int ERROR_CODEC_START = 3;

    protected String mCodecName;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    protected MediaCodec mCodec;
    private EncodedFrame mOutputFrame = new EncodedFrame();
    /**
     * When true, output is drained in a loop on the worker thread; when false, processOutput makes
     * a single dequeue pass after each input frame.
     */
    protected boolean mEnableProcessOutputNewThread = true;
    /**
     * Set after an empty end-of-stream frame is queued; further end-of-stream frames are then
     * skipped until any other frame resets it.
     */
    protected boolean mHaveFeedEOS = false;
    Mp4InputProcessor mMp4InputProcessor;
    public int mVideoFrameInCount = 0;

    public interface OnMediaCodecListener {
        void inputFrameError(Frame frame,BaseShortVideoCodecProcessor processor);
    }

    protected OnMediaCodecListener onMediaCodecListener;
    public void setOnMediaCodecListener(OnMediaCodecListener onMediaCodecListener) {
        this.onMediaCodecListener = onMediaCodecListener;
    }

    public void setMp4InputProcessor(Mp4InputProcessor mp4InputProcessor)
    {
        mMp4InputProcessor = mp4InputProcessor;
    }

    protected abstract boolean configureCodec(MediaCodec codec);

    protected abstract Frame.StreamType streamType();

    public BaseShortVideoCodecProcessor(String codecName,Mp4InputProcessor mp4InputProcessor)
    {
        super(5);
        mCodecName = codecName;
        mMp4InputProcessor = mp4InputProcessor;
    }

    @Override
    protected void onStart() {
        boolean started = false;
        // Example: if createByCodecName throws, the failure reports 1; if configureCodec returns
        // false without throwing, it reports 2 with an empty message.
        int errorCode = ERROR_CODEC_CREATE;
        String errMsg = "";
        try {
            mCodec = MediaCodec.createByCodecName(mCodecName);
            errorCode = ERROR_CODEC_CONFIG;
            if (configureCodec(mCodec)) {
                errorCode = ERROR_CODEC_START;
                mCodec.start();

                // Reset so that a restart after onStop does not inherit the previous stop request,
                // which would end the new worker at once.
                mFeedCount.set(0);
                mFeedStop.set(false);
                if (mEnableProcessOutputNewThread) {
                    mWorkerThread = new Thread(mWorkerRunnable);
                    mWorkerThread.start();
                }
                started = true;
            } else {
                // configuration refused without an exception: released, reported as a config failure
                mCodec.release();
                mCodec = null;
            }
        } catch (Exception e) {
            // Released and cleared so onStop skips stop and release for a codec that did not start.
            if (mCodec != null) {
                mCodec.release();
            }
            mCodec = null;
            errMsg = e.getMessage();
        }
        if(started){
            super.onStart();
        }else {
            super.onStartFailed(errorCode,errMsg);
        }
    }

    @Override
    protected void onStop() {
        if (mCodec != null) {
            try {
                // Setting mFeedStop ends the worker loop, and join waits up to one second for it
                // before the codec is stopped; after that timeout, stopping goes ahead regardless.
                if (mWorkerThread != null) {
                    mFeedStop.set(true);
                    mWorkerThread.join(1000);
                    mWorkerThread = null;
                }
                mCodec.stop();
            } catch (Exception e) {
            } finally {
                // In finally, so the codec is released even when join or stop throws.
                mCodec.release();
            }
        }
        mCodec = null;
        // Cleared so that a maximum timestamp from an earlier run cannot stand in for zero
        // timestamps after a restart.
        mMaxPtsEverSeen = 0;
        super.onStop();
    }

    private AtomicLong mFeedCount = new AtomicLong(0);
    private AtomicBoolean mFeedStop = new AtomicBoolean(false);
    private Thread mWorkerThread;
    // drains codec output on a separate thread until stopped
    private Runnable mWorkerRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop also ends on the controller's outer stop flag; while mIsprepare is set,
            // output is not drained, but the loop keeps sleeping and checking.
            while (!mFeedStop.get() && !mMp4InputProcessor.mPlayerController.mOuterTriggerStop) {
                try {
                    if(!mMp4InputProcessor.mPlayerController.mIsprepare.get())
                    {
                        processOutput();
                    }
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Called with true after every dequeue attempt; the base returns false, and processInput
     * ignores the result.
     */
    protected boolean checkIfPause(boolean pause){
        return false;
    }

    private int mRetryCount = 0;
    private long mLastFrameTime = 0L;

    protected void processInput(Frame frame) {
        mLastFrameTime = frame.timeStamp();
        if(mHaveFeedEOS && frame.codecflags() == MediaCodec.BUFFER_FLAG_END_OF_STREAM){
            return;
        }
        mHaveFeedEOS = false;

        int bufferIndex = -1;
        // Retries only while no buffer was obtained and the frame carries data with a non-negative
        // timestamp or is end-of-stream. An empty non-end-of-stream frame gets one attempt and is
        // dropped if none is free.
        do {
            ByteBuffer[] inBuf = mCodec.getInputBuffers();

            // Held under the same lock as flushMediaCodec, so a flush cannot run during the
            // dequeue; each attempt waits up to 10 ms (10,000 µs).
            synchronized (mMp4InputProcessor.mPlayerController.mDecoderLock) {
                bufferIndex = mCodec.dequeueInputBuffer(10 * 1000);
            }
            if (bufferIndex >= 0) {
                mRetryCount = 0;
                // With null data the buffer is left unfilled, but it is still queued with
                // frame.dataSize(), for example an end-of-stream marker of size 0.
                if (frame.data() != null) {
                    ByteBuffer buffer = inBuf[bufferIndex];
                    ((Buffer) buffer).clear();
                    buffer.put(frame.data(),0,frame.dataSize());
                }
                if(frame.codecflags() == MediaCodec.BUFFER_FLAG_END_OF_STREAM && frame.dataSize() == 0){
                    mHaveFeedEOS =true;
                }
                mVideoFrameInCount++;
                // Frame timestamps are divided down to microseconds for the codec, and
                // processOutput multiplies them back. Example: 33,366,666 becomes 33,366 and
                // returns as 33,366,000.
                mCodec.queueInputBuffer(bufferIndex, 0, frame.dataSize(), frame.timeStamp() / 1000, frame.codecflags());
            } else {
                mRetryCount++;

                // Each failed attempt moves the frame from KEEP to DROP in the QoS counts. It
                // repeats on every retry, so a frame that waits three attempts is moved three
                // times.
                mQosMgr.add(frame.streamType(), Processor.QosStats.Endpoint.INPUT, Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.FRAME, -1);
                mQosMgr.add(frame.streamType(), Processor.QosStats.Endpoint.INPUT, Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.BYTE, -frame.dataSize());

                mQosMgr.add(frame.streamType(), Processor.QosStats.Endpoint.INPUT, Processor.QosStats.Action.DROP, Processor.QosStats.Unit.FRAME, 1);
                mQosMgr.add(frame.streamType(), Processor.QosStats.Endpoint.INPUT, Processor.QosStats.Action.DROP, Processor.QosStats.Unit.BYTE, frame.dataSize());

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Without the worker thread, draining output here frees codec input buffers so
                // that the next attempt can succeed.
                if(!mEnableProcessOutputNewThread){
                    processOutput();
                }
            }

            // An outer stop returns at once, and a frame that has not been queued is lost.
            if (mMp4InputProcessor.mPlayerController.mOuterTriggerStop) {
                return;
            }
            checkIfPause(true);
        } while (bufferIndex < 0 &&
                (
                ((frame.timeStamp() >= 0) && (frame.dataSize() > 0))
                        || frame.codecflags() == MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                && !mMp4InputProcessor.mPlayerController.isPreSeekVideoToOnly
                && !mMp4InputProcessor.mPlayerController.mOuterTriggerStop
                );
    }

    /**
     * Discards queued input and output under the decoder lock; any exception, including from a
     * null codec, is printed and ignored.
     */
    public void  flushMediaCodec(){
        synchronized (mMp4InputProcessor.mPlayerController.mDecoderLock) {
            try {
                mLastFrameTime = 0;
                mCodec.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private long mMaxPtsEverSeen;

    protected void processOutput() {
        if (mCodec == null) {
            return;
        }

        // Fetched once per call. An output-buffers-changed result is negative and returns, so the
        // next call fetches the array again.
        ByteBuffer[] outBuf = mCodec.getOutputBuffers();
        do {
            // Waits up to 5 ms. After a format change, continue re-tests the loop condition, so a
            // second dequeue happens only in threaded mode.
            int bufferIndex = mCodec.dequeueOutputBuffer(mBufferInfo, 5000);
            if (bufferIndex < 0) {
                if(bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                    continue;
                }
                return;
            }

            // The same mOutputFrame is refilled for every output buffer and passed to listeners
            // each time.
            mOutputFrame.format(mCodec.getOutputFormat());
            mOutputFrame.streamType(streamType());
            mOutputFrame.dataFlag(0);

            ByteBuffer buf = outBuf[bufferIndex];
            ((Buffer) buf).position(mBufferInfo.offset).limit(mBufferInfo.offset + mBufferInfo.size);

            // Only the first matching flag in this order is marked, so a key frame that also
            // carries end-of-stream gets only isIDR here.
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                mOutputFrame.isIDR(true);
            } else if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                mOutputFrame.isEOS(true);
            } else if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                mOutputFrame.isCSD(true);
            }

            int tmpflag = mBufferInfo.flags;
            // An empty end-of-stream buffer has its flags reduced to end-of-stream alone.
            if(mBufferInfo.size == 0 && (tmpflag & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM){
                mBufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                mOutputFrame.isEOS(true);
            }
            mOutputFrame.update(buf);

            // The buffer is released right after update reads it, before any listener runs.
            mCodec.releaseOutputBuffer(bufferIndex, false);

            // Converts microseconds back to the frame timestamp unit. A pts of 0 or less takes the
            // largest seen; for example, an empty end-of-stream buffer with pts 0 after frames up
            // to 5,000,000,000 gets 5,000,000,000.
            long pts = mBufferInfo.presentationTimeUs * 1000;
            mMaxPtsEverSeen = Math.max(pts, mMaxPtsEverSeen);
            mOutputFrame.timeStamp(pts > 0 ? pts : mMaxPtsEverSeen);

            notifyFrameListeners(mOutputFrame);
        } while (mEnableProcessOutputNewThread);
    }

    @Override
    protected void processFrame(Frame frame) {
        // Frames are ignored unless the processor is working and the frame's stream type matches
        // the subclass's.
        if (frame != null && isWorking()) {
            if (frame.streamType() != streamType()) {
                return;
            }
            processInput(frame);
            if (!mEnableProcessOutputNewThread) {
                processOutput();
            }
        }
    }
}
