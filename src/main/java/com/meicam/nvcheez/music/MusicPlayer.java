/*
 * Wraps one MediaPlayer at a time for the selected music, preferring its url over its file path.
 * setSelectedMusic releases the old player and prepares a new one asynchronously; once prepared,
 * it seeks to the trim in and starts if auto play is on, and a start requested before then turns
 * auto play on. While playing, a task on the main looper polls the position every 100 ms, reports
 * it, and jumps back to the trim in at the trim out. Reaching the end of the file also restarts
 * from the trim in.
 */
package com.meicam.nvcheez.music;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the chosen music (its file or url) between its trim in and out (ms), from the start again
 * at the end, and tells its listener when it plays, stops and where it is.
 */
public class MusicPlayer {
    private static final int POSITION_INTERVAL_MS = 100;

    public interface OnPlayListener {
        void onMusicPlay();

        void onMusicStop();

        void onGetCurrentPos(int currentPos);
    }

    private final Context mContext;
    /**
     * Bound to the main looper, so position reports reach the listener on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mMediaPlayer;
    private MusicInfo mSelectedMusic;
    private OnPlayListener mListener;
    private boolean mAutoPlay;
    private boolean mPrepared;
    private float mLeftVolume = 1f;
    private float mRightVolume = 1f;

    private final Runnable mPositionTask = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the polling loop until startPlay posts the task
            // again.
            if (mMediaPlayer == null || !mPrepared || !mMediaPlayer.isPlaying()) {
                return;
            }
            int pos = mMediaPlayer.getCurrentPosition();
            // A trim out of 0 or less means no end limit; with trim 5000..20000 and pos 20050, it
            // seeks to 5000 and reports 5000.
            if (mSelectedMusic != null && mSelectedMusic.getTrimOut() > 0
                    && pos >= mSelectedMusic.getTrimOut()) {
                mMediaPlayer.seekTo((int) mSelectedMusic.getTrimIn());
                pos = (int) mSelectedMusic.getTrimIn();
            }
            if (mListener != null) {
                mListener.onGetCurrentPos(pos);
            }
            mHandler.postDelayed(this, POSITION_INTERVAL_MS);
        }
    };

    public MusicPlayer(Context context) {
        mContext = context;
    }

    public void setPlayListener(OnPlayListener listener) {
        mListener = listener;
    }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    /**
     * Stops what plays and prepares the music; it starts once prepared when auto play is on.
     */
    public void setSelectedMusic(MusicInfo music) {
        // Releasing the previous player first keeps only one player, and removes its position
        // task.
        stopPlay();
        mSelectedMusic = music;
        if (music == null) {
            return;
        }
        String source = !TextUtils.isEmpty(music.getFileUrl()) ? music.getFileUrl() : music.getFilePath();
        if (TextUtils.isEmpty(source)) {
            return;
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setVolume(mLeftVolume, mRightVolume);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Until this point, seekTo, pause and restart were ignored because mPrepared was
                // false.
                mPrepared = true;
                if (mSelectedMusic != null) {
                    mp.seekTo((int) mSelectedMusic.getTrimIn());
                }
                if (mAutoPlay) {
                    startPlay();
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                restart();
            }
        });
        try {
            mMediaPlayer.setDataSource(source);
            mMediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void startPlay() {
        if (mMediaPlayer == null || !mPrepared) {
            // The start is deferred: onPrepared calls startPlay because auto play is now on.
            mAutoPlay = true;
            return;
        }
        mMediaPlayer.start();
        // Removing the task first keeps a single polling loop when startPlay runs while already
        // playing.
        mHandler.removeCallbacks(mPositionTask);
        mHandler.post(mPositionTask);
        if (mListener != null) {
            mListener.onMusicPlay();
        }
    }

    public void pause() {
        if (mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mHandler.removeCallbacks(mPositionTask);
            if (mListener != null) {
                mListener.onMusicStop();
            }
        }
    }

    /**
     * Plays again from the trim in.
     */
    public void restart() {
        if (mMediaPlayer == null || !mPrepared) {
            return;
        }
        // With no music selected, it plays from 0.
        mMediaPlayer.seekTo(mSelectedMusic != null ? (int) mSelectedMusic.getTrimIn() : 0);
        startPlay();
    }

    public void seekTo(int ms) {
        if (mMediaPlayer != null && mPrepared) {
            mMediaPlayer.seekTo(ms);
        }
    }

    public void setVolume(float left, float right) {
        mLeftVolume = left;
        mRightVolume = right;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(left, right);
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
    }

    /**
     * Pauses while playing, plays while paused.
     */
    public void changeMediaPlayerState() {
        if (isPlaying()) {
            pause();
        } else {
            startPlay();
        }
    }

    public void stopPlay() {
        mHandler.removeCallbacks(mPositionTask);
        if (mMediaPlayer != null) {
            // Read before release, since a released player cannot be queried; onMusicStop fires
            // only if it was actually playing.
            boolean wasPlaying = mPrepared && mMediaPlayer.isPlaying();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPrepared = false;
            if (wasPlaying && mListener != null) {
                mListener.onMusicStop();
            }
        }
    }

    /**
     * Also drops the listener and the music, so no further callbacks arrive; mAutoPlay and the
     * volumes are kept.
     */
    public void destroy() {
        stopPlay();
        mListener = null;
        mSelectedMusic = null;
    }
}
