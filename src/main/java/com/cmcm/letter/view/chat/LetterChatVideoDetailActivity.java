/*
 * Full-screen player for one video whose URL arrives in the intent, with an optional cover image
 * shown as the container background. onCreate reads the extras, starts the cover load and calls
 * startPlayback, which builds a KewlPlayerVideoHolder and registers this activity as its loading
 * and player callback. Player callbacks drive the loading spinner, the time text and the seek bar.
 * Taps pause or resume the holder, or rebuild it through startPlayback when it has no parent view
 * yet. The holder is released before each rebuild and in onDestroy.
 */
package com.cmcm.letter.view.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.KewlPlayerConfiguration;
import com.cmcm.kewlplayer.IKewlPlayerCallback;
import com.cmcm.kewlplayer.IKewlPlayerConfiguration;
import com.cmcm.kewlplayer.IKewlPlayerLoadingCallback;
import com.cmcm.kewlplayer.KewlPlayerVideoHolder;
import com.cmcm.kewlplayer.KewlPlayerVideoSeekBar;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.view.DetachedImageView;
import com.cmcm.view.PressAlphaImageView;
import com.cmcm.view.VisibilityFrameLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class LetterChatVideoDetailActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, IKewlPlayerCallback, IKewlPlayerLoadingCallback, VisibilityFrameLayout.PlayerProgressCallBack {
    private KewlPlayerVideoSeekBar progressSeekBar;
    private ImageView playbackImageView;
    private DetachedImageView resumeImage;
    private TextView progressText;
    private ProgressBar loadProgressBar;
    /**
     * Last progress value the user dragged to, on the seek bar's own scale; it is turned into a
     * seek only when the drag ends.
     */
    private int seekProgress;
    private String videoUrl;
    private String coverUrl;
    private PressAlphaImageView backButton;
    VisibilityFrameLayout playerContainer = null;
    /**
     * Static, so every instance of this activity passes the same configuration object to its
     * holders.
     */
    private static IKewlPlayerConfiguration sPlayerConfiguration = new KewlPlayerConfiguration();
    private KewlPlayerVideoHolder videoHolder = null;
    /**
     * Whole seconds last drawn on the seek bar, and the total duration in seconds from the last
     * playing tick.
     */
    int currentPosition = 0;
    int durationSeconds = 0;

    /**
     * The extra keys here must match the ones onCreate reads back.
     */
    public static void launch(Context ctx, String videoUrl, String coverUrl) {
        Intent intent = new Intent();
        intent.setClass(ctx, LetterChatVideoDetailActivity.class);
        intent.putExtra("videoUrl", videoUrl);
        intent.putExtra("coverUrl", coverUrl);
        ctx.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws when the
        // feature is requested.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_letter_chat_video_detail);
        playerContainer = (VisibilityFrameLayout) findViewById(R.id.layout_player_container);
        playerContainer.setOnClickListener(this);
        playerContainer.setStopVisible(true);
        playerContainer.setPlayerProgressCallBack(this);
        resumeImage = (DetachedImageView) findViewById(R.id.iv_video_resume);
        this.playerContainer.setVideoResum(resumeImage);
        resumeImage.setOnClickListener(this);
        playbackImageView = (ImageView) findViewById(R.id.video_playback_image_view);
        progressSeekBar = (KewlPlayerVideoSeekBar) findViewById(R.id.seekbar_video_progress);
        progressText = (TextView) findViewById(R.id.video_playback_progress_txt);
        loadProgressBar = (ProgressBar) findViewById(R.id.progress_video_load);
        this.playerContainer.setVideoProgress(loadProgressBar);

        backButton = (PressAlphaImageView) findViewById(R.id.titlebar_left_back_button);
        backButton.setOnClickListener(this);
        playbackImageView.setOnClickListener(this);

        progressSeekBar.setOnSeekBarChangeListener(this);

        // The stop view enabled above is hidden again 200 ms later on the main thread.
        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playerContainer.setStopVisible(false);
            }
        }, 200L);

        videoUrl = getIntent().getStringExtra("videoUrl");
        coverUrl = getIntent().getStringExtra("coverUrl");
        // A null or empty URL closes the screen before any player is made, so startPlayback can
        // call startsWith on videoUrl without a null check.
        if (TextUtils.isEmpty(videoUrl)) {
            finish();
            return;
        }


        // 载入视频cover
        this.playerContainer.setBackgroundResource(R.drawable.video_shot_default);
        // The ImageView here is a throwaway target; only the listener's bitmap is used. A failed
        // or cancelled load leaves the default drawable set just above.
        ImageLoader.getInstance().displayImage(coverUrl, new ImageView(this), null, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String uri, View view) {

            }

            @Override
            public void onLoadingComplete(final String uri, View view, final Bitmap bitmap) {
                // The background change is posted to the main thread because it modifies a view.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            playerContainer.setBackground(new BitmapDrawable(bitmap));
                        }
                    }
                });
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingCancelled(String uri, View view) {

            }
        });
        startPlayback();

    }

    /**
     * Shows the spinner, releases any earlier holder and builds a fresh one. The third constructor
     * argument is whether the URL begins with "http". setupVideoView runs before start so the size
     * listener is in place before the player reports dimensions.
     */
    private void startPlayback() {
        loadProgressBar.setVisibility(View.VISIBLE);
        if (videoHolder != null) {
            videoHolder.release(null);
        }
        videoHolder = new KewlPlayerVideoHolder(LetterChatVideoDetailActivity.this, sPlayerConfiguration, videoUrl.startsWith("http"));
        videoHolder.setLoadingCallback(LetterChatVideoDetailActivity.this);
        videoHolder.setCallback(LetterChatVideoDetailActivity.this);
        videoHolder.setVideoPath(videoUrl);
        setupVideoView();
        videoHolder.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoHolder != null) {
            videoHolder.release(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_left_back_button:
                finish();
                break;
            case R.id.iv_video_resume:
                resumeImage.setVisibility(View.GONE);
                playbackImageView.setImageResource(R.drawable.replay_start);
                // The holder gets a parent only in setupVideoView or its size listener; without
                // one, a new holder is built instead of resuming.
                if (videoHolder.getParent() == null) {
                    startPlayback();
                } else {
                    videoHolder.start();
                }
                break;
            case R.id.video_playback_image_view:
            case R.id.layout_player_container: {
                if (videoHolder != null) {
                    // While playing, a tap pauses only if the holder allows it. Otherwise playback
                    // starts or is rebuilt, and the resume overlay is hidden.
                    if (this.videoHolder.isPlaying()) {
                        if (videoHolder.canPause()) {
                            videoHolder.pause();
                            playbackImageView.setImageResource(R.drawable.replay_pause);
                        }
                    } else {
                        if (videoHolder.getParent() == null) {
                            startPlayback();
                        } else {
                            videoHolder.start();
                        }

                        resumeImage.setVisibility(View.GONE);
                        playbackImageView.setImageResource(R.drawable.replay_start);
                    }

                }
                break;
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls from updateProgress have fromUser false, so only real
        // drags change seekProgress.
        if (seekBar.equals(progressSeekBar) && fromUser) {
            seekProgress = progress;
            return;
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // If the thumb was not moved, this seeks to whatever seekProgress last held, which is 0
        // before any drag.
        if (seekBar.equals(progressSeekBar) && seekProgress >= 0) {
            if (videoHolder != null && videoHolder.getDuration() > 0) {
                // The cast to long comes before the multiply to avoid int overflow. Example:
                // duration 90000 ms, seekProgress 50, max 100 gives 45000 ms.
                long position = (long) videoHolder.getDuration() * seekProgress / seekBar.getMax();
                videoHolder.seekTo((int) position);
            }
            return;
        }
    }

    @Override
    public void onPlayerLoadingShouldShow(final boolean shouldShow) {
        // The spinner change is posted to the main thread because it modifies a view; a null check
        // covers a spinner that is not bound.
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loadProgressBar != null) {
                    loadProgressBar.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    @Override
    public void onPlayerPrepared() {
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loadProgressBar != null) {
                    loadProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onPlayerEnd() {
        // Shows the resume overlay and the end state. Unlike the loading callbacks, these view
        // calls are not posted to the main thread.
        resumeImage.setVisibility(View.VISIBLE);
        loadProgressBar.setVisibility(View.GONE);
        progressSeekBar.setProgress(100);
        playbackImageView.setImageResource(R.drawable.replay_pause);
    }

    @Override
    public void onPlayerError(int player, int buffPercentage) {

    }

    @Override
    public void onPlayerInfo(int player, int buffPercentage) {

    }

    @Override
    public void onPlayerPlayingTick(final long currentDurationMS, final long totalDurationMS) {
        // Ticks are used only while playing with a non-negative position and a positive total. A
        // position past the end is clamped to the total.
        if (videoHolder.isPlaying() && currentDurationMS >= 0 && totalDurationMS > 0) {
            final long currentMS = currentDurationMS > totalDurationMS ? totalDurationMS : currentDurationMS;
            // Division truncates to whole seconds, so 61500 ms of 125900 ms becomes 61 of 125.
            updateProgress((int) (currentMS / 1000), (int) (totalDurationMS / 1000));
        }
    }

    private void updateProgress(int currentSeconds, int durationSeconds) {
        // Negative values are ignored. The text and the bar are updated independently, each only
        // when its view is bound.
        if (currentSeconds >= 0 && durationSeconds >= 0) {
            if (this.progressText != null) {
                // The duration is kept so onPlayProgress can redraw "00:00:00 / total" without a
                // fresh tick.
                this.durationSeconds = durationSeconds;
                String progressTxt = String.format("%s / %s", this.formatTime(currentSeconds), this.formatTime(durationSeconds));
                this.progressText.setText(progressTxt);
            }

            if (this.progressSeekBar != null && currentSeconds >= 0 && currentSeconds <= durationSeconds) {
                // Integer math on the bar's max. With max 100, 30 s of 120 s gives 25. A zero
                // duration sets 0 instead of dividing by zero.
                this.progressSeekBar.setProgress(durationSeconds > 0 ? progressSeekBar.getMax() * currentSeconds / durationSeconds : 0);
                currentPosition = currentSeconds;
            }
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds, each zero-padded. For example, 3725 gives
     * 01:02:05. A negative input returns null.
     */
    private static String formatTime(int seconds) {
        if (seconds < 0) {
            return null;
        }

        int secondsLeft = seconds % 60;
        seconds /= 60;
        int minutesLeft = seconds % 60;
        seconds /= 60;
        int hoursLeft = seconds;

        return String.format("%02d:%02d:%02d", hoursLeft, minutesLeft, secondsLeft);
    }

    @Override
    public final void onPlayProgress() {
        if (playbackImageView != null) {
            playbackImageView.setImageResource(R.drawable.replay_pause);
        }
        updateProgress(0, durationSeconds);
    }

    private void setupVideoView() {
        if (videoHolder == null) {
            return;
        }
        if (playerContainer == null) {
            return;
        }

        // Layout and attaching to the container happen when the player reports the video size. If
        // the size is already known, the block below does both at once.
        videoHolder.setmScreenChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
                adjustVideoLayout(width, height);
                videoHolder.setParentView(playerContainer);
            }
        });
        if (videoHolder.getmVideoWidth() != 0 && videoHolder.getmVideoHeight() != 0) {
            adjustVideoLayout(videoHolder.getmVideoWidth(), videoHolder.getmVideoHeight());
            videoHolder.setParentView(playerContainer);
        }
    }

    private void adjustVideoLayout(final int width, int height) {
        if (videoHolder == null) {
            return;
        }
        if (playerContainer == null) {
            return;
        }

        // Wide or square video (width >= height) is sized to the screen width. Taller video makes
        // the container fill its parent with no top margin.
        if (width >= height) {
            this.applyPortraitLayout(width, height);
        } else {
            RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();
            l.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            l.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            l.topMargin = 0;
            playerContainer.setLayoutParams(l);
        }
    }

    // Fits the container to the screen width and centers it vertically.
    private void applyPortraitLayout(int width, int height) {
        // Example: a 1920x1080 video gives a ratio of 0.5625. On a 1080x1920 screen, the height is
        // 607 and topMargin is (1920 - 607.5) / 2, which gives 656.
        float ratio = height * 1.0f / width;
        int screenHeight = DimenUtils.getScreenHeight();

        RelativeLayout.LayoutParams l2 = (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();
        l2.height = (int) (DimenUtils.getScreenWidth() * ratio);
        l2.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        l2.topMargin = (int) ((screenHeight - ratio * DimenUtils.getScreenWidth()) / 2.0f);
        playerContainer.setLayoutParams(l2);
    }
}
