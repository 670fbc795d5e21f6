/*
 * Decodes AVC video from an MP4 source straight into an output Surface. It also decides, for each
 * decoded buffer, whether to drop it, render it and wait for the GL renderer, or discard it.
 * processOutput loops while the processor is working and not suspending, and it shares state with
 * the input processor's player controller. That state includes the decoder lock guarding codec
 * calls, the flush and stop flags, the pause lock, and the timestamp sets that mark frames needing
 * render or a forced refresh. processInput runs on the input side and records whether the last fed
 * frame carried data.
 */
package com.ralviria.recordlib.service.model.processor;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.frame.EncodedFrame;

public class MediaCodecSurfaceAVCDecoder extends MediaCodecAVCDecoder {
    private Mp4InputProcessor mMp4InputProcessor;
    private GLRenderer mGlRender = null;
    private boolean mFeedEnoughData = false;
    private long mLastTimestamp, mLastFramePts;
    /**
     * Called once the end-of-stream output buffer has been released, whether that frame was
     * dropped or rendered.
     */
    private OnDecoderStreamEndListener mStreamEndListener;

    public void setOnStreamEndListener(OnDecoderStreamEndListener listener) {
        mStreamEndListener = listener;
    }

    public MediaCodecSurfaceAVCDecoder(Mp4InputProcessor input, MediaFormat format, Surface surface) {
        // The codec name comes from a throwaway decoder created for the format's MIME type, so an
        // unsupported type passes null to the superclass.
        super(getCodeName(format.getString(MediaFormat.KEY_MIME)), format, surface, input);
        mMp4InputProcessor = input;
    }

    public interface OnDecoderStreamEndListener {
        void onOutStreamEnd(BaseShortVideoCodecProcessor decoder);
    }

    public void setGLRender(GLRenderer glRender) {
        mGlRender = glRender;
    }

