/*
 * Records media in sections, one RecorderTask per section, and later joins the section files into
 * output files. The processor lifecycle drives it: onStart sets output paths for the mode and
 * opens the first section, onSuspend closes the current task, onProceed opens a new section, and
 * onCancelled also deletes the temporary files. Frames go through processFrame to the current
 * task, which starts its video or audio writer on the first frame of that kind in the section.
 * genFile runs on the shared thread pool, waits briefly for the tasks to finish, then runs an
 * AVSplicer in modes 0 and 1 or reports completion at once in mode 2.
 */
package com.ralviria.recordlib.service.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cm.common.runtime.ApplicationDelegate;
import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.MediaSection;
import com.ralviria.recordlib.service.model.base.SectionConfig;
import com.ralviria.recordlib.service.model.base.TimeStamp;
import com.ralviria.recordlib.service.model.frame.EncodedFrame;
import com.ralviria.recordlib.service.model.processor.AVSplicer;
import com.ralviria.recordlib.service.model.processor.BaseProcessor;
import com.ralviria.recordlib.service.util.BaseMediaHelper;
import com.ralviria.recordlib.service.util.MediaRecHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 视频管理器，内部有:
 * {@link RecorderTask} 每一段的录制任务
 * {@link AVSplicer} 音视频合成
 */
public class ShortVideoRecorder extends BaseProcessor {
    private final static String TAG = ShortVideoRecorder.class.getCanonicalName();
    /**
     * Each constant carries a readable text in msg; startSplicer also sends the constant's ordinal
     * as a trace sub-code.
     */
    public enum RecorderError {
        MUXER_NEW_ERROR("CREATE MEDIA MUXER ERROR"),
        MUXER_START_ERROR("START MEDIA MUXER ERROR"),
        MUXER_ADD_TRACK_ERROR("MEDIA MUXER ADD TRACK ERROR"),
        MUXER_WRITE_ERROR("MEDIA MUXER WRITE ERROR"),
        MUXER_STOP_ERROR("STOP MEDIA MUXER ERROR"),
        MUXER_RELEASE_ERROR("RELEASE MEDIA MUXER ERROR"),
        AUDIO_WRITE_ERROR("WRITE AUDIO DATA ERROR"),
        GEN_FILE_ERROR("GENERATE FILE ERROR"),
        GEN_FILE_CHECK_MEDIA_ERROR("CHECK MEDIA RES ERROR"),
        MEDIA_PLAY_ERROR("MEDIA PLAY ERROR");
        String msg  = "";

        RecorderError(String msg) {
            this.msg = msg;
        }
    }
    /**
     * The listener is called from here and is also handed to every RecorderTask through its
     * builder, so both can raise these callbacks.
     */
    public interface OnVideoListener {
        void onEncoderStarted(int indexOfPart);

        void onEncoderError(RecorderError error, String message);

        void onEncoderSuspended(int totalTime);

        void onEncoderFinished();

        void onFileGenFinished();

        void onFileGenStarted();

        void onFileGenError(RecorderError error, String message);
    }

    /**
     * The FROM_* value picks the output subdirectory in getSubDir, and FROM_REC also turns on
     * audio gating in mode 0.
     */
    public static final int FROM_REC = 0;
    public static final int FROM_CUT = 1;
    public static final int FROM_GEN_WAV_FILE = 2;
    public static final int FROM_GEN_FINAL_FILE = 3;
    public static final int FROM_REVERSE_PLAY = 4;
    public static final int FROM_WATERMARK = 5;

    /**
     * Main trace code sent to ApplicationDelegate.dispatchTrace together with a RecorderError
     * ordinal.
     */
    public static final int BUG_MAIN_CODE_300 = 300;
    /**
     * Static, so every recorder instance shares it; it runs genFile and is passed to each task's
     * video and audio writers.
     */
    private static ExecutorService mThreadPool = Executors.newCachedThreadPool();

