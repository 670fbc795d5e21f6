/*
 * Plays the trivia game's sound effects from bundled asset files and picks a player by sound
 * index: indexes 0 and 1 go to one reusable MediaPlayer, and every other index goes to a SoundPool
 * that allows three overlapping streams. The constructor creates both players and starts loading
 * every asset into the pool on BackgroundThreadPool. The pool plays only after that load reports
 * success through soundPoolReady. soundFiles, soundIds and streamIds are parallel arrays indexed
 * by the same sound index. release() frees both players, and a later playSound recreates them
 * lazily, reloading the pool from scratch.
 */
package com.cmcm.game.trivia.controller;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.text.TextUtils;

import com.cm.common.run.BackgroundThreadPool;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.utils.Commons;

import java.io.IOException;

public class TriviaSoundPlay {
    /**
     * The constants are in the same order as soundFiles, so a constant's ordinal is the index of
     * its asset file.
     */
    public enum Type {
        CURTTENT10,
        CURTTENT150,
        TRIVIA_END_NOBODY,
        TRIVIA_END_SUCCESS,
        CHU_TI,
        CORRECT,
        FU_HUO,
        SELECT,
        TIME,
        TIME_UP,
        WARNING,
        WRONG
    }

    public interface PrepareCallback {
        void onReady(boolean succ);
    }

    /**
     * Runs on the background pool and loads the assets unless they are already loaded. It reports
     * the outcome to whatever callback prepareCallback holds at the moment it runs.
     */
    final class PrepareTask implements Runnable {
        private PrepareTask() {
        }

        public final void run() {
            boolean sound_loaded = soundsLoaded || loadSounds();
            if (prepareCallback != null) {
                prepareCallback.onReady(sound_loaded);
            }
        }
    }

    private PrepareCallback prepareCallback;
    private boolean soundPoolReady;
    private boolean soundsLoaded;
    /**
     * The position in this array is the sound index that playSound takes, and soundIds and
     * streamIds are sized from its length.
     */
    private String[] soundFiles = new String[]{"curttent10.mp3", "current150.mp3", "trivia_end_nobody.mp3", "trivia_end_success.mp3", "chuti.mp3", "correct.mp3", "fuhuo.mp3", "select.mp3", "time.mp3", "timeup.mp3", "warning.mp3", "wrong.mp3"};
    MediaPlayer mediaPlayer = null;
    /**
     * Holds type + 1 for the track last handed to MediaPlayer, so that 0 can mean no track.
     */
    private int currentSoundId = 0;
    private boolean started = false;
    SoundPool soundPool = null;
    /**
     * Holds the pool sound ID for each index, which stays 0 until loadSounds stores the ID
     * returned by SoundPool.load.
     */
    int[] soundIds = null;
    int[] streamIds = null;

    public TriviaSoundPlay() {
        this.soundIds = new int[this.soundFiles.length];
        this.streamIds = new int[this.soundFiles.length];
        // Zero marks a slot with nothing loaded, and playWithSoundPool skips such slots.
        for (int i = 0; i < this.soundFiles.length; i++) {
            this.soundIds[i] = 0;
        }
        initSoundPool();
        initMediaPlayer();
    }

    /**
     * Does nothing while Commons reports low memory, so a sound requested then is dropped.
     */
    public final void playSound(int type) {
        if (!Commons.isLowMemory()) {
            if (usesMediaPlayer(type)) {
                playWithMediaPlayer(type);
            } else {
                playWithSoundPool(type);
            }
        }
    }

    // The two countdown tracks are played through MediaPlayer, everything else through the SoundPool.
    static boolean usesMediaPlayer(int type) {
        return type == 1 || type == 0;
    }

