/*
 * Encodes video to H.264 from frames drawn into an input Surface, not from queued buffers.
 * configureCodec builds the format and creates that Surface, which other components render into
 * through the SurfaceProcessor methods. processInput does no data copying: it only fires a
 * one-time first-frame callback and signals end of input. onStop releases the Surface and re-arms
 * the first-frame callback. The codec name is looked up once and cached statically for later
 * instances.
 */
package com.ralviria.recordlib.service.model.processor;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.view.Surface;

import com.ralviria.recordlib.service.model.base.Frame;

public class MediaCodecSurfaceAVCEncoder extends BaseMediaCodecProcessor implements Frame.Dropping, SurfaceProcessor {
    private Surface mInputSurface;
    private static final String MIME = "video/avc";
    private int mWidth, mHeight, mFrameRate, mKeyInterval, mBitRate;
    /**
     * An empty value means the name is not yet known; a failed lookup leaves it empty, so the next
     * constructor call tries again.
     */
    private static String sCodecName = "";
    private long mMinInputInterval, mLastAcceptedInputTimeStamp;
    private IFirstFrameListener firstFrameListener;
    /**
     * Ensures the first-frame callback fires at most once per run; cleared in onStop.
     */
    private boolean mFirst;

    public interface IFirstFrameListener {
        void onFirstFrame();
    }

    public MediaCodecSurfaceAVCEncoder(int width, int height, int frameRate, int keyInt,
                                       int bitRate) {
        super(getCodeName());
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
        mKeyInterval = keyInt;
        mBitRate = bitRate;
        // 75% of one frame period in nanoseconds using integer division: at 30 fps, 1e9/30 =
        // 33,333,333, then ×75/100 = 24,999,999; a frame rate of 0 throws ArithmeticException.
        mMinInputInterval = 1000000000L / frameRate * 75 / 100;
        // Registers itself as the dropping policy; shouldDropFrame returns false, so no frame is
        // dropped.
        setFrameDropping(this);
    }

    public int width() {
        return mWidth;
    }

    public int height() {
        return mHeight;
    }

    public int frameRate() {
        return mFrameRate;
    }

    public int keyframeInterval() {
        return mKeyInterval;
    }

    public int bitRate() {
        return mBitRate;
    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    @Override
    public Surface getSurface() {
        return getInputSurface();
    }

    @Override
    public int getWidth() {
        return this.width();
    }

    @Override
    public int getHeight() {
        return this.height();
    }

    @Override
    protected void onStop() {
        // The Surface is released before the codec stops, and afterward getSurface returns null
        // until the codec is configured again.
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        super.onStop();
        mFirst = false;
    }

    @Override
    protected boolean configureCodec(MediaCodec codec) {
        MediaFormat format = MediaFormat.createVideoFormat(MIME, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mKeyInterval);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        // Surface colour format is what lets createInputSurface work; that call has to follow
        // configure, as it does here.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mInputSurface = codec.createInputSurface();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected Frame.StreamType streamType() {
        return Frame.StreamType.VIDEO;
    }

    @Override
    protected void processInput(Frame frame) {
        // Frame.SURFACE marks a frame drawn into the Surface; mFirst is set only when a listener
        // exists, so a listener added later still gets the callback.
        if (frame == Frame.SURFACE && !mFirst) {
            if (firstFrameListener != null) {
                mFirst = true;
                firstFrameListener.onFirstFrame();
            }
        }
        if (frame != null) {
            // Flags are compared for equality, not masked, so only frames whose flags are exactly
            // end-of-stream end the input.
            if (frame.codecflags() == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                mCodec.signalEndOfInputStream();
                return;
            }
        }
    }

    @Override
    public boolean shouldDropFrame(Frame frame, boolean isOutput) {
        return false;
    }

    private static String getCodeName() {
        // Creates and releases an encoder only to read its name, caching the result for every
        // later instance.
        if (TextUtils.isEmpty(sCodecName)) {
            try {
                MediaCodec codec = MediaCodec.createEncoderByType(MIME);
                sCodecName = codec.getCodecInfo().getName();
                codec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sCodecName;
    }

    @Override
    public void onSurfaceUpdated(long timestamp) {

    }

    @Override
    public void onSurfaceFailed() {

    }

    public void setFirstFrameListener(IFirstFrameListener firstFrameListener) {
        this.firstFrameListener = firstFrameListener;
    }
}