    /**
     * These two are reset in startRecord for every section, so compareAndSet starts each writer
     * once per section.
     */
    private AtomicBoolean mHasVideoData = new AtomicBoolean(false);
    private AtomicBoolean mHasAudioData = new AtomicBoolean(false);
    /**
     * Set by video frames in modes 0 and 1; in mode 0 with FROM_REC they decide which audio frames
     * are kept.
     */
    private AtomicBoolean mVideoHaveComeIn = new AtomicBoolean(false);
    private AtomicBoolean mVideoEOSHaveComeIn = new AtomicBoolean(false);
    /**
     * Stays true from genFile until the splicer reports finish, or until mode 2 completes, so
     * repeated genFile calls are ignored in between.
     */
    private AtomicBoolean isFileGenerating = new AtomicBoolean(false);

    private OnVideoListener mListener;
    private MediaSection mMediaSection;
    private MediaRecHelper mMediaRecHelper;
    private RecorderTask mCurRecorderTask;
    private BaseMediaHelper.EditVideoInfo mEditVideoInfo;

    private Context mContext;
    private volatile String mVideoPath = "";
    private volatile String mAudioPath = "";
    private volatile String mOutputPath = "";
    private String mTmpName = "";
    private int mMode;
    /**
     * Incremented after onEncoderStarted: the first section is reported to the listener as 0,
     * while its task index and slice file name use 1.
     */
    private int indexOfSection = 0;
    private int mFrom = FROM_REC;
    private boolean mNeedDelTmpDir;
    private boolean mHasAssignedOutputDir;
    private boolean mHasAssignedTmpName;

    /**
     * Keeps the tasks of all sections, including stopped ones; genFile reads it on a pool thread,
     * so access locks on the list.
     */
    private ArrayList<RecorderTask> mRecorderTaskList = new ArrayList<>();
    /**
     * Set true by onSuspend; nothing in this class clears it.
     */
    public volatile static boolean sNeedPrepare;

    /**
     * With needDelTmpDir the helper's files are deleted right away, before any section starts.
     */
    public ShortVideoRecorder(Context context, int mode, int from, boolean needDelTmpDir) {
        super(5);
        this.mContext = context;
        this.mMode = mode;
        this.mFrom = from;
        this.mNeedDelTmpDir = needDelTmpDir;
        mMediaRecHelper = new MediaRecHelper(mContext);
        if (mNeedDelTmpDir) {
            mMediaRecHelper.delFiles();
        }
    }

    /**
     * When hasAssignedOutputDir is true, init uses the given paths instead of generating them;
     * when hasAssignedTmpName is true, every section names its slice files with name instead of
     * its index.
     */
    public ShortVideoRecorder(Context context, int mode, int from, boolean needDelTmpDir,
                              boolean hasAssignedOutputDir, String videoPath, String audioPath,
                              boolean hasAssignedTmpName, String name){
        this(context, mode, from, needDelTmpDir);
        mHasAssignedOutputDir = hasAssignedOutputDir;
        mVideoPath = videoPath;
        mAudioPath  = audioPath;
        mHasAssignedTmpName = hasAssignedTmpName;
        mTmpName = name;
    }

    public void setOnVideoListener(OnVideoListener listener) {
        this.mListener = listener;
    }

    public OnVideoListener getOnVideoListener() {
        return mListener;
    }

    /**
     * init must run first, because it puts the paths on the helper that the section and the
     * splicer then use.
     */
    @Override
    public void onStart() {
        super.onStart();
        init();
        startRecord();
    }

    /**
     * The video flags are cleared so that audio gating starts fresh in the next section, and the
     * current task is closed.
     */
    @Override
    public void onSuspend() {
        super.onSuspend();
        mVideoEOSHaveComeIn.set(false);
        mVideoHaveComeIn.set(false);
        sNeedPrepare = true;
        stopOutput();
    }

    /**
     * Does not call init, so the next section keeps the paths chosen at start.
     */
    @Override
    public void onProceed() {
        super.onProceed();
        startRecord();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopOutput();
    }

    /**
     * The task is stopped before its files are deleted.
     */
    @Override
    public void onCancelled() {
        super.onCancelled();
        stopOutput();
        deleteTmpFile();
    }

    @Override
    public void onNewFrame(Frame frame) {
        processFrame(frame);
    }

