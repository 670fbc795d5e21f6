/*
 * Holds the shared playback state for a media player: a play-mode value tested by mode predicates,
 * the player type, seek and skip timestamps, and flags read and written by decoder threads. Audio
 * and video threads take turns on one monitor, mPlayerAudioLock: each wakes the other if it is
 * parked, then waits itself. waitCodecFlushMessage and notifyCodecFlushMessage form a separate
 * handshake on mWaitCodeFlushLock. While that handshake is open, mSkipAllCacheTexture makes
 * playVideoWait return at once, so video cannot stay parked during a codec flush.
 */
package com.ralviria.recordlib.service.model.processor;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaPlayerController {
    /*
       视频播放方向
     */
    public static final int VIDEO_PLAY_FORWARD = 1;
    public static final int VIDEO_PLAY_REVERSE = 2;
    /**
     * Equals 3, so isReverse reports true for it, because isReverse tests only the reverse bit.
     */
    public final int VIDEO_PLAY_REVERSE_FORWARD = VIDEO_PLAY_FORWARD | VIDEO_PLAY_REVERSE;
    public int mVideoPlayMode = VIDEO_PLAY_FORWARD;


    public final int SYNC_AUDIO_MASTER = 1;
    public final int SYNC_SYSTEM_MASTER = 2;

    /*
    快速移动模式
     */
    public static final int VIDEO_PLAY_DRAGGING = 4;

    /*
     动态效果模式
     */
    public static final int VIDEO_PLAY_MOTION = 8;

    /*
     图像重复渲染模式
     */
    public static final int VIDEO_PLAY_REPEAT = 16;

    /*
    播放器生成首尾镜像MP4模式
     */
    public static final int GENERATE_MP4_MODE = 20;

    /*
   播放器生成截取的视频模式
    */
    public static final int CUT_MP4_AND_GENERATE_MODE = 36;

    /*
    播放器生成4个镜头的视频模式
     */
    public static final int GENERATE_NEW_MP4_MODE = 68;
    /*
     播放器生成快速切换的重复镜头
     */
    public static final int GENERATE_SHORTCUT_MODE = 12;
    /*
     截取快速动态效果的视频
     */
    public final static int GENERATE_SHORTCUT_PLAY_MOVE = 132;

    public static final int PLAY_VIDEO_MODE = 2;

    public static final int GRAG_CHOSSE_SCREEN_SHOTS = 64;

    public static final int SCAN_MEDIA_MODE = 4;

    /**
     * Defaults to 2, which does not have bit 4 set, so refuseGenerateCacheList does not refuse
     * because of the player type.
     */
    int mPlayerType = PLAY_VIDEO_MODE;

    public volatile boolean isPreSeekVideoToOnly;

    public volatile boolean mSkipVideoData = false;
    public volatile boolean mSkipAudioData = false;
    public volatile boolean mAudioPlayingEnd = false;

    final public Object mVideoPauseLock = new Object();
    final public Object mAudioPauseLock = new Object();
    public volatile boolean mAudioPauseing = false;
    public volatile boolean mVideoPauseing = false;
    public volatile boolean mProcessingLastDragSeek = false;//结束上一个滑动或者还没进入滑动状态时
    public boolean mOnceSeek = false;//一次点击的滑动
    public volatile boolean mOuterTriggerStop = false;

    public boolean IsDragging = false;

    public long mCurrentSeekStartTime = 0;
    public volatile long mReversePlayCount = 1;
    public int mRepeatCount = 2;

    private final Object mPlayerAudioLock = new Object();
    public int mSyncMaster = SYNC_AUDIO_MASTER;

    long mVideoFirstFrameTimestamp = -1;//-1为没初始化过

    long mSkipFirstFrameTimestamp = 0;

    long mSkipEndFrameTimestamp = Integer.MAX_VALUE;


    AtomicBoolean mIsprepare = new AtomicBoolean(false);

    long mLastTakenTimeStamp = -1;
    int mFrameCount = 0;

    volatile boolean mVideoIsWait;

    private String mScreenSnapPath = null;
    private long mReversePlayStartTime = Integer.MAX_VALUE;

    private long mReversePlayEndTime = Integer.MAX_VALUE;
    private long mEffectPlayStartTime = Integer.MAX_VALUE;
    private long mEffectPlayEndTime = Integer.MAX_VALUE;

    public void setVideoPlaMode(int mode) {
        mVideoPlayMode = mode;
    }

    public boolean isReverse() {
        // This is a bit test, so any mode that includes bit 2 counts as reverse. The predicates
        // below compare the mode for equality, so they fail on combined values.
        return (mVideoPlayMode & VIDEO_PLAY_REVERSE) == VIDEO_PLAY_REVERSE;
    }

    public boolean isDragging() {
        return mVideoPlayMode == VIDEO_PLAY_DRAGGING;
    }

    public boolean isEffect() {
        return mVideoPlayMode == VIDEO_PLAY_MOTION || mVideoPlayMode == VIDEO_PLAY_REPEAT;
    }

    public boolean isRepeat() {
        return mVideoPlayMode == VIDEO_PLAY_REPEAT;
    }


    public boolean isMotion() {
        return mVideoPlayMode == VIDEO_PLAY_MOTION;
    }

    public void playVideoNotify() {
        // Calls notify only when video is parked. A notify with no waiter would be lost, and a
        // parked audio thread could wake instead.
        synchronized (mPlayerAudioLock) {
            if (mVideoIsWait) {
                mPlayerAudioLock.notify();
            }
        }
    }

    public boolean isVideoWait() {
        synchronized (mPlayerAudioLock) {
            return mVideoIsWait;
        }
    }

    public void notifyAllMedia() {
        if (mPlayerAudioLock == null) return;
        synchronized (mPlayerAudioLock) {
            mPlayerAudioLock.notifyAll();
        }
    }

    public void playVideoWait(long timeouts) {
        synchronized (mPlayerAudioLock) {
            // Each early return leaves the caller running instead of parking it, so a stop, a
            // flush or the end of audio cannot leave video blocked.
            if (mOuterTriggerStop) return;//Final Check Trigger Stop
            if (mSkipAllCacheTexture) return;
            if (mAudioPlayingEnd) return;
            try {

                // Audio is woken before video parks, so the two threads hand off to each other and
                // do not both end up waiting.
                playAudioNotify();

                mVideoIsWait = true;
                if (timeouts == -1) {
                    mPlayerAudioLock.wait();
                } else {
                    // timeouts is in nanoseconds, split into milliseconds and a remainder for
                    // wait. For example, 33366667 becomes 33 ms plus 366667 ns. A value of -1
                    // waits with no limit.
                    mPlayerAudioLock.wait(timeouts / 1000000, (int) (timeouts % 1000000));
                }
                mVideoIsWait = false;
            } catch (InterruptedException e) {
                mVideoIsWait = false;
            }
        }
    }

    public boolean getVideoWaitState() {
        synchronized (mPlayerAudioLock) {
            return mVideoIsWait;
        }
    }

    private volatile boolean isAudioWaiting = false;

    public boolean isAudioWaiting() {
        synchronized (mPlayerAudioLock) {
            return isAudioWaiting;
        }
    }

    /**
     * Wakes video, then parks with no timeout until playAudioNotify or notifyAllMedia wakes it. It
     * returns at once if a stop was requested.
     */
    public void playAudioWait() {
        synchronized (mPlayerAudioLock) {
            if (mOuterTriggerStop) return;
            playVideoNotify();

            try {
                isAudioWaiting = true;
                mPlayerAudioLock.wait();
                isAudioWaiting = false;
            } catch (InterruptedException e) {
                isAudioWaiting = false;
                e.printStackTrace();
            }

        }
    }

    public void playAudioNotify() {
        synchronized (mPlayerAudioLock) {
            // Holding the same monitor again is allowed because Java monitors are reentrant.
            if (!isAudioWaiting()) return;
            mPlayerAudioLock.notify();
        }
    }

    public void setReversePlayTime(long st, long et) {
        mReversePlayStartTime = st;
        mReversePlayEndTime = et;
    }

    public void setEffectPlayTime(long st, long et) {
        mEffectPlayStartTime = st;
        mEffectPlayEndTime = et;
    }

    public long getEffectPlayEndTime() {
        return mEffectPlayEndTime;
    }

    public long getEffectPlayStartTime() {
        return mEffectPlayStartTime;
    }

    public long getReversePlayStartTime() {
        return mReversePlayStartTime;
    }

    public long getReversePlayEndTime() {
        return mReversePlayEndTime;
    }


    public String getScreenSnapPathDir() {
        return mScreenSnapPath;
    }

    public void setScreenSnapPathDir(String path) {
        mScreenSnapPath = path;
    }

    public long mFrameDuration;

    public void setFrameDuration(long frameDuration) {
        mFrameDuration = frameDuration;
    }

    public long getFrameDuration() {
        return mFrameDuration;
    }

    public long getSkipFirstFrameTimestamp() {
        return mSkipFirstFrameTimestamp;
    }

    public void setSkipFirstFrameTimestamp(long timestamp) {
        mSkipFirstFrameTimestamp = timestamp;
    }


    public long getSkipEndFrameTimestamp() {
        return mSkipEndFrameTimestamp;
    }

    public void setSkipEndFrameTimestamp(long timestamp) {
        mSkipEndFrameTimestamp = timestamp;
    }

    public static long FrameDuration_Cut = 1000000000L * 3L;
    public static long FrameDuration_BGM = 1000000000L * 1L;
    public static long FrameDuration_COVER = 1000000000L * 1L;

    public boolean isShouldDropFrame(long presentationTimeUs, boolean isVideo) {
        // Frames are never dropped while dragging or in reverse, and audio frames are never
        // dropped. A video frame is dropped only when its timestamp is before
        // mCurrentSeekStartTime.
        boolean shouldGenerate = !isDragging();
        if (!shouldGenerate) return false;
        if (isReverse())return false;

        if (isVideo) {
            shouldGenerate = presentationTimeUs < mCurrentSeekStartTime;
        }
        return isVideo && shouldGenerate;
    }

    public boolean shouldTakeSnapshot(long presentationtime) {
        boolean shouldGenerate = true;
        // Snapshots are throttled only in GENERATE_SHORTCUT_MODE; every other player type always
        // takes one. The first call records its timestamp and returns true. After that, a frame
        // must be strictly later than the last one plus getFrameDuration(): with last 0 and
        // duration 1000, 1000 is refused and 1001 is taken.
        if (mPlayerType == GENERATE_SHORTCUT_MODE) {
            if (mLastTakenTimeStamp == -1) {
                mLastTakenTimeStamp = presentationtime;
                return true;
            }
            shouldGenerate = presentationtime > mLastTakenTimeStamp + getFrameDuration();
            if (shouldGenerate) {
                mLastTakenTimeStamp = presentationtime;
            }
        }
        return shouldGenerate;
    }

    public boolean refuseGenerateCacheList() {
        // The type check tests bit 4, so GENERATE_SHORTCUT_MODE (12), GENERATE_MP4_MODE (20) and
        // the other generate modes also refuse, not only SCAN_MEDIA_MODE.
        return isRepeat() || isDragging() != false || (mPlayerType & SCAN_MEDIA_MODE) == SCAN_MEDIA_MODE;
    }

    public long mVideoFinalFrameTime = -1;

    public long mLastRepeatRenderFrameTime = -1;

    public final Object mSeekLock = new Object();

    public final Object mDecoderLock = new Object();

    public final Object mSeekVideoToOnlyLock = new Object();

    /**
     * A SynchronousQueue holds no elements, so each put blocks until another thread takes.
     */
    public SynchronousQueue<Object> mSeekVideoToOnlyQueue = new SynchronousQueue<>();

    public boolean mSeekVideoToOnlyFlush;

    public long mSeekVideoToOnlyTime;

    public volatile boolean mSkipAllCacheTexture;

    private Object mWaitCodeFlushLock = new Object();

    boolean mIsWaitCodeFlushLock = false;

    public long mRealRepeatStartTime;

    public void waitCodecFlushMessage() {
        synchronized (mWaitCodeFlushLock) {
            try {
                // Setting this flag before waking video makes playVideoWait return at once instead
                // of parking again while the flush is pending.
                mSkipAllCacheTexture = true;
                mIsWaitCodeFlushLock = true;
                playVideoNotify();
                // The loop re-waits on spurious wakeups until notifyCodecFlushMessage clears the
                // flag. On interrupt, the interrupt status is restored and the method returns
                // without clearing mSkipAllCacheTexture.
                while (mIsWaitCodeFlushLock) {
                    mWaitCodeFlushLock.wait();
                }
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void notifyCodecFlushMessage() {
        synchronized (mWaitCodeFlushLock) {
            mSkipAllCacheTexture = false;
            mIsWaitCodeFlushLock = false;
            // notifyAll releases every thread waiting for the flush, not just one.
            mWaitCodeFlushLock.notifyAll();
        }
    }

}
