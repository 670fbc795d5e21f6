/*
 * Cuts a section of a source MP4, with an optional separate audio path, re-renders its frames
 * through GLRenderer with particles, chartlet bitmaps and play-mode timing, and encodes the result
 * into a ShortVideoRecorder. setUpEncoder builds the chain in order: the AVC encoder's surface
 * feeds SurfaceWrapper, the renderer draws into that wrapper, encoder output goes to the recorder,
 * and Mp4InputProcessor is seeked and started last. Play mode 20 adds offscreen snapshots and an
 * AAC encoder. Progress reaching its total finishes through stopVideoClient(true), an error
 * through stopVideoClient(false).
 */
package com.ralviria.recordlib.service.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.uiparticle.ParticleSystem;
import com.cmcm.uiparticle.ParticleSystemManager;
import com.cmcm.uiparticle.model.Particle;
import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.model.base.WrapBitmap;
import com.ralviria.recordlib.service.model.frame.EncodedFrame;
import com.ralviria.recordlib.service.model.frame.PCMFrame;
import com.ralviria.recordlib.service.model.frame.PCMStandardFrame;
import com.ralviria.recordlib.service.model.processor.GLRenderer;
import com.ralviria.recordlib.service.model.processor.GenerateScreenShots;
import com.ralviria.recordlib.service.model.processor.MediaCodecAACEncoder2;
import com.ralviria.recordlib.service.model.processor.MediaCodecMp3Encoder;
import com.ralviria.recordlib.service.model.processor.MediaCodecShortVideoSurfaceAVCEncoder;
import com.ralviria.recordlib.service.model.processor.Mp4InputProcessor;
import com.ralviria.recordlib.service.model.processor.OffscreenSnapShotter;
import com.ralviria.recordlib.service.model.processor.OffscreenSnapShotterPlayMode;
import com.ralviria.recordlib.service.model.processor.ParticleRenderImpl;
import com.ralviria.recordlib.service.model.processor.SurfaceWrapper;
import com.ralviria.recordlib.service.util.BaseMediaHelper;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.ralviria.recordlib.service.util.MediaFormatHelper;
import com.ralviria.recordlib.service.util.MediaRecHelper;
import com.ralviria.recordlib.service.util.PCMResampler;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ShortVideoGenerateClient {
    /**
     * Wall-clock milliseconds when setUpEncoder last began. It is static, so all instances share
     * it, and it is only read to measure elapsed generation time.
     */
    public static long startTime;
    private final int CLOSE_VIDEO_RES_MSG = 1;
    private final int REMOVE_SCREEN_SHOTS_MSG = 2;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mVideoRotation = 0;
    private int mPlayMode = 0;
    private String mInVideoPath = "";
    private String mInAudioPath = "";
    private ParticleRenderImpl mParticleRender;
    private PCMResampler pcmResampler;
    private KsyRecordClientConfig mClientConfig;
    private MediaCodecMp3Encoder mediaCodecMp3Encoder;
    private ShortVideoRecorder mShortVideoRecorder = null;
    private SurfaceWrapper mSurfaceWrapper = new SurfaceWrapper();
    private MediaCodecShortVideoSurfaceAVCEncoder mVideoEncoder;
    private Mp4InputProcessor mCutProcessor = null;
    private GLRenderer mCutglRenderer = null;
    private MediaCodecAACEncoder2 mAACEncoder = null;
    private OffscreenSnapShotterPlayMode mSnapshotter = null;
    private int mSnapShotCount;
    /**
     * Paths of saved snapshot JPEGs and their flipped bitmaps, appended together so index i in one
     * matches index i in the other. Nothing in this class clears them.
     */
    private List<String> mPathList = new ArrayList<>();
    private List<Bitmap> mBitMapList = new ArrayList<>();
    private OnSnapshotListener onSnapshotListener;
    private BaseMediaHelper mBaseMediaRecHelper;
    private Context mContext;
    /**
     * Bound to the looper of the constructing thread, so messages run there. Code 1 closes the
     * encoders and recorder as a success, and code 2 detaches the snapshotter.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case CLOSE_VIDEO_RES_MSG:
                    stopEncoderAndRecorder(true);
                    break;
                case REMOVE_SCREEN_SHOTS_MSG:
                    removeListener();
                    break;
            }
        }
    };
    private boolean isPlayEnd = false;

    /**
     * Leaves width, height and rotation at 0, so the renderer built later gets a 0x0 source size.
     * The recorder receives the context field before anything assigns it.
     */
    public ShortVideoGenerateClient(int playMode, int recWidth, int recHeight) {
        mPlayMode = playMode;
        mShortVideoRecorder = new ShortVideoRecorder(mContext, recWidth, recHeight, false);
    }

    /**
     * Same as the full constructor with rotation 0.
     */
    public ShortVideoGenerateClient(Context context, int width, int height, int playMode, int recWidth, int recHeight) {
        this(context, width, height, 0, playMode, recWidth, recHeight);
    }

    /**
     * Width, height and rotation describe the source video for the renderer, while recWidth and
     * recHeight go to the recorder.
     */
    public ShortVideoGenerateClient(Context context, int width, int height, int rotation, int playMode, int recWidth, int recHeight) {
        mContext = context;
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoRotation = rotation;
        mPlayMode = playMode;
        mShortVideoRecorder = new ShortVideoRecorder(mContext, recWidth, recHeight, false);
    }

    public void setOnSnapshotListener(OnSnapshotListener onSnapshotListener) {
        this.onSnapshotListener = onSnapshotListener;
    }

    public void setInPath(String mInVideoPath, String mInAudioPath) {
        this.mInVideoPath = mInVideoPath;
        this.mInAudioPath = mInAudioPath;
    }

    public void setConfig(KsyRecordClientConfig mClientConfig) {
        this.mClientConfig = mClientConfig;
    }

    public MediaRecHelper getMediaRecHelper() {
        return mShortVideoRecorder.getMediaRecHelper();
    }

    public ShortVideoRecorder getShortVideoRecorder() {
        return mShortVideoRecorder;
    }

    /**
     * Must run after setConfig and setInPath, since it reads mClientConfig and the input paths
     * directly. startTimeMs and endTimeMs bound the section passed to seek. listener may be null,
     * in which case processor errors go to the recorder's video listener instead.
     */
    public void setUpEncoder(long startTimeMs, long endTimeMs, final Processor.InfoListener listener, BaseMediaHelper baseMediaHelper) {
        KewlLiveLogger.log("setUpEncoder start");
        startTime = System.currentTimeMillis();
        mCutProcessor = new Mp4InputProcessor();
        // for Video Encoder
        mVideoEncoder = new MediaCodecShortVideoSurfaceAVCEncoder(mClientConfig.getVideoWidth(), mClientConfig.getVideoHeight(), mClientConfig.getVideoFrameRate(), mClientConfig.getVideoKeyframeInterval(), mClientConfig.getVideoBitRate(), mCutProcessor);
        // Encoder events are ignored; only the processor's listener set below drives completion
        // and error handling.
        mVideoEncoder.setInfoListener(new Processor.InfoListener() {
            @Override
            public void onProcessorReady() {

            }

            @Override
            public void onProcessorDestroyed() {

            }

            @Override
            public void onProcessorError(int code, String msg) {

            }

            @Override
            public void onProgress(long current, long total) {

            }

            @Override
            public void onProcessorQosStats(Processor.QosStats stats) {

            }
        });
        mVideoEncoder.start();

        // The surface is read only after start, and the wrapper becomes the target the renderer
        // draws into.
        mSurfaceWrapper.surfaceReady(mVideoEncoder.getSurface(), mVideoEncoder.getWidth(), mVideoEncoder.getHeight());

        mCutProcessor.setVideoEncoder(mVideoEncoder);
        mCutProcessor.setPlayMode(mPlayMode);
        mCutProcessor.setLoop(false);
        // Takes the source width, height and rotation from the constructor, not the output size
        // from the config.
        mCutglRenderer = new GLRenderer(mVideoWidth, mVideoHeight, mVideoRotation);

        mParticleRender = new ParticleRenderImpl("tag_gen_file");
        mCutglRenderer.setParticleRenderListener(mParticleRender);

        // 给 glRenderer 设置 frameRender 使其与 Surface 建立关联
        mCutglRenderer.addFrameListener(mSurfaceWrapper);

        // hide all particles currently alive before generating
        ParticleSystemManager manager = ParticleSystemManager.getInstance();
        // Each particle list is locked while its particles are marked invisible. Null or empty
        // lists are skipped before any locking.
        if (manager.systemGroups.size() != 0) {
            for (Vector<ParticleSystem> systemVector : manager.systemGroups) {
                for (int l = 0; l < systemVector.size(); l++) {
                    ParticleSystem system = systemVector.get(l);
                    if (system.allParticles == null || system.allParticles.size() == 0) {
                        continue;
                    }
                    synchronized (system.allParticles) {
                        for (Particle particle : system.allParticles) {
                            particle.visible = false;
                        }
                    }
                }
            }
        }

        // Drives particle animation from frame timestamps. In video play mode 2 the time is
        // mirrored against the duration and the flag is true: duration 10000 and timestamp 3000000
        // give 10000 - 3000 = 7000. Otherwise the time is timestamp / 1000, which here is 3000,
        // and the flag is false.
        mCutglRenderer.setFrameTimestampCallback(new GLRenderer.FrameTimestampCallback() {
            @Override
            public void onFrameDispatch(long timestamp, long duration) {
                boolean boo;
                long time;
                if (mBaseMediaRecHelper.getMediaPlayerController().mVideoPlayMode == 2) {
                    time = (duration - timestamp / 1000);
                    boo = true;
                } else {
                    time = timestamp / 1000;
                    boo = false;
                }
                ParticleSystemManager.getInstance().sendUpdate(time, boo);
            }
        });
        mCutglRenderer.start();

        // Only a MediaEditHelper supplies chartlet bitmaps; any other helper, or null, adds none.
        if (baseMediaHelper != null && baseMediaHelper instanceof MediaEditHelper) {
            addChartlets((MediaEditHelper) baseMediaHelper);
        }
        mCutProcessor.setDataSource(mInVideoPath, mInAudioPath);

        mCutProcessor.setSurfaceProcessor(mCutglRenderer);

        // Without a helper, a new MediaRecHelper supplies paths and the record config. With one,
        // its play-mode timing is first copied into the processor's player controller.
        if (baseMediaHelper == null) {
            mBaseMediaRecHelper = new MediaRecHelper(mContext);
        } else {
            mBaseMediaRecHelper = baseMediaHelper;
            setVideoMode(baseMediaHelper);
        }
        mBaseMediaRecHelper.setRecordConfig(mClientConfig);
        // Encoded video goes straight to the recorder, which also receives audio through
        // writeEncodecData or writerWavFile.
        mVideoEncoder.addFrameListener(mShortVideoRecorder);
        mCutProcessor.setShortVideoGenerateClient(this);
        new StringBuilder("mBaseMediaRecHelper--").append(mBaseMediaRecHelper.getMediaPlayerController().mVideoPlayMode);
        if (mBaseMediaRecHelper != null && mBaseMediaRecHelper instanceof MediaEditHelper) {
            mCutProcessor.setMediaEditHelper((MediaEditHelper) mBaseMediaRecHelper);
        }
        mShortVideoRecorder.setConfig(mClientConfig);
        mShortVideoRecorder.setInfoListener(new Processor.InfoListener() {
            @Override
            public void onProcessorReady() {

            }

            @Override
            public void onProcessorDestroyed() {

            }

            @Override
            public void onProcessorError(int code, String msg) {

            }

            @Override
            public void onProgress(long current, long total) {

            }

            @Override
            public void onProcessorQosStats(Processor.QosStats stats) {

            }
        });
        // The recorder is started before the processor, which is started last of all.
        mShortVideoRecorder.start();

        // 核心要点 通过seek 设置此 mp4 的帧的位置，
        mCutProcessor.seek(startTimeMs, endTimeMs, false);

        // 给mCutProcessor 设置 infoListener
        mCutProcessor.setInfoListener(new Processor.InfoListener() {
            @Override
            public void onProcessorReady() {
                if (listener != null) {
                    listener.onProcessorReady();
                }
            }

            @Override
            public void onProcessorDestroyed() {
                if (listener != null) {
                    listener.onProcessorDestroyed();
                }
            }

            @Override
            public void onProcessorError(final int errorCode, final String errorMsg) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopVideoClient(false);
                    }
                });
                if (listener != null) {
                    listener.onProcessorError(errorCode, errorMsg);
                } else {
                    if (mShortVideoRecorder.getOnVideoListener() != null) {
                        mShortVideoRecorder.getOnVideoListener().onEncoderError(ShortVideoRecorder.RecorderError.MEDIA_PLAY_ERROR, "播放器异常:" + errorMsg);
                    }
                }
                new StringBuilder("onProcessorError errorCode = ").append(errorCode).append(" errorMsg = ").append(errorMsg);
            }

            @Override
            public void onProgress(long current, long total) {
                if (listener != null) {
                    listener.onProgress(current, total);
                }
                // current == total is the only success trigger in this class apart from handler
                // message 1; it finishes the file through stopVideoClient(true).
                if (current == total) {
                    new StringBuilder(" generate waste time  ===  ").append(System.currentTimeMillis() - startTime);
                    stopVideoClient(true);
                }
            }

            @Override
            public void onProcessorQosStats(Processor.QosStats stats) {
                if (listener != null) {
                    listener.onProcessorQosStats(stats);
                }
            }
        });

        // Snapshots are a third of the configured output size in each dimension with integer
        // division, so 720x1280 gives 240x426.
        if (mPlayMode == 20) {
            // start shot
            mSnapshotter = new OffscreenSnapShotterPlayMode(mCutglRenderer, mBaseMediaRecHelper.getRecordConfig().getVideoWidth() / 3, mBaseMediaRecHelper.getRecordConfig().getVideoHeight() / 3, 300, new OffscreenSnapShotter.SnapshotDelegate() {
                @Override
                public void snapShotTaken(Bitmap bitmap, long use_silence) {
                    // Once six snapshots have been counted, the next callback hands both lists to
                    // the listener and posts removal of the snapshotter. Until that removal runs,
                    // further frames reach this branch again. A snapshot whose file cannot be
                    // opened still counts, so the lists can hold fewer than six entries.
                    if (mSnapShotCount >= 6) {
                        if (onSnapshotListener != null) {
                            onSnapshotListener.onSnapshot(mPathList, mBitMapList);
                        }
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeListener();
                            }
                        });
                        return;
                    }
                    mSnapShotCount++;
                    new StringBuilder(" 999999  == ").append(System.currentTimeMillis() - GenerateScreenShots.startTime);
                    // the offscreen snapshot is upside down, flip it vertically
                    matrix.reset();
                    matrix.preScale(1, -1);
                    Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    String path = null;
                    if (mBaseMediaRecHelper != null) {
                        path = mBaseMediaRecHelper.genCoverPath(mBaseMediaRecHelper.genFileName());
                    }
                    new StringBuilder(" 1000000  == ").append(System.currentTimeMillis() - GenerateScreenShots.startTime);
                    new StringBuilder(" bmp = ").append(bmp);
                    FileOutputStream fout = null;
                    try {
                        fout = new FileOutputStream(path);
                        // Saved at JPEG quality 60. The path becomes the helper's cover path and
                        // joins the lists only after compress returns, so the last snapshot
                        // written successfully ends up as the cover.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 60, fout);
                        mBaseMediaRecHelper.setCoverPath(path);
                        new StringBuilder("snapShotTaken ").append(path).append(" onSnapshotListener = ").append(onSnapshotListener);
                        mPathList.add(path);
                        mBitMapList.add(bmp);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fout != null) {
                                fout.flush();
                                fout.close();
                            }
                            Bitmap.createBitmap(bmp);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    new StringBuilder(" bitmapSize=").append(bmp.getWidth()).append("x").append(bmp.getHeight());
                }

                @Override
                public boolean shouldTakeSnapshot(long pts) {
                    return true;
                }

                // One matrix shared by every callback of this delegate, reset before each use.
                Matrix matrix = new Matrix();
            });
            mCutglRenderer.addFrameListener(mSnapshotter);
            mSnapshotter.start();
        }

        // The AAC encoder exists only in play mode 20. In other modes stopEncoderAndRecorder finds
        // it null and skips it.
        if (mPlayMode == 20) {
            mAACEncoder = new MediaCodecAACEncoder2(mClientConfig.getAudioSampleRate(), mClientConfig.getAudioChannel(), mClientConfig.getAudioBitRate(), mCutProcessor);
            mCutProcessor.setMediaCodecAACEncoder2(mAACEncoder);
            mAACEncoder.start();
        }
        // Started last, after every sink and listener is attached.
        mCutProcessor.start();
    }

    /**
     * Synchronized on the same monitor as stopVideoClient. The frame listener is removed even if
     * the snapshotter is already null, and nothing happens once the renderer is gone.
     */
    private synchronized void removeListener() {
        if (mCutglRenderer != null) {
            mCutglRenderer.removeFrameListener(mSnapshotter);
            if (mSnapshotter != null) {
                mSnapshotter.stop();
                mSnapshotter = null;
            }
        }
    }

    /**
     * Copies the play mode, effect and reverse time ranges and repeat count from the helper's
     * player controller, so the processor plays back with the same timing settings.
     */
    private void setVideoMode(BaseMediaHelper baseMediaHelper) {
        mCutProcessor.mPlayerController.mVideoPlayMode = baseMediaHelper.getMediaPlayerController().mVideoPlayMode;
        mCutProcessor.mPlayerController.setEffectPlayTime(baseMediaHelper.getMediaPlayerController().getEffectPlayStartTime(), baseMediaHelper.getMediaPlayerController().getEffectPlayEndTime());
        mCutProcessor.mPlayerController.setReversePlayTime(baseMediaHelper.getMediaPlayerController().getReversePlayStartTime(), baseMediaHelper.getMediaPlayerController().getReversePlayEndTime());
        mCutProcessor.mPlayerController.mRepeatCount = baseMediaHelper.getMediaPlayerController().mRepeatCount;
    }

    /**
     * Each chartlet's location is made relative to the preview video rect, sized by its bitmap,
     * mapped to surface coordinates and added with its index as key. For a location of (150, 300),
     * a rect origin of (50, 100) and a 200x80 bitmap, the rect before mapping is (100, 200, 300,
     * 280).
     */
    private void addChartlets(MediaEditHelper baseMediaHelper) {
        for (int i = 0; i < baseMediaHelper.getChartletBitmap().size(); i++) {
            WrapBitmap wmb = baseMediaHelper.getChartletBitmap().get(i);
            int w = baseMediaHelper.getPreVideoWidth();
            int h = baseMediaHelper.getPreVideoHeight();
            Rect loc = wmb.getLoc();
            new StringBuilder("addChartlets l ").append(baseMediaHelper.getPreVideoRect().left).append("  t ").append(baseMediaHelper.getPreVideoRect().top);
            int l = loc.left - baseMediaHelper.getPreVideoRect().left;
            int t = loc.top - baseMediaHelper.getPreVideoRect().top;
            int r = l + wmb.getBitmap().getWidth();
            int b = t + wmb.getBitmap().getHeight();
            RectF r1 = new RectF(l, t, r, b);
            mCutglRenderer.mapSurfaceRect(w, h, r1);
            // The float edges of r1 are truncated toward zero when building the Rect.
            mCutglRenderer.addBitmap(String.valueOf(i), wmb.getBitmap(), new Rect((int) r1.left, (int) r1.top, (int) r1.right, (int) r1.bottom), i, false, false);
            new StringBuilder("   loc:").append(loc.toString()).append("   left:").append(l).append("   top:").append(t).append("   surfaceWidth:").append(w).append("   surfaceHeight:").append(h).append("   r:").append(r1.toString()).append("   bitmapWidth:").append(wmb.getBitmap().getWidth()).append("   r.width:").append(r1.width());
        }
    }

    /**
     * Forwards an already encoded frame to the recorder unchanged.
     */
    public void writeEncodecData(Frame frame) {
        mShortVideoRecorder.onNewFrame(frame);
    }

    public Mp4InputProcessor getmCutProcessor() {
        return mCutProcessor;
    }

    /**
     * Stops producers before consumers: snapshotter, processor and renderer first, then encoders
     * and recorder. Each stopped field is set to null so a later call skips it. The recorder field
     * is kept, so every call reaches its stop and then genFile or cancel.
     */
    public synchronized void stopVideoClient(boolean isSuccessRec) {
        if (mSnapshotter != null) {
            mSnapshotter.stop();
            mSnapshotter = null;
        }
        if (mCutProcessor != null) {
            mCutProcessor.stop();
            mCutProcessor = null;
        }
        if (mCutglRenderer != null) {
            mCutglRenderer.stop();
            mCutglRenderer = null;
        }
        stopEncoderAndRecorder(isSuccessRec);
    }

    /**
     * The encoders stop before the recorder. isSuccessRec then decides whether the stopped
     * recorder runs genFile or cancel.
     */
    private void stopEncoderAndRecorder(boolean isSuccessRec) {
        new StringBuilder("stopEncoderAndRecorder  succ ").append(Log.getStackTraceString(new Throwable()));
        if (mVideoEncoder != null) {
            mVideoEncoder.stop();
            mVideoEncoder = null;
        }
        if (mAACEncoder != null) {
            mAACEncoder.stop();
            mAACEncoder = null;
        }
        if (mShortVideoRecorder != null) {
            mShortVideoRecorder.stop();
            if (isSuccessRec) {
                mShortVideoRecorder.genFile();
            } else {
                mShortVideoRecorder.cancel();
            }
        }
    }

    public void writerWavFile(EncodedFrame audioFrame) {
        MediaFormat mediaFormat = audioFrame.format();
        // Encoding defaults to 16-bit PCM when the format lacks pcm-encoding, while sample rate
        // and channel count are read without defaults.
        int pcmEncoding = MediaFormatHelper.getInteger(mediaFormat, "pcm-encoding", AudioFormat.ENCODING_PCM_16BIT);
        int sampleRate = MediaFormatHelper.getInteger(mediaFormat, "sample-rate");
        int nChannelCount = MediaFormatHelper.getInteger(mediaFormat, "channel-count");
        // The resampler is built lazily from the first frame's format and reused while it exists,
        // so a format change mid-stream is not picked up. Its output frames go to the recorder.
        if (pcmResampler == null) {
            pcmResampler = PCMResampler.createInstance(mediaFormat, new PCMResampler.OutputCallback() {
                @Override
                public void onNewFrameProduced(PCMStandardFrame frame) {
                    new StringBuilder("PCMResampler Audio frame.data().length= ").append(frame.data().length);
                    mShortVideoRecorder.onNewFrame(frame);
                }
            });
        }

        new StringBuilder(" feed resample frame.data().length= ").append(audioFrame.data().length);
        // The frame is copied into a PCMFrame tagged with the parsed channel count, rate and
        // encoding before it is fed.
        PCMFrame pcmFrame = new PCMFrame();
        pcmFrame.copy(audioFrame);
        pcmFrame.channelCount(nChannelCount);
        pcmFrame.sampleRate(sampleRate);
        pcmFrame.encoding(pcmEncoding);
        pcmResampler.feed(pcmFrame);
        // At end of stream the buffered samples are flushed and the resampler dropped, so the next
        // stream builds a new one from its own format.
        if (audioFrame.isEOS()) {
            pcmResampler.flush();
            pcmResampler = null;
        }

    }

    /**
     * Passes true to the recorder's cancel, unlike the no-argument cancel used when generation
     * fails.
     */
    public void cancelUpload() {
        mShortVideoRecorder.cancel(true);
    }

    /**
     * Releases the particle renderer created in setUpEncoder and clears the field, so a second
     * call does nothing.
     */
    public void releaseParticleRender() {
        if (mParticleRender != null) {
            mParticleRender.release();
            mParticleRender = null;
        }
    }

    /**
     * Receives the snapshot path and bitmap lists once six snapshots are counted. The lists passed
     * are the client's own fields, not copies.
     */
    public interface OnSnapshotListener {
        void onSnapshot(List<String> pathList, List<Bitmap> bitMapList);
    }
}
