/*
 * Drives music preview on a dance-music screen: one player holder plays a cached file or the
 * stream URL, and its callbacks keep the activity's loading indicator and animations in step with
 * playback. paused and pendingStart record what pause and resume may do, and each activity call
 * first checks that the activity is still alive. Selecting a track shows loading and downloads its
 * resources; on success the recorder is opened with the dance props.
 */
package com.cmcm.bodydance.presernter;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.bodydance.BodyDanceDataManager;
import com.cmcm.bodydance.BodyDanceDownloadHelper;
import com.cmcm.bodydance.activity.BaseDanceMusicActivity;
import com.cmcm.bodydance.msg.bean.BodyDanceDownLoadBean;
import com.cmcm.bodydance.msg.bean.DanceMusicBean;
import com.cmcm.cmlive.activity.KewlPlayerConfiguration;
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity;
import com.cmcm.kewlplayer.IKewlPlayerCallback;
import com.cmcm.kewlplayer.IKewlPlayerConfiguration;
import com.cmcm.kewlplayer.IKewlPlayerLoadingCallback;
import com.cmcm.kewlplayer.KewlPlayerVideoHolder;
import com.cmcm.shorts.R;
import com.cmcm.user.config.ConfigManager;
import com.ralviria.recordlib.service.util.BaseMediaHelper;

import java.io.File;

public class MusicPlayPresenter {

    /**
     * Static, so the holders of all presenters share one configuration.
     */
    private static IKewlPlayerConfiguration playerConfiguration = new KewlPlayerConfiguration();

    public KewlPlayerVideoHolder videoHolder;

    public BaseDanceMusicActivity activity;

    public boolean autoPlay = true;

    /*视频是否暂停*/
    public boolean paused;

    private boolean pendingStart;

    /**
     * Builds the holder, wires its loading and playback callbacks, and starts it.
     */
    public MusicPlayPresenter(final BaseDanceMusicActivity activity) {
        this.activity = activity;
        if (videoHolder == null) {
            videoHolder = new KewlPlayerVideoHolder(this.activity, playerConfiguration, true);
            videoHolder.setLoadingCallback(new IKewlPlayerLoadingCallback() {
                @Override
                public final void onPlayerLoadingShouldShow(final boolean show) {
                    setLoadingVisible(show);
                    new StringBuilder("onPlayerLoadingShouldShow() called with: show = [").append(show).append("]");
                }
            });
            videoHolder.setCallback(new IKewlPlayerCallback() {
                @Override
                public void onPlayerError(int what, int extra) {
                    // Handled on the main thread: playback is paused, paused is set so
                    // resumePlayback can restart it, and animations stop if the activity is still
                    // alive.
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            videoHolder.pause();
                            paused = true;
                            BaseDanceMusicActivity current = MusicPlayPresenter.this.activity;
                            if (current != null && !current.isDestroyed() && !current.isFinishing()) {
                                current.pauseAnimationsSafely();
                            }
                        }
                    });
                }

                @Override
                public void onPlayerInfo(int what, int extra) {
                }

                @Override
                public final void onPlayerPrepared() {
                    String.format("onPlayerPrepared: ");
                    if (pendingStart) {
                        pendingStart = false;
                    }
                    setLoadingVisible(false);
                    BaseDanceMusicActivity current = MusicPlayPresenter.this.activity;
                    if (current != null && !current.isDestroyed() && !current.isFinishing()) {
                        current.resumeAnimations();
                    }
                }

                @Override
                public void onPlayerEnd() {
                }

                @Override
                public void onPlayerPlayingTick(long position, long length) {

                }
            });
        }
        videoHolder.start();
    }

    /**
     * Forwards to the activity only while it is alive; the download error path calls it with
     * enable true.
     */
    public final void updateMusicState(boolean enable, DanceMusicBean music) {
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            activity.onMusicLoaded(enable, music);
        }
    }


    public final void setLoadingVisible(boolean visible) {
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            activity.onPlayStateChanged(visible);
        }
    }

    /**
     * Returns early for a destroyed or finishing activity; otherwise resets the screen for the new
     * track, points the holder at it, starts playback and reports the play event.
     */
    public final void playMusic(DanceMusicBean danceMusic) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        pendingStart = true;
        activity.pauseAnimations();
        activity.showMusicInfo(danceMusic);
        activity.onDataReset();

        // play the cached file if there is one, otherwise stream from the URL
        String previewPath = null;
        // Looks the cached file up by track name; a null, missing or non-file result falls back to
        // the URL.
        File file = BaseMediaHelper.getDanceMusicFile(BloodEyeApplication.getInstance(), danceMusic.getName());
        if (file != null && file.exists() && file.isFile()) {
            previewPath = file.getPath();
        }
        if (previewPath == null) {
            previewPath = danceMusic.getUrl();
        }
        videoHolder.setVideoPath(previewPath);
        videoHolder.start();
        paused = false;
        // isnew is 2 when the guide config flag is on and 1 otherwise; action 1 marks a play.
        new BaseTracerImpl("shorts_bodydance_bgm")
                .put("bgm", danceMusic.getIndex())
                .put("action", 1)
                .put("isnew", ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false) ? 2 : 1)
                .report();
    }

    /**
     * Does nothing unless the holder is playing, so paused is set only by a real pause or a player
     * error.
     */
    public final void pausePlayback() {
        if (videoHolder.isPlaying()) {
            videoHolder.pause();
            paused = true;
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.pauseAnimations();
            }
        }
    }

    /**
     * Acts only after a pause. Animations are resumed here as well as in onPlayerPrepared.
     */
    public final void resumePlayback() {
        if (paused) {
            paused = false;
            // Marks a start as pending again until onPlayerPrepared clears it.
            pendingStart = true;
            videoHolder.start();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.resumeAnimations();
            }
        }
    }

    /**
     * The download starts only when showLoading returns true.
     */
    public final void selectMusic(DanceMusicBean music) {
        if (activity.showLoading()) {
            downloadMusic(music);
        }
    }

    /**
     * Both outcomes are posted to the main thread and dropped if the activity is gone by the time
     * they run.
     */
    private void downloadMusic(final DanceMusicBean music) {
        BodyDanceDownloadHelper.download(music, new BodyDanceDownloadHelper.Callback() {
            @Override
            public void onError() {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                            return;
                        }
                        activity.hideLoading();
                        // Reports the track as usable again after the failure, together with the
                        // no-network toast.
                        updateMusicState(true, music);
                        activity.showToast(R.string.no_net_error);
                    }
                });
            }

            @Override
            public void onSuccess(final BodyDanceDownloadHelper.Callback callback, final BodyDanceDownLoadBean bean) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                            return;
                        }

                        // When loadResource returns false the recorder is not launched and loading
                        // is left as it is.
                        if (!BodyDanceDownloadHelper.loadResource(callback, bean, activity)) {
                            return;
                        }
                        ShortVideoRecorderActivity.launchWithEffect(activity, activity.shortVideoTag, activity.battleTitle, activity.activityBean, ConfigManager.getInstance().getDancePropsUsedGid());
                        activity.hideLoading();
                    }
                });
                // Runs on the callback's thread right after posting, so frameIndex is reset
                // without waiting for the posted launch.
                BodyDanceDataManager.getInstance().frameIndex = 0;
            }
        });
    }
}