    @Override
    public void processFrame(Frame frame) {
        new StringBuilder("processFrame work ")
                .append(isWorking())
                .append(" isSuspending ")
                .append(isSuspending())
                .append(" isCancelled ")
                .append(isCancelled())
                .append(" frame ")
                .append(frame.timeStamp())
                .append(" audio ").append(frame.isAudio());

        // This check comes before the working check, because that check would reject any frame
        // while suspending.
        if (isSuspending() && frame.isAudio() && frame.timeStamp() == -1) {
            // Suspend 状态下，只处理音频的最后一帧
            if (mCurRecorderTask != null) {
                mCurRecorderTask.addAudioFrame(frame);
            }
            return;
        }
        // Frames that arrive while not working, suspending or cancelled are dropped, and any
        // exception from the frame handlers is swallowed below.
        if (!isWorking() || isSuspending() || isCancelled()) {
            return;
        }
        try {
            if (frame.isVideo()) {
                processVideoFrame(frame);
            } else if (frame.isAudio()) {
                processAudioFrame(frame);
            }
        } catch (Exception e) {
            new StringBuilder(" processFrame ").append(Log.getStackTraceString(e));
        }
    }

    /**
     * The frame is cast to EncodedFrame, so a video frame of another type throws here and
     * processFrame swallows the exception.
     */
    private void processVideoFrame(Frame frame) {

        new StringBuilder(" video *****  frame.timeStamp() ==  ").append(frame.timeStamp());
        if (mMode == 0 || mMode == 1) {
            mVideoHaveComeIn.compareAndSet(false,true);
            EncodedFrame enfr = (EncodedFrame) frame;
            // 4: 视频流结束标志
            if (enfr.dataFlag() == 4) {
                mVideoEOSHaveComeIn.compareAndSet(false,true);
            }
        }

        // Only the first video frame of a section starts the video writer.
        if (mHasVideoData.compareAndSet(false, true)) {
            startRecordVideo();
        }

        if (mCurRecorderTask != null) {
            mCurRecorderTask.countVideoProcessFrame();
            // The task receives a copy, not the caller's frame.
            mCurRecorderTask.addVideoFrame(((EncodedFrame) frame).copy());
        }
    }

    /**
     * In mode 0 with FROM_REC, audio is dropped until a video frame has arrived in this section
     * and again once the video end-of-stream flag has arrived, so audio only covers the span of
     * the video.
     */
    private void processAudioFrame(Frame frame) {
        if (mMode == 0) {
            if (mFrom == FROM_REC) {
                if (!mVideoHaveComeIn.get()) {
                    new StringBuilder("drop for noVideo::  Audio *****  frame.timeStamp() ==  ").append(frame.timeStamp());
                    return;
                }
                if (mVideoEOSHaveComeIn.get()) {
                    new StringBuilder("drop for EOSCome:  Audio *****  frame.timeStamp() ==  ").append(frame.timeStamp());
                    return;
                }
            }
            new StringBuilder(" Audio *****  frame.timeStamp() ==  ").append(frame.timeStamp());
        }
        if (mHasAudioData.compareAndSet(false, true)) {
            startRecordAudio();
        }

        if (mCurRecorderTask != null) {
            mCurRecorderTask.countAudioProcessFrame();
            // Frames without data are passed on as they are, because there is nothing to copy.
            mCurRecorderTask.addAudioFrame(frame.data() != null ? frame.copy() : frame);
        }
    }

    public void setConfig(KsyRecordClientConfig config) {
        mMediaRecHelper.setRecordConfig(config);
    }

    public void setEditVideoInfo(BaseMediaHelper.EditVideoInfo editVideoInfo) {
        this.mEditVideoInfo = editVideoInfo;
    }

    public MediaRecHelper getMediaRecHelper() {
        return mMediaRecHelper;
    }

