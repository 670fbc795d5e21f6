/*
 * Configures a platform H.264 encoder whose input is a Surface rather than byte buffers, and
 * exposes that surface, with its width and height, to whatever draws into it. The codec name is
 * looked up once per process and shared. configureCodec builds the video format and creates the
 * input surface, and onStop releases the surface before the base stop. Because picture data
 * arrives through the surface, processInput only reacts to an end-of-stream frame, by signalling
 * the codec.
 */
package com.ralviria.recordlib.service.model.processor;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.view.Surface;

import com.ralviria.recordlib.service.model.base.Frame;

public class MediaCodecShortVideoSurfaceAVCEncoder extends BaseShortVideoCodecProcessor
        implements Frame.Dropping, SurfaceProcessor {

    private static final String MIME = "video/avc";

    private int mWidth;
    private int mHeight;
    private int mFrameRate;
    private int mKeyInterval;
    private int mBitRate;
    private Surface mInputSurface;
    private long mMinInputInterval;
    private long mLastAcceptedInputTimeStamp;
    /**
     * Cached across all instances; it stays empty until an encoder lookup succeeds, so each
     * construction retries the lookup until then.
     */
    private static String sCodecName = "";

    public MediaCodecShortVideoSurfaceAVCEncoder(int width, int height, int frameRate,
            int keyframeInterval, int bitRate, Mp4InputProcessor inputProcessor) {

        super(getCodeName(), inputProcessor);

        this.mWidth = width;
        this.mHeight = height;
        this.mFrameRate = frameRate;
        this.mKeyInterval = keyframeInterval;
        this.mBitRate = bitRate;
        // This is 75 percent of one frame period in nanoseconds, in integer steps: at 30 fps,
        // 1000000000 / 30 = 33333333, and times 75 over 100 gives 24999999. A frame rate of 0
        // throws ArithmeticException.
        mMinInputInterval = 1000000000L / frameRate * 75 / 100;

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
        return width();
    }

    @Override
    public int getHeight() {
        return height();
    }

    @Override
    protected void onStop() {
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        super.onStop();
    }


    @Override
    protected boolean configureCodec(MediaCodec codec) {
        MediaFormat format = MediaFormat.createVideoFormat(MIME, mWidth, mHeight);

        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mKeyInterval);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        // COLOR_FormatSurface tells the encoder that its input comes from a Surface.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        try {
            codec.configure(
                    format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface can only be created after configure and before the codec starts,
            // which the base onStart does next.
            mInputSurface = codec.createInputSurface();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected Frame.StreamType streamType() {
        return Frame.StreamType.VIDEO;
    }

    @Override
    protected void processInput(Frame frame) {

        // Other frames are ignored: only an EOS-flagged frame sets the inherited EOS flag and
        // signals end of input on the surface.
        if (frame != null && frame.codecflags() == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
            mHaveFeedEOS = true;
            mCodec.signalEndOfInputStream();
        }
    }

    @Override
    public void onSurfaceUpdated(long timeStamp) {
    }

    @Override
    public void onSurfaceFailed() {
    }

    private static String getCodeName() {
        if (TextUtils.isEmpty(sCodecName)) {
            MediaCodec codec = null;
            try {
                codec = MediaCodec.createEncoderByType(MIME);
                sCodecName = codec.getCodecInfo().getName();
                codec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sCodecName;
    }

    @Override
    public boolean shouldDropFrame(Frame frame, boolean droppedPre) {
        return false;
    }
}
