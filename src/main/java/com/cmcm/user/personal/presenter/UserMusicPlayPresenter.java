/*
 * Plays a music track through a looping player tied to an activity and downloads tracks, reporting
 * each step to a single UserMusicPlayCallback. The constructor builds the player holder and wires
 * its events: prepared and buffering info are forwarded, and errors post a PausePlaybackTask to
 * the main thread. play prefers a local music file over the track URL; pause stops the media
 * player, resume restarts only a paused current track, and stop releases the holder and drops the
 * activity, after which play returns early. The paused, callback and videoHolder fields are
 * package-visible so PausePlaybackTask can change them.
 */
package com.cmcm.user.personal.presenter;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.bodydance.BodyDanceMp3DownloadHelper;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.KewlPlayerConfiguration;
import com.cmcm.gethermusic.msg.GatherMusicBean;
import com.cmcm.kewlplayer.IKewlPlayerCallback;
import com.cmcm.kewlplayer.IKewlPlayerConfiguration;
import com.cmcm.kewlplayer.IKewlPlayerLoadingCallback;
import com.cmcm.kewlplayer.KewlPlayerVideoHolder;
import com.ralviria.recordlib.service.util.BaseMediaHelper;

import java.io.File;

public class UserMusicPlayPresenter {
    /**
     * Static, so every presenter shares one configuration built when the class loads.
     */
    private static IKewlPlayerConfiguration playerConfiguration = new KewlPlayerConfiguration();
    boolean paused;
    UserMusicPlayCallback callback;
    KewlPlayerVideoHolder videoHolder;
    private BaseActivity activity;
    private GatherMusicBean currentMusic;

    public UserMusicPlayPresenter(BaseActivity activity) {
        this.activity = activity;
        if (videoHolder == null) {
            videoHolder = new KewlPlayerVideoHolder(this.activity, playerConfiguration, true);
            videoHolder.setLoadingCallback(new IKewlPlayerLoadingCallback() {
                @Override
                public void onPlayerLoadingShouldShow(boolean shown) {
                }
            });
            videoHolder.setCallback(new IKewlPlayerCallback() {

                @Override
                public void onPlayerPrepared() {
                    if (callback != null) {
                        callback.onPrepared();
                    }
                }

                @Override
                public void onPlayerError(int what, int extra) {
                    new StringBuilder("onPlayerError what ").append(what).append("  extra ").append(extra);
                    // Error handling runs on the main thread through PausePlaybackTask, which
                    // pauses the holder, sets paused and calls onPaused.
                    MainThreadHandler.post(new PausePlaybackTask(UserMusicPlayPresenter.this));
                }

                @Override
                public void onPlayerEnd() {
                }

                @Override
                public void onPlayerInfo(int what, int extra) {
                    new StringBuilder("onPlayerInfo what ").append(what).append(" extra ").append(extra);
                    // Info code 701 is forwarded as onBufferingStart and 702 as onBufferingEnd;
                    // every other code is dropped.
                    if (what == 701) {
                        if (callback != null) {
                            callback.onBufferingStart();
                        }
                    } else if (what == 702) {
                        if (callback != null) {
                            callback.onBufferingEnd();
                        }
                    }
                }

                @Override
                public void onPlayerPlayingTick(long pos, long end) {
                }
            });
        }
    }

    public final void setCallback(UserMusicPlayCallback callback) {
        this.callback = callback;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void play(final GatherMusicBean music) {
        // Returns without changing any state when there is no activity (as after stop) or it is
        // destroyed or finishing.
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        // Stored before playback starts, so resume can tell that a track has been played.
        currentMusic = music;
        File file = BaseMediaHelper.getDanceMusicFile(BloodEyeApplication.getInstance(), music.getName());
        String url;
        // The local file is used only if it exists and is a regular file; otherwise the remote URL
        // from the track is streamed.
        if (file != null && file.exists() && file.isFile()) {
            url = file.getPath();
        } else {
            url = music.url;
        }
        videoHolder.setVideoPath(url);
        videoHolder.setLoop(true);
        videoHolder.start();
        paused = false;
        if (callback != null) {
            callback.onPlayStart();
            // onBufferingStart is sent right after start, before the player reports any info
            // event, and onBufferingEnd later comes from info code 702.
            callback.onBufferingStart();
        }
    }

    public final void pause() {
        // The holder's media player is checked for null before stop is called on it; paused is set
        // and onPaused fires either way.
        if (videoHolder.mediaPlayer != null) {
            videoHolder.mediaPlayer.stop();
        }
        paused = true;
        if (callback != null) {
            callback.onPaused();
        }
    }

    public final void resume() {
        // Nothing happens unless the presenter is paused and play has set a track, so a resume
        // before any play or after stop is ignored.
        if (paused && currentMusic != null) {
            paused = false;
            videoHolder.start();
            if (callback != null) {
                // Resumption is reported through onPrepared, not onPlayStart.
                callback.onPrepared();
            }
        }
    }

    public final void stop() {
        // After release the activity is dropped as well, so any later play call returns at its
        // first check.
        videoHolder.release(null);
        paused = true;
        if (callback != null) {
            callback.onPaused();
        }
        currentMusic = null;
        activity = null;
    }

    public final void download(final GatherMusicBean music) {
        music.setDownloadState(1);//1下载中,2失败,3成功
        if (callback != null) {
            // The listener receives the track already marked as downloading.
            callback.onDownloadStart(music);
        }
        // The download is keyed by track name and URL; both listener methods change the same music
        // object that was passed in, so the caller's copy shows the new state and local path.
        BodyDanceMp3DownloadHelper.downloadMusic(music.getName(), music.url, new BodyDanceMp3DownloadHelper.OnDownloadListener() {
            @Override
            public void onSuccess(String path) {
                // On success the path is stored on the downloaded track.
                new StringBuilder("onSuccess path ").append(path).append(music.id);
                music.setDownloadState(3);//1下载中,2失败,3成功
                // The state and local path are both set before onDownloadSuccess runs, so the
                // listener can read them.
                music.localPath = path;
                if (callback != null) {
                    callback.onDownloadSuccess(music);
                }
            }

            @Override
            public void onFailure(int error) {
                new StringBuilder("onError error ").append(error).append(music.id);
                music.setDownloadState(2);//1下载中,2失败,3成功
                if (callback != null) {
                    callback.onDownloadError(music);
                }
            }
        });
    }

    /**
     * Receives playback and download events; the presenter checks for null before each call, so
     * leaving it unset is allowed.
     */
    public interface UserMusicPlayCallback {
        void onPlayStart();

        void onBufferingStart();

        void onBufferingEnd();

        void onPrepared();

        void onPaused();

        void onDownloadStart(GatherMusicBean music);

        void onDownloadError(GatherMusicBean music);

        void onDownloadSuccess(GatherMusicBean music);
    }
}