    /**
     * Callers that arrive while a generation is running return at once.
     */
    public void genFile() {
        if (!isFileGenerating.get()) {
            isFileGenerating.set(true);
        } else {
            return;
        }

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onEncoderFinished();
                }
                // Checks up to 6 times with a 500 ms wait between checks, about 3 s in all, then
                // goes on even if some task is still unfinished; a notify on this recorder ends a
                // wait early.
                int waitCount = 6;
                while (waitCount-- > 0) { // 循环检测是否结束结束成功
                    boolean isUnfinished = false;

                    synchronized (mRecorderTaskList) {
                        for (RecorderTask recorderTask : mRecorderTaskList) {
                            if (!recorderTask.isFinished()) {
                                isUnfinished = true;
                                break;
                            }
                        }
                    }

                    if (isUnfinished) {
                        synchronized (ShortVideoRecorder.this) {
                            try {
                                ShortVideoRecorder.this.wait(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        break;
                    }
                }

                // Mode 2 skips splicing because its task writes straight to the output path, so
                // completion is reported and the flag is cleared here.
                if (mMode == 1) {
                    startSplicer(1);
                } else if (mMode == 0) {

                    startSplicer(0);
                } else if (mMode == 2) {
                    if (mListener != null) {
                        mListener.onFileGenFinished();
                    }
                    isFileGenerating.set(false);
                }
            }
        });
    }

    /**
     * The section stores its start timestamp and the current speed; it is added to the helper, and
     * startRecord reads it back with getLastSection.
     */
    private void addSection() {
        SectionConfig recConfig = new SectionConfig();
        recConfig.setRecRate(mMediaRecHelper.getVideoSpeed());
        MediaSection mediaSection = new MediaSection.Builder()
                .setStartTs(TimeStamp.timeStamp())
                .setRecConfig(recConfig).build();
        mediaSection.setRecConfig(recConfig);
        mMediaRecHelper.addMediaSection(mediaSection);
    }

    /**
     * Forwards the splicer callbacks to the listener; isFileGenerating is cleared only in
     * onSpiceFinish, not on success or error.
     */
    private void startSplicer(final int mode) {
        AVSplicer spicer = new AVSplicer(mContext, mode, mMediaRecHelper);
        spicer.startMux(true, new AVSplicer.OnSplicerListener() {
            @Override
            public void onSpiceSuccess() {
                if (mListener != null) {
                    mListener.onFileGenFinished();
                }
            }

            @Override
            public void onCheckMediaFailed() {
                ApplicationDelegate.dispatchTrace(BUG_MAIN_CODE_300, RecorderError.GEN_FILE_CHECK_MEDIA_ERROR.ordinal(), getLogPrefix());
                if (mListener != null) {
                    mListener.onFileGenError(RecorderError.GEN_FILE_CHECK_MEDIA_ERROR, "onCheckMediaFailed");
                }
            }

            @Override
            public void onSpiceError(AVSplicer.SplicerEnum errorEnum, String message) {
                if (mListener != null) {
                    mListener.onFileGenError(RecorderError.GEN_FILE_ERROR, message);
                }
            }

            @Override
            public void onSpiceFinish() {
                isFileGenerating.set(false);
            }

            @Override
            public void onSpiceStarted() {
                if (mListener != null) {
                    mListener.onFileGenStarted();
                }
            }
        });
    }

    /**
     * Mode 0 sets the video, audio and original-audio paths, mode 1 only the video path, mode 2 an
     * output path; any other mode sets nothing.
     */
    private void init() {
        switch (mMode) {
            case 0:
                if (!mHasAssignedOutputDir) {
                    String fileName = mMediaRecHelper.genFileName();
                    mVideoPath = mMediaRecHelper.genVideoPath(getSubDir(), fileName, null);
                    mAudioPath = mMediaRecHelper.genAudioPath(getSubDir(), fileName, true);
                }
                mMediaRecHelper.setVideoPath(mVideoPath);
                mMediaRecHelper.setAudioPath(mAudioPath);
                mMediaRecHelper.setOriginalAudioPath(mAudioPath);
                break;
            case 1:
                if (!mHasAssignedOutputDir) {
                    String fileName = mMediaRecHelper.genFileName();
                    mVideoPath = mMediaRecHelper.genVideoPath(getSubDir(), fileName, null);
                }
                mMediaRecHelper.setVideoPath(mVideoPath);
                break;
            case 2:
                mOutputPath = mMediaRecHelper.genOutputFilePath();
                mMediaRecHelper.setOutputPath(mOutputPath);
                break;
        }
    }

    /**
     * Setting the task to null makes later frames skip it through the null checks; the task stays
     * in mRecorderTaskList for genFile.
     */
    private void stopOutput() {
        if (mCurRecorderTask != null) {
            mCurRecorderTask.stop();
            mCurRecorderTask = null;
        }
    }

    /**
     * {@link #FROM_CUT} -- 剪辑相关目录
     * {@link #FROM_REC} -- 录制相关目录
     * {@link #FROM_GEN_WAV_FILE} -- 生成目录
     * {@link #FROM_GEN_FINAL_FILE} -- 生成目录
     */
    private String getSubDir() {
        // FROM_GEN_FINAL_FILE and unknown values give an empty subdirectory.
        String subDir = "";
        switch (mFrom) {
            case FROM_REC:
                subDir = "rec";
                break;
            case FROM_CUT:
                subDir = "cut";
                break;
            case FROM_GEN_WAV_FILE:
                subDir = "bgm";
                break;
            case FROM_GEN_FINAL_FILE:
                subDir = "";
                break;
            case FROM_REVERSE_PLAY:
                subDir = "video_reverse";
                break;
            case FROM_WATERMARK:
                subDir = "watermark";
                break;
        }
        return subDir;
    }

    /**
     * Opens a section: the section's flags are reset before the new task becomes current, so its
     * first video and audio frames start its writers.
     */
    private void startRecord() {
        if (mListener != null) {
            mListener.onEncoderStarted(indexOfSection);
        }
        addSection();
        mMediaSection = mMediaRecHelper.getLastSection();
        indexOfSection++;
        mHasVideoData.set(false);
        mHasAudioData.set(false);
        mVideoHaveComeIn.set(false);
        mVideoEOSHaveComeIn.set(false);

        RecorderTask.Builder builder = new RecorderTask.Builder();
        builder.setMode(mMode);
        builder.setFromParam(mFrom);
        builder.setIndexOfSection(indexOfSection);
        builder.setOnVideoListener(mListener);
        builder.setMediaSection(mMediaSection);
        builder.setShortVideoRecorder(this);
        // Only mode 2 asks the task to synchronise.
        builder.setNeedSync(mMode == 2);
        builder.setEditVideoInfo(mEditVideoInfo);
        mCurRecorderTask = builder.build();
        synchronized (mRecorderTaskList) {
            mRecorderTaskList.add(mCurRecorderTask);
        }
    }

    /**
     * In modes 0 and 1 each section writes to its own slice, named for example "2" for the second
     * section; mode 2 writes into the single output path, and other modes pass null.
     */
    private void startRecordVideo() {
        String videoPath = null;
        if (mMode == 1 || mMode == 0) {
            // 获取下一个切片输出路径
            videoPath = mMediaRecHelper.genVideoPath(getSubDir(), mHasAssignedTmpName ? mTmpName : indexOfSection + "", null);
        } else if (mMode == 2) {
            videoPath = mMediaRecHelper.getOutputPath();
        }

        if (mCurRecorderTask != null) {
            mCurRecorderTask.startRecordVideo(videoPath, mThreadPool);
        }
    }

    /**
     * The true variant of genAudioPath is the one that init stores as the original audio path; in
     * mode 2 both paths stay null.
     */
    private void startRecordAudio() {
        String audioPath = null;
        String originalAudioPath = null;
        if (mMode == 1 || mMode == 0) {
            audioPath = mMediaRecHelper.genAudioPath(getSubDir(), mHasAssignedTmpName ? mTmpName : indexOfSection + "", false);
            originalAudioPath = mMediaRecHelper.genAudioPath(getSubDir(), mHasAssignedTmpName ? mTmpName : indexOfSection + "", true);
        }

        if (mCurRecorderTask != null) {
            mCurRecorderTask.startRecordAudio(audioPath, originalAudioPath, mThreadPool);
        }
    }

    /**
     * Tag attached to trace reports so they show which source and mode failed.
     */
    private String getLogPrefix() {
        return "From : " + mFrom + ", Mode" + mMode;
    }

    /**
     * Deletes the main paths and every slice path the helper recorded; empty paths are skipped in
     * deleteFile.
     */
    private void deleteTmpFile() {
        deleteFile(mVideoPath);
        deleteFile(mAudioPath);
        deleteFile(mOutputPath);
        for (String path : mMediaRecHelper.getAudioSlicePath()) {
            deleteFile(path);
        }
        for (String path : mMediaRecHelper.getVideoSlicePath()) {
            deleteFile(path);
        }
    }

    /**
     * Only existing regular files are deleted; directories and missing paths are left alone, and
     * the result of delete is ignored.
     */
    private void deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }
}
