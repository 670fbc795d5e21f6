/*
 * Ties a Camera's preview to the camera encoder and runs segmented recording into the
 * ShortVideoRecorder. The camera opens only once two things are true: preview has been asked for
 * through startPreview, and the camera encoder has handed back its SurfaceTexture. Whichever of
 * the two comes last does the opening, and both paths hold this object's monitor. setConfig must
 * come before createCamearEncoder and startRecord. startRecord builds the H.264 and AAC encoders
 * and starts them after the recorder. Pause and resume suspend and proceed every part, stopRecord
 * tears them down, and genVidFile asks the recorder for the final file.
 */
package com.ralviria.recordlib.service.core;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.ralviria.ksyrecordsdk.CameraSurfaceView;
import com.ralviria.recordlib.service.exception.KsyRecordException;
import com.ralviria.recordlib.service.glrecoder.CameraEncoder2;
import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.SectionConfig;
import com.ralviria.recordlib.service.model.processor.AudioRecordPCMEncoder;
import com.ralviria.recordlib.service.model.processor.CommonIMLive;
import com.ralviria.recordlib.service.model.processor.MediaCodecSurfaceAVCEncoder;
import com.ralviria.recordlib.service.model.processor.MediaRecorderAACEncoder;
import com.ralviria.recordlib.service.util.OnClientErrorListener;
import com.ralviria.recordlib.service.util.OrientationActivity;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * The recording client the record screens drive: it opens the camera, shows its preview through
 * the camera encoder, and while recording sends the H.264 and AAC frames of the camera and the
 * microphone to the short-video recorder, which writes one section per start/resume and splices
 * them into the final MP4 (genVidFile).
 */
public class KsyRecordClient {

    /**
     * Static, so it is shared by every client. startRecord sets it to the wall-clock time at which
     * startup began.
     */
    public static long mStartTime;
    /**
     * How many milliseconds the last successful startRecord took, from mStartTime until every part
     * had started.
     */
    public static long mStartWaitTime;

    public interface StartListener {
        void OnStartFailed();

        void OnStartComplete(StartCompleteParam param);

        class StartCompleteParam {
            public int width;
            public int height;
        }
    }

    public interface SwitchCameraStateListener {
        void onSwitchCameraDisable();

        void onSwitchCameraEnable();

        void onSwitchCameraEnd(int cameraId);
    }

    public interface AnchorLeaveListener {
        void onAnchorLeave();

        void onAnchorBack();
    }

    public interface StartLiveListener {
        void onStartLive(String frameInfo);
    }

    public interface PushStreamStateListener {
        void onPushStreamState(int state);
    }

    public interface PreviewFrameCallback {
        void getPreviewFrameData(byte[] data);

        void setCameraInfo(int angle, int frontOrBack);
    }

    public interface OnAudioEncodedDataOutputListener {
        void onAudioEncodedDataOutput(MediaFormat format, ByteBuffer buf);
    }

    public interface OnAudioPCMDataOutputListener {
        void onAudioPCMDataOutput(int channels, int sampleRate, ByteBuffer buf);
    }

    /**
     * The handler the live sources post their state messages to.
     */
    public static class RecordHandler extends Handler {
        public RecordHandler(Looper looper) {
            super(looper);
        }
    }

    private final Context mContext;
    private final int mMode;
    private KsyRecordClientConfig mConfig;
    private final ShortVideoRecorder mVideoRecorder;

    private Camera mCamera;
    /**
     * Starts as the front camera. setConfig replaces it with the config's camera type, and
     * switchCamera toggles it.
     */
    private int mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private CameraEncoder2 mCameraEncoder;
    private SurfaceTexture mCameraTexture;
    /**
     * True from startPreview until stopCameraPreview. It lets the texture callback open the camera
     * when preview was requested before the texture existed.
     */
    private boolean mPreviewRequested;
    private CameraSurfaceView mDisplayPreview;

    private MediaCodecSurfaceAVCEncoder mVideoEncoder;
    private MediaRecorderAACEncoder mAudioEncoder;
    private AudioRecordPCMEncoder mPCMEncoder;
    /**
     * Volatile so that the state getters called from other threads see the latest value. Together
     * with mPaused it gives three states: idle, recording, or recording but paused.
     */
    private volatile boolean mRecording;
    private volatile boolean mPaused;
    private float mShortSpeed = SectionConfig.RecRate.NORMAL_SPEED.speed;