    private void initMediaPlayer() {
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
        }
    }

    private void playWithMediaPlayer(int type) {
        // A request for the track already set up is ignored. For example, after playSound(1), a
        // second playSound(1) sees currentSoundId == 2 and returns, and the looping track keeps
        // running.
        if (this.currentSoundId != type + 1 || this.currentSoundId == 0) {
            this.started = true;
            if (this.mediaPlayer == null) {
                initMediaPlayer();
            }
            if (!TextUtils.isEmpty(this.soundFiles[type])) {
                this.currentSoundId = type + 1;
                try {
                    if (this.mediaPlayer.isPlaying()) {
                        this.mediaPlayer.stop();
                    }
                    AssetFileDescriptor fd = BloodEyeApplication.getInstance().getAssets().openFd(this.soundFiles[type]);
                    // reset puts the player back in its idle state, which setDataSource requires
                    // once a previous track has been loaded.
                    this.mediaPlayer.reset();
                    this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    this.mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    // setDataSource has already taken the descriptor, so the asset descriptor can
                    // be closed as soon as that call returns.
                    fd.close();
                    // Only index 1 loops, and index 0 plays once.
                    if (type == 1) {
                        this.mediaPlayer.setLooping(true);
                    }
                    // Preparation finishes asynchronously, so playback starts from the prepared
                    // listener below and not here.
                    this.mediaPlayer.prepareAsync();
                    final long startTime = System.currentTimeMillis();
                    this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public final void onPrepared(MediaPlayer mp) {
                            // Skip the time spent preparing so playback stays in sync.
                            int offset = (int) (System.currentTimeMillis() - startTime);
                            // Example: if preparing took 250 ms on a 10,000 ms track, playback
                            // begins at 250 ms. If preparing outlasted the whole track, playback
                            // starts from the beginning instead.
                            if (TriviaSoundPlay.this.mediaPlayer.getDuration() > offset) {
                                TriviaSoundPlay.this.mediaPlayer.seekTo(offset);
                            }
                            TriviaSoundPlay.this.mediaPlayer.start();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the pool only when none exists. It then clears both ready flags and queues a
     * background load whose result becomes soundPoolReady, and until then playWithSoundPool plays
     * nothing.
     */
    private void initSoundPool() {
        if (this.soundPool == null) {
            // API 21 and later use the builder with a legacy music stream type. Older versions use
            // the constructor that takes the max streams, the stream type and a quality of 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SoundPool.Builder builder = new SoundPool.Builder();
                builder.setMaxStreams(3);
                AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
                attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
                builder.setAudioAttributes(attrBuilder.build());
                this.soundPool = builder.build();
            } else {
                this.soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
            }
            this.soundsLoaded = false;
            this.soundPoolReady = false;
            prepareSounds(new PrepareCallback() {
                public final void onReady(boolean success) {
                    TriviaSoundPlay.this.soundPoolReady = success;
                }
            });
        }
    }

    /**
     * Synchronized, so a second caller waits and then sees soundsLoaded already true. Any asset
     * that fails to open stops the loop, leaves later slots at 0, keeps soundsLoaded false and
     * returns false, so the next prepare starts over from the first file.
     */
    private synchronized boolean loadSounds() {
        if (!this.soundsLoaded) {
            try {
                for (int i = 0; i < this.soundFiles.length; i++) {
                    AssetFileDescriptor afd = BloodEyeApplication.getInstance().getAssets().openFd(this.soundFiles[i]);
                    this.soundIds[i] = this.soundPool.load(afd, 1);
                    afd.close();
                }
                this.soundsLoaded = true;
            } catch (Exception e) {
                StringBuilder stringBuilder = new StringBuilder("ee:: ");
                stringBuilder.append(e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private void prepareSounds(PrepareCallback callback) {
        // The callback is stored in a shared field that PrepareTask reads when it runs, so a
        // second call made before the task runs replaces the first callback.
        this.prepareCallback = callback;
        BackgroundThreadPool.execute(new PrepareTask());
    }

    private void playWithSoundPool(int soundType) {
        if (this.soundPool == null) {
            initSoundPool();
        }
        // Nothing plays until the background load has succeeded, and requests made before then are
        // dropped, not queued.
        if (this.soundPoolReady) {
            boolean loop = soundType == 1;
            if (this.soundIds[soundType] > 0) {
                // Plays at full volume on both channels with priority 1 and normal rate. A loop
                // count of -1 repeats until stopped, and 0 plays once. The returned stream ID is
                // kept per index.
                this.streamIds[soundType] = this.soundPool.play(this.soundIds[soundType], 1.0f, 1.0f, 1, loop ? -1 : 0, 1.0f);
                this.currentSoundId = this.soundIds[soundType];
            }
        }
    }

    /**
     * After this both players are null. The next playSound rebuilds whichever player it needs, and
     * a rebuilt pool must reload all assets before it can play.
     */
    public final void release() {
        this.started = false;
        if (this.soundPool != null) {
            this.soundPool.release();
            this.soundPool = null;
            this.currentSoundId = 0;
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }
}
