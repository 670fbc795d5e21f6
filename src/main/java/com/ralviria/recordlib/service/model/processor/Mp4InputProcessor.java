/*
 * Plays an MP4 source, with an optional separate WAV track, by running a video-read thread and an
 * audio-read thread. Each thread pulls MediaExtractor samples (or WAV blocks) into decoders, an
 * AudioTrack, an AAC encoder or the generate client, depending on the player type. Caller requests
 * (seek, drag, reverse, effect play, pause) only set skip ranges and flags on the shared
 * MediaPlayerController and wake the paused threads; each thread re-positions itself on its next
 * pass. Audio and video stay in step through accumulated play durations and the mAudioHaveSkiped /
 * mVideoHaveSkiped pair, which records which side has seeked first. setDataSource and, when the
 * file has video, setSurfaceProcessor must be called before onStart, because the video decoder
 * takes its surface from the renderer.
 */
package com.ralviria.recordlib.service.model.processor;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.cm.common.runtime.ApplicationDelegate;
import com.ralviria.recordlib.service.core.ShortVideoGenerateClient;
import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.SoundEffectSec;
import com.ralviria.recordlib.service.model.frame.EncodedFrame;
import com.ralviria.recordlib.service.model.frame.PCMStandardFrame;
import com.ralviria.recordlib.service.model.wav.WavFileReader;
import com.ralviria.recordlib.service.util.LogHelper;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.ralviria.recordlib.service.util.MediaFormatHelper;
import com.ralviria.recordlib.service.util.MediaInfoParser;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements Frame.Dropping so that both decoders can call back into shouldDropFrame; processAudio
 * and processVideo register this instance through setFrameDropping.
 */
public class Mp4InputProcessor extends BaseProcessor implements Frame.Dropping {
    public static final String TAG = "Mp4InputProcessor111";
    /**
     * Error codes passed to onProcessorError: -2 when onStart is called while already working, -1
     * when source setup inside onStart throws, -3 and -4 for video and audio processing failures.
     */
    public static final int ERROR_ISWORKING = -2;
    public static final int ERROR_SET_DATASOURCE = -1;
    public static final int ERROR_PROCESS_VIDEO = -3;
    public static final int ERROR_PROCESS_AUDIO = -4;
    /**
     * Message codes posted to mHandler; each stream posts its own code once its thread or encoder
     * has finished.
     */
    public static final int MSG_WHAT_VIDEO_STOP = 1;
    public static final int MSG_WHAT_AUDIO_STOP = 2;
    /**
     * muxAudioData mixes sound effects only into PCM blocks of exactly this many bytes. A 16-bit
     * WAV read in blocks of 1024 samples gives 2 * 1024 = 2048 bytes and is mixed; an 8-bit WAV
     * gives 1024-byte blocks, which pass through unmixed.
     */
    public static final int AUDIO_SIMPLE_SIZE = 2048;

    /**
     * Video and audio use separate extractors on the same mediaPath, so each thread can seek and
     * advance on its own; the release methods set them to null, and the process methods create
     * them again when null.
     */
    private MediaExtractor mVideoExtractor;
    private MediaExtractor mAudioExtractor;
    private String mediaPath;
    private String mAudioPath;
    private GLRenderer mGlRendler;
    public MediaPlayerController mPlayerController = null;
    private MediaCodecSurfaceAVCDecoder mVideoDecoder;
    private MediaCodecAACDecoder mAudioDecoder;
    private MediaInfoParser mInfoParser;
    /**
     * Counts frames submitted to the video decoder; checkWhetherSeekForReverse resets it to 0 when
     * reverse play positions itself at the end of the clip.
     */
    public int mVideoFrameCount = 0;
    private Thread mVideoProcessThread;
    private Thread mAudioProcessThread;
    private AudioTrack mAudioTrack;
    /**
     * Set only on the main-looper handler; playFinish runs when the second of the two becomes
     * true. onStart sets the audio one directly when no audio is processed.
     */
    private volatile boolean mIsVideoProcessFinish;
    private volatile boolean mIsAudioProcessFinish;
    /**
     * Timestamps, in nanoseconds (extractor microseconds times 1000), of video frames sent to the
     * decoder that have not yet been rendered. Seeks and drains clear it; the video thread adds to
     * it.
     */
    public LinkedBlockingQueue<Long> mNeedRenderVideoFrame = new LinkedBlockingQueue<>();
    /**
     * Synthetic timestamps that checkNeedRenderFrame gives to re-fed key frames during one drain;
     * it is cleared when the drain ends.
     */
    public LinkedBlockingQueue<Long> mForceRefreshVideoFrame = new LinkedBlockingQueue<>();
    /**
     * Loop-exit flags for the audio and video read threads; decoder end callbacks and
     * end-of-stream handling set them.
     */
    boolean mProcessAudioFinish = false;
    boolean mProcessVideoFinish = false;
    /**
     * Set by playVideoSync when the last frame of a non-looping play has been rendered; the
     * post-read wait loop in processVideo exits on it. seekVideoTo clears it.
     */
    private volatile boolean isRenderEnd;
    /**
     * Set by openNewAudio; the WAV read loop exits on it, and its finally block restarts WAV
     * processing on the new path.
     */
    boolean mReplacingAudio = false;
    /**
     * Stays true until the video encoder emits its end-of-stream frame; feedEOSVideoData keeps
     * resending EOS while it holds.
     */
    AtomicBoolean isout = new AtomicBoolean(true);
    /**
     * Shared by both read threads to decide whether reaching the end of the range restarts play;
     * releaseVideoResource clears it, so after video resources are released the audio side ends
     * instead of looping.
     */
    private volatile boolean isLoop = true;
    /**
     * Wall-clock time in nanoseconds (SystemClock.elapsedRealtimeNanos) of the last frame paced by
     * playVideoSync. 0 means no reference, so the next frame is not delayed; seeks reset it.
     */
    private volatile long mVideoLastTimestamp;
    /**
     * Presentation timestamps of the last video frame rendered and the last audio frame counted,
     * in the same nanosecond units as Frame timestamps; the differences feed the two play
     * durations below.
     */
    private volatile long mVideoLastFramePts;
    private volatile long mAudioLastFramePts;
    /**
     * Running sums of timestamp deltas for video and audio. playVideoSync holds video back while
     * the video sum exceeds the audio sum, and shouldDropFrame wakes video when audio pulls ahead.
     */
    private volatile long mVideoPlayDuration;
    private volatile long mAudioPlayDuration;
    /**
     * Guards start-up state between callers.
     */
    private Object mStartIngLock = new Object();
    private MediaCodecShortVideoSurfaceAVCEncoder mVideoEncoder;
    private boolean mVideoThreadStarting = false;
    private boolean mAudioThreadStarting = false;
    private MediaCodecAACEncoder2 mAACEncoder = null;
    /**
     * Turned true once a stream has read data at least once. A false value when the thread ends
     * leads to the "init error" or "decoder error" report, and playFinish reports a duration of
     * one less when both are true and the stop came from outside.
     */
    private boolean mVideoFinishSucc = false;
    private boolean mAudioFinishSucc = false;
    private ShortVideoGenerateClient mClient;
    private long mStartTime = 0;
    /**
     * Seek handshake pair, written under mSeekLock. The side that seeks first sets its own flag;
     * the other side, seeing that flag, seeks and clears it instead of setting its own. While set,
     * the flag means "this side has moved to the new position and the other has not yet".
     */
    private volatile boolean mVideoHaveSkiped = false;
    private volatile boolean mAudioHaveSkiped = false;

    /**
     * Runs on the main looper, so both finish flags are written on one thread and playFinish is
     * triggered only once both streams have reported.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_VIDEO_STOP:
                    new StringBuilder(" finishFlag Video waste= ").append(System.currentTimeMillis() - mStartTime);
                    mIsVideoProcessFinish = true;
                    if (mIsAudioProcessFinish && mIsVideoProcessFinish) {
                        playFinish();
                    }
                    break;
                case MSG_WHAT_AUDIO_STOP:
                    new StringBuilder(" finishFlag Audio waste= ").append(System.currentTimeMillis() - mStartTime);
                    mIsAudioProcessFinish = true;
                    // Stopping and dropping the encoder here means any later feedPcmAudioData call
                    // posts an audio stop directly instead of encoding.
                    if(mAACEncoder != null){
                        mAACEncoder.stop();
                        mAACEncoder = null;
                    }
                    if (mIsAudioProcessFinish && mIsVideoProcessFinish) {
                        playFinish();
                    }
                    break;
            }
        }
    };

    /**
     * Reusable frames for mixing: the source block is copied into mSourceAudioFrame, effects for
     * the same time are read into mEffectAudioFrame, and the mixed result is read back from
     * mEffectAudioFrame.
     */
    private PCMStandardFrame mSourceAudioFrame = new PCMStandardFrame();
    private PCMStandardFrame mEffectAudioFrame = new PCMStandardFrame();
    /**
     * Holds the sound-effect WAV files keyed by start time in nanoseconds; it is kept in sync
     * through mSoundEffectChangedCallback and updateSoundEffects, and released in onStop.
     */
    private AudioFileMixer mAudioFileMixer = new AudioFileMixer();
    private MediaEditHelper mMediaEditHelper;
    /**
     * Last extractor sample time in microseconds. -2 means no sample has been read since
     * construction, and -1 is the extractor's end-of-stream value; checkWhetherSeekForReverse
     * tests both.
     */
    private long mVideoSampleTime = -2;
    private long mFinalKeyFrameTime = 0;
    /**
     * Sample time of the key frame starting the GOP that reverse play is decoding. -1 (set by
     * beginReversePlay) means reverse play still has to find the last GOP, and 0 means the first
     * GOP of the file has been reached.
     */
    private long mCurrentGopKeyFrameTime = -1;
    private boolean mKeyFrame = false;
    /**
     * Key frame time of the GOP decoded before the current one in reverse play; -1 until the first
     * backward step.
     */
    private long mLastKeyFrameTime = -1;
    /**
     * Last key-frame Frame sent to the decoder; checkNeedRenderFrame re-sends it with synthetic
     * timestamps, so a key frame must have been read before any drain.
     */
    private Frame mLastGopKeyFrame = null;
    /**
     * Keeps the mixer in step with edits: effect start times arrive in milliseconds and are stored
     * in nanoseconds, so an effect at 1500 ms is added at 1,500,000,000.
     */
    private MediaEditHelper.OnSoundEffectsChangedCallback mSoundEffectChangedCallback =
            new MediaEditHelper.OnSoundEffectsChangedCallback() {
                @Override
                public void onSoundEffectChanged(boolean added, SoundEffectSec changedSoundEffect, ArrayList<SoundEffectSec> currentList) {
                    if (added) {
                        mAudioFileMixer.addFile(changedSoundEffect.wavLocalPath, changedSoundEffect.startTsMs * 1000000L);
                    } else {
                        mAudioFileMixer.removeFile(changedSoundEffect.wavLocalPath, changedSoundEffect.startTsMs * 1000000L);
                    }
                }
            };
    /**
     * State for toSpeedVideo: last input and output presentation times in microseconds; dragSeek
     * and effectsPlay zero them so the speed mapping restarts.
     */
    private long mLastAdjustPts;
    private long mLastPts;
    private long mTheta;
    /**
     * State for onFilterFrame: mBeforeEndTime is the last presentation time seen before the first
     * repeat, and mTheta / mThetaCount are toSpeedVideo working values.
     */
    private boolean mJustRepeatData = false;
    private long mThetaCount = 0;
    private long mBeforeEndTime = 0;

    /**
     * Bytes read from the WAV file since the last seek; it is compared with the byte position of
     * the skip end to stop reading at the range end.
     */
    long mHaveReadLength = 0;
    private int mAudioSampleRateInHz;
    private int mAudioChannelCount;
    private int mAudioSampleSize;
    private long mAudioReadPositon;

    /**
     * When an encoder is set, the video thread also stops once the encoder stops working, and
     * feedEOSVideoData pushes an end-of-stream frame into it before the video stop is posted.
     */
    public void setVideoEncoder(MediaCodecShortVideoSurfaceAVCEncoder mVideoEncoder) {
        this.mVideoEncoder = mVideoEncoder;
    }

    /**
     * Registers the listener that forwards every encoded audio frame to the client and posts the
     * audio stop message when the encoder emits its end-of-stream frame. A null encoder throws
     * here.
     */
    public void setMediaCodecAACEncoder2(MediaCodecAACEncoder2 encoder) {
        this.mAACEncoder = encoder;
        mAACEncoder.addFrameListener(new Frame.Listener() {
            @Override
            public final void onNewFrame(Frame frame) {
                if (mClient != null) {
                    mClient.writeEncodecData(frame);
                }
                new StringBuilder(" Audio onNewFrame frame = ").append(frame);
                if (frame instanceof EncodedFrame && ((EncodedFrame) frame).isEOS()) {
                    new StringBuilder("Audio onNewFrame EOS frame = ").append(frame);
                    mHandler.sendEmptyMessage(MSG_WHAT_AUDIO_STOP);
                }
            }
        });
    }

    /**
     * Without an encoder each call posts an audio stop, so passing PCM frames here with no encoder
     * set ends the audio side.
     */
    public void feedPcmAudioData(Frame frame) {
        if (mAACEncoder != null) {
            mAACEncoder.onNewFrame(frame);
        } else {
            mHandler.sendEmptyMessage(MSG_WHAT_AUDIO_STOP);
        }
    }

    public void setShortVideoGenerateClient(ShortVideoGenerateClient client) {
        this.mClient = client;
    }

    public MediaInfoParser getMediaInfoParser() {
        return mInfoParser;
    }

    /**
     * Delegates to the parser, so initDataSource (run in onStart) or a pre-filled parser must come
     * first.
     */
    public long getDurations() {
        return mInfoParser.getDurations();
    }