    private int mFilterIndex;
    private boolean mBeautyEnabled;
    private boolean mFromBodyDance;
    private String mSelectedFace;
    private boolean mSelfFace;

    private CommonIMLive mLiveSolution;
    private boolean mVideoForLandscape;
    private boolean mShowRemoteView;
    private boolean mMatchFrameLine;
    /**
     * Index 0 holds x, index 1 holds y and index 2 holds the width, as given to
     * setSmallViewPositionAndSize.
     */
    private final float[] mSmallView = new float[3];
    private boolean mSmallViewAlignLeft;
    private boolean mSmallViewAlignTop;

    private OrientationActivity mOrientationActivity;
    private OnClientErrorListener mOnClientErrorListener;
    private SwitchCameraStateListener mSwitchCameraStateListener;
    private StartListener mStartListener;
    private StartLiveListener mStartLiveListener;
    private PushStreamStateListener mPushStreamStateListener;
    private AnchorLeaveListener mLeaveListener;
    private KsyRecordSender.RunReconnectCallback mRunReconnectCallback;
    private PreviewFrameCallback mPreviewFrameCallback;
    private MediaCodecSurfaceAVCEncoder.IFirstFrameListener mFirstFrameListener;
    private CameraEncoder2.BodyRenderListener mBodyRenderListener;
    private OnAudioEncodedDataOutputListener mAudioEncodedDataListener;
    private OnAudioPCMDataOutputListener mAudioPCMDataListener;
    /**
     * Created on the first start that has a PCM encoder and reused on every later start.
     */
    private Frame.Listener mPCMFrameListener;

    public KsyRecordClient(Context context, int mode) {
        mContext = context;
        mMode = mode;
        mVideoRecorder = new ShortVideoRecorder(context, mode, ShortVideoRecorder.FROM_REC, true);
    }

    /**
     * The camera id comes from the config, so this should run before the camera encoder is created
     * and before preview starts.
     */
    public void setConfig(KsyRecordClientConfig config) {
        mConfig = config;
        mCameraId = config.getCameraType();
        mVideoRecorder.setConfig(config);
    }

    public ShortVideoRecorder getVideoRecorder() {
        return mVideoRecorder;
    }

