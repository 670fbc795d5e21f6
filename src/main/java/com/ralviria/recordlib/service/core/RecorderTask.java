/*
 * Records one media section by draining queued frames on executor threads. VideoDrainTask writes
 * encoded video into a shared MP4 MediaMuxer. AudioDrainTask either writes encoded audio into the
 * same muxer (modes 1 and 2) or, in mode 0, writes raw bytes to a file, time-stretched through
 * SoundTouch when mFrom is 0. Producers push frames into per-task priority queues ordered by
 * timestamp, and stop() clears the running flags so each drain exits once its queue is empty. The
 * muxer starts only when both track indices are set, and is stopped and released under mLock by
 * whichever muxer drain finishes last. An optional two-party CyclicBarrier paces audio writes
 * against video writes.
 */
package com.ralviria.recordlib.service.core;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;
import android.util.Log;

import com.cm.common.runtime.ApplicationDelegate;
import com.cmcm.soundtouch.SoundTouch;
import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.MediaSection;
import com.ralviria.recordlib.service.model.base.TimeStamp;
import com.ralviria.recordlib.service.model.frame.EncodedFrame;
import com.ralviria.recordlib.service.model.processor.BaseProcessor;
import com.ralviria.recordlib.service.util.BaseMediaHelper;
import com.ralviria.recordlib.service.util.LogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 媒体处理
 */
public class RecorderTask {
    /**
     * Guards the draining flags, muxer start and muxer release, so a drain that ends cannot
     * release the muxer while the other is still between its own checks.
     */
    private final Object mLock = new Object();
    /**
     * Serialises setting an EOS flag with the stopRecorder check, so the processor is stopped at
     * most once both flags are seen together.
     */
    private final Object mEosLock = new Object();
    private static final String TAG = RecorderTask.class.getCanonicalName();
    /**
     * Sentinel for "not yet set": compareAndSet against it records only the first timestamp of a
     * section.
     */
    private static final int DEFAULT_INIT_TIME = -1;

    /**
     * Main code passed with every error trace in reportBug; the sub-code is the error's ordinal.
     */
    public static final int BUG_MAIN_CODE_300 = 300;

    /**
     * Upper bound, in milliseconds, that either drain waits at the sync barrier before giving up
     * and writing anyway.
     */
    private static final int SYNC_TIMEOUT = 500; // ms
    /**
     * Created lazily by needSync() and shared by both drain threads; volatile so each thread sees
     * the instance the other created.
     */
    private volatile CyclicBarrier mSyncBarrier = null;

    /**
     * Selects the audio path in AudioDrainTask.run: 0 writes a raw file, 1 and 2 feed the muxer;
     * init() also presets the audio track index when it is 0.
     */
    private int mMode;
    /**
     * Together with mode 0, decides whether audio passes through SoundTouch; also printed in every
     * error report.
     */
    private int mFrom = 0;

    /**
     * The listener is told indexOfSection - 1 when the muxer is released.
     */
    private int indexOfSection = 0;
    private MediaSection mMediaSection;

    private ShortVideoRecorder.OnVideoListener mListener;
    private BaseProcessor mRecorder;
    private MediaMuxer mMediaMuxer;
    /**
     * When true, needSync() builds the barrier and both muxer drains wait on it.
     */
    private boolean mNeedSync = false;

    private BaseMediaHelper.EditVideoInfo mEditVideoInfo;

    /**
     * Makes init() run its body only once even though both start methods call it.
     */
    private volatile boolean isInitialized = false;

    private volatile boolean isMuxerStart = false;
    private volatile boolean isAudioDraining = false;
    private volatile boolean isVideoDraining = false;
    private volatile boolean isVideoEosReceived = false;
    private volatile boolean isAudioEosReceived = false;

    /**
     * -1 means no track added yet; startMuxer needs both indices to be 0 or more.
     */
    private volatile int mVideoTrackIndex = -1;
    private volatile int mAudioTrackIndex = -1;

    private VideoDrainTask mVideoRunnable;
    private AudioDrainTask mAudioRunnable;