    /**
     * Reports final progress on a new thread. When the stop was triggered from outside and both
     * streams read data, it reports duration - 1 (for example 14999 of 15000); otherwise it
     * reports the full duration (15000 of 15000). notifyRenderFrameTime never reports a position
     * equal to the duration.
     */
    private void playFinish() {
        new StringBuilder(" finishFlag mInfoListener == ").append(mInfoListener);
        if (mInfoListener != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new StringBuilder(" finishFlag mPlayerController.mOuterTriggerStop = ").append(mPlayerController.mOuterTriggerStop).append(" mAudioFinishSucc= ").append(mAudioFinishSucc).append(" mVideoFinishSucc= ").append(mVideoFinishSucc);
                    if (mPlayerController.mOuterTriggerStop && mAudioFinishSucc && mVideoFinishSucc) {
                        mInfoListener.onProgress(mInfoParser.getDurations() - 1, mInfoParser.getDurations());
                    } else {
                        mInfoListener.onProgress(mInfoParser.getDurations(), mInfoParser.getDurations());
                    }
                }
            }).start();
        }
    }

    /**
     * Creates its own parser, so onStart parses mediaPath on first use.
     */
    public Mp4InputProcessor() {
        super(5);
        mPlayerController = new MediaPlayerController();
        mInfoParser = new MediaInfoParser();
    }

    /**
     * Reuses a parser that may already hold the source formats; onStart then skips initDataSource
     * because getAudioFormat is not null.
     */
    public Mp4InputProcessor(MediaInfoParser infoParser) {
        super(5);
        mPlayerController = new MediaPlayerController();
        this.mInfoParser = infoParser;
    }

    /**
     * The player type decides the audio outputs: type 2 creates an AudioTrack, types with bit 4
     * set bypass the AudioTrack, types 12, 64 and 132 process no audio, and 20, 36, 68 and 12 have
     * their own branches in the threads.
     */
    public void setPlayMode(int playMode) {
        String.format("setPlayMode: = %s", playMode);
        mPlayerController.mPlayerType = playMode;
    }

    /**
     * Moves the sound-effect callback from the old helper to the new one, then rebuilds the
     * mixer's file list from the new helper's current effects.
     */
    public void setMediaEditHelper(MediaEditHelper mediaEditHelper) {
        if (this.mMediaEditHelper != null) {
            this.mMediaEditHelper.removeOnSoundEffectsChangedCallback(mSoundEffectChangedCallback);
        }
        this.mMediaEditHelper = mediaEditHelper;
        if (this.mMediaEditHelper != null) {
            this.mMediaEditHelper.addOnSoundEffectsChangedCallback(mSoundEffectChangedCallback);
            updateSoundEffects();
        }
    }

    /**
     * The processor must be a GLRenderer, since the cast throws for any other SurfaceProcessor;
     * the renderer is also given this instance as its player controller.
     */
    public void setSurfaceProcessor(SurfaceProcessor processor) {
        mGlRendler = ((GLRenderer) processor);
        mGlRendler.setPlayerController(this);
    }

    public void setLoop(boolean isLoop) {
        this.isLoop = isLoop;
    }

    /**
     * Stored only; the paths are read when onStart runs. A non-empty audioPath makes onStart play
     * that WAV file instead of the container's audio.
     */
    public void setDataSource(String path, String audioPath) {
        this.mediaPath = path;
        this.mAudioPath = audioPath;
    }

    /**
     * Accepts only a non-empty path naming an existing regular file longer than 0 bytes; null and
     * "" both return false.
     */
    private boolean checkFileValid(String file) {
        if (TextUtils.isEmpty(file)) {
            return false;
        }
        File mFile = new File(file);
        return mFile.isFile() && mFile.exists() && mFile.length() > 0;
    }

    /**
     * While this flag is set, playVideoSync drops every frame and the video loop discards each
     * read; seekVideoTo and seekVideoToOnlySyncFlushCodec clear it.
     */
    private void resetDataForManual() {
        mPlayerController.mSkipAllCacheTexture = true;
    }

    /**
     * Rejects a second start with ERROR_ISWORKING, then does all source setup on a new thread so
     * the caller never blocks on parsing or codec start.
     */
    @Override
    protected void onStart() {
        new StringBuilder("PlayManager: onStart = ").append(Log.getStackTraceString(new Throwable()));
        if (isWorking()) {
            if (mInfoListener != null) {
                mInfoListener.onProcessorError(ERROR_ISWORKING, "error isWorking ");
            }
            return;
        }
        super.onStart();
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    long time = System.currentTimeMillis();
                    mStartTime = System.currentTimeMillis();
                    LogHelper.d(TAG + "onStart ", " mAudioPath " + mAudioPath);
                    LogHelper.d(TAG + "onStart ", " mediaPath " + mediaPath);
                    // A parser passed to the constructor may already carry formats, in which case
                    // the file is not parsed again.
                    if (mInfoParser.getAudioFormat() == null) {
                        mInfoParser.initDataSource(mediaPath);
                    }
                    // Sync master 2 is chosen when neither the container nor a valid separate file
                    // gives audio; playVideoSync then paces video by the wall clock alone instead
                    // of against audio progress.
                    if (!mInfoParser.hasAudio() && !checkFileValid(mAudioPath)) {
                        mPlayerController.mSyncMaster = 2;
                    } else {
                        mPlayerController.mSyncMaster = 1;
                    }

                    // Audio source order: these three player types skip audio entirely and count
                    // it as finished; otherwise a separate audio path wins over the container's
                    // track, and with neither, audio is marked finished so the handler waits only
                    // on video.
                    if(mPlayerController.mPlayerType == 12 ||
                            mPlayerController.mPlayerType == 64 ||
                            mPlayerController.mPlayerType == 132){
                        LogHelper.d(TAG + "1111 onStart ", "  not need audio ");
                        mIsAudioProcessFinish = true;
                        mAudioFinishSucc = true;
                    } else if (!TextUtils.isEmpty(mAudioPath)) {
                        processWAVAudio();
                    } else if (mInfoParser.hasAudio()) {
                        processAudio();
                    } else {
                        mIsAudioProcessFinish = true;
                        mAudioFinishSucc = true;
                        LogHelper.d(TAG + "onStart ", " no Audio  ");
                    }
                    // Without video no video thread starts, so the video finish flag is set only
                    // by a video stop message from elsewhere.
                    if (mInfoParser.hasVideo()) {
                        processVideo();
                    }
                    new StringBuilder(" InitData Waste ").append(System.currentTimeMillis() - time);
                } catch (Exception e) {
                    new StringBuilder("InitData ThrowException ").append(Log.getStackTraceString(e));
                    if (mInfoListener != null) {
                        mInfoListener.onProcessorError(ERROR_SET_DATASOURCE, "error initDataSource " + e.getMessage());
                    }
                    LogHelper.d("initError ", " onStart " + e.getMessage() + Log.getStackTraceString(e));
                }
            }
        }).start();
    }

    /**
     * Start and end arrive in milliseconds and are stored in microseconds, for example seek(2000,
     * 5000) gives 2,000,000 to 5,000,000. An end of Integer.MAX_VALUE or more is the "no end"
     * marker and is stored unscaled. Both threads are flagged to skip, unpaused and woken; each
     * re-seeks on its next pass.
     */
    public void seek(long startTime, long endTime, boolean isOnce) {
        new StringBuilder(" seek starttime = ").append(startTime).append("  endTime = ").append(endTime).append(" once = ").append(isOnce);
        resetData();
        mPlayerController.setSkipFirstFrameTimestamp(startTime * 1000);
        if (endTime >= Integer.MAX_VALUE) {
            mPlayerController.setSkipEndFrameTimestamp(endTime);
        } else {
            mPlayerController.setSkipEndFrameTimestamp(endTime * 1000);
        }
        // Both skip flags and the handshake pair change together under mSeekLock, so neither
        // thread sees a half-reset seek state.
        synchronized (mPlayerController.mSeekLock) {
            mPlayerController.mSkipVideoData = true;
            mPlayerController.mSkipAudioData = true;
            mAudioHaveSkiped = false;
            mVideoHaveSkiped = false;
        }
        // Queued timestamps belong to the old position and would otherwise be waited on by the
        // drain.
        mNeedRenderVideoFrame.clear();
        mPlayerController.mAudioPauseing = false;
        mPlayerController.mVideoPauseing = false;
        mPlayerController.mOnceSeek = isOnce;

        mPlayerController.playVideoNotify();

        // Wakes threads blocked on the pause locks so they see the new skip flags at once.
        synchronized (mPlayerController.mVideoPauseLock) {
            mPlayerController.mVideoPauseLock.notifyAll();
        }

        synchronized (mPlayerController.mAudioPauseLock) {
            mPlayerController.mAudioPauseLock.notifyAll();
        }
    }

    /**
     * Restores the play mode used before the drag, then seeks again to the range the drag stored.
     */
    public void backToLastPlayModeAfterDragSeek(int lastPlayMode) {
        mPlayerController.setVideoPlaMode(lastPlayMode);

        seekToSkipRange();
    }

    /**
     * Seeks again to the controller's skip range, which seek stored in microseconds; an end of
     * Integer.MAX_VALUE or more is the "no end" marker and passes unscaled.
     */
    private void seekToSkipRange() {
        long end = mPlayerController.getSkipEndFrameTimestamp();
        seek(mPlayerController.getSkipFirstFrameTimestamp() / 1000, end >= Integer.MAX_VALUE ? end : end / 1000, true);
    }

    /**
     * Drag seeks share seek's millisecond-to-microsecond scaling but switch to mode 4 and reset
     * manual caches. Only one drag seek is processed at a time: while the video thread has not
     * rendered the last drag frame, new requests return early.
     */
    public void dragSeek(long startTime, long endTime, boolean isOnce) {
        resetData();
        if (mPlayerController.mProcessingLastDragSeek) {
            return;
        }
        // Pausing first makes both threads block at their next check; the notifyAll calls below
        // release them with the new skip flags set.
        if (!mPlayerController.mVideoPauseing) {
            pause();
        }
        mLastAdjustPts = 0;
        mLastPts = 0;
        new StringBuilder(" dragSeek starttime = ").append(startTime).append("  endTime = ").append(endTime);
        mPlayerController.setSkipFirstFrameTimestamp(startTime * 1000);
        if (endTime >= Integer.MAX_VALUE) {
            mPlayerController.setSkipEndFrameTimestamp(endTime);
        } else {
            mPlayerController.setSkipEndFrameTimestamp(1000 * endTime);
        }
        synchronized (mPlayerController.mSeekLock) {
            mPlayerController.mSkipVideoData = true;
            mPlayerController.mSkipAudioData = true;
            mAudioHaveSkiped = false;
            mVideoHaveSkiped = false;
        }
        // Dragging behind the actual repeat start (start microseconds above mRealRepeatStartTime)
        // only puts onFilterFrame back into its waiting state (-2) and keeps the repeat duration;
        // dragging to or before it clears all repeat data.
        if (mPlayerController.mRealRepeatStartTime < startTime * 1000) {
            mCurRepeatCount = -2;
        } else {
            resetRepeatData();
        }
        // During an ongoing drag the queue is kept, because the video thread queues at most one
        // frame per drag and pauses itself once that frame has drained.
        if (!mPlayerController.isDragging()) {
            mNeedRenderVideoFrame.clear();
        }

        resetDataForManual();
        mPlayerController.setVideoPlaMode(4);
        mPlayerController.mVideoPauseing = false;
        mPlayerController.mAudioPauseing = false;
        mPlayerController.mOnceSeek = isOnce;
        mPlayerController.playVideoNotify();
        synchronized (mPlayerController.mVideoPauseLock) {
            mPlayerController.mVideoPauseLock.notifyAll();
        }

        synchronized (mPlayerController.mAudioPauseLock) {
            mPlayerController.mAudioPauseLock.notifyAll();
        }
    }

    /**
     * Also clears the drag-in-progress flag so the next dragSeek is not rejected.
     */
    public void pause() {
        mPlayerController.mProcessingLastDragSeek = false;
        mPlayerController.mAudioPauseing = true;
        mPlayerController.mVideoPauseing = true;
        mPlayerController.playVideoNotify();
    }

    /**
     * True while either side is unpaused.
     */
    public boolean isPlaying() {
        return !mPlayerController.mAudioPauseing || !mPlayerController.mVideoPauseing;
    }

    /**
     * A pending drag range is replayed through seekToSkipRange. Unless isOnce is set, play mode
     * returns to 1 before both threads are woken.
     */
    public void goOnPlay(boolean isOnce) {
        mPlayerController.mAudioPauseing = false;
        mPlayerController.mVideoPauseing = false;
        if (mPlayerController.isDragging()) {
            seekToSkipRange();
        }
        if (!isOnce) {
            mPlayerController.setVideoPlaMode(1);
        }
        mPlayerController.playVideoNotify();
        synchronized (mPlayerController.mVideoPauseLock) {
            mPlayerController.mVideoPauseLock.notifyAll();
        }

        synchronized (mPlayerController.mAudioPauseLock) {
            mPlayerController.mAudioPauseLock.notifyAll();
        }
    }

    /**
     * Reverse play starts at the end of the clip: beginReversePlay clears the GOP tracking so
     * checkWhetherSeekForReverse seeks to the last GOP, and the skip range is set to the whole
     * file.
     */
    public void reversePlay(long start, long end) {
        resetData();
        pause();
        resetDataForManual();
        mPlayerController.setVideoPlaMode(2);
        synchronized (mPlayerController.mSeekLock) {
            // With audio as sync master both streams re-seek; otherwise only video does and audio
            // keeps its position.
            if (mPlayerController.mSyncMaster == 1) {
                mPlayerController.mSkipVideoData = true;
                mPlayerController.mSkipAudioData = true;
            } else {
                mPlayerController.mSkipVideoData = true;
                mPlayerController.mSkipAudioData = false;
            }
            mAudioHaveSkiped = false;
            mVideoHaveSkiped = false;
        }

        beginReversePlay();

        new StringBuilder("mSeekLock reversePlay end... ").append(Thread.currentThread().getId());
        mPlayerController.setSkipFirstFrameTimestamp(0L);
        mPlayerController.setSkipEndFrameTimestamp(Integer.MAX_VALUE);
        mCurRepeatCount = 0;
        mPlayerController.mAudioPauseing = false;
        mPlayerController.mVideoPauseing = false;
        mPlayerController.setReversePlayTime(start, end);
        mNeedRenderVideoFrame.clear();
        mPlayerController.playVideoNotify();
        synchronized (mPlayerController.mVideoPauseLock) {
            mPlayerController.mVideoPauseLock.notifyAll();
        }

        synchronized (mPlayerController.mAudioPauseLock) {
            mPlayerController.mAudioPauseLock.notifyAll();
        }
    }

    /**
     * Effect play re-seeks from one second before the effect start, clamped at 0, with no end:
     * start 3500 ms seeks from 2500, start 800 seeks from 0. Repeat data is cleared first, so
     * onFilterFrame begins in its waiting state.
     */
    public void effectsPlay(long start, long end, int playMode, int count) {
        mLastAdjustPts = 0;
        mLastPts = 0;
        pause();
        resetDataForManual();
        mPlayerController.setVideoPlaMode(playMode);
        mPlayerController.mAudioPauseing = false;
        mPlayerController.mVideoPauseing = false;
        mPlayerController.mRepeatCount = count;
        mPlayerController.setEffectPlayTime(start, end);
        resetRepeatData();
        mNeedRenderVideoFrame.clear();
        new StringBuilder(" effectsPlay starTime = ").append(start).append(" endTime = ").append(end).append(" mode = ").append(playMode);
        long time = start - 1000;
        if (time > 0) {
            seek(time, Integer.MAX_VALUE, true);
        } else {
            seek(0, Integer.MAX_VALUE, true);
        }
        mPlayerController.playVideoNotify();
        new StringBuilder("mVideoPauseLock effectsPlay pre... ").append(Thread.currentThread().getId());
        synchronized (mPlayerController.mVideoPauseLock) {
            new StringBuilder("mVideoPauseLock effectsPlay run... ").append(Thread.currentThread().getId());
            mPlayerController.mVideoPauseLock.notifyAll();
        }
        new StringBuilder("mVideoPauseLock effectsPlay end... ").append(Thread.currentThread().getId());
        new StringBuilder("mAudioPauseLock effectsPlay pre... ").append(Thread.currentThread().getId());
        synchronized (mPlayerController.mAudioPauseLock) {
            new StringBuilder("mAudioPauseLock effectsPlay run... ").append(Thread.currentThread().getId());
            mPlayerController.mAudioPauseLock.notifyAll();
        }
        new StringBuilder("mAudioPauseLock effectsPlay end... ").append(Thread.currentThread().getId());
    }

    public void openNewAudio(String filePath) {
        // An invalid file switches sync to video-only and raises a trace event, but the path is
        // still stored and replacement still starts.
        if (!checkFileValid(filePath)) {
            mPlayerController.mSyncMaster = 2;
            ApplicationDelegate.dispatchTrace(1001,
                    0,
                    "openNewAudio 文件不存在或者文件长度为0");
        }
        mAudioPath = filePath;
        // Only the WAV read loop checks this flag; when it exits, its finally block releases audio
        // resources, restarts processWAVAudio on the new path and seeks to 0. mMediaEditHelper
        // must be set before this call.
        mReplacingAudio = true;
        mMediaEditHelper.setAudioPath(mAudioPath);
        pause();
    }

    /**
     * Synchronized on this processor because both read threads call it at the end of a range. For
     * a once-only seek it widens the skip range to the whole file (0 to Integer.MAX_VALUE), but
     * only when every present stream has already consumed its skip flag.
     */
    private synchronized void changeSkipTimeForOnceSeek() {
        boolean isSeek = false;
        new StringBuilder(" changeSkipTimeForOnceSeek  mPlayerController.mOnceSeek ").append(mPlayerController.mOnceSeek);
        boolean hasAudio = (mInfoParser != null && mInfoParser.hasAudio()) || checkFileValid(mAudioPath);
        boolean hasVideo = mInfoParser != null && mInfoParser.hasVideo();
        // "Present" audio means the container has an audio track or a valid separate audio file
        // exists; only those streams are checked.
        if (hasAudio && hasVideo) {
            isSeek = !mPlayerController.mSkipAudioData && !mPlayerController.mSkipVideoData;
        } else if (hasAudio) {
            isSeek = !mPlayerController.mSkipAudioData;
        } else if (hasVideo) {
            isSeek = !mPlayerController.mSkipVideoData;
        }

        if (mPlayerController.mOnceSeek && isSeek) {
            mPlayerController.setSkipFirstFrameTimestamp(0L);
            mPlayerController.setSkipEndFrameTimestamp(Integer.MAX_VALUE);
        }
    }

    /**
     * Reads the WAV file in fixed blocks on its own low-priority thread and sends each block to
     * sound-effect mixing, then to the AudioTrack or the AAC encoder depending on the player type.
     * Seeks, loops and pauses follow the same controller flags as the video thread. An open
     * failure is reported as ERROR_PROCESS_AUDIO, and no thread starts.
     */
    private void processWAVAudio() {
        if (mAudioPath == null) {
            return;
        }
        final WavFileReader reader = new WavFileReader();
        try {
            reader.openFile(mAudioPath);
        } catch (IOException e) {
            e.printStackTrace();
            if (mInfoListener != null) {
                mInfoListener.onProcessorError(ERROR_PROCESS_AUDIO, "error processAudio " + e.getMessage());
            }
            return;
        }
        // Block size is 1024 samples of this width in bytes, for example 2 bytes per sample gives
        // a 2048-byte buffer.
        final int bytesPerSample = reader.getWavFileHeader().mBitsPerSample / 8;
        mAudioProcessThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                byte[] buff = null;
                long count = 0;
                boolean isEOS = false;
                boolean isWorking = true;
                int readSize = 0;
                boolean started = false;
                Frame frame = null;
                try {
                    MediaFormat format = new MediaFormat();
                    format.setInteger(MediaFormat.KEY_SAMPLE_RATE, reader.getWavFileHeader().mSampleRate);
                    format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, reader.getWavFileHeader().mNumChannel);
                    // The AudioTrack is created only for player type 2, from the WAV header's
                    // sample rate and channel count.
                    if (mAudioTrack == null && mPlayerController.mPlayerType == 2) {
                        initAudioTrack(format);
                    }
                    buff = new byte[bytesPerSample * 1024];
                    mHaveReadLength = 0;
                    mHaveReadLength += 0;
                    // If an encoder was set but has already stopped, the loop never runs and the
                    // thread goes straight to its finally block.
                    mProcessAudioFinish = mAACEncoder != null && !mAACEncoder.isWorking();
                    // The loop also ends on an outside stop, on a pending audio replacement or
                    // once end-of-stream handling sets mProcessAudioFinish.
                    while (isWorking && !mPlayerController.mOuterTriggerStop && !mReplacingAudio && !mProcessAudioFinish) {
                        // With audio as sync master, the first time the video thread is not
                        // waiting, audio calls playAudioWait once; started keeps it from
                        // repeating.
                        if (mPlayerController.mSyncMaster == 1) {
                            if (!mPlayerController.getVideoWaitState()) {
                                if (!started) {
                                    mPlayerController.playAudioWait();
                                    started = true;
                                }
                            }
                        }
                        // Blocks until a seek, play, effect or stop call wakes the audio pause
                        // lock; interrupts during the wait are swallowed.
                        if (mPlayerController.mAudioPauseing && !mPlayerController.mOuterTriggerStop && !mReplacingAudio) {
                            synchronized (mPlayerController.mAudioPauseLock) {
                                try {
                                    mPlayerController.mAudioPauseLock.wait();
                                } catch (Exception ex) {
                                }
                            }
                        }
                        // While dragging, audio re-pauses itself after each block so it does not
                        // keep playing during the drag.
                        if (mPlayerController.isDragging()) {
                            mPlayerController.mAudioPauseing = true;
                        }

                        new StringBuilder("processWAVAudio  mPlayerController.mSkipAudioData = ").append(mPlayerController.mSkipAudioData).append("  mPlayerController.mSkipVideoData= ").append(mPlayerController.mSkipVideoData);
                        synchronized (mPlayerController.mSeekLock) {
                            // Audio seeks when it was asked to, or when video has already seeked,
                            // which completes the handshake; the first side to seek leaves its own
                            // flag set.
                            if (mPlayerController.mSkipAudioData || mVideoHaveSkiped) {
                                new StringBuilder(" before processWAVAudio seek Audio mSkipAudioData = ").append(mPlayerController.mSkipAudioData);
                                new StringBuilder(" before processWAVAudio seek Audio mPlayerController.getSkipEndFrameTimestamp() == ").append(mPlayerController.getSkipEndFrameTimestamp());
                                new StringBuilder(" before processWAVAudio seek Audio mPlayerController.getSkipFirstFrameTimestamp() == ").append(mPlayerController.getSkipFirstFrameTimestamp());


                                new StringBuilder("mSeekLock processWAVAudio 1 pre... " + Thread.currentThread().getId());

                                new StringBuilder("mSeekLock processWAVAudio 1 run... " + Thread.currentThread().getId());

                                mPlayerController.mSkipAudioData = false;
                                if (mVideoHaveSkiped) {
                                    mVideoHaveSkiped = false;
                                } else {
                                    mAudioHaveSkiped = true;
                                }

                                new StringBuilder("mSeekLock processWAVAudio 1 end... " + Thread.currentThread().getId());
                                // Repositions the reader and the mixer to the skip start and
                                // resets the byte count; count restarts at the 1K-block index of
                                // that time so block timestamps continue from the seek point.
                                seekWAVAudioTo(reader, mPlayerController.getSkipFirstFrameTimestamp());
                                mPlayerController.mAudioPlayingEnd = false;
                                count = reader.getKCountsByFrameTime(mPlayerController.getSkipFirstFrameTimestamp());
                                new StringBuilder(" after processWAVAudio seek  mSkipAudioData = ").append(mPlayerController.mSkipAudioData).append("  count= ").append(count);
                            }
                        }
                        // Once end-of-stream has been seen without looping nothing more is read.
                        // Reading stops when the byte position of the skip end falls below the
                        // bytes read so far, and readData returning -1 also ends it.
                        if (!isEOS || isLoop) {
                            if (reader.getPosByFrameTime(mPlayerController.getSkipEndFrameTimestamp()) >= mHaveReadLength) {
                                readSize = reader.readData(buff, 0, buff.length);
                                isWorking = readSize != -1;
                            } else {
                                isWorking = false;
                            }
                        } else {
                            isWorking = false;
                        }
                        new StringBuilder("processWAVAudio read PCM isWorking = ").append(isWorking).append(" isLoop = ").append(isLoop).append(" readSize = ").append(readSize).append(" mVideoHaveSkiped = ").append(mVideoHaveSkiped);
                        frame = new Frame();
                        frame.streamType(Frame.StreamType.AUDIO);
                        // A block is used only when it was read and video has not seeked ahead;
                        // otherwise control goes to the end-of-range branch below.
                        if (isWorking && !mVideoHaveSkiped) {
                            mHaveReadLength += readSize;
                            frame.data(buff);
                            frame.dataSize(readSize);
                            long duration = reader.getDurationDuringOneKSample();
                            count++;
                            // The timestamp is the block's start: with D returned by
                            // getDurationDuringOneKSample and count now 3, it is D * 2 * 1000,
                            // scaled by 1000 like the video frame timestamps.
                            frame.timeStamp(duration * (count - 1) * 1000);
                            new StringBuilder(" after processWAVAudio  AudioPts= ").append(reader.getDurationDuringOneKSample() * count * 1000).append("  count= ").append(count);
                            // hold the frame back while it is ahead of the video
                            while (shouldDropFrame(frame, false) && !mPlayerController.mOuterTriggerStop && !mReplacingAudio) {
                                // Inside the hold loop a pause still blocks, so a held block does
                                // not spin through a pause.
                                if (mPlayerController.mAudioPauseing) {
                                    new StringBuilder("mAudioPauseLock processWAVAudio 2 pre... " + Thread.currentThread().getId());
                                    synchronized (mPlayerController.mAudioPauseLock) {
                                        new StringBuilder("mAudioPauseLock processWAVAudio 2 run... " + Thread.currentThread().getId());
                                        try {
                                            mPlayerController.mAudioPauseLock.wait();
                                        } catch (Exception ex) {
                                        }
                                    }
                                    new StringBuilder("mAudioPauseLock processWAVAudio 2 end... " + Thread.currentThread().getId());
                                }
                                try {
                                    Thread.sleep(5);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Calling it again on the same frame adds no play duration, because
                            // mAudioLastFramePts already equals this timestamp; it still runs the
                            // handshake clearing and video wake-up.
                            shouldDropFrame(frame, false);
                            muxAudioData(frame);
                            if(!mAudioFinishSucc) {
                                mAudioFinishSucc = true;
                            }
                            // With bit 4 of the player type set, blocks go to the encoder only for
                            // type 20; otherwise they are written to the AudioTrack unless the
                            // block is outside the skip range or a drag is running.
                            if ((mPlayerController.mPlayerType & 4) == 4) {
                                if (mPlayerController.mPlayerType == 20) {
                                    feedPcmAudioData(frame);
                                }
                            } else {
                                if (!mPlayerController.isShouldDropFrame(frame.timeStamp() / 1000, false) &&
                                        !mPlayerController.isDragging()) {
                                    mAudioTrack.write(buff, 0, readSize);
                                }
                            }
                        } else {
                            new StringBuilder("processWAVAudio read PCM isWorking---- = ").append(isWorking).append(" isLoop = ").append(isLoop);
                            // With looping (or a block held back because video had seeked) the
                            // range end is not final: the once-seek range is widened, audio end is
                            // flagged so playVideoSync can request a new seek, count restarts at
                            // the skip start and the loop continues.
                            if (isLoop || isWorking) {
                                changeSkipTimeForOnceSeek();
                                synchronized (mPlayerController.mSeekLock) {
                                    new StringBuilder("mSeekLock processWAVAudio 2 run... " + Thread.currentThread().getId());
                                    mPlayerController.mAudioPlayingEnd = true;
                                }
                                new StringBuilder("mSeekLock processWAVAudio 2 end... " + Thread.currentThread().getId());
                                mPlayerController.playVideoNotify();
                                isWorking = true;
                                count = reader.getKCountsByFrameTime(mPlayerController.getSkipFirstFrameTimestamp());
                                continue;
                            }
                            // Without looping this is the real end: the file is closed, audio end
                            // is flagged, video is woken and the loop exits.
                            isEOS = true;
                            reader.closeFile();
                            synchronized (mPlayerController.mSeekLock) {
                                new StringBuilder("mSeekLock processWAVAudio 2 run... " + Thread.currentThread().getId());
                                mPlayerController.mAudioPlayingEnd = true;
                            }
                            new StringBuilder("mSeekLock processWAVAudio 2 end... " + Thread.currentThread().getId());
                            mPlayerController.playVideoNotify();
                            mProcessAudioFinish = true;
                        }
                    }
                } catch (Exception e) {
                    new StringBuilder("processWAVAudio ThrowException:  ").append(Log.getStackTraceString(e));
                    mAudioFinishSucc = false;
                    LogHelper.d("processWAVAudio ", " processAudio  " + Log.getStackTraceString(e));
                    // Errors caused by a pending replacement are not reported, since the thread
                    // restarts on the new file.
                    if (!mReplacingAudio) {
                        if (mInfoListener != null) {
                            mInfoListener.onProcessorError(ERROR_PROCESS_AUDIO, "error processAudio " + e.getMessage());
                        }
                    }
                } finally {
                    // Closes the reader again even when the end-of-stream branch already closed
                    // it; an IOException here is printed and ignored.
                    if (reader != null) {
                        try {
                            reader.closeFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Replacement restarts WAV processing at once and seeks both streams from 0 on
                    // another thread; seek(0, 2147483, ...) stores an end of 2,147,483,000
                    // microseconds.
                    if (mReplacingAudio) {
                        releaseAudioResurce();
                        mReplacingAudio = false;
                        processWAVAudio();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                seek(0, 2147483, false);
                            }
                        }).start();
                    } else {
                        // At end-of-stream an empty EOS frame stamped at D * count * 1000 goes to
                        // the encoder, whose EOS output then posts the audio stop; with no encoder
                        // feedPcmAudioData posts it directly. Other exits post the stop here.
                        if (isEOS) {
                            frame.timeStamp(reader.getDurationDuringOneKSample() * count * 1000);
                            frame.dataSize(0);
                            frame.codecflags(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            feedPcmAudioData(frame);
                        } else {
                            mHandler.sendEmptyMessage(MSG_WHAT_AUDIO_STOP);
                        }

                        // mAudioFinishSucc is false when no block was ever used or an exception
                        // was caught, so both cases also report a WAV playing error.
                        if (!mAudioFinishSucc && mInfoListener != null) {
                            mInfoListener.onProcessorError(ERROR_PROCESS_AUDIO, "Wav playing error ");
                        }
                        releaseAudioResurce();
                    }
                }
            }
        });
        // Priority 2 is below Thread.NORM_PRIORITY (5).
        mAudioProcessThread.setPriority(2);
        mAudioProcessThread.start();
    }

    /**
     * Returns the same frame, mixed in place when possible. The background volume comes from the
     * edit helper and the source volume defaults to 1 without one. Blocks whose size is not
     * AUDIO_SIMPLE_SIZE, and a null input, are returned unchanged.
     */
    private Frame muxAudioData(Frame input) {
        if (mMediaEditHelper != null) {
            mAudioFileMixer.setVolume(mMediaEditHelper.getBgmVolume());
        }
        float sourceAudioVolume = mMediaEditHelper == null ? 1f : mMediaEditHelper.getOriginalVolume();
        if (input == null || input.dataSize() != AUDIO_SIMPLE_SIZE) {
            return input;
        }
        new StringBuilder("muxAudioData: input ts=").append(input.timeStamp()).append("  mDataSize:").append(input.dataSize());
        //合成音频
        System.nanoTime();
        // The source block is copied so that the mixer can combine it with the effect samples for
        // the same timestamp; the result is read back from mEffectAudioFrame into the input frame.
        mSourceAudioFrame.update(input.data(), 0, input.dataSize());
        System.nanoTime();
        mAudioFileMixer.get(input.timeStamp(), mEffectAudioFrame);
        System.nanoTime();
        AudioCache.Mixer.mix(mEffectAudioFrame, mSourceAudioFrame, sourceAudioVolume);
        System.nanoTime();
        input.update(mEffectAudioFrame.data());
        System.nanoTime();
        return input;
    }

    /**
     * skipTime is in microseconds: the reader seeks by time, mHaveReadLength becomes the byte
     * position of that time, and the mixer takes nanoseconds, so 2,000,000 becomes 2,000,000,000.
     */
    private void seekWAVAudioTo(final WavFileReader reader, long skipTime) throws IOException {
        new StringBuilder(" seekWAVAudioTo =  ").append(Log.getStackTraceString(new Throwable()));
        reader.seekToPos(skipTime);
        mHaveReadLength = reader.getPosByFrameTime(skipTime);
        mAudioFileMixer.seek(skipTime * 1000);
        mPlayerController.playVideoNotify();
    }

    /**
     * Reads the container's compressed audio on its own thread and, except for player type 68,
     * sends it through an AAC decoder whose listener mixes effects and writes PCM to the
     * AudioTrack or the client. Type 68 sends the compressed frames straight to the client. The
     * extractor and decoder are reused when already present.
     */
    private void processAudio() {
        if (mediaPath == null) {
            return;
        }
        if (mAudioExtractor == null) {
            mAudioExtractor = new MediaExtractor();
        }
        mProcessAudioFinish = false;
        try {
            // A failed setDataSource is reported, but the method continues and the thread start
            // below still runs.
            mAudioExtractor.setDataSource(mediaPath);
        } catch (IOException e) {
            e.printStackTrace();
            if (mInfoListener != null) {
                mInfoListener.onProcessorError(ERROR_PROCESS_AUDIO, "error processAudio " + e.getMessage());
            }
        }
        // The decoder and its listener are created once; releaseAudioResurce clears the decoder so
        // a later call builds new ones.
        if (mAudioDecoder == null) {
            mAudioDecoder = new MediaCodecAACDecoder(mInfoParser.getAudioFormat(), this);
            mAudioDecoder.addFrameListener(new Frame.Listener() {
                @Override
                public final void onNewFrame(Frame frame) {

                    EncodedFrame audioFrame = (EncodedFrame) frame;
                    new StringBuilder("DecodeAudio  after   encodedFrame.isEOS() ").append(audioFrame.isEOS());
                    // Decoded frames outside the skip range (timestamp / 1000, in microseconds)
                    // are not played, but an EOS flag on them is still honoured below.
                    if (!mPlayerController.isShouldDropFrame(frame.timeStamp() / 1000, false)) {
                        // As in the WAV path, the AudioTrack is built lazily for player type 2,
                        // here from the first decoded frame's format.
                        if (mAudioTrack == null && mPlayerController.mPlayerType == 2) {
                            initAudioTrack(audioFrame.format());
                        }
                        muxAudioData(frame);
                        if (!mPlayerController.isDragging()) {
                            // With bit 4 set, decoded PCM goes only to the client's WAV writer and
                            // only for type 36; otherwise it goes to the AudioTrack. Nothing is
                            // output while dragging.
                            if ((mPlayerController.mPlayerType & 4) == 4) {
                                if (mPlayerController.mPlayerType == 36) {
                                    if (frame == null) return;
                                    mClient.writerWavFile((EncodedFrame) frame);
                                }
                            } else {
                                mAudioTrack.write(frame.data(), 0, frame.dataSize());
                            }
                        }
                    }
                    // The decoder's EOS output ends the read loop on its next check.
                    if (audioFrame.isEOS()) {
                        mProcessAudioFinish = true;
                    }
                }
            });
            mAudioDecoder.setFrameDropping(this);
        }
        mAudioProcessThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                EncodedFrame encodedFrame = null;
                ByteBuffer buffer = null;
                boolean started = false;
                boolean isEOS = false;
                try {
                    mAudioExtractor.selectTrack(mInfoParser.getAudioTrackIndex());
                    mAudioDecoder.start();
                    // One read buffer sized by the track's KEY_MAX_INPUT_SIZE is cleared and
                    // reused for every sample.
                    buffer = ByteBuffer.allocate(mInfoParser.getAudioFormat().getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    // Thread.interrupted also clears the interrupt flag; onStop interrupts this
                    // thread and joins it.
                    while (!Thread.interrupted() && mAudioDecoder.isWorking() && !mPlayerController.mOuterTriggerStop && !mProcessAudioFinish) {
                        encodedFrame = new EncodedFrame();
                        encodedFrame.streamType(Frame.StreamType.AUDIO);

                        if (mPlayerController.mSyncMaster == 1) {
                            if (!mPlayerController.getVideoWaitState()) {
                                if (!started) {
                                    mPlayerController.playAudioWait();
                                    started = true;
                                }
                            }
                        }
                        if (mPlayerController.mAudioPauseing) {
                            new StringBuilder("mAudioPauseLock processAudio pre... ").append(Thread.currentThread().getId());
                            synchronized (mPlayerController.mAudioPauseLock) {
                                new StringBuilder("mAudioPauseLock processAudio run... ").append(Thread.currentThread().getId());
                                try {
                                    mPlayerController.mAudioPauseLock.wait();
                                } catch (Exception ex) {
                                }
                            }
                            new StringBuilder("mAudioPauseLock processAudio end... ").append(Thread.currentThread().getId());
                        }
                        if (mPlayerController.isDragging()) {
                            mPlayerController.mAudioPauseing = true;
                        }
                        new StringBuilder("ProcessAudio  mPlayerController.mSkipAudioData = ").append(mPlayerController.mSkipAudioData).append("  mPlayerController.mSkipVideoData= ").append(mPlayerController.mSkipVideoData);
                        // Same handshake as the WAV path: audio seeks when asked to or when video
                        // has already seeked, and seekAudioTo sets or clears the flags.
                        if (mPlayerController.mSkipAudioData || mVideoHaveSkiped) {
                            new StringBuilder(" before seek Audio mAudioExtractor.getSampleTime() == ").append(mAudioExtractor.getSampleTime()).append(" mSkipAudioData = ").append(mPlayerController.mSkipAudioData);
                            new StringBuilder(" before seek Audio mPlayerController.getSkipEndFrameTimestamp() == ").append(mPlayerController.getSkipEndFrameTimestamp());
                            new StringBuilder(" before seek Audio mPlayerController.getSkipFirstFrameTimestamp() == ").append(mPlayerController.getSkipFirstFrameTimestamp());

                            new StringBuilder("mSeekLock processAudio seekAudioTo pre... ").append(Thread.currentThread().getId());
                            synchronized (mPlayerController.mSeekLock) {
                                new StringBuilder("mSeekLock processAudio seekAudioTo run... ").append(Thread.currentThread().getId());
                                mPlayerController.mSkipAudioData = false;
                            }
                            new StringBuilder("mSeekLock processAudio seekAudioTo end... ").append(Thread.currentThread().getId());
                            seekAudioTo();
                            mPlayerController.mAudioPlayingEnd = false;
                            new StringBuilder(" after seek Audio mAudioExtractor.getSampleTime() == ").append(mAudioExtractor.getSampleTime()).append(" mSkipAudioData = ").append(mPlayerController.mSkipAudioData);
                        }
                        int readSize = 0;
                        // Samples are read only while the extractor's sample time is at or before
                        // the skip end; past it readSize stays 0. At the real end getSampleTime is
                        // -1, which passes the test, and readSampleData returns -1.
                        if (!isEOS || isLoop) {
                            if (mPlayerController.getSkipEndFrameTimestamp() >= mAudioExtractor.getSampleTime()) {
                                buffer.clear();
                                readSize = mAudioExtractor.readSampleData(buffer, 0);
                            }
                        }
                        // Set on the first pass whether or not data is read, so a decoder that
                        // starts but reads nothing is not reported as a failure.
                        if (!mAudioFinishSucc) {
                            mAudioFinishSucc = true;
                        }
                        new StringBuilder("DecodeAudio readSize  ").append(readSize).append(" mVideoHaveSkiped = ").append(mVideoHaveSkiped);
                        new StringBuilder("DecodeAudio readSize  ").append(readSize).append(" mAudioExtractor.getSampleTime() = ").append(mAudioExtractor.getSampleTime());
                        // A sample is used only when video has not seeked ahead; its timestamp is
                        // the sample time times 1000, and the extractor advances only in this
                        // branch.
                        if (readSize > 0 && !mVideoHaveSkiped) {
                            encodedFrame.update(buffer);
                            encodedFrame.timeStamp(mAudioExtractor.getSampleTime() * 1000);
                            encodedFrame.dataSize(readSize);
                            encodedFrame.codecflags(0);
                            encodedFrame.format(mInfoParser.getAudioFormat());
                            mAudioExtractor.advance();
                        } else if (!isLoop && readSize <= 0) {
                            encodedFrame.timeStamp(Long.MAX_VALUE);
                            encodedFrame.dataSize(0);
                            encodedFrame.isEOS(true);
                            encodedFrame.codecflags(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isEOS = true;
                            synchronized (mPlayerController.mSeekLock) {
                                new StringBuilder("mSeekLock processWAVAudio 2 run... ").append(Thread.currentThread().getId());
                                mPlayerController.mAudioPlayingEnd = true;
                            }
                            new StringBuilder("mSeekLock processWAVAudio 2 end... ").append(Thread.currentThread().getId());
                            mPlayerController.playVideoNotify();
                        } else {
                            changeSkipTimeForOnceSeek();
                            new StringBuilder("mSeekLock processAudio changeSkipTimeForOnceSeek pre... ").append(Thread.currentThread().getId());
                            synchronized (mPlayerController.mSeekLock) {
                                new StringBuilder("mSeekLock processAudio changeSkipTimeForOnceSeek run... ").append(Thread.currentThread().getId());
                                mPlayerController.mAudioPlayingEnd = true;
                            }
                            new StringBuilder("mSeekLock processAudio changeSkipTimeForOnceSeek end... ").append(Thread.currentThread().getId());
                            mPlayerController.playVideoNotify();
                        }
                        // Type 68 passes compressed frames to the client without decoding and
                        // leaves the loop after the EOS frame.
                        if (mPlayerController.mPlayerType == 68) {
                            if (mClient != null) {
                                mClient.writeEncodecData(encodedFrame);
                            }
                            if (isEOS) {
                                mProcessAudioFinish = true;
                                break;
                            }
                        }else {
                            mAudioDecoder.onNewFrame(encodedFrame);
                        }
                    }
                } catch (Exception e) {
                    mAudioFinishSucc = false;
                    LogHelper.d("processAudio ", " error " + Log.getStackTraceString(e));
                    if (encodedFrame != null) {
                        new StringBuilder("DecodeAudio System.err frame.isEOS() ").append(encodedFrame.isEOS()).append(" size :").append(encodedFrame.dataSize());
                    } else {
                        new StringBuilder("DecodeAudio System.err frame ").append(encodedFrame);
                    }
                    new StringBuilder("processAudio = ThrowException ").append(Log.getStackTraceString(e));
                    if (mInfoListener != null) {
                        mInfoListener.onProcessorError(ERROR_PROCESS_AUDIO, "error processAudio " + e.getMessage());
                    }
                } finally {
                    // A false flag here means the loop never ran or an exception was caught, so a
                    // decoder error is reported.
                    if (!mAudioFinishSucc) {
                        if (mInfoListener != null) {
                            mInfoListener.onProcessorError(ERROR_PROCESS_AUDIO, " processAudio  May Audio decoder error");
                        }
                        LogHelper.d("processAudio ", " processAudio  May Audio decoder error ");
                    }
                    if (mAudioExtractor != null) {
                        mAudioExtractor.release();
                    }
                    // The stop message is posted on every exit path, before audio resources are
                    // released.
                    mHandler.sendEmptyMessage(MSG_WHAT_AUDIO_STOP);
                    releaseAudioResurce();
                }
            }
        });
        mAudioProcessThread.start();
    }

    /**
     * Resets reverse GOP tracking so the next checkWhetherSeekForReverse call starts again from
     * the end of the clip.
     */
    private void beginReversePlay() {
        mLastKeyFrameTime = -1;
        mCurrentGopKeyFrameTime = -1;
    }

    /**
     * Positions the video extractor for reverse play, one GOP at a time going backwards. It always
     * returns true, so callers use it only for its seeks.
     */
    private boolean checkWhetherSeekForReverse() {
        long seekTo;
        // the codec is flushed only on the first seek, and only once samples have been read
        int seekTimes = mVideoSampleTime == -2 ? 1 : 0;
        // Key frame 0 is the first GOP of the file, so there is nothing earlier to seek to.
        if (mCurrentGopKeyFrameTime == 0) {
            return true;
        } else if (mPlayerController.isReverse() && mCurrentGopKeyFrameTime == -1) {
            mGlRendler.recycleTextures();
            mVideoFrameCount = 0;
            mVideoDecoder.mVideoFrameInCount = 0;
            mVideoDecoder.mVideoFrameOutCount = 0;
            long time = System.currentTimeMillis();
            long count = 0;
            boolean isRightSeek = true;
            // When the seek lands past the end (sample time below 0), the target steps back 2 ms
            // per retry: with a 10,000 ms duration, tries go to 10,000,000, then 9,998,000, then
            // 9,996,000 microseconds.
            while (isRightSeek && !mPlayerController.mOuterTriggerStop && mPlayerController.isReverse()) {
                // The duration and the reverse end time are compared as they come; the end time is
                // used minus 1 when it lies inside the clip.
                if (mInfoParser.getDurations() > mPlayerController.getReversePlayEndTime()) {
                    seekTo = mPlayerController.getReversePlayEndTime() - 1;
                } else {
                    seekTo = (mInfoParser.getDurations() * 1000 - count * 1000);
                }
                seekVideoToOnlySyncFlushCodec(seekTo, true, seekTimes == 0);
                seekTimes++;
                isRightSeek = false;
                mCurrentGopKeyFrameTime = mVideoExtractor.getSampleTime();
                if (mCurrentGopKeyFrameTime < 0) {
                    isRightSeek = true;
                    count += 2;
                }
            }
            new StringBuilder("1111 mPlayerController.mOnlyReversePlay mCurrentGopKeyFrameTime = ").append(mCurrentGopKeyFrameTime);
            // From the key frame found, seeking 1 microsecond before it moves to the preceding
            // sync sample; when the extractor stays on the same key frame, the target moves back
            // 2, 6, 10 ms and so on until it changes.
            if (mCurrentGopKeyFrameTime != 0) {
                seekVideoToOnlySyncFlushCodec(mCurrentGopKeyFrameTime - 1, true, false);
                count = 2;
                while (mCurrentGopKeyFrameTime == mVideoExtractor.getSampleTime() && !mPlayerController.mOuterTriggerStop && mPlayerController.isReverse()) {
                    seekVideoToOnlySyncFlushCodec(mCurrentGopKeyFrameTime - count * 1000, true, false);
                    count += 4;
                }
                mCurrentGopKeyFrameTime = mVideoExtractor.getSampleTime();
                new StringBuilder("2222 mPlayerController.mOnlyReversePlay mCurrentGopKeyFrameTime = ").append(mCurrentGopKeyFrameTime);
            }

            new StringBuilder(" mPlayerController.mOnlyReversePlay durations =  ").append(mInfoParser.getDurations());
            new StringBuilder(" 2222***** mPlayerController.mOnlyReversePlay seekWaste ").append(System.currentTimeMillis() - time);
            return true;
        } else if (mPlayerController.isReverse() && mKeyFrame
                && mLastKeyFrameTime == mVideoSampleTime
                || (mVideoSampleTime == -1 || mVideoSampleTime > mPlayerController.getReversePlayEndTime())) {
            // Because && binds tighter than ||, this branch also runs whenever the sample time is
            // -1 or beyond the reverse end, reversing or not. Otherwise it runs when the current
            // key frame was the previous GOP's key, so the extractor steps back to the GOP before
            // the current one.
            new StringBuilder("checkWhetherSeekForReverse abc mCurrentGopKeyFrameTime ").append(mCurrentGopKeyFrameTime).append(" mVideoSampleTime ").append(mVideoSampleTime).append(" mLastKeyFrameTime ").append(mLastKeyFrameTime);
            long time = System.currentTimeMillis();
            // First target is 1 ms before the current GOP key, then 4, 6, 8 ms and so on while the
            // extractor keeps landing on the same key frame.
            seekVideoToOnlySyncFlushCodec(mCurrentGopKeyFrameTime - 1000, false, seekTimes == 0);
            seekTimes++;
            long count = 4;
            while (mCurrentGopKeyFrameTime == mVideoExtractor.getSampleTime() && !mPlayerController.mOuterTriggerStop && mPlayerController.isReverse()) {
                seekVideoToOnlySyncFlushCodec(mCurrentGopKeyFrameTime - count * 1000, false, seekTimes == 0);
                count += 2;
            }
            new StringBuilder(" 33333***** mPlayerController.mOnlyReversePlay seekWaste ").append(System.currentTimeMillis() - time);
            // The old GOP key becomes mLastKeyFrameTime and the extractor's new position becomes
            // the current GOP key; processVideo compares both to detect the end of a GOP.
            mLastKeyFrameTime = mCurrentGopKeyFrameTime;
            new StringBuilder("333 mPlayerController.mOnlyReversePlay mCurrentGopKeyFrameTime = ").append(mCurrentGopKeyFrameTime);
            mCurrentGopKeyFrameTime = mVideoExtractor.getSampleTime();
            new StringBuilder("4444 mPlayerController.mOnlyReversePlay mCurrentGopKeyFrameTime = ").append(mCurrentGopKeyFrameTime);
            return true;
        }
        return true;
    }

    private videoInter inter;

    /**
     * Callback type registered through setVideoInter.
     */
    public interface videoInter {
        void videoRelStop();
    }

    public void setVideoInter(videoInter videoInter) {
        inter = videoInter;
    }

    /**
     * Reads video samples on a named thread, sends them to the surface decoder and tracks their
     * timestamps in mNeedRenderVideoFrame. Each pass handles pending seek-only requests, loop
     * re-seeks, drags, pauses and reverse GOP steps, in that order, before reading. After the read
     * loop it waits for the decoder's output end, then releases resources and pushes end-of-stream
     * into the video encoder.
     */
    private void processVideo() {
        if (mediaPath == null) {
            return;
        }
        if (mVideoExtractor == null) {
            mVideoExtractor = new MediaExtractor();
        }
        mProcessVideoFinish = false;
        try {
            mVideoExtractor.setDataSource(mediaPath);
        } catch (IOException e) {
            e.printStackTrace();
            if (mInfoListener != null) {
                mInfoListener.onProcessorError(ERROR_PROCESS_VIDEO, "error processVideo " + e.getMessage());
            }
        }
        if (mVideoDecoder == null) {
            // The decoder renders to the renderer's surface, so setSurfaceProcessor must have run;
            // its output-end callback ends the post-read wait loop.
            mVideoDecoder = new MediaCodecSurfaceAVCDecoder(this, mInfoParser.getVideoFormat(), mGlRendler.getSurface());
            mVideoDecoder.setGLRender(mGlRendler);
            mVideoDecoder.setOnStreamEndListener(new MediaCodecSurfaceAVCDecoder.OnDecoderStreamEndListener() {
                @Override
                public void onOutStreamEnd(BaseShortVideoCodecProcessor process) {
                    new StringBuilder(" onOutStreamEnd processor = ").append(process);
                    mProcessVideoFinish = true;
                }
            });
            mVideoDecoder.setFrameDropping(this);
        }
        // -1 makes the first sample read after this start record its time as the first frame
        // timestamp.
        mPlayerController.mVideoFirstFrameTimestamp = -1;
        mVideoProcessThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                boolean isEOS = false;
                try {
                    mVideoExtractor.selectTrack(mInfoParser.getVideoTrackIndex());
                    mVideoDecoder.start();
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ByteBuffer buffer = ByteBuffer.allocate(mInfoParser.getVideoFormat().getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    // frameDuration is scaled by 1/1000 to match the extractor's microseconds, and
                    // videoDuration is the parsed duration times 1000; both are used only by the
                    // type-12 stepping below.
                    long frameDuration = mPlayerController.getFrameDuration() / 1000;
                    long videoDuration = mInfoParser.getDurations() * 1000;
                    new StringBuilder("mProcessVideoFinish: ").append(mProcessVideoFinish)
                            .append("  mVideoDecoder.isWorking(): ").append(mVideoDecoder.isWorking())
                            .append("  mVideoEncoder: ").append(mVideoEncoder);
                    // The loop is skipped at once when the decoder, or a video encoder that was
                    // set, has already stopped.
                    mProcessVideoFinish = !mVideoDecoder.isWorking() || (mVideoEncoder == null ? false : !mVideoEncoder.isWorking());
                    while (!Thread.interrupted() && !mProcessVideoFinish && !mPlayerController.mOuterTriggerStop) {
                        int readSize = 0;
                        long frameTime = 0;
                        Frame frame = new Frame();
                        frame.streamType(Frame.StreamType.VIDEO);
                        // After end-of-stream nothing is read unless a seek-only request is
                        // pending, because that request clears isEOS.
                        if (!isEOS || mPlayerController.isPreSeekVideoToOnly) {

                            // Serves requestSeekVideoToOnly. The seek runs on this thread, which
                            // releases the waiting requester through mSeekVideoToOnlyQueue when
                            // repeating, records the key frame actually landed on, and clears the
                            // request and both seek flags under the request lock.
                            if (mPlayerController.isPreSeekVideoToOnly)  {
                                seekVideoToOnlySyncFlushCodec(mPlayerController.mSeekVideoToOnlyTime, mPlayerController.mSeekVideoToOnlyFlush, true);
                                mPlayerController.mRealRepeatStartTime = mVideoExtractor.getSampleTime();
                                new StringBuilder("mSeekVideoToOnlyLock pre mPlayerController.mSeekVideoToOnlyTime＝ ").append(mPlayerController.mSeekVideoToOnlyTime);
                                synchronized (mPlayerController.mSeekVideoToOnlyLock) {
                                    mPlayerController.isPreSeekVideoToOnly = false;
                                    mPlayerController.mSeekVideoToOnlyTime = 0;
                                    mPlayerController.mSeekVideoToOnlyFlush = false;
                                    isPreSeek.compareAndSet(true, false);
                                    isToSeek.compareAndSet(true, false);
                                    isEOS = false;
                                }
                            }
                            new StringBuilder("processVideo isPreSeek ").append(isPreSeek).append(" isToSeek ").append(isToSeek).append(" mAudioHaveSkiped ").append(mAudioHaveSkiped).append(" thread ").append(Thread.currentThread().getId());
                            // isPreSeek is armed once reading reaches the range end or a reverse
                            // GOP finishes. Until playVideoSync sets isToSeek on the final frame,
                            // this thread only drains and idles 5 ms; then it flags video to skip
                            // so seekVideoTo re-seeks below.
                            if (isPreSeek.get() && !mAudioHaveSkiped) {
                                if (!isToSeek.get()) {
                                    checkNeedRenderFrame();
                                    try {
                                        Thread.sleep(5);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    continue;
                                }
                                new StringBuilder("processVideo mSeekLock playVideoSync pre... ").append(Thread.currentThread().getId());
                                synchronized (mPlayerController.mSeekLock) {
                                    mPlayerController.mSkipVideoData = true;
                                }
                            }
                            new StringBuilder("processVideo mNeedRenderVideoFrame.size() = ").append(mNeedRenderVideoFrame.size()).append(" isDragging = ").append(mPlayerController.isDragging());
                            // isEmpty holds true when frames were queued before the drain; in that
                            // case video pauses after the drain, so each drag position shows the
                            // single frame queued for it.
                            if (mPlayerController.isDragging()) {
                                boolean isEmpty = !mNeedRenderVideoFrame.isEmpty();
                                checkNeedRenderFrame();
                                if (isEmpty && mPlayerController.isDragging()) {
                                    mPlayerController.mVideoPauseing = true;
                                }
                            }

                            // The decoder is suspended while waiting and resumed after any
                            // notifyAll on the video pause lock; interrupts are swallowed.
                            if (mPlayerController.mVideoPauseing) {
                                new StringBuilder(" processVideo mPlayerController.mVideoPauseing = ").append(mPlayerController.mVideoPauseing);
                                synchronized (mPlayerController.mVideoPauseLock) {
                                    try {
                                        mVideoDecoder.suspend();
                                        mPlayerController.mVideoPauseLock.wait();
                                        mVideoDecoder.proceed();
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                            new StringBuilder("processVideo  mPlayerController.mSkipAudioData = ").append(mPlayerController.mSkipAudioData).append("  mPlayerController.mSkipVideoData= ").append(mPlayerController.mSkipVideoData);
                            // During a drag only the first pass seeks, flushing the codec itself;
                            // later passes wait until the rendered drag frame or pause() clears
                            // mProcessingLastDragSeek. Outside drags seekVideoTo waits for the
                            // codec flush message instead of flushing.
                            if (mPlayerController.isDragging()) {
                                if (!mPlayerController.mProcessingLastDragSeek) {
                                    mPlayerController.mProcessingLastDragSeek = true;
                                    seekVideoTo(true);
                                }
                            } else {
                                seekVideoTo(false);
                                mPlayerController.mProcessingLastDragSeek = false;
                            }
                            if (mPlayerController.isReverse()) {
                                checkWhetherSeekForReverse();
                            }
                            long presentTime = mVideoSampleTime;
                            mVideoSampleTime = mVideoExtractor.getSampleTime();
                            new StringBuilder("processVideo mOnlyReversePlay mVideoSampleTime = ").append(mVideoSampleTime)
                                    .append(" mCurrentGopKeyFrameTime ＝ ").append(mCurrentGopKeyFrameTime);
                            new StringBuilder("processVideo .mOnlyReversePlay mLastKeyFrameTime  = ").append(mLastKeyFrameTime);
                            new StringBuilder("processVideo .mOnlyReversePlay mPlayerController.isReverse()  ===   ").append(mPlayerController.isReverse());
                            new StringBuilder("processVideo mVideoPlayMode  ===   ").append(mPlayerController.mVideoPlayMode);
                            // Equality with SAMPLE_FLAG_SYNC means a sample carrying any other
                            // flag as well is not treated as a key frame.
                            mKeyFrame = mVideoExtractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC;
                            new StringBuilder("processVideo .mOnlyReversePlay mKeyFrame = ").append(mKeyFrame);
                            // Past the skip end readSize stays 0, which the code below treats as
                            // the end of the range.
                            if (mPlayerController.getSkipEndFrameTimestamp() >= mVideoExtractor.getSampleTime()) {
                                buffer.clear();
                                readSize = mVideoExtractor.readSampleData(buffer, 0);
                            }
                            new StringBuilder("processVideo readSize = ").append(readSize)
                                    .append(" mLastKeyFrameTime = ").append(mLastKeyFrameTime)
                                    .append(" isLoop = ").append(isLoop)
                                    .append(" mVideoSampleTime = ").append(mVideoSampleTime);
                            // A reverse GOP is finished when reading reaches a different key frame
                            // after at least one backward step, or hits the end, a read error or
                            // the reverse end time. The GOP's frames are then drained. Looping
                            // continues from the next GOP, arming a restart once the GOP key is at
                            // or before the reverse start. Without looping the end is reached when
                            // the GOP key is no longer after the start, and readSize 0 then leads
                            // to end-of-stream below.
                            if (mPlayerController.isReverse()
                                    && (mKeyFrame && mVideoSampleTime != mCurrentGopKeyFrameTime &&
                                    mLastKeyFrameTime != -1 || mVideoSampleTime == -1 || readSize < 0 || mVideoSampleTime > mPlayerController.getReversePlayEndTime())) {
                                new StringBuilder(" mPlayerController.mOnlyReversePlay  finish oneGop begin draw the gop Frame count == ").append(mVideoFrameCount);
                                long time = System.currentTimeMillis();
                                checkNeedRenderFrame();
                                new StringBuilder(" 2222***** mPlayerController.mOnlyReversePlay reactivieTime ").append(System.currentTimeMillis() - time);
                                if (isLoop) {
                                    if (mCurrentGopKeyFrameTime <= mPlayerController.getReversePlayStartTime() && !mAudioHaveSkiped) {
                                        isPreSeek.compareAndSet(false, true);
                                        mGlRendler.consumeLastSomeTexturesAndReactiveCache();
                                    }
                                    try {
                                        Thread.sleep(5);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    continue;
                                } else {
                                    if (mCurrentGopKeyFrameTime > mPlayerController.getReversePlayStartTime()) {
                                        continue;
                                    }
                                    isPreSeek.compareAndSet(false, true);
                                    mGlRendler.consumeLastSomeTexturesAndReactiveCache();
                                    readSize = 0;
                                }
                            }
                            if (!mVideoFinishSucc) {
                                mVideoFinishSucc = true;
                            }
                            if (mPlayerController.mVideoFirstFrameTimestamp == -1) {
                                mPlayerController.mVideoFirstFrameTimestamp = mVideoSampleTime;
                            }
                            new StringBuilder("Video  isEOS = ").append(isEOS)
                                    .append(" isLoop  ").append(isLoop)
                                    .append(" readSize = ").append(readSize)
                                    .append(" mPlayerType = ").append(mPlayerController.mPlayerType)
                                    .append(" Thread ").append(Thread.currentThread().getName())
                                    .append(" mPlayerController.mOuterTriggerStop ").append(mPlayerController.mOuterTriggerStop);
                            new StringBuilder(" video mVideoExtractor.getSampleTime() == ").append(mVideoExtractor.getSampleTime()).append("  mInfoParser.getDurations() = ").append(mInfoParser.getDurations()).append(" mVideoSampleTime = ").append(mVideoSampleTime);
                            // Motion mode maps the time through toSpeedVideo; repeat mode keeps
                            // the sample time, and onFilterFrame in playVideoSync remaps it later.
                            frameTime = mVideoSampleTime;
                            if (mPlayerController.isMotion()) {
                                frameTime = toSpeedVideo(mVideoSampleTime, mPlayerController.getEffectPlayStartTime(), mInfoParser.getDurations() * 1000, mPlayerController.getSkipFirstFrameTimestamp());
                            } else if (mPlayerController.isRepeat()) {
                                frameTime = mVideoSampleTime;
                            }
                        }
                        new StringBuilder(" readSize = ").append(readSize).append(" mAudioHaveSkiped = ")
                                .append(mAudioHaveSkiped).append(" mPlayerController.isDragging() = ").append(mPlayerController.isDragging());
                        // A read sample is queued unless audio has seeked ahead, which is ignored
                        // while dragging.
                        if (readSize > 0 && (!mAudioHaveSkiped || mPlayerController.isDragging())) {
                            long ts = frameTime * 1000;
                            new StringBuilder("mNeedRenderVideoFrame.add pre size  ").append(mNeedRenderVideoFrame.size())
                                    .append("  Thread ").append(Thread.currentThread().getId())
                                    .append(" hashcode ").append(mNeedRenderVideoFrame.hashCode());

                            new StringBuilder(" dragging = ").append(mPlayerController.isDragging())
                                    .append(" mkeyFrame = ").append(mKeyFrame)
                                    .append(" mNeedRenderVideoFrame = ").append(mNeedRenderVideoFrame.size());
                            if (mPlayerController.isDragging()) {
                                // While dragging, at most one frame is queued: the first one past
                                // the skip start, comparing nanoseconds with microseconds times
                                // 1000.
                                if (ts > mPlayerController.getSkipFirstFrameTimestamp() * 1000 && mNeedRenderVideoFrame.isEmpty()) {
                                    mNeedRenderVideoFrame.add(ts);
                                }
                            } else {
                                if (mPlayerController.isReverse()) {
                                    mNeedRenderVideoFrame.add(ts);
                                } else {
                                    mNeedRenderVideoFrame.add(ts);
                                }
                            }
                            new StringBuilder("mNeedRenderVideoFrame.add  ts ").append(ts).append(" readSize =  ").append(readSize).append(" mKeyFrame = ").append(mKeyFrame).append(" mNeedRenderVideoFrame.size =").append(mNeedRenderVideoFrame.size());
                            frame.timeStamp(ts);
                            frame.update(buffer);
                            frame.dataSize(readSize);
                            if (mKeyFrame) {
                                frame.codecflags(MediaCodec.BUFFER_FLAG_KEY_FRAME);
                            } else {
                                frame.codecflags(0);
                            }
                            if (mKeyFrame) {
                                // Kept for checkNeedRenderFrame, which re-sends this key frame to
                                // flush pending output.
                                mLastGopKeyFrame = frame;
                            }

                            mVideoFrameCount++;
                            new StringBuilder(" before advance SampleTime =  ").append(mVideoExtractor.getSampleTime()).append(" isKeyFrame ").append(mKeyFrame);
                            mVideoExtractor.advance();
                            // After advancing, a missing next sample or one past the skip end
                            // marks this frame as the final one; playVideoSync compares rendered
                            // timestamps with it to detect the end.
                            if (mVideoExtractor.getSampleTime() == -1 || mPlayerController.getSkipEndFrameTimestamp() < mVideoExtractor.getSampleTime()) {
                                mPlayerController.mVideoFinalFrameTime = ts;
                            }
                            new StringBuilder("mPlayerController.mVideoFinalFrameTime ").append(mPlayerController.mVideoFinalFrameTime).append(" mPlayerType = ").append(mPlayerController.mPlayerType);
                            new StringBuilder(" after advance SampleTime =  ").append(mVideoExtractor.getSampleTime()).append(" mFrameCount = ").append(mPlayerController.mFrameCount);
                            // Type 12 steps through the file by seeking to mFrameCount *
                            // frameDuration after each frame. With videoDuration 10,000,000 and
                            // frameDuration 1,000,000, the 10th frame stops the stepping and, if
                            // no final frame was set, becomes the final frame and end-of-stream.
                            if (mPlayerController.mPlayerType == 12) {
                                mPlayerController.mFrameCount++;
                                new StringBuilder("GENERATE_SHORTCUT_MODE mPlayerController.mFrameCount ").append(mPlayerController.mFrameCount);
                                new StringBuilder("GENERATE_SHORTCUT_MODE videoduration ").append(videoDuration).append(" frameInterval ").append(frameDuration)
                                        .append(" if ").append(mPlayerController.mFrameCount * frameDuration < videoDuration);
                                if (mPlayerController.mFrameCount * frameDuration < videoDuration) {
                                    new StringBuilder("GENERATE_SHORTCUT_MODE seekTo ").append(mVideoExtractor.getSampleTime());
                                    mVideoExtractor.seekTo(mPlayerController.mFrameCount * (frameDuration), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                                    new StringBuilder("GENERATE_SHORTCUT_MODE seekTo end ").append(mVideoExtractor.getSampleTime());
                                } else if (mPlayerController.mVideoFinalFrameTime == -1) {
                                    mPlayerController.mVideoFinalFrameTime = frame.timeStamp();
                                    isEOS = true;
                                    new StringBuilder("GENERATE_SHORTCUT_MODE mPlayerController.mLastRenderFrameTime ").append(mPlayerController.mVideoFinalFrameTime).append(" frame time ").append(frame.timeStamp());
                                }
                            }
                        } else {
                            new StringBuilder("mProcessAudioFinish ").append(mProcessAudioFinish);
                            // Looping (or a sample held back because audio seeked first) arms
                            // isPreSeek once and widens a once-only range; otherwise nothing more
                            // was read and the stream has ended.
                            if (isLoop || readSize > 0) {
                                if (!isPreSeek.get()) {
                                    changeSkipTimeForOnceSeek();
                                    isPreSeek.compareAndSet(false, true);
                                }
                            } else {
                                isEOS = true;
                            }
                        }
                        new StringBuilder("onNewFrame frame time ").append(frame.timeStamp()).append(" mPlayerController.mSkipAllCacheTexture = ").append(mPlayerController.mSkipAllCacheTexture);
                        // While manual cache skipping is on, the frame is never decoded and its
                        // timestamp is removed, so the drain does not wait for it.
                        if (mPlayerController.mSkipAllCacheTexture) {
                            mNeedRenderVideoFrame.remove(frame.timeStamp());
                            continue;
                        }
                        try {
                            // The EOS frame is empty with timestamp 0; a timestamp of 0 with size
                            // 0 is sent only in that case, and a real first sample at time 0 still
                            // has data and goes through.
                            if (isEOS) {
                                frame.timeStamp(0L);
                                frame.dataSize(0);
                                frame.codecflags(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                            if (frame.timeStamp() == 0 && frame.dataSize() == 0) {
                                if (isEOS) {
                                    mVideoDecoder.onNewFrame(frame);
                                }
                                continue;
                            }
                            mVideoDecoder.onNewFrame(frame);
                        } catch (Exception e){
                            e.printStackTrace();
                            mNeedRenderVideoFrame.remove(frame.timeStamp());
                        }
                    }
                    // After reading stops, the thread waits until the decoder reports its output
                    // end, a stop, or the renderer reports the final frame, draining every 5 ms
                    // while not at end-of-stream.
                    while (!mProcessVideoFinish && !mPlayerController.mOuterTriggerStop) {
                        if (isRenderEnd) {
                            mNeedRenderVideoFrame.clear();
                            break;
                        }
                        try {
                            if (!isEOS) {
                                checkNeedRenderFrame();
                            }
                            Thread.sleep(5);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // On a natural end the renderer shows the textures still held; after an
                    // outside stop they are not shown.
                    if (isEOS && !mPlayerController.mOuterTriggerStop) {
                        mGlRendler.consumeLastSomeTextures();
                    }

                } catch (Exception e) {
                    mVideoFinishSucc = false;
                    e.printStackTrace();
                    new StringBuilder("processVideo ThrowException= ").append(Log.getStackTraceString(e));
                    LogHelper.d("processVideo ", " error " + Log.getStackTraceString(e));
                    if (mInfoListener != null) {
                        mInfoListener.onProcessorError(ERROR_PROCESS_VIDEO, "error processVideo " + e.getMessage());
                    }
                } finally {
                    // Reports an init error if no sample was ever read, releases video resources,
                    // then pushes end-of-stream into the video encoder, which ends with the video
                    // stop message.
                    new StringBuilder("releaseVideoResource:1111111111111 mVideoDecoder: ").append(mVideoDecoder).append(" isWorkIng: ").append(mVideoDecoder.isWorking());
                    if (!mVideoFinishSucc) {
                        if (mInfoListener != null) {
                            mInfoListener.onProcessorError(ERROR_PROCESS_VIDEO, "Video decode init error ");
                        }
                        mVideoFinishSucc = false;
                        LogHelper.d("processVideo ", " Video decode init error ");
                    }
                    new StringBuilder("releaseVideoResource:2222222222222222 mVideoDecoder: ").append(mVideoDecoder).append(" isWorkIng: ").append(mVideoDecoder.isWorking());
                    releaseVideoResource();
                    feedEOSVideoData();
                }
            }
        }, " processVideo");
        mVideoProcessThread.start();
    }

    /**
     * Pushes pending frames out of the decoder by re-sending the last key frame with new
     * timestamps until the queue empties, a stop or seek-only request arrives, or isToSeek is set.
     * Each copy is stamped 20 ms further past the current sample (2,000,000 microseconds gives
     * 2,020,000,000 then 2,040,000,000 ns), or 50 ms steps past the final frame at end-of-stream.
     */
    private void checkNeedRenderFrame() {
        int i = 1;
        mVideoDecoder.mGetOutAllData = false;
        while (!mNeedRenderVideoFrame.isEmpty() && !mPlayerController.mOuterTriggerStop && !mPlayerController.isPreSeekVideoToOnly && ((!isToSeek.get()))) {
            // The decoder sets mGetOutAllData to show it has output everything; the queue is then
            // cleared so the loop ends.
            if (mVideoDecoder.mGetOutAllData) {
                mNeedRenderVideoFrame.clear();
            }
            new StringBuilder(" checkNeedRenderFrame mVideoSampleTime = ").append(mVideoSampleTime).append(" mPlayerController.mVideoFinalFrameTime = ").append(mPlayerController.mVideoFinalFrameTime).append(" mLastGopKeyFrame ").append(mLastGopKeyFrame.timeStamp());
            new StringBuilder("checkNeedRenderFrame  mNeedRenderVideoFrame.size == ").append(mNeedRenderVideoFrame.size()).append(" Thread ").append(Thread.currentThread().getId()).append(" hashcode ").append(mNeedRenderVideoFrame.hashCode());
            mLastGopKeyFrame.timeStamp(mVideoSampleTime == -1 ? (mPlayerController.mVideoFinalFrameTime + i * 50 * 1000L * 1000L) : (mVideoSampleTime + i * 20 * 1000L) * 1000L);
            new StringBuilder(" checkNeedRenderFrame onNewFrame frame time ").append(mLastGopKeyFrame.timeStamp());
            mForceRefreshVideoFrame.add(mLastGopKeyFrame.timeStamp());
            mVideoDecoder.onNewFrame(mLastGopKeyFrame);
            ++i;
        }
        // On exit both queues are emptied and the flag is set back to true for the decoder.
        mForceRefreshVideoFrame.clear();
        mNeedRenderVideoFrame.clear();
        mVideoDecoder.mGetOutAllData = true;
    }

    /**
     * With a video encoder, an EOS frame is resent every 50 ms while the encoder has not yet
     * emitted its own EOS and this processor is working; the encoder's EOS output posts the video
     * stop. Without an encoder, or on an exception, the stop is posted directly.
     */
    private void feedEOSVideoData() {
        if (mVideoEncoder != null) {

            final Frame eosFrame = new Frame();
            eosFrame.streamType(Frame.StreamType.VIDEO);
            eosFrame.timeStamp(0L);
            eosFrame.dataSize(0);
            eosFrame.codecflags(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            mVideoEncoder.addFrameListener(new Frame.Listener() {
                @Override
                public void onNewFrame(Frame frame) {
                    new StringBuilder(" onNewFrame frame = ").append(frame);
                    if (frame instanceof EncodedFrame && ((EncodedFrame) frame).isEOS()) {
                        isout.compareAndSet(true, false);
                        new StringBuilder(" onNewFrame EOS frame = ").append(frame);
                        mHandler.sendEmptyMessage(MSG_WHAT_VIDEO_STOP);
                    }
                }
            });
            try {
                while (isout.get() && isWorking()) {
                    mVideoEncoder.onNewFrame(eosFrame);
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                new StringBuilder("xyz == ").append(Log.getStackTraceString(new Throwable()));
                mHandler.sendEmptyMessage(MSG_WHAT_VIDEO_STOP);
            }
        } else {
            mHandler.sendEmptyMessage(MSG_WHAT_VIDEO_STOP);
        }

    }

    /**
     * Re-seeks the video extractor to the skip start when video was asked to skip, or when audio
     * has already seeked. Under mSeekLock it updates the handshake pair, resets reverse and repeat
     * state and clears pending frames and the final frame time. Outside the lock it flushes the
     * codec or waits for a flush message, recycles textures and clears both seek flags.
     */
    private void seekVideoTo(boolean flushCodec) {
        boolean shoudSeek = false;
        synchronized (mPlayerController.mSeekLock) {
            if (mPlayerController.mSkipVideoData || mAudioHaveSkiped) {
                new StringBuilder(" seekVideoTo mVideoExtractor.getSampleTime() == ").append(mVideoExtractor.getSampleTime()).append(" skipVideoData = ").append(mPlayerController.mSkipVideoData);

                new StringBuilder(" seekVideoTo mPlayerController.getSkipEndFrameTimestamp() == ").append(mPlayerController.getSkipEndFrameTimestamp());

                new StringBuilder(" seekVideoTo mPlayerController.getSkipFirstFrameTimestamp() == ").append(mPlayerController.getSkipFirstFrameTimestamp());
                new StringBuilder(" seekVideoTo mAudioHaveSkiped= ").append(mAudioHaveSkiped).append(" mVideoHaveSkiped = ").append(mVideoHaveSkiped).append(" mPlayerController.mSkipVideoData = ").append(mPlayerController.mSkipVideoData);

                mPlayerController.mSkipVideoData = false;

                long startTime = mPlayerController.getSkipFirstFrameTimestamp();
                new StringBuilder(" seekVideoTo =  ").append(Log.getStackTraceString(new Throwable()));
                if (mAudioHaveSkiped) {
                    mAudioHaveSkiped = false;
                } else {
                    mVideoHaveSkiped = true;
                }
                shoudSeek = true;
                if (mPlayerController.isReverse()) {
                    beginReversePlay();
                }
                mPlayerController.mCurrentSeekStartTime = startTime;
                new StringBuilder(" seekVideoTo seekto pre ").append(mVideoExtractor.getSampleTime()).append(" time ").append(startTime);
                // SEEK_TO_PREVIOUS_SYNC lands on the key frame at or before the start, so decoding
                // may begin before the requested time; playVideoSync drops those frames through
                // isShouldDropFrame.
                mVideoExtractor.seekTo(startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                new StringBuilder(" seekVideoTo seekto end ").append(mVideoExtractor.getSampleTime());
                mVideoLastTimestamp = 0;
                mPlayerController.mVideoFinalFrameTime = -1;
                mNeedRenderVideoFrame.clear();
                if (mPlayerController.isRepeat()) {
                    resetRepeatData();
                }
            }
        }
        if (shoudSeek) {
            if (flushCodec) {
                mVideoDecoder.flushMediaCodec();
            } else {
                mPlayerController.waitCodecFlushMessage();
            }
            mPlayerController.mSkipAllCacheTexture = false;
            mGlRendler.recycleTextures();
            isPreSeek.compareAndSet(true, false);
            isToSeek.compareAndSet(true, false);
            new StringBuilder(" after seekVideoTo mVideoExtractor.getSampleTime() == ").append(mVideoExtractor.getSampleTime()).append(" skipVideoData = ").append(mPlayerController.mSkipVideoData);
            isRenderEnd = false;
        }
    }

    /**
     * Blocks the calling thread until the video thread performs the seek and puts an object into
     * mSeekVideoToOnlyQueue, which seekVideoToOnlySyncFlushCodec does only in repeat mode. Setting
     * mSkipAllCacheTexture makes frames decoded meanwhile be dropped.
     */
    public void requestSeekVideoToOnly(long poi, boolean flushCodec) {
        synchronized (mPlayerController.mSeekVideoToOnlyLock) {
            mPlayerController.isPreSeekVideoToOnly = true;
            mPlayerController.mSkipAllCacheTexture = true;
            mPlayerController.mSeekVideoToOnlyTime = poi;
            mPlayerController.mSeekVideoToOnlyFlush = flushCodec;
        }
        try {
            mPlayerController.mSeekVideoToOnlyQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeks only the video extractor under mSeekLock, without touching the audio side or the
     * handshake pair. flush recycles renderer textures and flushMediaCodec flushes the decoder;
     * both reset the pacing reference and end manual cache skipping.
     */
    private void seekVideoToOnlySyncFlushCodec(long poi, boolean flush, boolean flushMediaCodec) {
        synchronized (mPlayerController.mSeekLock) {
            new StringBuilder("mSeekLock seekVideoToOnlySyncFlushCodec run... ").append(Thread.currentThread().getId())
                    .append(" time ").append(poi).append(" flush = ").append(flush).append(" flushMediaCodec = ").append(flushMediaCodec);
            mPlayerController.mCurrentSeekStartTime = poi;
            mVideoExtractor.seekTo(poi, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            new StringBuilder("seekVideoToOnlySyncFlushCodec mVideoExtractor.getSampleTime() ").append(mVideoExtractor.getSampleTime());
            if (flushMediaCodec) {
                mVideoDecoder.flushMediaCodec();
            }
            new StringBuilder("seekVideoToOnlySyncFlushCodec ").append(mNeedRenderVideoFrame.toString());
            mNeedRenderVideoFrame.clear();
            if (mPlayerController.isRepeat()) {
                try {
                    mPlayerController.mSeekVideoToOnlyQueue.put(new Object());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (flush) {
                mGlRendler.recycleTextures();
            }
            mVideoLastTimestamp = 0;
            mPlayerController.mSkipAllCacheTexture = false;
        }
        new StringBuilder("mSeekLock seekVideoToOnlySyncFlushCodec end... ").append(Thread.currentThread().getId());
    }

    /**
     * Audio counterpart of seekVideoTo's handshake: if video seeked first its flag is cleared,
     * otherwise audio marks that it went first; the extractor moves to the key sample at or before
     * the skip start and the decoder is flushed.
     */
    private void seekAudioTo() {
        new StringBuilder(" seekAudioTo =  ").append(Log.getStackTraceString(new Throwable()));
        new StringBuilder("mSeekLock seekAudioTo pre... ").append(Thread.currentThread().getId());
        synchronized (mPlayerController.mSeekLock) {
            new StringBuilder(" seekAudioTo mAudioHaveSkiped= ").append(mAudioHaveSkiped).append(" mVideoHaveSkiped = ").append(mVideoHaveSkiped);
            if (mVideoHaveSkiped) {
                mVideoHaveSkiped = false;
            } else {
                mAudioHaveSkiped = true;
            }
            if (mPlayerController.isReverse()) {
                beginReversePlay();
            }
            mAudioExtractor.seekTo(mPlayerController.getSkipFirstFrameTimestamp(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            mAudioDecoder.flushMediaCodec();
        }
        mPlayerController.playVideoNotify();
    }

    /**
     * Releases and nulls each audio resource, so processAudio and the lazy AudioTrack creation
     * build new ones. An AudioTrack that cannot stop throws IllegalStateException, which is
     * ignored before release.
     */
    private void releaseAudioResurce() {
        new StringBuilder("releaseAudioResurce:mAudioDecoder: ").append(mAudioDecoder);
        if (mAudioExtractor != null) {
            mAudioExtractor.release();
            mAudioExtractor = null;
        }
        if (mAudioDecoder != null) {
            mAudioDecoder.stop();
            mAudioDecoder = null;
        }
        if (mAudioTrack != null) {
            try {
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * Also clears isLoop, so once video resources are gone the audio thread ends at its range end
     * instead of looping.
     */
    private void releaseVideoResource() {
        new StringBuilder("releaseVideoResource:mVideoDecoder: ").append(mVideoDecoder).append(" isWorkIng: ").append(mVideoDecoder.isWorking());
        if (mVideoExtractor != null) {
            isLoop = false;
            mVideoExtractor.release();
            mVideoExtractor = null;
        }
        if (mVideoDecoder != null) {
            mVideoDecoder.stop();
            mVideoDecoder = null;
        }
    }

    /**
     * super.onStop runs at once on the caller's thread; the background thread sets the stop flag,
     * wakes paused threads, interrupts and joins the video thread and then the audio thread, and
     * only then unregisters the effect callback and releases the mixer.
     */
    @Override
    protected void onStop() {
        new StringBuilder("PlayManager: onStop = ").append(Log.getStackTraceString(new Throwable()));
        new StringBuilder(" onStop = ").append(Log.getStackTraceString(new Throwable()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                mPlayerController.mOuterTriggerStop = true;
                mPlayerController.mSkipAllCacheTexture = true;
                try {
                    if (mPlayerController.mAudioPauseing || mPlayerController.mVideoPauseing) {
                        synchronized (mPlayerController.mVideoPauseLock) {
                            mPlayerController.mVideoPauseLock.notifyAll();
                        }
                        synchronized (mPlayerController.mAudioPauseLock) {
                            mPlayerController.mAudioPauseLock.notifyAll();
                        }
                    }
                } catch (Exception e) {
                }
                try {
                    mPlayerController.notifyAllMedia();
                } catch (Exception e) {
                }
                // Both read loops check mOuterTriggerStop; the interrupt also ends waits and loops
                // that test Thread.interrupted.
                if (mVideoProcessThread != null && !mVideoProcessThread.isInterrupted()) {
                    mVideoProcessThread.interrupt();
                    try {
                        mVideoProcessThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (mAudioProcessThread != null && !mAudioProcessThread.isInterrupted()) {
                    mAudioProcessThread.interrupt();
                    try {
                        mAudioProcessThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (mMediaEditHelper != null) {
                    mMediaEditHelper.removeOnSoundEffectsChangedCallback(mSoundEffectChangedCallback);
                }

                mAudioFileMixer.release();
            }
        }).start();

        super.onStop();
    }

    /**
     * Never waits during a drag; otherwise passes the remaining time, or -1, to playVideoWait.
     */
    private void videoWaiting(final long timeStamp) {
        if (mPlayerController.isDragging()) {
            return;
        }
        if (timeStamp == -1) {
            mPlayerController.playVideoWait(-1);
        } else {
            mPlayerController.playVideoWait(timeStamp);
        }
    }

    /**
     * Only audio frames are counted, and only when bit 4 of the player type is clear; other frames
     * are never dropped. Each call adds the gap since the last audio timestamp to the audio play
     * duration and wakes video when audio has pulled ahead. While audio has seeked ahead of video,
     * it wakes video and returns true, holding the frame back.
     */
    @Override
    public boolean shouldDropFrame(Frame frame, boolean isVideo) {
        if ((mPlayerController.mPlayerType & 4) != 4 && !isVideo && frame.isAudio()) {
            long audioFrameDuration = frame.timeStamp() - mAudioLastFramePts;
            mAudioPlayDuration = mAudioPlayDuration + audioFrameDuration;
            new StringBuilder("Audio frame.timeStamp() = ").append(frame.timeStamp());
            mAudioLastFramePts = frame.timeStamp();

            new StringBuilder("shouldDropFrame mVideoPlayDuration = ").append(mVideoPlayDuration).append(" mAudioHaveSkiped= ").append(mAudioHaveSkiped).append(" mVideoHaveSkiped = ").append(mVideoHaveSkiped);
            // If both sides report having seeked first, the handshake is complete and both flags
            // are cleared.
            synchronized (mPlayerController.mSeekLock) {
                if (mVideoHaveSkiped && mAudioHaveSkiped) {
                    mVideoHaveSkiped = false;
                    mAudioHaveSkiped = false;
                }
            }
            new StringBuilder("shouldDropFrame audioFrameDuration = ").append(audioFrameDuration).append(" mAudioPlayDuration = ").append(mAudioPlayDuration);
            if (!mVideoHaveSkiped && mVideoPlayDuration < mAudioPlayDuration) {
                mPlayerController.playVideoNotify();
            }
            if (mAudioHaveSkiped) {
                mPlayerController.playVideoNotify();
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches the frame time in microseconds to the renderer callback and to the progress
     * listener. Progress equal to the duration is skipped here; playFinish reports it instead.
     */
    public boolean notifyRenderFrameTime(Frame frame, long vDurations) {
        new StringBuilder("notifyRenderFrameTime frame.timeStamp()= ").append(frame.timeStamp()).append(" getSkipFirstFrameTimestamp= ").append((mPlayerController.getSkipFirstFrameTimestamp() * 1000));
        if (mGlRendler.mFrameTimeCallback != null) {
            mGlRendler.mFrameTimeCallback.onFrameDispatch(frame.timeStamp() / 1000, vDurations);
        }
        if (mInfoListener != null && frame.timeStamp() / 1000 != vDurations) {
            mInfoListener.onProgress(frame.timeStamp() / 1000, vDurations);
        }
        return true;
    }

    /**
     * Called per decoded frame to decide its fate and, when rendering, to pace it.
     */
    public int playVideoSync(Frame frame, boolean isRenderFrame) {
        // 1: render, 2: drop, 3: wait, 4: render and seek back
        int state = 1;
        new StringBuilder("playVideoSync frame.timeStamp()= ").append(frame.timeStamp()).append(" mPlayerController.getSkipFirstFrameTimestamp= ").append((mPlayerController.getSkipFirstFrameTimestamp() * 1000));
        // Manual cache skipping drops every frame until the next seek clears it.
        if (mPlayerController.mSkipAllCacheTexture) {
            return 2;
        }
        // Drag frames render at once, and clearing the flag lets the video thread run the next
        // drag seek.
        if(mPlayerController.isDragging()){
            mPlayerController.mProcessingLastDragSeek = false;
            state = 1;
            return state;
        }
        if (mPlayerController.isShouldDropFrame(frame.timeStamp() / 1000, true)) {
            return 2;
        }
        // Repeat mode remaps the time through onFilterFrame in microseconds; -1 means the frame
        // falls in a repeat gap and is dropped. When the final frame is remapped, its new
        // nanosecond time becomes the end marker tested further down.
        if (mPlayerController.isRepeat()) {
            long ts = onFilterFrame(frame.timeStamp() / 1000);
            new StringBuilder("MediaCodecSurfaceAVCDecoder .mPlayerController.mLastRepeatRenderFrameTime ").append(mPlayerController.mLastRepeatRenderFrameTime).append(" ts: ").append(ts);
            if (ts == -1) {
                return 2;
            }

            if (frame.timeStamp() == mPlayerController.mVideoFinalFrameTime) {
                mPlayerController.mLastRepeatRenderFrameTime = ts * 1000;
            }
            frame.timeStamp(ts * 1000);
        }
        if (mAudioHaveSkiped) {
            return 2;
        }

        // With bit 4 set, frames render without pacing or end detection.
        if ((mPlayerController.mPlayerType & 4) == 4) {
            return state;
        }

        new StringBuilder("playVideoSync Video frame.timeStamp() ").append(frame.timeStamp()).append(" mPlayerController.isDragging() ").append(mPlayerController.isDragging());
        // A paused video blocks here, on the decoder's output side, until woken.
        if (mPlayerController.mVideoPauseing) {
            if (!mPlayerController.isDragging()) {
                new StringBuilder(" playVideoSync mPlayerController.mVideoPauseing = ").append(mPlayerController.mVideoPauseing);
                new StringBuilder("mVideoPauseLock playVideoSync pre... ").append(Thread.currentThread().getId());

                synchronized (mPlayerController.mVideoPauseLock) {
                    new StringBuilder("mVideoPauseLock playVideoSync run... ").append(Thread.currentThread().getId());
                    try {
                        mPlayerController.mVideoPauseLock.wait();
                    } catch (Exception ex) {
                    }
                }
                new StringBuilder("mVideoPauseLock playVideoSync end... ").append(Thread.currentThread().getId());
            }
        }

        // Rechecked after a pause, since a seek may have started cache skipping meanwhile.
        if (mPlayerController.mSkipAllCacheTexture) {
            return 2;
        } else {
            long delta = frame.timeStamp() - mVideoLastFramePts;
            mVideoPlayDuration = mVideoPlayDuration + delta;
            new StringBuilder("playVideoSync mVideoPlayDuration = ").append(mVideoPlayDuration).append(" mAudioPlayDuration ").append(mAudioPlayDuration).append(" mAudioHaveSkiped= ").append(mAudioHaveSkiped).append(" mVideoHaveSkiped = ").append(mVideoHaveSkiped);
            new StringBuilder("playVideoSync mAudioPlayingEnd = ").append(mPlayerController.mAudioPlayingEnd);
            // With no audio progress yet or video as sync master, pacing uses the wall clock.
            // Example: a 33,333,333 ns frame gap with 20,000,000 ns elapsed since the last render
            // waits 13,333,333 ns. The first frame after a seek has no reference and is not
            // delayed. If audio has reached its end, both sides are sent back to the skip start
            // (state 4).
            if (mAudioPlayDuration == 0 || mPlayerController.mSyncMaster != 1) {
                if (mVideoLastTimestamp != 0) {
                    long observed = SystemClock.elapsedRealtimeNanos() - mVideoLastTimestamp;
                    long remaining = delta - observed;
                    if (mPlayerController.mAudioPlayingEnd) {
                        mPlayerController.mSkipAudioData = true;
                        mPlayerController.mSkipAllCacheTexture = true;
                        mNeedRenderVideoFrame.clear();
                        isToSeek.compareAndSet(false, true);
                        state = 4;
                    } else if (!isRenderFrame) {
                        state = 3;
                    } else if (remaining > 0) {
                        videoWaiting(remaining);
                    }
                }
            } else {
                // Against audio, video waits with no time limit (until shouldDropFrame wakes it)
                // while its played duration exceeds audio's, or while it has just seeked and the
                // timestamp went backwards; without rendering, the frame is deferred with state 3.
                if ((!mAudioHaveSkiped || mVideoHaveSkiped)) {
                    if (mPlayerController.mAudioPlayingEnd) {
                        mPlayerController.mSkipAudioData = true;
                        mPlayerController.mSkipAllCacheTexture = true;
                        mNeedRenderVideoFrame.clear();
                        isToSeek.compareAndSet(false, true);
                        state = 4;
                    } else if (mVideoPlayDuration > mAudioPlayDuration || (mVideoHaveSkiped && delta < 0)) {
                        new StringBuilder("playVideoSync frame.timeStamp() = ").append(frame.timeStamp()).append(" mVideoLastFramePts = ").append(mVideoLastFramePts).append(" mPlayerController.mAudioPlayingEnd = ").append(mPlayerController.mAudioPlayingEnd);
                        long time = System.currentTimeMillis();
                        new StringBuilder("playVideoSync abc wait Waiting wait Time mVideoPlayDuration = ").append(mVideoPlayDuration).append(" mAudioPlayDuration ＝ ").append(mAudioPlayDuration).append(" frameDuration = ").append(delta);
                        if (isRenderFrame) {
                            videoWaiting(-1);
                        } else {
                            state = 3;
                        }
                        new StringBuilder("playVideoSync abc wait waste WaitTime = ").append(System.currentTimeMillis() - time);
                    }
                }
                new StringBuilder("playVideoSync abc isVideo timeStamp ").append(frame.timeStamp());
            }
            // End detection runs only for frames to be rendered. In reverse, the distance from the
            // final frame in microseconds reaching the reverse start ends play or, when looping,
            // requests a seek. Forwards, rendering the final frame (its remapped time in repeat
            // mode) requests a seek if isPreSeek is armed and otherwise ends play.
            if (state == 1) {
                if (mPlayerController.isReverse()) {
                    long diff = mPlayerController.mVideoFinalFrameTime - frame.timeStamp();
                    diff = diff / 1000;
                    new StringBuilder("playVideoSync abc mCurrentGopKeyFrameTime ").append(mCurrentGopKeyFrameTime).append(" mVideoSampleTime ").append(diff).append(" mLastKeyFrameTime ").append(mLastKeyFrameTime)
                            .append(" isLoop ").append(isLoop).append(" isRenderEnd ").append(isRenderEnd);
                    if (diff <= mPlayerController.getReversePlayStartTime()) {
                        if (!isLoop) {
                            isRenderEnd = true;
                        } else {
                            isToSeek.compareAndSet(false, true);
                            new StringBuilder("playVideoSync isReverse isToSeek ").append(isToSeek);
                        }
                        state = 4;
                    }
                } else {
                    new StringBuilder("playVideoSync frame.timeStamp() ").append(frame.timeStamp()).append(" mPlayerController.isRepeat() ").append(mPlayerController.isRepeat()).append(" mPlayerController.mVideoFinalFrameTime ").append(mPlayerController.mVideoFinalFrameTime)
                            .append("  mPlayerController.mLastRepeatRenderFrameTime ").append(mPlayerController.mLastRepeatRenderFrameTime);
                    if ((mPlayerController.mLastRepeatRenderFrameTime == frame.timeStamp() && mPlayerController.isRepeat()) ||
                            (mPlayerController.mVideoFinalFrameTime == frame.timeStamp() && !mPlayerController.isRepeat())) {
                        if (isPreSeek.get()) {
                            isToSeek.compareAndSet(false, true);
                        } else {
                            isRenderEnd = true;
                        }
                        state = 4;
                    }
                }
            }
            // Recorded for every frame not dropped earlier, so the next frame's gap and wall-clock
            // delay are measured from this one.
            mVideoLastTimestamp = SystemClock.elapsedRealtimeNanos();
            mVideoLastFramePts = frame.timeStamp();
        }
        return state;
    }

    /**
     * Builds and starts an AudioTrack from a decoder format. It returns the minimum buffer size, 0
     * if construction or play throws, or -1 for an unsupported encoding, an unknown or
     * inconsistent channel count, or more than 8 channels. Channels come from KEY_CHANNEL_COUNT,
     * or from the bit count of the channel mask when the count is 0 or less.
     */
    public int initAudioTrack(MediaFormat format) {
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int encoding = MediaFormatHelper.getInteger(format, "pcm-encoding", AudioFormat.ENCODING_PCM_16BIT);
        int channels = MediaFormatHelper.getInteger(format, MediaFormat.KEY_CHANNEL_COUNT);
        int channelMask = MediaFormatHelper.getInteger(format, "channel-mask", 0);
        int bitsChannelCount = Integer.bitCount(channelMask);
        // A mask of 0 or 1 is treated as no mask. Example: count 2 with a mask of 6 set bits
        // returns -1; a missing count with a 2-bit mask gives stereo.
        boolean sureChannelMask = channelMask != 0 && channelMask != 1;
        boolean hasChannelMask = sureChannelMask;
        if (encoding != AudioFormat.ENCODING_PCM_16BIT &&
                encoding != AudioFormat.ENCODING_PCM_8BIT && encoding != AudioFormat.ENCODING_PCM_FLOAT) {
            return -1;
        }
        if (channels <= 0) {
            if (sureChannelMask == false) {
                return -1;
            }
            channels = bitsChannelCount;
        }

        if (channels > 8) {
            return -1;
        }
        if (hasChannelMask && channels != bitsChannelCount) {
            new StringBuilder("createInstance: channels not sure. ").append(channels).append(" or ").append(bitsChannelCount);
            return -1;
        }
        int channelConfig;
        // 3 channels are played as stereo plus front centre; any count not listed falls to mono.
        if (channels == 2) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        } else if (channels == 3) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
        } else if (channels == 4) {
            channelConfig = AudioFormat.CHANNEL_OUT_QUAD;
        } else if (channels == 5) {
            channelConfig = 220;
        } else if (channels == 6) {
            channelConfig = AudioFormat.CHANNEL_OUT_5POINT1;
        } else if (channels == 7) {
            channelConfig = 1276;
        } else {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        }
        int bufferCount = 0;
        try {
            int minBufSize = AudioTrack.getMinBufferSize(sampleRate,
                    channelConfig, encoding);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    channelConfig, encoding,
                    minBufSize, AudioTrack.MODE_STREAM);
            bufferCount = minBufSize;
            mAudioTrack.play();
        } catch (Exception e) {
            bufferCount = 0;
            e.printStackTrace();
        }
        return bufferCount;
    }

    /**
     * Builds a fixed 44,100 Hz mono 16-bit AudioTrack and does not read the format passed in.
     */
    public void initAudioTrack11(MediaFormat audioFormat) {
        try {
            int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    44100,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize,
                    AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        } catch (Exception e) {
            LogHelper.d("initError ", "init mAudioTrack error " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the mixer from scratch: all files are released, then every current effect is added
     * at its start time converted from milliseconds to nanoseconds.
     */
    private void updateSoundEffects() {
        if (mMediaEditHelper != null) {
            mAudioFileMixer.release();
            Iterator<SoundEffectSec> it = mMediaEditHelper.getSoundEffectSecs().iterator();
            while (it.hasNext()) {
                SoundEffectSec se = it.next();
                mAudioFileMixer.addFile(se.wavLocalPath, se.startTsMs * 1000000L);
            }
        }
    }

    /**
     * Repeat state for onFilterFrame: -2 waits for a frame at or before the repeat start, 0 and up
     * count finished repeats, and mRepeatDuration is the span each repeat shifts later frames by.
     */
    private int mCurRepeatCount;
    private long mRepeatDuration;

    /**
     * Maps a microsecond presentation time for repeat mode. Example: start 2000 ms and end 3000
     * ms. Frames up to 2,966,666 pass and set mBeforeEndTime. Frame 3,000,033 triggers a seek to
     * 2,000,000, sets the duration to 966,666 and is dropped. On the second pass frames from the
     * start are shifted by 966,666, frames before it are dropped, and after the last repeat every
     * later frame keeps the full shift.
     */
    public long onFilterFrame(long sampleTime) {
        //计算出重复起始时间
        long repeatStartTime = mPlayerController.getEffectPlayStartTime() * 1000;
        if (mCurRepeatCount == -2) {
            if (repeatStartTime < sampleTime) {
                return sampleTime;
            } else {
                mCurRepeatCount = 0;
            }
        }
        long repeatEndTime = mPlayerController.getEffectPlayEndTime() * 1000;
        new StringBuilder("onFilterFrame repeatEndTime ").append(repeatEndTime).append(" repaetStartTime ").append(repeatStartTime).append("  pts ").append(sampleTime).append(" mRealRepeatStartTime ").append(mPlayerController.mRealRepeatStartTime).append(" mCurRepeatCount = ").append(mCurRepeatCount);
        if (sampleTime > repeatEndTime && mCurRepeatCount < mPlayerController.mRepeatCount) {
            // Blocks until the video thread has sought back to the repeat start; the frame that
            // triggered it is dropped by returning -1.
            requestSeekVideoToOnly(repeatStartTime, true);
            mRepeatDuration = mBeforeEndTime - repeatStartTime;
            mJustRepeatData = true;
            mCurRepeatCount++;
            new StringBuilder("onFilterFrame mCurRepeatCount ").append(mCurRepeatCount).append("  mRealRepeatStartTime ").append(mPlayerController.mRealRepeatStartTime).append("  mRepeatDuration ").append(mRepeatDuration);
            return -1;
        } else if (mRepeatDuration != 0 && sampleTime >= repeatStartTime) {
            sampleTime = sampleTime + mRepeatDuration * mCurRepeatCount;
            mJustRepeatData = false;
        } else if (mRepeatDuration != 0 && sampleTime < repeatStartTime) {
            sampleTime = -1;
        } else {
            mBeforeEndTime = sampleTime;
        }
        new StringBuilder("onFilterFrame final pts ").append(sampleTime).append(" mBeforeEndTime = ").append(mBeforeEndTime);
        return sampleTime;
    }

    /**
     * Puts onFilterFrame back into its waiting state with no repeat shift and no recorded real
     * start.
     */
    private void resetRepeatData() {
        mRepeatDuration = 0;
        mPlayerController.mRealRepeatStartTime = 0;
        mCurRepeatCount = -2;
        mJustRepeatData = false;
    }

    private long mOneGopTheta = 0;

    /**
     * Maps a microsecond sample time for motion mode; clips of 2 s or less after the skip start
     * pass through unchanged. Example: endTime 10,000,000 and 33,333 microsecond frames give
     * frameSize 30, a theta of 1,000,000 / 270 = 3,703 and a one-frame gap of 33,333. Inside the
     * one-second window after startTime (in milliseconds) each output gap is 33,333 + 33,333;
     * outside it the gap shrinks to 33,333 - 3,703 = 29,630.
     */
    private long toSpeedVideo(long sampleTime, long startTime, long endTime, long skipFirstTimestamp) {

        long videoDurations = (endTime - 1000000 - skipFirstTimestamp);
        if (videoDurations >= 1000000) {
            // Mapping continues only from a zero start or an existing reference, and only for
            // times moving forward; otherwise both references reset to this sample and it is
            // returned unchanged.
            if ((sampleTime == 0 || mLastPts != 0 || mLastAdjustPts != 0) && sampleTime >= mLastPts) {
                long newpresentationTimeUs;
                long durations = sampleTime - mLastPts;
                long frameSize = 15;
                // Gaps of 0 or of 200 ms or more fall back to 15 frames per second.
                if (durations > 0 && durations < 200000) {
                    frameSize = 1000000 / durations;
                }
                mTheta = (frameSize * videoDurations / 1000000);
                mTheta = 1000000 / mTheta;
                // Guards the later subtraction when the clip is so long that the division gives 0.
                if (mTheta <= 0) {
                    mTheta = 1;
                }
                mOneGopTheta = 1000000 / frameSize;
                long start = startTime * 1000;
                long end = (startTime + 1000) * 1000;
                new StringBuilder(" toSpeedVideo presentationTimeUs = ").append(sampleTime).append(" mLastAdjustPts = ").append(mLastAdjustPts).append("  mLastPts = ").append(mLastPts);
                long differences = durations - mTheta;
                if (sampleTime != 0) {
                    new StringBuilder("toSpeedVideo D_value::").append(durations).append("---mTheta::").append(mTheta).append(" mOneGopTheta = ").append(mOneGopTheta).append(" startTime = ").append(start).append(" endTime = ").append(end);
                    if (sampleTime >= start && sampleTime <= end) {
                        newpresentationTimeUs = mLastAdjustPts + durations + mOneGopTheta;
                    } else if (sampleTime < start) {
                        if (differences > 0) {
                            newpresentationTimeUs = mLastAdjustPts + differences;
                        } else {
                            newpresentationTimeUs = mLastAdjustPts + 1000;
                        }
                    } else if (sampleTime <= end) {
                        newpresentationTimeUs = sampleTime;
                    } else {
                        if (differences > 0) {
                            newpresentationTimeUs = mLastAdjustPts + differences;
                        } else {
                            newpresentationTimeUs = mLastAdjustPts + 1000;
                        }
                    }
                    new StringBuilder("toSpeedVideo presentationTimeUs::").append(sampleTime).append(" newpresentationTimeUs::").append(newpresentationTimeUs).append(" FrameTheta = ").append((newpresentationTimeUs - mLastAdjustPts));
                    mLastAdjustPts = newpresentationTimeUs;
                } else {
                    mLastAdjustPts = sampleTime;
                    newpresentationTimeUs = sampleTime;
                }
                mLastPts = sampleTime;
                // Outputs of 0 or below are clamped to 0.
                if (newpresentationTimeUs <= 0) {
                    return 0;
                } else {
                    return newpresentationTimeUs;
                }
            }
            mLastPts = sampleTime;
            mLastAdjustPts = sampleTime;
        }
        return sampleTime;
    }

    /**
     * Clears both loop-seek flags so the video thread stops waiting for the final frame and the
     * renderer's request.
     */
    public void resetData() {
        isPreSeek.compareAndSet(true, false);
        isToSeek.compareAndSet(true, false);
    }

    /**
     * isPreSeek: the read side reached the end of a loop and waits; isToSeek: playVideoSync saw
     * the final frame and the video thread may re-seek.
     */
    private AtomicBoolean isPreSeek = new AtomicBoolean();
    private AtomicBoolean isToSeek = new AtomicBoolean();

    /**
     * A prepare call records the prepare flag and starts. A later non-prepare call only clears
     * that flag and returns without starting; with no prepare pending, it starts.
     */
    public void start(boolean isPrepare) {
        new StringBuilder(" start  isPrepare= ").append(isPrepare).append(" mIsprepare = ").append(mPlayerController.mIsprepare);
        new StringBuilder(" start  mVideoDecoder= ").append(mVideoDecoder).append(" mAudioDecoder = ").append(mAudioDecoder);
        if (isPrepare) {
            mPlayerController.mIsprepare.set(isPrepare);
        } else if (mPlayerController.mIsprepare.get()) {
            mPlayerController.mIsprepare.set(isPrepare);
            return;
        }
        start();
    }
}