    /**
     * Creates and releases a decoder only to read its name; any exception is printed and null is
     * returned.
     */
    private static String getCodeName(String mimeType) {
        String codeName = null;
        try {
            MediaCodec codec = MediaCodec.createDecoderByType(mimeType);
            codeName = codec.getCodecInfo().getName();
            codec.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return codeName;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onSuspend() {
        super.onSuspend();
    }

    @Override
    protected void processOutput() {
        if (mCodec == null) {
            return;
        }
        mStartGetoutBuffer = System.currentTimeMillis();
        new StringBuilder("MediaCodecSurfaceAVCDecoder processOutput isWorking() ").append(isWorking())
                .append(" isSuspending() ").append(isSuspending());
        while (isWorking() && !isSuspending()) {
            // A pending flush request empties the codec, tells the controller the flush is done
            // and leaves the loop entirely, so the caller must call processOutput again to resume
            // output.
            if (mMp4InputProcessor.mPlayerController.mIsWaitCodeFlushLock) {
                flushMediaCodec();
                mMp4InputProcessor.mPlayerController.notifyCodecFlushMessage();
                return;
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int bufferIndex;
            new StringBuilder("MediaCodecSurfaceAVCDecoder processOutput pre... ").append(Thread.currentThread().getId());
            // Every codec call here holds the controller's decoder lock, which serialises it with
            // other users of that lock; the 5000 µs timeout makes each idle dequeue wait up to 5
            // ms.
            synchronized (mMp4InputProcessor.mPlayerController.mDecoderLock) {
                bufferIndex = mCodec.dequeueOutputBuffer(bufferInfo, 5000);
            }
            new StringBuilder("MediaCodecSurfaceAVCDecoder processOutput end... ").append(Thread.currentThread().getId());
            EncodedFrame frame = new EncodedFrame();
            frame.streamType(Frame.StreamType.VIDEO);
            // Converts microseconds to nanoseconds, so 33366 µs becomes 33,366,000; the render and
            // refresh sets are looked up with this converted value.
            frame.timeStamp(bufferInfo.presentationTimeUs * 1000);

            new StringBuilder("MediaCodecSurfaceAVCDecoder bufferIndex  ").append(bufferIndex).append(" pts ")
                    .append(bufferInfo.presentationTimeUs).append(" bufferInfo.flags = ").append(bufferInfo.flags);
            if (bufferIndex >= 0) {
                new StringBuilder("getValideData MediaCodecSurfaceAVCDecoder bufferIndex  ").append(bufferIndex)
                        .append(" pts ").append(bufferInfo.presentationTimeUs).append(" bufferInfo.flags = ")
                        .append(bufferInfo.flags);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    frame.isEOS(true);
                }
                // Listeners hear about every dequeued buffer before the drop decision, including
                // frames that are later dropped or discarded.
                notifyFrameListeners(frame);
                if (mGlRender != null) {
                    mGlRender.onSurfaceUpdated(frame.timeStamp());
                }
                new StringBuilder("MediaCodecSurfaceAVCDecoder mPlayerType == ")
                        .append(mMp4InputProcessor.mPlayerController.mPlayerType).append(" this == ").append(this);
                mVideoFrameOutCount++;
                // A dropped frame is released without rendering, still reports end of stream, and
                // loses its pending-render mark so it is not waited on later.
                if (mMp4InputProcessor.mPlayerController.isShouldDropFrame(bufferInfo.presentationTimeUs, true)) {
                    synchronized (mMp4InputProcessor.mPlayerController.mDecoderLock) {
                        mCodec.releaseOutputBuffer(bufferIndex, false);
                    }
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM && mStreamEndListener != null) {
                        mStreamEndListener.onOutStreamEnd(this);
                    }
                    if (!mMp4InputProcessor.mNeedRenderVideoFrame.isEmpty()) {
                        mMp4InputProcessor.mNeedRenderVideoFrame.remove(frame.timeStamp());
                    }
                } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    // An end-of-stream frame that is not dropped is rendered to the surface before
                    // the listener is told.
                    synchronized (mMp4InputProcessor.mPlayerController.mDecoderLock) {
                        mCodec.releaseOutputBuffer(bufferIndex, true);
                    }
                    new StringBuilder(" MediaCodecSurfaceAVCDecoder DecodeVideo VideoFrame EOS ").append(this);
                    if (mStreamEndListener != null) {
                        mStreamEndListener.onOutStreamEnd(this);
                    }
                } else if (mMp4InputProcessor.mNeedRenderVideoFrame.contains(frame.timeStamp())) {
                    // Only timestamps queued in the need-render set reach the surface and block
                    // this thread; with no renderer set, the frame is rendered without waiting.
                    if (mGlRender != null) {
                        mGlRender.onSurfaceUpdated(frame.timeStamp());
                    }
                    new StringBuilder("MediaCodecSurfaceAVCDecoder wait GLRender notify ").append(mVideoFrameOutCount);
                    // Render the frame to the surface, then block until the GL renderer asks for more data
                    if (mGlRender == null) {
                        synchronized (mMp4InputProcessor.mPlayerController.mDecoderLock) {
                            mCodec.releaseOutputBuffer(bufferIndex, true);
                        }
                    } else synchronized (mGlRender.mGoonFeedData) {
                        // The render release and waitGoonFeedData both run inside the
                        // mGoonFeedData monitor, so this thread stays here until the renderer
                        // resumes it; onStop calls notifyGoonFeedData so a stopping decoder is not
                        // left blocked.
                        synchronized (mMp4InputProcessor.mPlayerController.mDecoderLock) {
                            mCodec.releaseOutputBuffer(bufferIndex, true);
                            new StringBuilder("111  MediaCodecSurfaceAVCDecoder wait GLRender notify ").append(mVideoFrameOutCount);
                        }
                        new StringBuilder("  2222  MediaCodecSurfaceAVCDecoder wait GLRender notify ").append(mVideoFrameOutCount);
                        mGlRender.waitGoonFeedData();
                        new StringBuilder(" 3333  MediaCodecSurfaceAVCDecoder wait GLRender notify ").append(mVideoFrameOutCount);
                    }
                    // Clearing the timestamp after rendering stops the same timestamp from being
                    // treated as pending again.
                    if (!mMp4InputProcessor.mNeedRenderVideoFrame.isEmpty()) {
                        mMp4InputProcessor.mNeedRenderVideoFrame.remove(frame.timeStamp());
                    }
                } else {
                    // A frame that is not dropped, not end of stream and not pending is released
                    // unrendered; if its timestamp was queued for a forced refresh, mGetOutAllData
                    // is raised.
                    if (mMp4InputProcessor.mForceRefreshVideoFrame.contains(frame.timeStamp())) {
                        mGetOutAllData = true;
                        new StringBuilder("MediaCodecSurfaceAVCDecoder mGetOutAllData  ").append(mGetOutAllData).append(" ");
                    }
                    new StringBuilder("MediaCodecSurfaceAVCDecoder abnormal outpuburrer frame.timeStamp() = ").append(frame.timeStamp());
                    synchronized (mMp4InputProcessor.mPlayerController.mDecoderLock) {
                        mCodec.releaseOutputBuffer(bufferIndex, false);
                    }
                }
                // Reset after every real output buffer, so the next processInput call sets it
                // again.
                mFeedEnoughData = false;
                new StringBuilder("MediaCodecSurfaceAVCDecoder Goon Extractor data  ").append(bufferIndex).append(" ");
            } else {
                if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (mGlRender != null) {
                        // With no output ready, the renderer draws one cached texture and the
                        // thread sleeps 5 ms, so an idle pass takes about 10 ms counting the
                        // dequeue timeout.
                        mGlRender.renderOneCacheTexture();
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Other negative dequeue codes fall through with nothing done.
                    mFeedEnoughData = false;
                }
            }
            // An outside stop ends the loop only after the current buffer has been handled.
            if (mMp4InputProcessor.mPlayerController.mOuterTriggerStop) {
                break;
            }
            // Blocks here while video is paused; the return value is ignored by this loop.
            checkIfPause(false);
        }
    }