    private Comparator<Frame> mFrameComparator = new Comparator<Frame>() {
        @Override
        public int compare(Frame o1, Frame o2) {
            // A null on either side compares as equal, so it neither moves ahead of nor behind
            // other frames.
            if (o1 == null || o2 == null) return 0;
            // Lowest timestamp first. A frame with timestamp -1 sorts after every real frame in
            // the queue. Equal timestamps compare as 0, so their order in PriorityBlockingQueue is
            // not fixed.
            if (o1.timeStamp() == -1L && o2.timeStamp() != -1L) {
                return 1;
            } else if (o2.timeStamp() == -1L && o1.timeStamp() != -1L) {
                return -1;
            } else if (o1.timeStamp() < o2.timeStamp()) {
                return -1;
            } else if (o1.timeStamp() > o2.timeStamp()) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Collects configuration and copies it into a fresh RecorderTask. Nothing is validated: a
     * media section must be set before either start method, because both dereference it at once.
     */
    public static class Builder {
        private int mMode;
        private int mFrom = 0;
        private int indexOfSection = 0;
        private ShortVideoRecorder.OnVideoListener mListener;
        private BaseProcessor mRecorder;
        private MediaSection mMediaSection;
        private boolean mNeedSync;
        private BaseMediaHelper.EditVideoInfo mEditVideoInfo;

        public Builder setMode(int mode) {
            mMode = mode;
            return this;
        }

        public Builder setFromParam(int from) {
            mFrom = from;
            return this;
        }

        public Builder setIndexOfSection(int indexOfSection) {
            this.indexOfSection = indexOfSection;
            return this;
        }

        public Builder setOnVideoListener(ShortVideoRecorder.OnVideoListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setShortVideoRecorder(BaseProcessor recorder) {
            mRecorder = recorder;
            return this;
        }

        public Builder setMediaSection(MediaSection mediaSection) {
            mMediaSection = mediaSection;
            return this;
        }

        public Builder setNeedSync(boolean needSync) {
            mNeedSync = needSync;
            return this;
        }

        public Builder setEditVideoInfo(BaseMediaHelper.EditVideoInfo editVideoInfo) {
            mEditVideoInfo = editVideoInfo;
            return this;
        }

        /**
         * Each call returns a new task, so one builder can produce several tasks with the same
         * settings.
         */
        public RecorderTask build() {
            RecorderTask recorderTask = new RecorderTask();
            recorderTask.mMode = mMode;
            recorderTask.mFrom = mFrom;
            recorderTask.indexOfSection = indexOfSection;
            recorderTask.mListener = mListener;
            recorderTask.mRecorder = mRecorder;
            recorderTask.mMediaSection = mMediaSection;
            recorderTask.mNeedSync = mNeedSync;
            recorderTask.mEditVideoInfo = mEditVideoInfo;
            return recorderTask;
        }
    }

    // 录制结束
    public boolean isFinished() {
        // Counts a task that was never created, or created but not yet running, as finished,
        // because each task's finished flag starts true and is cleared only at the top of run().
        return (mAudioRunnable == null || mAudioRunnable.finished) &&
                (mVideoRunnable == null || mVideoRunnable.finished);
    }

    // 录制视频
    public void startRecordVideo(String path, ExecutorService executor) {
        // Runs before the muxer exists so, in mode 0, the preset audio index is already in place
        // when the video track is added.
        init();
        // save path to section list
        mMediaSection.setOriginalMp4Path(path);
        // Removes a stale file at the target path so the muxer writes into a fresh MP4.
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            file.delete();
        }

        try {
            // create mp4 muxer
            LogHelper.d(TAG, "create muxer, path : " + path);
            // On failure the method returns before creating VideoDrainTask, so mVideoRunnable
            // stays null and later video frames are silently dropped.
            mMediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            String error = "----- create muxer fail -----, path : " + path;
            reportBug(ShortVideoRecorder.RecorderError.MUXER_NEW_ERROR, error, e);
            return;
        }
        // The muxer is assigned before the task is submitted, which is what lets VideoDrainTask
        // call addTrack without a null check.
        mVideoRunnable = new VideoDrainTask(mMediaSection);
        executor.execute(mVideoRunnable);
    }

    // 录制音频
    public void startRecordAudio(String originalAudioPath, String originalAudioWavPath, ExecutorService executor) {
        init();
        // The section keeps both paths; only getOriginalAudioPath is opened by the shown code, in
        // mode 0.
        mMediaSection.setOriginalAudioPath(originalAudioPath);
        mMediaSection.setOriginalAudioWavPath(originalAudioWavPath);
        mAudioRunnable = new AudioDrainTask(mMediaSection);
        executor.execute(mAudioRunnable);
    }

    public void addVideoFrame(Frame frame) {
        // Frames offered before startRecordVideo, or after a failed muxer creation, are discarded.
        if (mVideoRunnable != null) {
            mVideoRunnable.frameQueue.offer(frame);
        }
    }

    public long countVideoProcessFrame() {
        // Pre-increments the counter and returns the new value, so the first call returns 1;
        // returns 0 without counting when no video task exists. The value is read back only for
        // the section log.
        return mVideoRunnable != null ? mVideoRunnable.processedFrameCount.incrementAndGet() : 0;
    }

    public void addAudioFrame(Frame frame) {
        if (mAudioRunnable != null) {
            mAudioRunnable.frameQueue.offer(frame);
        }
    }

    public long countAudioProcessFrame() {
        return mAudioRunnable != null ? mAudioRunnable.processedFrameCount.incrementAndGet() : 0;
    }

    /**
     * Only clears the running flags; each drain keeps writing until its queue is empty (and, in
     * the SoundTouch path, until an EOS frame arrives), so stop() does not wait for completion.
     */
    public void stop() {
        if (mVideoRunnable != null) {
            mVideoRunnable.running.set(false);
        }
        if (mAudioRunnable != null) {
            mAudioRunnable.running.set(false);
        }
    }

    private void init() {
        if (isInitialized) return;
        // Setting the audio index to 0 satisfies the "both indices set" test in startMuxer, so a
        // muxer can start with only a video track while audio goes to a separate file.
        if (mMode == 0) {
            // 单独录制音频, 使用 track index 作为判断 audio drain 是否开始的标记 -----
            // 使混合和音频写入动作同步
            mAudioTrackIndex = 0;
        }
        isInitialized = true;
    }

    private boolean needSync() {
        // 需要同步时按需创建音视频 drain 线程共用的屏障
        if (mNeedSync) {
            if (mSyncBarrier == null) {
                // Two parties, one per drain thread; the barrier action does nothing, the barrier
                // only makes each side wait for the other.
                mSyncBarrier = new CyclicBarrier(2, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
        return mNeedSync;
    }

    private void stopRecorder() {
        // Called by each drain on its EOS frame; the processor stops only when the second EOS
        // arrives, whichever side that is.
        if (isAudioEosReceived && isVideoEosReceived) {
            if (mRecorder != null) {
                mRecorder.stop();
            }
        }
    }

    private void startMuxer() {
        synchronized (mLock) {
            if (!isMuxerStart) {
                // The first drain to add its track returns here without starting. Example: video
                // adds track 0 while audio is still -1, so nothing happens; audio then adds track
                // 1 and this call starts the muxer.
                if (mVideoTrackIndex >= 0 && mAudioTrackIndex >= 0 && mMediaMuxer != null) {
                    try {
                        mMediaMuxer.start();
                        // Set only after start() succeeds, so a failed start leaves both drains
                        // sleeping until they are stopped.
                        isMuxerStart = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        reportBug(ShortVideoRecorder.RecorderError.MUXER_START_ERROR,
                                "media muxer start error", e);
                    }
                }
            }
        }
    }

    private void releaseMuxer() {
        synchronized (mLock) {
            if (mMediaMuxer != null) {
                // Returns while the other drain is still active, leaving the release to it; only
                // the drain that clears its flag last gets past this test.
                if (!isVideoDraining && !isAudioDraining) {
                    try {
                        // stop() is skipped for a muxer that never started, but release() is still
                        // attempted below even if stop() threw.
                        if (isMuxerStart) {
                            mMediaMuxer.stop();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        reportBug(ShortVideoRecorder.RecorderError.MUXER_STOP_ERROR,
                                "media muxer stop error", e);
                    }
                    try {
                        mMediaMuxer.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                        reportBug(ShortVideoRecorder.RecorderError.MUXER_RELEASE_ERROR,
                                "media muxer release error", e);
                    }
                    isMuxerStart = false;
                    // Clearing the field makes a later call a no-op and makes drainAudio stop
                    // using the muxer.
                    mMediaMuxer = null;
                    // section 录制结束的回调
                    if (mListener != null) {
                        mListener.onEncoderSuspended(indexOfSection - 1);
                    }
                }
            }
        }
    }

    /**
     * Drains audio frames from its own queue on an executor thread and publishes timing and counts
     * into the section when done.
     */
    final class AudioDrainTask implements Runnable {
        private FileOutputStream outputStream;

        private SoundTouch soundTouch;

        AtomicBoolean running = new AtomicBoolean(true);
        private MediaSection section;
        /**
         * Timestamp of the first muxed audio frame; later frames are written relative to it.
         */
        private AtomicLong startPts = new AtomicLong(DEFAULT_INIT_TIME);
        /**
         * Incremented from outside through countAudioProcessFrame; this task only logs it.
         */
        AtomicLong processedFrameCount = new AtomicLong(0);
        private AtomicLong writtenFrameCount = new AtomicLong(0);
        /**
         * Starts true so isFinished() treats an unsubmitted task as done; run() clears it on entry
         * and sets it again on exit.
         */
        private volatile boolean finished = true;
        private volatile boolean wroteAudio = false;
        private volatile boolean wroteSample = false;
        /**
         * Unbounded priority queue (10 is only the initial capacity), ordered by mFrameComparator
         * so timestamp -1 frames come out last.
         */
        PriorityBlockingQueue<Frame> frameQueue;

        /**
         * Counts audio frames down to the next barrier wait; syncInterval is its reload value.
         */
        private int syncCountdown;
        private int syncInterval = 3;

        public AudioDrainTask(MediaSection section) {
            this.section = section;
            frameQueue = new PriorityBlockingQueue<>(10, mFrameComparator);
            // Example: durationMs 10000 and writtenVideoNum 300 give 430 audio frames, and 430 /
            // 300 = 1.43 rounds to 1, so audio meets video at the barrier about every frame.
            // Without edit info, or when either count is 0 or less, the interval stays 3.
            if (mEditVideoInfo != null) {
                // 按每秒 43 帧估算的音频帧数
                float audioFrameNum = mEditVideoInfo.durationMs * 43L / 1000.0f;
                long videoFrameNum = mEditVideoInfo.writtenVideoNum;
                if (audioFrameNum > 0 && videoFrameNum > 0) {
                    syncInterval = Math.round(audioFrameNum / videoFrameNum);
                }
            }
            syncCountdown = syncInterval;
        }

        @Override
        public final void run() {
            finished = false;

            switch (mMode) {
                case 0:
                    // 声音转文件保存
                    try {
                        // The file is deleted and then opened in append mode, so each run starts
                        // from an empty file.
                        File file = new File(section.getOriginalAudioPath());
                        if (file.exists() && file.isFile()) {
                            file.delete();
                        }
                        outputStream = new FileOutputStream(file, true);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        LogHelper.d(TAG, "----- create audio file fail -----" + e.getMessage());
                    }
                    // When opening failed, the drain is skipped and queued frames are never
                    // consumed; the task still records the section end and finishes.
                    if (outputStream != null) {
                        boolean useSoundTouch = mMode == 0 && mFrom == 0;
                        drainAudioToFile(useSoundTouch);
                        // Drops whatever the drain left in the queue, such as frames that arrived
                        // after the loop exited.
                        frameQueue.clear();
                        try {
                            outputStream.flush();
                            outputStream.close();
                            outputStream = null;
                            soundTouch = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                            reportBug(ShortVideoRecorder.RecorderError.AUDIO_WRITE_ERROR,
                                    "drainAudioToFile", e);
                        }

                        wroteAudio = false;
                    }
                    break;
                case 1:
                case 2:
                    drainAudio();
                    break;
                default:
                    break;
            }

            // section
            if (mMediaSection != null) {
                // Stamps wall-clock end time and the written count into the shared section; the
                // video task writes the same end-time field, so whichever finishes later wins.
                mMediaSection.getEndTs().getAndSet(TimeStamp.timeStamp());
                mMediaSection.getAudioWrittenNum().getAndSet(writtenFrameCount.get());
                // 打印 section 信息 =======
                LogHelper.d(TAG, "audio start pts : " + mMediaSection.getAudioStartPts().get() +
                        "ns, audio end pts : " + mMediaSection.getAudioEndPts().get() + "ns\n" +
                        "audio start local ts : " + mMediaSection.getAudioStartTs().get() +
                        "ns, audio end local ts : " + mMediaSection.getAudioEndTs().get() + "ns\n" +
                        "audio processed frame : " + processedFrameCount.get() + ", audio write frame num : " + writtenFrameCount + "\n");
            }

            finished = true;
        }

        // 音频写文件
        private void drainAudioToFile(boolean useSoundTouch) {
            // SoundTouch is created once per task and kept across calls; run() clears the
            // reference after the file is closed.
            if (useSoundTouch) {
                if (soundTouch == null) {
                    soundTouch = SoundTouch.createInstance();
                    soundTouch.setSpeech(true);
                }
                boolean eosReceived = false;

                // 收到结束帧并处理完最后的数据之前一直循环
                while ((running.get() || frameQueue.size() > 0) || !eosReceived) {
                    Frame frame = null;
                    if (!eosReceived) {
                        try {
                            frame = frameQueue.take();
                            // 时间戳为 -1 的帧表示输入结束
                            if (frame != null && frame.timeStamp() == -1L) {
                                eosReceived = true;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        byte[] wroteBytes;
                        // The tempo is reread on every pass, so a speed change in the section's
                        // config applies to the next chunk processed.
                        soundTouch.setTempo(section.getRecConfig().getRecRate().speed);
                        if (eosReceived) {
                            // The final call flushes samples SoundTouch still holds, so the tail
                            // of the recording is written before the loop breaks.
                            wroteBytes = soundTouch.processData(null, 0, true);
                        } else {
                            wroteBytes = soundTouch.processData(frame.data(), frame.dataSize(), false);
                        }

                        // SoundTouch may buffer input and return nothing; timestamps and counts
                        // are updated only for chunks that produce output.
                        if (wroteBytes != null && wroteBytes.length > 0) {
                            if (!eosReceived) {
                                section.getAudioEndPts().set(frame.timeStamp());
                            }
                            // On the EOS pass frame.timeStamp() is -1, so this compareAndSet
                            // cannot change an unset start either.
                            section.getAudioStartPts().compareAndSet(DEFAULT_INIT_TIME, frame.timeStamp());

                            section.getAudioEndTs().set(TimeStamp.timeStamp());
                            section.getAudioStartTs().compareAndSet(DEFAULT_INIT_TIME, TimeStamp.timeStamp());

                            outputStream.write(wroteBytes);

                            wroteAudio = true;
                            // Counts output chunks written, not input frames consumed.
                            writtenFrameCount.incrementAndGet();
                        }
                        // Breaks even if writing the flushed bytes failed, so one error cannot
                        // keep the loop running.
                        if (eosReceived) {
                            break;
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        reportBug(ShortVideoRecorder.RecorderError.AUDIO_WRITE_ERROR,
                                "drainAudioToFile", e);
                    } catch (IOException e) {
                        e.printStackTrace();
                        reportBug(ShortVideoRecorder.RecorderError.AUDIO_WRITE_ERROR,
                                "drainAudioToFile", e);
                    }
                }
            } else {
                // Without SoundTouch the loop polls every 10 ms and ends as soon as it is stopped
                // with an empty queue; no EOS frame is required.
                while (running.get() || frameQueue.size() > 0) {
                    if (frameQueue.size() > 0) {
                        Frame frame = frameQueue.remove();
                        try {
                            // The whole backing array is written, not only dataSize bytes.
                            outputStream.write(frame.data());
                            wroteAudio = true;
                            writtenFrameCount.incrementAndGet();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            reportBug(ShortVideoRecorder.RecorderError.AUDIO_WRITE_ERROR,
                                    "drainAudioToFile", e);
                        } catch (IOException e) {
                            e.printStackTrace();
                            reportBug(ShortVideoRecorder.RecorderError.AUDIO_WRITE_ERROR,
                                    "drainAudioToFile", e);
                        }
                    } else {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                            // 忽略中断, 继续等待数据
                        }
                    }
                }
            }
        }

        // 音频混合
        private void drainAudio() {
            // Marked before the loop so releaseMuxer called by the video drain leaves the muxer
            // alone until audio has finished.
            synchronized (mLock) {
                isAudioDraining = true;
            }
            while (running.get() || frameQueue.size() > 0) {
                // Until startRecordVideo has created the muxer, queued frames wait and the thread
                // sleeps.
                if (frameQueue.size() > 0 && mMediaMuxer != null) {
                    // The track format comes from the head frame. When addTrack fails, that frame
                    // is dropped and the next pass retries with the next frame.
                    if (mAudioTrackIndex < 0) {
                        // get peek frame and add to muxer
                        final EncodedFrame peekFrame = (EncodedFrame) frameQueue.peek();
                        if (peekFrame == null) {
                            continue;
                        }
                        MediaFormat format = peekFrame.format();
                        try {
                            mAudioTrackIndex = mMediaMuxer.addTrack(format);
                        } catch (Exception e) {
                            e.printStackTrace();
                            frameQueue.poll();
                            reportBug(ShortVideoRecorder.RecorderError.MUXER_ADD_TRACK_ERROR,
                                    "audio add track", e);
                        }
                        if (!isMuxerStart) {
                            if (mAudioTrackIndex >= 0) {
                                startMuxer();
                            }
                        }
                    }
                    // Frames are removed only after the muxer has started, so nothing is written
                    // before both tracks exist.
                    if (isMuxerStart) {
                        EncodedFrame currentFrame = (EncodedFrame) frameQueue.remove();
                        if (currentFrame == null) {
                            continue;
                        }
                        // Codec-config frames are consumed and never written as samples.
                        if (currentFrame.isCSD()) {
                            continue;
                        }
                        if (!currentFrame.isEOS()) {

                            // Audio waits only while video is also draining, so a side running
                            // alone is never held up. With interval 3 the countdown goes 3, 2, 1,
                            // 0; the fourth frame waits, reloads to 3 and drops to 2, so waits
                            // fall on frames 4, 7, 10 and so on.
                            if (needSync()) {
                                if (isVideoDraining) {
                                    // 每写入 syncInterval 帧音频与视频同步一次
                                    if (syncCountdown == 0) {
                                        try {
                                            mSyncBarrier.await(SYNC_TIMEOUT, TimeUnit.MILLISECONDS);
                                        } catch (InterruptedException e) {
                                            // 等待时线程被中断
                                            e.printStackTrace();
                                        } catch (BrokenBarrierException e) {
                                            // 屏障已被打破
                                            e.printStackTrace();
                                        } catch (TimeoutException e) {
                                            // await 超时
                                            e.printStackTrace();
                                        } finally {
                                            // 重置, 可以重复使用
                                            syncCountdown = syncInterval;
                                            // Resetting after every wait, even a timed-out or
                                            // broken one, lets the barrier be reused for the next
                                            // meeting.
                                            mSyncBarrier.reset();
                                        }
                                    }
                                    syncCountdown--;
                                }
                            }

                            // The first written frame fixes the zero point for this section's
                            // audio timeline.
                            startPts.compareAndSet(DEFAULT_INIT_TIME, currentFrame.timeStamp());

                            ByteBuffer buffer = ByteBuffer.wrap(currentFrame.data());
                            buffer.position(0);
                            buffer.limit(currentFrame.dataSize());

                            // Frame timestamps are in nanoseconds and the muxer takes microseconds
                            // relative to the first frame. Example: start 1,000,000,000 and frame
                            // 1,023,000,000 give 23,000 µs.
                            long pts = (currentFrame.timeStamp() - startPts.get()) / 1000L;

                            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                            info.set(0, currentFrame.dataSize(), pts, currentFrame.dataFlag());

                            // section
                            section.getAudioEndPts().set(currentFrame.timeStamp());
                            section.getAudioStartPts().compareAndSet(DEFAULT_INIT_TIME,
                                    currentFrame.timeStamp());

                            section.getAudioEndTs().set(TimeStamp.timeStamp());
                            section.getAudioStartTs().compareAndSet(DEFAULT_INIT_TIME,
                                    TimeStamp.timeStamp());
                            try {
                                // A failed write is reported and the frame is skipped; draining
                                // continues.
                                mMediaMuxer.writeSampleData(mAudioTrackIndex, buffer, info);
                                wroteSample = true;
                                writtenFrameCount.incrementAndGet();
                            } catch (Exception e) {
                                e.printStackTrace();
                                String extra = "audio ts : " + pts + ", size : " + currentFrame.dataSize() +
                                        ", flag : " + currentFrame.dataFlag();
                                reportBug(ShortVideoRecorder.RecorderError.MUXER_WRITE_ERROR, extra, e);
                            }
                        } else {
                            // The EOS frame itself is never muxed; it only marks audio as done for
                            // stopRecorder.
                            synchronized (mEosLock) {
                                isAudioEosReceived = true;
                                stopRecorder();
                            }
                        }
                    } else {
                        // Gives up when stopped while video is no longer draining, because the
                        // muxer can then never start; queued frames are discarded below.
                        if (!running.get() && !isVideoDraining) {
                            break;
                        }
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                            // 忽略中断, 继续等待数据
                        }
                    }
                } else {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        // 忽略中断, 继续等待数据
                    }
                }
            }

            //filter eos
            frameQueue.clear();

            // Held while checking the muxer state and writing, so the video drain cannot release
            // the muxer in between.
            synchronized (mLock) {
                if (isMuxerStart && mAudioTrackIndex >= 0) {
                    // When the audio track exists but got no sample, a 256-byte zero buffer at
                    // time 0 marked as key frame is written, so the track is not left empty.
                    if (!wroteSample) {
                        LogHelper.d(TAG, "no audio data");
                        // 未写入任何音频样本时补写一个空样本
                        byte[] array = new byte[256];
                        ByteBuffer buffer = ByteBuffer.wrap(array,0,256);
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        info.set(0,256, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                        try {
                            mMediaMuxer.writeSampleData(mAudioTrackIndex, buffer, info);
                        } catch (Exception e) {
                            e.printStackTrace();
                            reportBug(ShortVideoRecorder.RecorderError.MUXER_WRITE_ERROR,
                                    "no audio data writeSampleData", e);
                        }
                    }
                }
                // Resetting the track index and sample flag leaves the shared state ready for the
                // next section's tracks.
                mAudioTrackIndex = -1;
                wroteSample = false;
                isAudioDraining = false;
                // Resetting breaks the barrier, so a video thread waiting on it gets
                // BrokenBarrierException at once instead of waiting out the timeout.
                if (needSync()) {
                    mSyncBarrier.reset();
                }
            }
            // finish writing , muxer stop
            releaseMuxer();
        }
    }

    /**
     * Drains encoded video frames into the muxer on an executor thread. It mirrors the audio muxer
     * path but sleeps 50 ms, waits at the barrier on every frame while audio drains, scales pts by
     * the recording speed, and deletes the MP4 when only a placeholder was written.
     */
    final class VideoDrainTask implements Runnable {
        AtomicBoolean running = new AtomicBoolean(true);
        private MediaSection section;
        private AtomicLong startPts = new AtomicLong(DEFAULT_INIT_TIME);
        AtomicLong processedFrameCount = new AtomicLong(0);
        private AtomicLong writtenFrameCount = new AtomicLong(0);
        private volatile boolean finished = true;
        private volatile boolean wroteVideo = false;
        /**
         * Set only by this thread, and only when the placeholder sample was written successfully;
         * read later on the same thread.
         */
        private boolean noDataWritten = false;
        PriorityBlockingQueue<Frame> frameQueue;

        public VideoDrainTask(MediaSection section) {
            this.section = section;
            frameQueue = new PriorityBlockingQueue<>(10, mFrameComparator);
        }

        @Override
        public final void run() {
            finished = false;
            synchronized (mLock) {
                // Marked under mLock so the audio drain's releaseMuxer cannot release the muxer
                // while video is active.
                isVideoDraining = true;
            }
            while (running.get() || frameQueue.size() > 0) {
                if (frameQueue.size() > 0) {
                    if (mVideoTrackIndex < 0) {
                        final EncodedFrame peekFrame = (EncodedFrame) frameQueue.peek();
                        if (peekFrame == null) {
                            continue;
                        }
                        MediaFormat format = peekFrame.format();

                        try {
                            // No null check is needed at first, because startRecordVideo submits
                            // this task only after the muxer was created.
                            mVideoTrackIndex = mMediaMuxer.addTrack(format);
                        } catch (Exception e) {
                            e.printStackTrace();
                            frameQueue.poll();
                            reportBug(ShortVideoRecorder.RecorderError.MUXER_ADD_TRACK_ERROR,
                                    "video add track", e);
                        }
                        if (!isMuxerStart) {
                            if (mVideoTrackIndex >= 0) {
                                startMuxer();
                            }
                        }
                    }
                    // Until both tracks are added and the muxer starts, frames stay queued and the
                    // else branch sleeps.
                    if (isMuxerStart) {
                        EncodedFrame currentFrame = (EncodedFrame) frameQueue.remove();
                        if (currentFrame == null) {
                            continue;
                        }
                        if (currentFrame.isCSD()) {
                            continue;
                        }
                        if (!currentFrame.isEOS()) {

                            if (needSync()) {
                                if (isAudioDraining) {
                                    try {
                                        // Unlike audio there is no countdown: video waits once per
                                        // frame while audio drains, so the audio drain sets the
                                        // pace through its syncInterval.
                                        mSyncBarrier.await(SYNC_TIMEOUT, TimeUnit.MILLISECONDS);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    } catch (BrokenBarrierException e) {
                                        e.printStackTrace();
                                    } catch (TimeoutException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The first written video frame fixes the zero point before the speed
                            // scaling below.
                            startPts.compareAndSet(DEFAULT_INIT_TIME, currentFrame.timeStamp());

                            ByteBuffer buffer = ByteBuffer.wrap(currentFrame.data());
                            buffer.position(0);
                            buffer.limit(currentFrame.dataSize());

                            // ns 时间戳, 转 us 写文件
                            long pts = (currentFrame.timeStamp() - startPts.get()) / 1000L;
                            // 根据速率计算视频时间戳
                            pts = SoundUtil.toSpeedVideo(pts, section.getRecConfig().getRecRate().speed);

                            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                            info.set(0, currentFrame.dataSize(), pts, currentFrame.dataFlag());

                            // section
                            section.getVideoEndPts().set(pts * 1000L);
                            section.getVideoStartPts().compareAndSet(DEFAULT_INIT_TIME, pts * 1000L);

                            section.getVideoEndTs().set(TimeStamp.timeStamp());
                            section.getVideoStartTs().compareAndSet(DEFAULT_INIT_TIME,
                                    TimeStamp.timeStamp());

                            try {
                                // A failed write is reported and draining continues with the next
                                // frame.
                                mMediaMuxer.writeSampleData(mVideoTrackIndex, buffer, info);
                                wroteVideo = true;
                                writtenFrameCount.incrementAndGet();
                            } catch (Exception e) {
                                e.printStackTrace();
                                String extra = "video ts : " + pts + ", size : " + currentFrame.dataSize() +
                                        ", flag : " + currentFrame.dataFlag();
                                reportBug(ShortVideoRecorder.RecorderError.MUXER_WRITE_ERROR, extra, e);
                            }
                        } else {
                            // The EOS frame is not written; it only records that video is done so
                            // the processor can stop once audio has also signalled.
                            synchronized (mEosLock) {
                                isVideoEosReceived = true;
                                stopRecorder();
                            }
                        }
                    } else {
                        // Exits when stopped while audio is not draining, since without both
                        // tracks the muxer can never start.
                        if (!running.get() && !isAudioDraining) {
                            break;
                        }
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            //filter eos
            frameQueue.clear();

            synchronized (mLock) {
                // When the video track exists but got no real sample, a 256-byte zero key-frame
                // sample at time 0 is written so the track is not empty.
                if (isMuxerStart && mVideoTrackIndex >= 0) {
                    if (!wroteVideo) {
                        LogHelper.d(TAG, "no video data");
                        // 未写入任何视频样本时补写一个空样本
                        byte[] array = new byte[256];
                        ByteBuffer buffer = ByteBuffer.wrap(array,0,256);
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        info.set(0,256, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                        try {
                            mMediaMuxer.writeSampleData(mVideoTrackIndex, buffer, info);
                            noDataWritten = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            reportBug(ShortVideoRecorder.RecorderError.MUXER_WRITE_ERROR,
                                    "no video data writeSampleData", e);
                        }
                    }
                }
                mVideoTrackIndex = -1;
                wroteVideo = false;
                // Cleared last, under mLock, so releaseMuxer can see both draining flags false
                // only after this track's writes are complete.
                isVideoDraining = false;

                if (needSync()) {
                    // Breaks the barrier so an audio thread waiting there is released at once
                    // instead of waiting for the timeout.
                    mSyncBarrier.reset();
                }
            }
            // finish writing , muxer stop
            releaseMuxer();

            // section
            if (section != null) {
                // 只写入了空样本的视频文件不保留
                if (noDataWritten) {
                    // A file holding only the placeholder sample is deleted and the section path
                    // cleared, so later steps see no video for this section.
                    String originalMp4Path = section.getOriginalMp4Path();
                    if (!TextUtils.isEmpty(originalMp4Path)) {
                        try {
                            new File(originalMp4Path).delete();
                            section.setOriginalMp4Path("");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Overwrites the section end time set by the audio task if this one finishes
                // later.
                section.getEndTs().getAndSet(TimeStamp.timeStamp());
                section.getVideoWrittenNum().getAndSet(writtenFrameCount.get());
                // 打印 section 信息 =======
                LogHelper.d(TAG, "video start pts : " + section.getVideoStartPts().get() +
                        "ns, video end pts : " + section.getVideoEndPts().get() + "ns\n" +
                        "video start local ts : " + section.getVideoStartTs().get() +
                        "ns, video end local ts : " + section.getVideoEndTs().get() + "ns\n" +
                        "video processed frame : " + this.processedFrameCount.get() +
                        ", video write frame num : " + this.writtenFrameCount);
            }

            finished = true;
        }
    }

    private String getLogPrefix() {
        // Prefix that ties every error report to its mFrom and mode values.
        return "From : " + mFrom + ", Mode" + mMode;
    }

    private void reportBug(ShortVideoRecorder.RecorderError encoder_mux_error, String message, Exception exception) {
        // The new Throwable captures the call site of reportBug itself, so the trace shows where
        // the error was reported even when the exception is null.
        String extra = getLogPrefix() + "\n" +
                message + "\n" +
                Log.getStackTraceString(new Throwable()) +
                (exception == null ? "" : ("\n" + exception.getMessage()));
        LogHelper.d(TAG, extra);

        // 错误消息统计
        ApplicationDelegate.dispatchTrace(BUG_MAIN_CODE_300, encoder_mux_error.ordinal(), extra);

        if (mListener != null) {
            // The listener gets only the short message, not the stack trace or the prefix.
            mListener.onEncoderError(encoder_mux_error, message);
        }
    }
}