    /**
     * Returns false without a config. Otherwise it builds a camera encoder at the config's video
     * size, marks it front or back, and starts it. The texture callback synchronizes on this
     * client, the same monitor that startPreview and stopCameraPreview hold. That keeps
     * mCameraTexture, mPreviewRequested and mCamera consistent when the texture arrives on another
     * thread.
     */
    public boolean createCamearEncoder(int filterIndex, boolean beautyEnabled) {
        if (mConfig == null) {
            return false;
        }
        mFilterIndex = filterIndex;
        mBeautyEnabled = beautyEnabled;
        mCameraEncoder = new CameraEncoder2(mConfig.getVideoWidth(), mConfig.getVideoHeight());
        mCameraEncoder.setFront(mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
        // A body-render listener set before the encoder existed is applied here;
        // setBodyRenderListener covers the reverse order.
        if (mBodyRenderListener != null) {
            mCameraEncoder.setBodyRenderListener(mBodyRenderListener);
        }
        mCameraEncoder.start(new CameraEncoder2.OnCameraTextureListener() {
            @Override
            public void onCameraTextureReady(SurfaceTexture surfaceTexture) {
                synchronized (KsyRecordClient.this) {
                    mCameraTexture = surfaceTexture;
                    if (mPreviewRequested) {
                        openCamera();
                    }
                }
            }
        });
        return true;
    }

    public void setCameraEncoderIsFront(boolean front) {
        if (mCameraEncoder != null) {
            mCameraEncoder.setFront(front);
        }
    }

    public void setDisplayPreview(CameraSurfaceView preview) {
        mDisplayPreview = preview;
    }

    public void setOrientationActivity(OrientationActivity activity) {
        mOrientationActivity = activity;
    }

    public void setOnClientErrorListener(OnClientErrorListener listener) {
        mOnClientErrorListener = listener;
    }

    public void setSwitchCameraStateListener(SwitchCameraStateListener listener) {
        mSwitchCameraStateListener = listener;
    }

    public void setOnVideoListener(ShortVideoRecorder.OnVideoListener listener) {
        mVideoRecorder.setOnVideoListener(listener);
    }

    public void setStartListener(StartListener listener) {
        mStartListener = listener;
    }

    public void setStartLiveListener(StartLiveListener listener) {
        mStartLiveListener = listener;
    }

    public void setPushStreamStateListener(PushStreamStateListener listener) {
        mPushStreamStateListener = listener;
    }

    public void setLeaveListener(AnchorLeaveListener listener) {
        mLeaveListener = listener;
    }

    public void setRunReconnectCallback(KsyRecordSender.RunReconnectCallback callback) {
        mRunReconnectCallback = callback;
    }

    public void setPreviewFrameCallback(PreviewFrameCallback callback) {
        mPreviewFrameCallback = callback;
    }

    public void setFirstFrameListener(MediaCodecSurfaceAVCEncoder.IFirstFrameListener listener) {
        mFirstFrameListener = listener;
    }

    public void setBodyRenderListener(CameraEncoder2.BodyRenderListener listener) {
        mBodyRenderListener = listener;
        if (mCameraEncoder != null) {
            mCameraEncoder.setBodyRenderListener(listener);
        }
    }

    public void setFromBodyDance(boolean fromBodyDance) {
        mFromBodyDance = fromBodyDance;
    }

    public void setAudioEncodedDataListener(OnAudioEncodedDataOutputListener listener) {
        mAudioEncodedDataListener = listener;
    }

    public void setAudioPCMDataListener(OnAudioPCMDataOutputListener listener) {
        mAudioPCMDataListener = listener;
    }

    /**
     * Whether audio is handed out encoded (AAC) rather than as PCM.
     */
    public boolean callbackEncodedAudioData() {
        // True until initAudioRecordPCMEncoder has created a PCM encoder, after which PCM is what
        // is handed out.
        return mPCMEncoder == null;
    }

    public void switchFilter(int filterIndex, boolean beautyEnabled) {
        mFilterIndex = filterIndex;
        mBeautyEnabled = beautyEnabled;
    }

    public void selectFace(String face, boolean self) {
        mSelectedFace = face;
        mSelfFace = self;
    }

    /**
     * The speed is always stored. The recorder's rate changes only when the value exactly equals
     * (float ==) one of the RecRate speeds; otherwise the recorder keeps its previous rate.
     */
    public void setShortSpeed(float speed) {
        mShortSpeed = speed;
        for (SectionConfig.RecRate rate : SectionConfig.RecRate.values()) {
            if (rate.speed == speed) {
                mVideoRecorder.getMediaRecHelper().setVideoSpeed(rate);
            }
        }
    }

    public float getShortSpeed() {
        return mShortSpeed;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    // ---- camera ----

    public synchronized void startPreview() {
        // If the texture is not ready yet, only the request is recorded, and the texture callback
        // opens the camera later. The mCamera check keeps a second call from opening the camera
        // twice.
        mPreviewRequested = true;
        if (mCameraTexture != null && mCamera == null) {
            openCamera();
        }
    }

    /**
     * Called with the monitor held. It opens mCameraId, applies the chosen preview size, binds the
     * camera to the encoder's texture, installs the optional frame callback, passes the size to
     * the encoder with width and height swapped, and starts preview. Any exception releases a
     * half-opened camera and reports onClientError(2, 12).
     */
    private void openCamera() {
        try {
            mCamera = Camera.open(mCameraId);
            Camera.Parameters params = mCamera.getParameters();
            Camera.Size size = choosePreviewSize(params);
            // With no size chosen, the camera's default size stays in effect, and mPreviewWidth
            // and mPreviewHeight keep their previous values (0 before the first open).
            if (size != null) {
                params.setPreviewSize(size.width, size.height);
                mPreviewWidth = size.width;
                mPreviewHeight = size.height;
            }
            mCamera.setParameters(params);
            mCamera.setPreviewTexture(mCameraTexture);
            if (mPreviewFrameCallback != null) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(mCameraId, info);
                mPreviewFrameCallback.setCameraInfo(info.orientation, info.facing);
                mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        // Read into a local so that a listener cleared by another thread between
                        // the check and the call cannot cause a null dereference.
                        PreviewFrameCallback callback = mPreviewFrameCallback;
                        if (callback != null) {
                            callback.getPreviewFrameData(data);
                        }
                    }
                });
            }
            // Camera sizes are landscape; the picture is drawn upright.
            mCameraEncoder.setPreviewSize(mPreviewHeight, mPreviewWidth);
            mCamera.startPreview();
        } catch (Exception e) {
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            if (mOnClientErrorListener != null) {
                mOnClientErrorListener.onClientError(2, 12);
            }
        }
    }

    /**
     * Picks the smallest-area size whose width is at least the video's longer side. For example,
     * video 720x1280 with sizes 1920x1080, 1280x720 and 960x540 needs width ≥ 1280 and picks
     * 1280x720. Returns null if there are no sizes or no config.
     */
    private Camera.Size choosePreviewSize(Camera.Parameters params) {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty() || mConfig == null) {
            return null;
        }
        Camera.Size best = null;
        for (Camera.Size s : sizes) {
            // The camera's long side against the video's long side.
            if (s.width >= Math.max(mConfig.getVideoWidth(), mConfig.getVideoHeight())
                    && (best == null || s.width * s.height < best.width * best.height)) {
                best = s;
            }
        }
        // If no size is wide enough, falls back to the largest area. The comparator subtracts
        // areas, which is small enough for camera sizes.
        return best != null ? best : Collections.max(sizes, (a, b) -> a.width * a.height - b.width * b.height);
    }

    /**
     * Clearing the request first stops a late texture callback from reopening the camera. The
     * preview callback is removed before stopPreview and release.
     */
    public synchronized void stopCameraPreview() {
        mPreviewRequested = false;
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The listener hears disable before the switch, then end with the new id, then enable. The new
     * id is written back into the config. If no texture exists yet, startPreview only records the
     * request and the camera opens when the texture arrives.
     */
    public void switchCamera() {
        if (mSwitchCameraStateListener != null) {
            mSwitchCameraStateListener.onSwitchCameraDisable();
        }
        stopCameraPreview();
        mCameraId = mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (mConfig != null) {
            mConfig.setmCameraType(mCameraId);
        }
        if (mCameraEncoder != null) {
            mCameraEncoder.setFront(mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        startPreview();
        if (mSwitchCameraStateListener != null) {
            mSwitchCameraStateListener.onSwitchCameraEnd(mCameraId);
            mSwitchCameraStateListener.onSwitchCameraEnable();
        }
    }

    /**
     * Focuses the camera on a point of the preview view.
     */
    public void setFocus(float x, float y) {
        // Does nothing without an open camera, a preview view, or a view with a positive size.
        if (mCamera == null || mDisplayPreview == null) {
            return;
        }
        int w = mDisplayPreview.getWidth();
        int h = mDisplayPreview.getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // View coordinates to the camera's -1000..1000 area.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        boolean mirror = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // For the front camera the rotation is negated, because the image is also mirrored.
        // Orientation 270 gives (360 − 270) % 360 = 90; a back camera keeps 270.
        int rotation = mirror ? (360 - info.orientation % 360) % 360 : info.orientation;
        // Builds the camera-area-to-view mapping: mirror, rotate, scale 2000 units to the view
        // size, then move the origin to the view's centre. Its inverse maps a tap back to camera
        // coordinates. On a 1080x1920 view, a tap at (540, 960) maps to (0, 0).
        Matrix matrix = new Matrix();
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(rotation);
        matrix.postScale(w / 2000f, h / 2000f);
        matrix.postTranslate(w / 2f, h / 2f);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] pt = {x, y};
        inverse.mapPoints(pt);
        int cx = (int) pt[0];
        int cy = (int) pt[1];
        // A 200x200 box around the point, clamped to −1000..1000. For example, cx = 950 gives left
        // 850 and right 1000.
        Rect area = new Rect(Math.max(-1000, cx - 100), Math.max(-1000, cy - 100),
                Math.min(1000, cx + 100), Math.min(1000, cy + 100));
        try {
            Camera.Parameters params = mCamera.getParameters();
            // Focus areas are set only where the camera supports them, but autoFocus runs either
            // way. A RuntimeException from the camera is printed and ignored.
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            }
            mCamera.setParameters(params);
            mCamera.autoFocus(null);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * The surface argument is not used here; the display surface reaches the encoder through
     * surfaceChanged.
     */
    public void surfaceCreated(Surface surface) {
        startPreview();
    }

    public void surfaceChanged(Surface surface, int width, int height) {
        if (mCameraEncoder != null) {
            mCameraEncoder.setDisplaySurface(surface, width, height);
        }
    }

    public void surfaceDestroyed(Surface surface) {
        if (mCameraEncoder != null) {
            mCameraEncoder.setDisplaySurface(null, 0, 0);
        }
    }

    // ---- recording ----

    /**
     * Also reads the microphone's PCM (AudioRecord) while recording, for the PCM listener.
     */
    public void initAudioRecordPCMEncoder() {
        // Falls back to 44100 Hz without a config. Capture is always mono, which is why the PCM
        // listener is told one channel.
        int sampleRate = mConfig != null ? mConfig.getAudioSampleRate() : 44100;
        mPCMEncoder = new AudioRecordPCMEncoder(AudioFormat.CHANNEL_IN_MONO, sampleRate);
    }

    /**
     * Throws without a config and does nothing if already recording. The started counter records
     * how far startup got: 1 after the recorder, 2 after the video encoder, 3 after PCM, and 4
     * after AAC. That lets the catch block stop only the parts that actually started, in reverse
     * order.
     */
    public void startRecord() throws KsyRecordException {
        if (mConfig == null) {
            throw new KsyRecordException("no config");
        }
        if (mRecording) {
            return;
        }
        mStartTime = System.currentTimeMillis();
        int started = 0;
        try {
            mVideoEncoder = new MediaCodecSurfaceAVCEncoder(mConfig.getVideoWidth(),
                    mConfig.getVideoHeight(), mConfig.getVideoFrameRate(),
                    mConfig.getVideoKeyframeInterval(), mConfig.getVideoBitRate());
            mVideoEncoder.setFirstFrameListener(mFirstFrameListener);
            // The recorder receives every encoded video frame as a frame listener.
            mVideoEncoder.addFrameListener(mVideoRecorder);
            // The recorder muxes encoded (AAC) audio only; the microphone's PCM goes to the PCM listener.
            // One listener, added again on each start: a stop removes every listener, and the
            // listener set holds it once.
            if (mPCMEncoder != null) {
                if (mPCMFrameListener == null) {
                    mPCMFrameListener = new Frame.Listener() {
                        @Override
                        public void onNewFrame(Frame frame) {
                            OnAudioPCMDataOutputListener listener = mAudioPCMDataListener;
                            if (listener != null && frame.data() != null) {
                                listener.onAudioPCMDataOutput(1, mConfig.getAudioSampleRate(),
                                        ByteBuffer.wrap(frame.data(), 0, frame.dataSize()));
                            }
                        }
                    };
                }
                mPCMEncoder.addFrameListener(mPCMFrameListener);
            }
            mAudioEncoder = new MediaRecorderAACEncoder(mConfig.getAudioChannel(),
                    mConfig.getAudioSampleRate(), mConfig.getAudioBitRate());
            // AAC frames go both to the recorder and to the encoded-audio listener, which receives
            // a null MediaFormat.
            mAudioEncoder.addFrameListener(mVideoRecorder);
            mAudioEncoder.addFrameListener(new Frame.Listener() {
                @Override
                public void onNewFrame(Frame frame) {
                    OnAudioEncodedDataOutputListener listener = mAudioEncodedDataListener;
                    if (listener != null && frame.data() != null) {
                        listener.onAudioEncodedDataOutput(null,
                                ByteBuffer.wrap(frame.data(), 0, frame.dataSize()));
                    }
                }
            });
            // The recorder starts before any encoder.
            mVideoRecorder.start();
            started = 1;
            mVideoEncoder.start();
            started = 2;
            if (mCameraEncoder != null) {
                // The camera encoder gets the video encoder only after that encoder has started;
                // stopRecord and the failure path detach it before stopping it.
                mCameraEncoder.setEncoder(mVideoEncoder);
            }
            if (mPCMEncoder != null) {
                mPCMEncoder.start();
            }
            started = 3;
            mAudioEncoder.start();
            started = 4;
            if (mLiveSolution != null) {
                mLiveSolution.start();
            }
            mRecording = true;
            mPaused = false;
            mStartWaitTime = System.currentTimeMillis() - mStartTime;
        } catch (RuntimeException e) {
            // Only RuntimeException is caught. OnStartFailed is called before the error is
            // rethrown as KsyRecordException with the same message, and mRecording stays false.
            if (started >= 4) {
                mAudioEncoder.stop();
            }
            if (started >= 3 && mPCMEncoder != null) {
                mPCMEncoder.stop();
            }
            if (started >= 2) {
                if (mCameraEncoder != null) {
                    mCameraEncoder.setEncoder(null);
                }
                mVideoEncoder.stop();
            }
            if (started >= 1) {
                mVideoRecorder.stop();
            }
            if (mStartListener != null) {
                mStartListener.OnStartFailed();
            }
            throw new KsyRecordException(e.getMessage());
        }
        // Runs outside the try, so it is reached only on success. It reports the config's video
        // width and height.
        if (mStartListener != null) {
            StartListener.StartCompleteParam param = new StartListener.StartCompleteParam();
            param.width = mConfig.getVideoWidth();
            param.height = mConfig.getVideoHeight();
            mStartListener.OnStartComplete(param);
        }
    }

    /**
     * Does nothing unless recording. The camera encoder is detached before the video encoder
     * stops, and the recorder stops last, after every source. The file is not spliced here;
     * genVidFile does that.
     */
    public void stopRecord() {
        if (!mRecording) {
            return;
        }
        mRecording = false;
        mPaused = false;
        if (mCameraEncoder != null) {
            mCameraEncoder.setEncoder(null);
        }
        if (mVideoEncoder != null) {
            mVideoEncoder.stop();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.stop();
        }
        if (mPCMEncoder != null) {
            mPCMEncoder.stop();
        }
        if (mLiveSolution != null) {
            mLiveSolution.stop();
        }
        mVideoRecorder.stop();
    }

    /**
     * Ends the current section; resumeRecord starts the next one.
     */
    public void pauseRecord() {
        // Ignored unless recording and not already paused. The encoders are suspended before the
        // recorder, and resumeRecord reverses this by letting the recorder proceed first.
        if (!mRecording || mPaused) {
            return;
        }
        mPaused = true;
        if (mVideoEncoder != null) {
            mVideoEncoder.suspend();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.suspend();
        }
        if (mPCMEncoder != null) {
            mPCMEncoder.suspend();
        }
        mVideoRecorder.suspend();
    }

    public void resumeRecord() {
        if (!mRecording || !mPaused) {
            return;
        }
        mPaused = false;
        mVideoRecorder.proceed();
        if (mVideoEncoder != null) {
            mVideoEncoder.proceed();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.proceed();
        }
        if (mPCMEncoder != null) {
            mPCMEncoder.proceed();
        }
    }

    /**
     * Same as pauseRecord.
     */
    public void pauseRecordVid() {
        pauseRecord();
    }

    /**
     * Same as resumeRecord.
     */
    public void resumeRecordVid() {
        resumeRecord();
    }

    /**
     * Splices the recorded sections into the final file; the OnVideoListener is told.
     */
    public void genVidFile() {
        mVideoRecorder.genFile();
    }

    /**
     * Stays true while paused, unlike isRecording.
     */
    public boolean isWorking() {
        return mRecording;
    }

    public boolean isRecording() {
        return mRecording && !mPaused;
    }

    public boolean isPaused() {
        return mPaused;
    }

    /**
     * Stops recording, closes the camera and releases the encoder. Clearing mCameraTexture means a
     * later startPreview cannot open the camera until a new camera encoder supplies a texture.
     */
    public void release() {
        stopRecord();
        stopCameraPreview();
        if (mCameraEncoder != null) {
            mCameraEncoder.release();
            mCameraEncoder = null;
        }
        mCameraTexture = null;
    }

    // ---- video chat (match) ----

    public void setLiveSolution(CommonIMLive liveSolution) {
        // When set, it is started as the last step of startRecord and stopped in stopRecord.
        mLiveSolution = liveSolution;
    }

    public void videoForLandscape(boolean landscape) {
        mVideoForLandscape = landscape;
    }

    /**
     * Where the small (own) picture sits over the remote one: left, top, width, and the edges
     * they are measured from.
     */
    public void setSmallViewPositionAndSize(float x, float y, float width, boolean alignLeft,
                                            boolean alignTop) {
        mSmallView[0] = x;
        mSmallView[1] = y;
        mSmallView[2] = width;
        mSmallViewAlignLeft = alignLeft;
        mSmallViewAlignTop = alignTop;
    }

    public void setMatchFrameLin() {
        mMatchFrameLine = true;
    }

    public void switchRemoteView(boolean show) {
        mShowRemoteView = show;
    }
}