    @Override
    protected void processInput(Frame frame) {
        // False for empty frames (dataSize 0) and true for any frame that carries bytes.
        mFeedEnoughData = frame.dataSize() == 0 ? false : true;
        new StringBuilder(" mPlayerController.mPlayerType = ").append(mMp4InputProcessor.mPlayerController.mPlayerType);

        super.processInput(frame);
    }

    @Override
    protected boolean checkIfPause(boolean isInput) {
        // Waits once on the pause lock and returns true when woken, without re-checking the flag;
        // an exception during the wait is swallowed and also yields true.
        synchronized (mMp4InputProcessor.mPlayerController.mVideoPauseLock) {
            if (mMp4InputProcessor != null && mMp4InputProcessor.mPlayerController.mVideoPauseing) {
                try {
                    new StringBuilder("processInput zxh wait mVideoPauseLock.wait is input== ").append(isInput).append(" ").append(this);
                    mMp4InputProcessor.mPlayerController.mVideoPauseLock.wait();
                } catch (Exception e) {
                }
                new StringBuilder("processInput processVideo Wait been notify is input == ").append(isInput).append(" ").append(this);
                return true;
            }
            return false;
        }
    }

    @Override
    protected void onStop() {
        // Wakes a thread blocked in waitGoonFeedData, so the output loop can see that the
        // processor has stopped.
        super.onStop();
        if (mGlRender != null) {
            mGlRender.notifyGoonFeedData();
        }
    }

    /**
     * Raised when a frame marked for forced refresh is discarded rather than rendered.
     */
    public boolean mGetOutAllData = false;
    /**
     * Counts every output buffer with a non-negative index, including dropped and discarded ones.
     */
    public int mVideoFrameOutCount = 0;

    /**
     * Wall-clock milliseconds at the most recent processOutput entry.
     */
    long mStartGetoutBuffer = 0;

    private boolean mustGetData() {
        return false;
    }
}
