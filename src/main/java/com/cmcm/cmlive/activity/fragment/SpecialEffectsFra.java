/*
 * Runs a video-effect editing screen with two tabs. The time tab switches the player between
 * normal, reverse, slow-motion and repeat playback, and for the last two it lets a draggable thumb
 * choose where the window starts. The touch tab builds particle systems at the finger position
 * while the video plays, and collects each gesture as a group in ParticleSystemManager. Those
 * groups can later be previewed and undone through rollback. onCreateView wires the views and
 * listeners and restarts the particle manager's handler thread. onViewCreated seeks to the start
 * and lays a ParticleView over the activity content. From then on clicks, touches and
 * updateProgress share playMode, currentTab and the volatile flags, and updateProgress also posts
 * thumbnail-marking messages to effectHandler.
 */
package com.cmcm.cmlive.activity.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.io.FileUtils;
import com.cm.common.run.BackgroundThreadPool;
import com.cm.show.pages.photo.camera.sticker.http.HttpDownload;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.cmlive.activity.adapter.TouchEffectsAdapter;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shortvideo.ParticleStickerProcessor;
import com.cmcm.shortvideo.ParticleDownloadObserver;
import com.cmcm.shortvideo.ParticleDownloadRunnable;
import com.cmcm.shortvideo.model.ParticleEffectBean;
import com.cmcm.shortvideo.model.ParticleResolverRunnable;
import com.cmcm.shortvideo.view.MoreThumbSeekBar;
import com.cmcm.shortvideo.view.ui.SoundEffectBar;
import com.cmcm.uiparticle.ParticleSystem;
import com.cmcm.uiparticle.ParticleSystemTimerTask;
import com.cmcm.uiparticle.ParticleSystemManager;
import com.cmcm.uiparticle.ParticleView;
import com.cmcm.uiparticle.initializers.AlphaInitializer;
import com.cmcm.uiparticle.initializers.EmitSpeedInitializer;
import com.cmcm.uiparticle.initializers.ImageInitializer;
import com.cmcm.uiparticle.initializers.LifeInitializer;
import com.cmcm.uiparticle.initializers.LocationInitializer;
import com.cmcm.uiparticle.initializers.RotationInitializer;
import com.cmcm.uiparticle.initializers.SizeInitializer;
import com.cmcm.uiparticle.model.ParticleSystemBean;
import com.cmcm.uiparticle.modifiers.AlphaModifier;
import com.cmcm.uiparticle.modifiers.FrameModifier;
import com.cmcm.uiparticle.modifiers.PathModifier;
import com.cmcm.uiparticle.modifiers.RotationModifier;
import com.cmcm.uiparticle.modifiers.ScaleModifier;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.LoaderMoreHelper;
import com.cmcm.view.LowMemImageView;
import com.ralviria.recordlib.service.model.processor.GLRenderer;
import com.ralviria.recordlib.service.model.processor.Mp4InputProcessor;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.ralviria.recordlib.service.util.MediaInfoParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * One fragment serves as click listener, touch listener for the root view, and item callback for
 * the effect list, so every user input arrives through onClick, onTouch, onEffectClick or
 * onEffectReload. currentTab is 2 for the time tab and 1 for the touch tab.
 */
public class SpecialEffectsFra extends EditBaseFra implements View.OnClickListener, View.OnTouchListener, TouchEffectsAdapter.OnItemClickCallback {
    static final String TAG = SpecialEffectsFra.class.getCanonicalName();
    /**
     * Set by any time-mode switch or thumb drag; confirmGiveUp reads it together with the particle
     * group stack to decide whether leaving needs a confirmation dialog.
     */
    public boolean                    effectChanged;
    /**
     * True only while the user drags the sound bar; it enables seeking in that bar's listener and
     * stops updateProgress from moving the bar under the finger.
     */
    boolean                           isSoundBarTracking;
    /**
     * Same role as isSoundBarTracking, for the seek bar in the touch tab.
     */
    boolean                           isTouchBarTracking;
    /**
     * Last sound-bar progress that triggered a seek. The listener only acts once progress has
     * moved more than 30 steps from it.
     */
    int                               lastProgress;
    /**
     * Current time mode as onClick sets it: 1 normal, 2 reverse, 8 slow motion, 16 repeat. Mode 2
     * disables seeking and touch effects throughout the class.
     */
    int                               playMode;
    long                              durationMs;
    /**
     * Thumb position reported by the effect thumb bar. onStopTrackingTouch multiplies it by
     * durationMs, so it acts as a fraction of the clip.
     */
    float                             thumbProgress;
    RecyclerView                      touchRecyclerView;
    TouchEffectsAdapter               touchEffectsAdapter;
    /**
     * Bitmap written into the thumbnail strip at each marked index. It starts as a drawable from
     * onViewCreated and is replaced whenever the sticker processor reports a bitmap.
     */
    Bitmap                            effectBitmap;
    Toast                             toast;
    SoundEffectBar                    soundEffectBar;
    SoundEffectBar                    touchSoundEffectBar;
    MoreThumbSeekBar                  effectThumbBar;
    private LowMemImageView           checkReverse;
    private LowMemImageView           checkNormal;
    private LowMemImageView           checkMotion;
    private LowMemImageView           checkRepeat;
    private LowMemImageView           rollBackView;
    private View                      reverseBg;
    private View                      thumbView;
    private GLRenderer                glRenderer;
    private ViewGroup                 contentView;
    private ParticleView              particleView;
    private LinearLayout              effectsLayout;
    private LinearLayout              effectsModelLayout;
    private LinearLayout              timeEffectsTab;
    private LinearLayout              touchEffectsTab;
    private TextView                  touchEffectsText;
    private TextView                  timeEffectsText;
    private View                      touchEffectsLine;
    private View                      timeEffectsLine;
    private View                      rootView;
    private ViewGroup                 boardLayout;
    private ViewGroup                 touchBoardLayout;
    private ImageView                 backButton;
    private ImageView                 finishButton;
    private ImageView                 playButton;
    private ImageView                 touchPlayButton;
    private MediaEditHelper           mediaEditHelper;
    private Animation                 hintAnimation;
    private TextView                  effectHint;
    private TextView                  touchEffectHint;
    private RoundImageView            reverseButton;
    private RoundImageView            normalButton;
    private RoundImageView            motionButton;
    private RoundImageView            repeatButton;

    /**
     * Set once an effect is picked in onEffectClick; only then does updateProgress pause and show
     * the finish toast at the end of the clip.
     */
    private volatile boolean   effectSelected       = false;
    /**
     * True while the last progress report had currentMs equal to totalMs; touch down and move do
     * nothing in that state.
     */
    private volatile boolean   reachedEnd           = false;
    /**
     * True while rollback is previewing the last particle group; the next rollback call then pops
     * that group instead of previewing it again.
     */
    private volatile boolean   isRollBackPlay       = false;
    /**
     * Becomes true after an ACTION_MOVE has built a particle group, so later moves in the same
     * gesture only move the emitter origin.
     */
    private volatile boolean   isEmitting           = false;
    /**
     * Set by handler message 1 and cleared on touch up; updateProgress only marks thumbnails while
     * it is true.
     */
    private volatile boolean   markingEffect        = false;
    /**
     * Index last written into the thumbnail strip, or -1 when none; it stops updateProgress from
     * posting the same index repeatedly.
     */
    private volatile long      lastMarkedIndex      = -1L;
    /**
     * onCreateView overwrites this initial 1 with 2, so the screen opens on the time tab.
     */
    private          int       currentTab           = 1;
    private          int       initialPlayMode      = 0;
    private          long      effectStartTime      = 0L;
    private          long      effectEndTime        = 0L;
    private          long      motionStartTime      = 0L;
    private          long      motionEndTime        = 0L;
                     /**
                      * Length of the slow-motion window in ms; the default window runs from the
                      * clip midpoint for this long.
                      */
                     long      motionDurationMs     = 1000L;
                     /**
                      * Length of the repeat window in ms, applied the same way as
                      * motionDurationMs.
                      */
                     long      repeatDurationMs     = 500L;
    private          long      repeatEndTime        = 0L;
    private          long      repeatStartTime      = 0L;
    /**
     * Records whether the current gesture found the video paused on touch down. Only such gestures
     * emit particles on move and pause playback again on release.
     */
    private          boolean   touchStartedPlayback = false;
    // what 0: mark the effect thumbnail at arg1, what 1: start marking thumbnails
    Handler effectHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                // Stores effectBitmap at the thumbnail index and pushes the helper's full bitmap
                // list to the touch bar; only an index inside the adapter's item count is
                // refreshed, so the capped value 16 is not passed to notifyItemChanged when it is
                // out of range.
                case 0:
                    int i = message.arg1;
                    if (mediaEditHelper != null) {
                        mediaEditHelper.addEffectBitmap(i, effectBitmap);
                        touchSoundEffectBar.setEffectBitmap(mediaEditHelper.getEffectBitmaps());
                        SoundEffectBar bar = touchSoundEffectBar;
                        if (i >= 0 && i < bar.adapter.getItemCount()) {
                            bar.adapter.notifyItemChanged(i);
                        }
                    }
                    // Recorded even when mediaEditHelper is null, so updateProgress will not post
                    // the same index again.
                    lastMarkedIndex = i;
                    break;
                case 1:
                    markingEffect = true;
                    break;
            }
        }
    };

    /**
     * Always attaches an empty Bundle; the fragment reads no arguments.
     */
    public static SpecialEffectsFra newInstance() {
        SpecialEffectsFra fra = new SpecialEffectsFra();
        Bundle bundle = new Bundle();
        fra.setArguments(bundle);
        return fra;
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        dirty = true;
        // onCreateView calls methods on this helper without a null check, so it must be available
        // by the time the view is built.
        mediaEditHelper = getMediaEditHelper();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup
            viewGroup, @Nullable Bundle bundle) {
        // Inflated with attachToRoot false; the fragment framework adds the returned view itself.
        rootView = layoutInflater.inflate(R.layout.fra_effects_edit, viewGroup,
                false);
        rootView.setOnClickListener(this);
        ((FrameLayout) rootView.findViewById(R.id.layout_container))
                .setOnClickListener(this);
        boardLayout = (ViewGroup) rootView.findViewById(R.id.layout_board);
        touchBoardLayout = (ViewGroup) rootView.findViewById(R.id
                .layout_board_touch);
        backButton = (ImageView) rootView.findViewById(R.id.img_back);
        backButton.setOnClickListener(this);
        finishButton = (ImageView) rootView.findViewById(R.id.img_finish);
        finishButton.setOnClickListener(this);
        reverseButton = (RoundImageView) rootView.findViewById(R.id.bt_reverse);
        normalButton = (RoundImageView) rootView.findViewById(R.id.bt_normal);
        motionButton = (RoundImageView) rootView.findViewById(R.id.bt_motion);
        repeatButton = (RoundImageView) rootView.findViewById(R.id.bt_repeat);
        reverseButton.setOnClickListener(this);
        normalButton.setOnClickListener(this);
        motionButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        effectHint = (TextView) rootView.findViewById(R.id.effect_hint);
        touchEffectHint = (TextView) rootView.findViewById(R.id
                .effect_hint_touch);
        checkReverse = (LowMemImageView) rootView.findViewById(R.id
                .check_reverse);
        checkNormal = (LowMemImageView) rootView.findViewById(R.id
                .check_normal);
        checkMotion = (LowMemImageView) rootView.findViewById(R.id.check_motion);
        checkRepeat = (LowMemImageView) rootView.findViewById(R.id.check_repeat);
        rollBackView = (LowMemImageView) rootView.findViewById(R.id
                .iv_rollBack);
        rollBackView.setOnClickListener(this);
        effectThumbBar = (MoreThumbSeekBar) rootView.findViewById(R.id
                .bar_button_effect);
        {
            // Replaces any existing children of the thumb bar with one thumb view. Its width is
            // the intrinsic width of the repeat drawable, measured with UNSPECIFIED specs, and its
            // height is 50 dp. updateEffectUi later swaps the thumb's background per mode.
            effectThumbBar.removeAllViews();
            View view = new View(effectThumbBar.context);
            view.setBackgroundResource(R.drawable
                    .live_specialeffects_repeat_img);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec
                            .UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec
                            .UNSPECIFIED));
            int thumbX = view.getMeasuredWidth();
            RelativeLayout.LayoutParams params = new RelativeLayout
                    .LayoutParams(thumbX, DimenUtils.dpToPx(50.0F));
            effectThumbBar.addView(view, params);
            // The flag value 1 registers this child with the thumb bar; the bar's own code gives
            // it meaning.
            effectThumbBar.childFlags.put(view, 1);
        }
        playButton = (ImageView) rootView.findViewById(R.id.img_play);
        // The play button shows the play icon and is shown or hidden through setActivityState:
        // visible while paused, gone while playing.
        playButton.setImageResource(R.drawable.cheez_edit_play_icn);
        touchPlayButton = (ImageView) rootView.findViewById(R.id
                .img_play_touch);
        touchPlayButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        reverseBg = rootView.findViewById(R.id.effect_re_bg);
        this.soundEffectBar = (SoundEffectBar) rootView.findViewById(R.id
                .bar_sound_effect);
        // Both strips get the same sound-effect seconds and are split into 16 screenshots. That
        // count also caps the thumbnail index in updateProgress and removeEffectRange.
        this.soundEffectBar.addSoundEffects(mediaEditHelper.getSoundEffectSecs());
        this.soundEffectBar.setSeekBarType(1);
        this.soundEffectBar.setScreenShotsNum(16);
        this.touchSoundEffectBar = (SoundEffectBar) rootView.findViewById(R.id
                .bar_sound_effect_touch);
        this.touchSoundEffectBar.addSoundEffects(mediaEditHelper.getSoundEffectSecs());
        this.touchSoundEffectBar.setSeekBarType(1);
        this.touchSoundEffectBar.setScreenShotsNum(16);
        touchRecyclerView = (RecyclerView) rootView.findViewById(R.id
                .recyclerView_touch);
        timeEffectsTab = (LinearLayout) rootView.findViewById(R.id
                .ll_timeEffects);
        touchEffectsTab = (LinearLayout) rootView.findViewById(R.id
                .ll_touchEffects);
        effectsLayout = (LinearLayout) rootView.findViewById(R.id
                .ll_effects);
        effectsModelLayout = (LinearLayout) rootView
                .findViewById(R.id.ll_effects_model);
        touchEffectsText = (TextView) rootView
                .findViewById(R.id.tv_touchEffects);
        timeEffectsText = (TextView) rootView.findViewById(R.id
                .tv_TimeEffects);
        touchEffectsLine = rootView.findViewById(R.id
                .line_touchEffects);
        timeEffectsLine = rootView.findViewById(R.id
                .line_TimeEffects);
        timeEffectsTab.setOnClickListener(this);
        touchEffectsTab.setOnClickListener(this);
        // Matches the visibilities set after the particle setup, where only the time board is
        // shown.
        this.currentTab = 2;
        // Copies the sound bar's size into FrameLayout params with 13 dp side margins, so the
        // reverse overlay lies over the bar's area.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this
                .soundEffectBar.getLayoutParams());
        params.setMargins(DimenUtils.dpToPx(13.0F), 0, DimenUtils.dpToPx(13.0F), 0);
        this.reverseBg.setLayoutParams(params);
        // Only when a player controller exists does the fragment take the current play mode and
        // effect range from it. In reverse mode (2) the range comes from the reverse start and end
        // times, otherwise from the effect times.
        Mp4InputProcessor mp4Processor = getMp4Processor();
        if (mp4Processor != null && mp4Processor.mPlayerController != null) {
            MediaInfoParser mediaInfoParser = mp4Processor
                    .getMediaInfoParser();
            this.playMode = mp4Processor.mPlayerController
                    .mVideoPlayMode;
            this.initialPlayMode = mp4Processor.mPlayerController
                    .mVideoPlayMode;
            this.effectStartTime = (this.initialPlayMode == 2) ? mp4Processor
                    .mPlayerController.getReversePlayStartTime() : mp4Processor
                    .mPlayerController.getEffectPlayStartTime();
            this.effectEndTime = (this.initialPlayMode == 2) ? mp4Processor
                    .mPlayerController.getReversePlayEndTime() : mp4Processor
                    .mPlayerController.getEffectPlayEndTime();
            if (mediaInfoParser != null) {
                this.durationMs = mediaInfoParser.getDurations();
                this.soundEffectBar.setDurationMs(this.durationMs);
                this.touchSoundEffectBar.setDurationMs
                        (this.durationMs);
                // Both default windows start at the clip midpoint, which is why motionEndTime can
                // be built from repeatStartTime. Example: durationMs 10000 gives repeat 5000–5500
                // and motion 5000–6000.
                this.repeatStartTime = this.durationMs / 2L;
                this.motionStartTime = this.durationMs / 2L;
                this.repeatEndTime = this.repeatStartTime + this
                        .repeatDurationMs;
                this.motionEndTime = this.repeatStartTime + this.motionDurationMs;
            }
            // Syncs the check marks, hint and bars with the mode the player already has. Without a
            // controller the UI keeps its layout defaults.
            updateEffectUi(this.playMode);
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(act);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        touchRecyclerView.setLayoutManager(linearLayoutManager);
        touchEffectsAdapter = new TouchEffectsAdapter(act);
        touchRecyclerView.setAdapter(touchEffectsAdapter);
        touchEffectsAdapter.clickCallback = this;
        // Loads the currently known effects; -1 is passed as the position because no single item
        // has changed.
        touchEffectsAdapter.setEffects(ParticleStickerProcessor.getInstance().getEffects(), -1);
        // Restarts the particle manager's worker thread for this screen. The old looper is quit
        // safely, pending work on the old handler is dropped, and a new thread and handler are
        // created with the manager as the message callback. Dropping the old messages first keeps
        // them from running against the new state.
        ParticleSystemManager instance = ParticleSystemManager.getInstance();
        if (instance.handlerThread != null) {
            instance.handlerThread.getLooper().quitSafely();
        }
        if (instance.handler != null) {
            instance.handler.removeCallbacksAndMessages(null);
            instance.handler = null;
        }
        instance.handlerThread = new HandlerThread("ParticleSystemManager");
        instance.handlerThread.start();
        instance.handler = new Handler(instance.handlerThread.getLooper(), instance);
        effectsModelLayout.setVisibility(View.GONE);
        touchBoardLayout.setVisibility(View.GONE);
        rollBackView.setVisibility(View.GONE);
        boardLayout.setVisibility(View.VISIBLE);
        // Routes touches on the whole root view to onTouch, where the touch-effect gestures are
        // handled.
        rootView.setOnTouchListener(this);
        effectThumbBar.setOnSeekBarChangeListener(new MoreThumbSeekBar
                .OnSeekBarChangeListener() {
            @Override
            public final void onStartTrackingTouch() {
                SpecialEffectsFra specialEffectsFra = SpecialEffectsFra
                        .this;
                // Dragging the effect window pauses video, shows the play button, ends all
                // particle systems and locks both seek bars until the drag ends.
                specialEffectsFra.pausePlayback();
                specialEffectsFra.setActivityState(true);
                ParticleSystemManager.getInstance().finishAll();
                specialEffectsFra.soundEffectBar.getSeekBar().setEnabled(false);
                specialEffectsFra.touchSoundEffectBar.getSeekBar().setEnabled(false);
            }

            @Override
            public final void onProgressChanged(float progress) {
                SpecialEffectsFra specialEffectsFra = SpecialEffectsFra.this;
                specialEffectsFra.thumbProgress = progress;
                // Each thumb move records the fraction and clears particles through
                // prepareEffectPlayback; playback of the new window only starts on release.
                specialEffectsFra.effectChanged = true;
                specialEffectsFra.soundEffectBar.getSeekBar().setEnabled(false);
                SpecialEffectsFra.this.prepareEffectPlayback();
            }

            @Override
            public final void onStopTrackingTouch() {
                Mp4InputProcessor mp4Processor = getMp4Processor();
                if (mp4Processor == null) {
                    return;
                }
                SpecialEffectsFra specialEffectsFra = SpecialEffectsFra.this;
                MediaInfoParser mediaInfoParser = mp4Processor
                        .getMediaInfoParser();
                if (mediaInfoParser != null) {
                    // The start time comes from the thumb fraction and is clamped so the whole
                    // window fits before the end. Example: durationMs 10000 and progress 0.95 give
                    // startMs = 9500. For motion (1000 ms), 10000 - 9500 = 500 < 1000, so startMs
                    // becomes 9000 and 9000–10000 is played.
                    long startMs = (long) (((float) specialEffectsFra.durationMs) * specialEffectsFra.thumbProgress);
                    // Only slow motion (8) and repeat (16) restart playback for the chosen window.
                    // The last argument to effectsPlay is 2 in both calls.
                    if (specialEffectsFra.playMode == 8) {
                        if (specialEffectsFra.durationMs - startMs < specialEffectsFra.motionDurationMs) {
                            startMs = specialEffectsFra.durationMs - specialEffectsFra.motionDurationMs;
                        }
                        mp4Processor.effectsPlay(startMs, specialEffectsFra
                                .motionDurationMs + startMs, specialEffectsFra
                                .playMode, 2);
                    } else if (specialEffectsFra.playMode == 16) {
                        if (specialEffectsFra.durationMs - startMs < specialEffectsFra.repeatDurationMs) {
                            startMs = specialEffectsFra.durationMs - specialEffectsFra.repeatDurationMs;
                        }
                        mp4Processor.effectsPlay(startMs, specialEffectsFra
                                .repeatDurationMs + startMs, specialEffectsFra
                                .playMode, 2);
                    }
                    // Unlocks the seek bars locked at drag start. This runs only when the parser
                    // is non-null; otherwise the bars stay disabled.
                    specialEffectsFra.soundEffectBar.getSeekBar().setEnabled(true);
                    specialEffectsFra.touchSoundEffectBar.getSeekBar().setEnabled(true);
                    specialEffectsFra.setActivityState(false);
                }
            }
        });
        this.soundEffectBar.getSeekBar().setOnSeekBarChangeListener(new SeekBar
                .OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress,
                                                boolean fromUser) {
                SpecialEffectsFra specialEffectsFra = SpecialEffectsFra
                        .this;
                // Reverse mode ignores the sound bar entirely; updateEffectUi also disables it in
                // that mode.
                if (specialEffectsFra.playMode == 2) {
                    return;
                }
                // Limits seeks to jumps of more than 30 steps. Example: lastProgress 100, progress
                // 120 does nothing; progress 140 seeks and stores 140. lastProgress also advances
                // when updateProgress moves the bar, because the assignment sits outside the
                // tracking check.
                if (Math.abs(specialEffectsFra.lastProgress - progress) > 30) {
                    if (specialEffectsFra.isSoundBarTracking) {
                        SeekBar seekBar2 = specialEffectsFra.soundEffectBar.getSeekBar();
                        // Target time is the clip length times the bar fraction; for example 10000
                        // ms at progress 250 of 1000 seeks to 2500 ms.
                        float progress2 = ((float) seekBar2.getProgress()) / seekBar2.getMax();
                        Mp4InputProcessor mp4Processor = specialEffectsFra.getMp4Processor();
                        long j = 0L;
                        if (mp4Processor != null) {
                            MediaInfoParser mediaInfoParser = mp4Processor.getMediaInfoParser();
                            if (mediaInfoParser != null) {
                                j = (long) (mediaInfoParser.getDurations() * progress2);
                            }
                        }
                        // Running particle systems are ended before the jump and marked dirty
                        // after it, so effects are rebuilt for the new position instead of
                        // continuing from the old one.
                        ParticleSystemManager.getInstance().finishAll();
                        if (specialEffectsFra.getMp4Processor() != null) {
                            // Integer.MAX_VALUE is passed as the end time, here and in the other
                            // seeks that use it, to leave the range open.
                            specialEffectsFra.getMp4Processor().dragSeek(j, 2147483647L, true);
                        }
                        ParticleSystemManager.getInstance().markAllDirty();
                    }
                    specialEffectsFra.lastProgress = progress;
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                SpecialEffectsFra specialEffectsFra = SpecialEffectsFra
                        .this;
                if (specialEffectsFra.playMode == 2) {
                    return;
                }
                // The effect thumb is frozen while the timeline is dragged, so the two drags
                // cannot overlap.
                specialEffectsFra.effectThumbBar.setAble(false);
                specialEffectsFra.isSoundBarTracking = true;
                specialEffectsFra.pausePlayback();
                specialEffectsFra.setActivityState(true);
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                SpecialEffectsFra specialEffectsFra = SpecialEffectsFra
                        .this;
                if (specialEffectsFra.playMode == 2) {
                    return;
                }
                specialEffectsFra.effectThumbBar.setAble(true);
                specialEffectsFra.isSoundBarTracking = false;
                if (SpecialEffectsFra.this.getMp4Processor() != null && SpecialEffectsFra.this
                        .getMp4Processor().mPlayerController != null) {
                    // Restores the player's mode after the drag seek, then pauses so the user sees
                    // the new position with the play button.
                    SpecialEffectsFra.this.getMp4Processor
                            ().backToLastPlayModeAfterDragSeek(specialEffectsFra
                            .playMode);
                    specialEffectsFra.pausePlayback();
                }
            }
        });
        this.touchSoundEffectBar.getSeekBar().setOnSeekBarChangeListener(new SeekBar
                .OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress,
                                                boolean fromUser) {
                SpecialEffectsFra specialEffectsFra = SpecialEffectsFra.this;
                if (specialEffectsFra.playMode == 2) {
                    return;
                }
                // Unlike the sound bar, this bar seeks on every progress change while dragging,
                // with no 30-step threshold.
                if (specialEffectsFra.isTouchBarTracking) {
                    SeekBar seekBar2 = specialEffectsFra.touchSoundEffectBar.getSeekBar();
                    float progress2 = ((float) seekBar2.getProgress()) / seekBar2.getMax();
                    Mp4InputProcessor mp4Processor = SpecialEffectsFra.this.getMp4Processor();
                    long j = 0L;
                    if (mp4Processor != null) {
                        MediaInfoParser mediaInfoParser = mp4Processor.getMediaInfoParser();
                        if (mediaInfoParser != null) {
                            j = (long) (mediaInfoParser.getDurations() * progress2);
                        }
                    }
                    ParticleSystemManager.getInstance().finishAll();
                    if (specialEffectsFra.getMp4Processor() != null) {
                        specialEffectsFra.getMp4Processor().dragSeek(j, 2147483647L, true);
                        ParticleSystemManager.getInstance().markAllDirty();
                    }
                }

            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                SpecialEffectsFra specialEffectsFra = SpecialEffectsFra
                        .this;
                if (specialEffectsFra.playMode == 2) {
                    return;
                }
                specialEffectsFra.isTouchBarTracking = true;
                specialEffectsFra.pausePlayback();
                specialEffectsFra.setActivityState(true);
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                SpecialEffectsFra specialEffectsFra = SpecialEffectsFra
                        .this;
                if (specialEffectsFra.playMode == 2) {
                    return;
                }
                specialEffectsFra.isTouchBarTracking = false;
                if (SpecialEffectsFra.this.getMp4Processor() != null && SpecialEffectsFra.this
                        .getMp4Processor().mPlayerController != null) {
                    // The touch bar restores the mode with setVideoPlaMode, where the sound bar
                    // uses backToLastPlayModeAfterDragSeek.
                    SpecialEffectsFra.this.getMp4Processor
                            ().mPlayerController.setVideoPlaMode(specialEffectsFra
                            .playMode);
                    specialEffectsFra.pausePlayback();
                }
            }
        });
        touchRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int
                    dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (LoaderMoreHelper.isNearBottom(touchRecyclerView)) {
                    ParticleStickerProcessor.getInstance();
                }
            }
        });
        // The processor may report list changes from any thread, so the adapter update is posted
        // to the UI thread and skipped once the adapter is gone. onDestroyView clears this
        // listener.
        ParticleStickerProcessor.getInstance().updateListener = new
                ParticleStickerProcessor.UpdateListener() {
                    @Override
                    public final void onEffectsUpdated(final List<ParticleEffectBean>
                                                               effectBeans, final int position) {
                        new StringBuilder(" update  list:").append(effectBeans);
                        if (act != null) {
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    if (touchEffectsAdapter != null) {
                                        touchEffectsAdapter.setEffects(effectBeans, position);
                                    }
                                }
                            });
                        }
                    }
                };
        ParticleStickerProcessor.getInstance().callback = new
                ParticleStickerProcessor.PSMCallback() {
                    @Override
                    public final void onBitmapReady(final Bitmap bitmap) {
                        // Replaces the bitmap that handler message 0 writes into the thumbnail
                        // strip.
                        effectBitmap = bitmap;
                    }

                    @Override
                    public final void onProgress(final float delay) {
                        // The delay arrives in seconds and is turned into ms for message 1, which
                        // starts thumbnail marking; 0.5 gives 500 ms.
                        effectHandler.sendEmptyMessageDelayed(1, (long) (delay * 1000.0F));
                    }
                };
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        ParticleStickerProcessor.getInstance();
        // Both strips show the same screenshots, but only the touch strip gets the effect bitmaps
        // drawn over it.
        this.soundEffectBar.setScreenShots(this.mediaEditHelper
                .getSoundScreenShotList(), null);
        this.touchSoundEffectBar.setScreenShots(this.mediaEditHelper
                .getSoundScreenShotList(), this.mediaEditHelper
                .getEffectBitmaps());
        onEditStart2();
        Mp4InputProcessor mp4Processor = getMp4Processor();
        if (mp4Processor != null) {
            // Opens the editor paused at 0 ms with an open end, both bars at 0, the player in the
            // fragment's mode, and the play button shown.
            mp4Processor.dragSeek(0L, 2147483647L, true);
            if (mp4Processor.mPlayerController != null) {
                getMp4Processor().mPlayerController.setVideoPlaMode(this.playMode);
            }
            pausePlayback();
            this.soundEffectBar.getSeekBar().setProgress(0);
            this.touchSoundEffectBar.getSeekBar().setProgress(0);
            setActivityState(true);
        }
        // The particle layer is added on top of the activity's content root, outside this
        // fragment's own layout; onDestroyView removes it again.
        this.contentView = (ViewGroup) act.findViewById(android.R.id.content);
        this.particleView = new ParticleView(act);
        this.contentView.addView(this.particleView);
        // Default mark bitmap until onBitmapReady supplies one.
        this.effectBitmap = BitmapFactory.decodeResource(act.getResources(), R.drawable.icon_following);
        // The renderer is taken only from VideoEditActivity, but updateProgress and
        // removeEffectRange cast act to that class without checking.
        if (act != null && act instanceof VideoEditActivity) {
            this.glRenderer = ((VideoEditActivity) act).glRenderer;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaves the screen paused with the play button visible, so returning does not resume on
        // its own.
        pausePlayback();
        setActivityState(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getMp4Processor() != null) {
            // Playback resumes before the overlay and the singleton hooks are removed. Clearing
            // the listener and callback stops the processor from calling into this destroyed view,
            // and removing handler messages stops marks from arriving after the view is gone.
            getMp4Processor().goOnPlay(true);
        }
        setActivityState(false);
        this.contentView.removeView(this.particleView);
        ParticleStickerProcessor.getInstance().updateListener = null;
        ParticleStickerProcessor.getInstance().callback = null;
        this.effectHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The four time buttons follow one pattern: canSwitchMode stores the new mode or rejects a
        // repeat tap, prepareEffectPlayback clears particles, the player starts in that mode, the
        // play button hides, and applyEffect updates the hint and check marks.
        int id = v.getId();
        if (id == R.id.bt_reverse) {
            if (canSwitchMode(2)) {
                effectChanged = true;
                if (getMp4Processor() != null) {
                    prepareEffectPlayback();
                    // Reverse plays the full clip, from 0 to an open end.
                    getMp4Processor().reversePlay(0L, 2147483647L);
                    setActivityState(false);
                }
                applyEffect(playMode);
            }
        } else if (id == R.id.bt_normal) {
            if (canSwitchMode(1)) {
                effectChanged = true;
                if (getMp4Processor() != null) {
                    prepareEffectPlayback();
                    getMp4Processor().goOnPlay(false);
                    getMp4Processor().seek(0L, 2147483L, false);
                    setActivityState(false);
                }
                applyEffect(playMode);
            }
        } else if (id == R.id.bt_motion) {
            if (canSwitchMode(8)) {
                effectChanged = true;
                if (getMp4Processor() != null) {
                    prepareEffectPlayback();
                    // Slow motion starts from the default or last stored window, not from the
                    // thumb bar's current position.
                    getMp4Processor().effectsPlay(motionStartTime, motionEndTime, 8, 2);
                    setActivityState(false);
                }
                applyEffect(playMode);
            }
        } else if (id == R.id.bt_repeat) {
            if (canSwitchMode(16)) {
                effectChanged = true;
                playMode = 16;
                if (getMp4Processor() != null) {
                    prepareEffectPlayback();
                    getMp4Processor().effectsPlay(repeatStartTime, repeatEndTime, 16, 2);
                    setActivityState(false);
                }
                applyEffect(playMode);
            }
        } else if (id == R.id.img_back) {
            // Back runs the base preparation and then confirmGiveUp, which asks before discarding
            // changes.
            onPrepare();
        } else if (id == R.id.img_finish) {
            finishEditing();
        } else if (id == R.id.img_play || id == R.id.img_play_touch || id == R.id
                .layout_container) {
            // When a rollback preview is paused, play restarts it. isRollBackPlay is cleared, so
            // rollback takes its preview branch again and seeks back to the last group's start. In
            // every other case hasEdits decides playback and the play button.
            if (!this.isRollBackPlay || getMp4Processor() == null || getMp4Processor().isPlaying()) {
                hasEdits();
            } else {
                this.isRollBackPlay = false;
                rollback();
            }
        } else if (id == R.id.iv_rollBack) {
            rollback();
        } else if (id == R.id.ll_timeEffects) {
            // Returning to the time tab ends any rollback preview by seeking to 0; otherwise it
            // goes through hasEdits. The undo button is hidden because it belongs to the touch
            // tab.
            if (this.currentTab != 2) {
                if (this.isRollBackPlay) {
                    resetPlayback();
                } else {
                    hasEdits();
                }
                timeEffectsText.setTextColor(getResources().getColor(R.color.white));
                touchEffectsText.setTextColor(getResources().getColor(R.color
                        .ranking_list_home_tab_textcolor_normal));
                this.timeEffectsLine.setVisibility(View.VISIBLE);
                this.touchEffectsLine.setVisibility(View.INVISIBLE);
                this.boardLayout.setVisibility(View.VISIBLE);
                this.touchBoardLayout.setVisibility(View.GONE);
                this.rollBackView.setVisibility(View.GONE);
                this.currentTab = 2;
            }
        } else if (id == R.id.ll_touchEffects) {
            if (this.currentTab != 1) {
                // Entering the touch tab pauses video. The undo button is hidden in reverse mode
                // because touch effects are refused there.
                pausePlayback();
                setActivityState(true);
                timeEffectsText.setTextColor(getResources().getColor(R.color
                        .ranking_list_home_tab_textcolor_normal));
                touchEffectsText.setTextColor(getResources().getColor(R.color.white));
                this.timeEffectsLine.setVisibility(View.INVISIBLE);
                this.touchEffectsLine.setVisibility(View.VISIBLE);
                this.boardLayout.setVisibility(View.GONE);
                this.touchBoardLayout.setVisibility(View.VISIBLE);
                if (this.playMode == 2) {
                    this.rollBackView.setVisibility(View.GONE);
                } else {
                    this.rollBackView.setVisibility(View.VISIBLE);
                }
                this.currentTab = 1;
            }
        }
    }

    /**
     * Leaves rollback preview without popping the group: live mode off, normal undo icon, and a
     * seek to 0 with an open end.
     */
    private void resetPlayback() {
        this.isRollBackPlay = false;
        ParticleSystemManager.getInstance().setLiveMode(false);
        this.rollBackView.setBackgroundResource(R.drawable.cheez_effects_undo_icn);
        if (getMp4Processor() != null) {
            getMp4Processor().seek(0L, 2147483647L, true);
            setActivityState(false);
        }
    }

    /**
     * Undo works in two steps. The first call (not previewing) plays the last group from its
     * startTime to its emittingTime, or to an open end when that is 0, shows the red icon and sets
     * isRollBackPlay. A second call during preview pops that group, clears its thumbnail marks and
     * seeks to where it began. An empty stack just seeks to 0.
     */
    private void rollback() {
        long endTime;
        if (!this.isRollBackPlay) {
            Vector<ParticleSystem> lastGroup = ParticleSystemManager.getInstance().getLastGroup();
            if (lastGroup == null || lastGroup.size() == 0) {
                getMp4Processor().seek(0L, 2147483647L, false);
                setActivityState(false);
                return;
            }
            // The last group is only previewed while the model layout is visible or its first
            // system is enabled; otherwise the call does nothing.
            if (this.effectsModelLayout.getVisibility() == View.VISIBLE || lastGroup.get(0).enabled) {
                int particleCount = 0;
                for (int i = 0; i < lastGroup.size(); i++) {
                    particleCount += lastGroup.get(i).getParticleCount();
                }
                // Groups that ended up with no particles are popped and the method recurses onto
                // the next one, so only a group with visible particles is previewed. Recursion
                // stops at an empty stack or at a group that fails the check above.
                if (particleCount == 0) {
                    ParticleSystemManager.getInstance().popSystem();
                    rollback();
                } else if (getMp4Processor() != null) {
                    setActivityState(false);
                    prepareEffectPlayback();
                    this.isRollBackPlay = true;
                    ParticleSystemManager.getInstance().setLiveMode(true);
                    Mp4InputProcessor mp4Processor = getMp4Processor();
                    long startTime = lastGroup.get(0).startTime;
                    if (lastGroup.get(0).emittingTime != 0L) {
                        endTime = lastGroup.get(0).emittingTime;
                    } else {
                        endTime = 2147483647L;
                    }
                    mp4Processor.seek(startTime, endTime, false);
                    this.rollBackView.setBackgroundResource(R.drawable.cheez_effects_undo_red_icn);
                }
                StringBuilder sb2 = new StringBuilder("rollbackPs getLast   ps ");
                sb2.append((lastGroup.get(0) == null) ? ": null" : "  startTime: " + lastGroup.get(0)
                        .startTime + "   endTime: " + lastGroup.get(0).endTime + "   particles: " + lastGroup.get(0)
                        .getParticleCount());
                sb2.append("  isRollBackPlay:").append(this.isRollBackPlay);
                return;
            }
            return;
        }
        ParticleSystem popSystem = ParticleSystemManager.getInstance().popSystem();
        StringBuilder sb3 = new StringBuilder("rollbackPs removeLast()   ps ");
        sb3.append((popSystem == null) ? ": null" : "  startTime: " + popSystem.startTime + "   endTime: " + popSystem
                .endTime + "   particles: " + popSystem.getParticleCount());
        sb3.append("  isRollBackPlay:").append(this.isRollBackPlay);
        // If nothing was popped or no controller exists, the player is sent back to 0 with an open
        // end.
        if (popSystem == null || getMp4Processor() == null || getMp4Processor().mPlayerController == null) {
            getMp4Processor().seek(0L, 2147483647L, true);
        } else {
            setActivityState(false);
            prepareEffectPlayback();
            // Thumbnail marks are cleared from the group's start to its emittingTime, the same end
            // the preview used.
            removeEffectRange(popSystem.startTime, popSystem.emittingTime);
            getMp4Processor().seek(popSystem.startTime, 2147483647L, true);
        }
        // Both branches leave preview mode, so the next undo press previews the new last group.
        this.isRollBackPlay = false;
        ParticleSystemManager.getInstance().setLiveMode(false);
        this.rollBackView.setBackgroundResource(R.drawable.cheez_effects_undo_icn);
    }

    /**
     * Returns false for the mode already active, so a repeated tap does not restart playback.
     * Otherwise playMode is written here, before the caller starts playback.
     */
    private boolean canSwitchMode(int mode) {
        if (mode == this.playMode) {
            return false;
        }
        this.playMode = mode;
        return true;
    }

    private void applyEffect(int mode) {
        // The hint blinks: it fades to 0.1 and back while its text changes to the new mode.
        animateHint(true, 1.0F, 0.1F);
        updateEffectUi(mode);
    }

    /**
     * Any running hint animation is cancelled so blinks do not overlap. The first 200 ms fade has
     * shouldClear true, and its end starts the reverse fade with shouldClear false, so the chain
     * stops after two fades: 1.0→0.1 then 0.1→1.0, 400 ms in all.
     */
    private void animateHint(final boolean shouldClear, float startAlpha, float endAlpha) {
        if (this.hintAnimation != null) {
            this.hintAnimation.cancel();
        }
        this.effectHint.clearAnimation();
        this.hintAnimation = new AlphaAnimation(startAlpha, endAlpha);
        this.hintAnimation.setDuration(200L);
        this.hintAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationRepeat(Animation animation) {
            }

            @Override
            public final void onAnimationStart(Animation animation) {
            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                if (shouldClear) {
                    animateHint(false, 0.1F, 1.0F);
                }
            }
        });
        this.effectHint.startAnimation(this.hintAnimation);
    }

    /**
     * Applies one mode to the board. Only reverse disables both seek bars and shows the overlay;
     * only slow motion and repeat show the thumb bar. Each mode shows exactly one check mark.
     * Unknown modes leave the UI untouched.
     */
    private void updateEffectUi(int mode) {
        switch (mode) {
            case 1:
                this.effectHint.setText(R.string.short_video_effects_normal_toast);
                this.soundEffectBar.getSeekBar().setEnabled(true);
                this.touchSoundEffectBar.getSeekBar().setEnabled(true);
                this.reverseBg.setVisibility(View.GONE);
                this.effectThumbBar.setVisibility(View.GONE);
                this.checkMotion.setVisibility(View.GONE);
                this.checkNormal.setVisibility(View.VISIBLE);
                this.checkRepeat.setVisibility(View.GONE);
                this.checkReverse.setVisibility(View.GONE);
                return;
            case 2:
                this.effectHint.setText(R.string.short_video_effects_normal_toast);
                this.soundEffectBar.getSeekBar().setEnabled(false);
                this.touchSoundEffectBar.getSeekBar().setEnabled(false);
                this.reverseBg.setVisibility(View.VISIBLE);
                this.effectThumbBar.setVisibility(View.GONE);
                this.checkMotion.setVisibility(View.GONE);
                this.checkNormal.setVisibility(View.GONE);
                this.checkRepeat.setVisibility(View.GONE);
                this.checkReverse.setVisibility(View.VISIBLE);
                return;
            case 8:
                this.effectHint.setText(R.string.short_video_effects_motion_toast);
                this.soundEffectBar.getSeekBar().setEnabled(true);
                this.touchSoundEffectBar.getSeekBar().setEnabled(true);
                this.reverseBg.setVisibility(View.GONE);
                this.effectThumbBar.setThumbBackground(R.drawable
                        .live_specialeffects_slowmotion_img);
                this.effectThumbBar.setVisibility(View.VISIBLE);
                this.thumbView = this.effectThumbBar.getThumb();
                if (getMp4Processor() != null && getMp4Processor()
                        .mPlayerController != null) {
                    // Puts the thumb at the player's effect start on a track of screen width minus
                    // 20 dp. Example: a 1000 px track, durationMs 10000 and a start of 5000 give x
                    // = 500. The float operand keeps the division fractional.
                    this.thumbView.setX(((float) (DimenUtils
                            .getScreenWidth() - DimenUtils.dpToPx(20.0F))) / this.durationMs
                            * getMp4Processor().mPlayerController.getEffectPlayStartTime());
                }
                this.checkMotion.setVisibility(View.VISIBLE);
                this.checkNormal.setVisibility(View.GONE);
                this.checkRepeat.setVisibility(View.GONE);
                this.checkReverse.setVisibility(View.GONE);
                return;
            case 16:
                this.effectHint.setText(R.string
                        .short_video_effects_repeat_toast);
                this.soundEffectBar.getSeekBar().setEnabled(true);
                this.touchSoundEffectBar.getSeekBar().setEnabled(true);
                this.effectThumbBar.setThumbBackground(R.drawable
                        .live_specialeffects_repeat_img);
                this.reverseBg.setVisibility(View.GONE);
                this.effectThumbBar.setVisibility(View.VISIBLE);
                this.thumbView = this.effectThumbBar.getThumb();
                if (getMp4Processor() != null && getMp4Processor()
                        .mPlayerController != null) {
                    this.thumbView.setX(((float) (DimenUtils
                            .getScreenWidth() - DimenUtils.dpToPx(20.0F))) / this.durationMs
                            * getMp4Processor().mPlayerController.getEffectPlayStartTime());
                }
                this.checkMotion.setVisibility(View.GONE);
                this.checkNormal.setVisibility(View.GONE);
                this.checkRepeat.setVisibility(View.VISIBLE);
                this.checkReverse.setVisibility(View.GONE);
                return;
            default:
                return;
        }
    }

    /**
     * On confirmation the player goes back to normal mode (1) at 0 and resumes, all particle
     * systems are released and the thumbnail marks cleared. This happens only when a controller
     * exists.
     */
    @Override
    protected final void onConfirmed() {
        if (getMp4Processor() != null && getMp4Processor().mPlayerController != null) {
            getMp4Processor().seek(0L, 2147483647L, false);
            getMp4Processor().mPlayerController.setVideoPlaMode(1);
            getMp4Processor().goOnPlay(true);
            ParticleSystemManager.getInstance().release();
            if (this.mediaEditHelper != null) {
                this.mediaEditHelper.getEffectBitmaps().clear();
            }
        }
    }

    private void confirmGiveUp() {
        // The screen is left without a dialog only if no time effect was changed and the particle
        // manager has no last group.
        if (!this.effectChanged && ParticleSystemManager.getInstance().getLastGroup() == null) {
            refreshEditActivity();
        } else {
            showConfirmDialog(R.string.give_up_video_effect, R.string.yes, R.string.no);
        }
    }

    @Override
    public final void onPrepare() {
        super.onPrepare();
        confirmGiveUp();
    }

    @Override
    protected final boolean hasEdits() {
        // The base result drives two things: play button visibility and, on the touch tab, the
        // undo button.
        boolean hasEdits = super.hasEdits();
        setActivityState(hasEdits);
        updateRollBackVisibility(hasEdits);
        return hasEdits;
    }

    /**
     * Only the touch tab shows the undo button. The change is posted to the UI thread because
     * callers can run elsewhere, and hiding is skipped during rollback preview so undo stays
     * reachable.
     */
    private void updateRollBackVisibility(final boolean isVisible) {
        if (this.currentTab != 1) {
            return;
        }
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (!isVisible) {
                        if (isRollBackPlay) {
                            return;
                        }
                        rollBackView.setVisibility(View.GONE);
                    } else {
                        rollBackView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    protected final void setActivityState(boolean animate) {
        super.setActivityState(animate);
        // true shows the play button; false hides it while video plays.
        if (animate) {
            this.playButton.setVisibility(View.VISIBLE);
        } else {
            this.playButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgress(long currentMs, long totalMs) {
        super.onProgress(currentMs, totalMs);
    }

    @Override
    protected final void refreshEditActivity() {
        // After the base refresh, the helper gets the current player controller when one exists.
        super.refreshEditActivity();
        if (this.mediaEditHelper != null && getMp4Processor() != null && getMp4Processor().mPlayerController != null) {
            this.mediaEditHelper.setMediaPlayerController(getMp4Processor().mPlayerController);
        }
    }

    public final void updateProgress(long currentMs, long totalMs) {
        // A zero duration would divide by zero below, so progress is ignored until the clip length
        // is known.
        if (this.durationMs == 0L) {
            return;
        }
        long currentSec = currentMs / 1000L;
        Mp4InputProcessor mp4Processor = getMp4Processor();
        if (mp4Processor != null && mp4Processor.getMediaInfoParser() != null
                && mp4Processor.mPlayerController != null) {
            if (this.soundEffectBar != null && !this.isSoundBarTracking && mp4Processor.isPlaying()) {
                SeekBar seekBar2 = this.soundEffectBar.getSeekBar();
                // Maps time to bar steps and mirrors it in reverse playback. Example: max 1000,
                // currentMs 2500, durationMs 10000 gives 250, or 750 when reversed. Bars the user
                // is dragging are left alone.
                long max = (seekBar2.getMax() * currentMs) / this.durationMs;
                seekBar2.setProgress(mp4Processor.mPlayerController.isReverse()
                        ? this.soundEffectBar.getSeekBar().getMax() - (int) max : (int) max);
            }
            if (this.touchSoundEffectBar != null && !this.isTouchBarTracking && mp4Processor.isPlaying()) {
                SeekBar seekBar3 = this.touchSoundEffectBar.getSeekBar();
                long max2 = (seekBar3.getMax() * currentMs) / this.durationMs;
                seekBar3.setProgress(mp4Processor.mPlayerController.isReverse()
                        ? this.touchSoundEffectBar.getSeekBar().getMax() - (int) max2 : (int) max2);
            }
            // The end is detected only when currentMs exactly equals totalMs; the stop time is
            // passed in whole seconds.
            if (currentMs == totalMs) {
                ParticleSystemManager.getInstance().setStopTime(currentSec);
                this.reachedEnd = true;
            } else {
                this.reachedEnd = false;
            }
            // The automatic pause at the end needs a selected effect, no rollback preview, a
            // visible fragment and playing video. The UI part is posted to the UI thread.
            if (this.reachedEnd && getMp4Processor() != null && this.effectSelected && !this.isRollBackPlay
                    && getUserVisibleHint() && getMp4Processor().isPlaying()) {
                pausePlayback();
                act.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        setActivityState(true);
                        showToast(R.string.video_finish);
                    }
                });
            }
            // Thumbnail index is currentMs in µs divided by the activity's frameStepUs, capped at
            // 16. Example: frameStepUs 625000 and currentMs 2500 give index 4.
            int i = (int) ((currentMs * 1000L) / ((VideoEditActivity) act).frameStepUs);
            if (i > 16) {
                i = 16;
            }
            // A mark is posted only while marking and only when the index changed since the last
            // mark.
            if (this.markingEffect && i != this.lastMarkedIndex) {
                Message obtain = Message.obtain();
                obtain.what = 0;
                obtain.arg1 = i;
                this.effectHandler.sendMessage(obtain);
            }
        }
    }

    private void removeEffectRange(long startTime, long endTime) {
        // A range whose start is after its end is ignored.
        if (startTime > endTime) {
            return;
        }
        if (this.mediaEditHelper != null) {
            // Each bound is multiplied by 10^6, divided by frameStepUs and capped at 16, then the
            // last effect bitmaps in that index range are removed and the touch strip refreshed.
            int startIndex = (int) (startTime * 1000L * 1000L / ((VideoEditActivity) act).frameStepUs);
            if (startIndex > 16) {
                startIndex = 16;
            }
            int endIndex = (int) (endTime * 1000L * 1000L / ((VideoEditActivity)
                    act).frameStepUs);
            if (endIndex > 16) {
                endIndex = 16;
            }
            this.mediaEditHelper.removeRangeLastEffectBitmap(startIndex, endIndex);
            this.touchSoundEffectBar.setEffectBitmap(this.mediaEditHelper.getEffectBitmaps());
            this.touchSoundEffectBar.notifyItemsChanged(startIndex, endIndex);
            // Reset so the next mark is posted even at an index just marked.
            this.lastMarkedIndex = -1L;
        }
    }

    /**
     * Pauses first, then clears particles, ends all systems and marks them dirty, so the overlay
     * is empty before a new playback starts. postInvalidate can be called off the UI thread.
     */
    final void prepareEffectPlayback() {
        pausePlayback();
        ParticleSystemManager.getInstance().clearParticles();
        ParticleSystemManager.getInstance().finishAll();
        ParticleSystemManager.getInstance().markAllDirty();
        this.particleView.postInvalidate();
    }

    final void pausePlayback() {
        if (getMp4Processor() != null && getMp4Processor().isPlaying()) {
            getMp4Processor().pause();
        }
        // Every pause also asks for the undo button; updateRollBackVisibility ignores this outside
        // the touch tab.
        updateRollBackVisibility(true);
    }

    private void showToast(int resId) {
        if (act == null) {
            return;
        }
        // One Toast is reused so quick repeated messages replace its text instead of queuing
        // several toasts.
        if (this.toast == null) {
            this.toast = Toast.makeText(act, "", Toast
                    .LENGTH_SHORT);
        }
        this.toast.setText(act.getResources().getString(resId));
        this.toast.show();
    }

    @Override
    public final void onEffectClick(int position) {
        // Touch effects are refused in reverse mode.
        if (this.playMode == 2) {
            showToast(R.string.no_TouchEffect_with_reverse);
            return;
        }
        ParticleStickerProcessor instance = ParticleStickerProcessor.getInstance();
        if (position >= 0 && position < instance.effects.size()) {
            // Tapping the selected effect again re-parses its cached systems. A new selection
            // resolves its unzipped files on a new thread, which fills the processor's bitmaps and
            // systems.
            if (instance.selectedIndex == position) {
                instance.parseResult(instance.systems, instance.markName);
            } else {
                instance.selectedIndex = position;
                new Thread(new ParticleResolverRunnable(instance.effects.get(position).unZipPath,
                        instance.bitmapsByMark, instance.bitmaps, instance.effects.get(position).name, instance))
                        .start();
            }
        }
        // These UI changes run even when the position was out of range: video pauses, the list and
        // model panels hide, and the touch tab's play button takes over from the main one.
        pausePlayback();
        setActivityState(true);
        this.effectSelected = true;
        this.touchEffectHint.setVisibility(View.GONE);
        this.touchRecyclerView.setVisibility(View.GONE);
        this.effectsModelLayout.setVisibility(View.GONE);
        this.playButton.setVisibility(View.GONE);
        this.touchPlayButton.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onEffectReload(int position) {
        ParticleStickerProcessor instance = ParticleStickerProcessor.getInstance();
        // Position is checked against the effect count and against negatives before the list
        // lookup.
        if (position > instance.effects.size()) {
            return;
        }
        if (position < 0) {
            return;
        }
        ParticleEffectBean particleEffectBean = instance.effects.get(position);
        if (particleEffectBean != null) {
            // For an effect whose files are ready, the cached copy under resourceKey plus the bean
            // index is deleted, whether it is a file or a directory, before downloading again.
            if (ParticleStickerProcessor.isBeanReady(particleEffectBean) && particleEffectBean !=
                    null) {
                StringBuilder sb = new StringBuilder();
                if (instance.resourceKey == null) {
                    StringBuilder sb2 = new StringBuilder();
                    // Storage paths are created lazily: a special_effect folder on external
                    // storage, then a zip subfolder that becomes resourceKey.
                    if (instance.resourceDir == null) {
                        instance.resourceDir = Environment.getExternalStorageDirectory() + File.separator + "special_effect" + File.separator;
                        File file = new File(instance.resourceDir);
                        if (!file.exists() || !file.isDirectory()) {
                            file.mkdirs();
                        }
                    }
                    instance.resourceKey = sb2.append(instance.resourceDir).append
                            ("zip").append(File.separator).toString();
                    File file2 = new File(instance.resourceKey);
                    if (!file2.exists() || !file2.isDirectory()) {
                        file2.mkdirs();
                    }
                }
                String sb3 = sb.append(instance.resourceKey).append(particleEffectBean.index).toString();
                File file3 = new File(sb3);
                if (file3.exists() && file3.isFile()) {
                    file3.delete();
                } else if (file3.isDirectory()) {
                    FileUtils.deleteDirectory(file3);
                }
            }
            if (particleEffectBean != null) {
                // The bean is marked as downloading and the list notified before the download
                // starts, so its state shows at once.
                particleEffectBean.state = "downloading";
                if (instance.updateListener != null) {
                    instance.updateListener.onEffectsUpdated(instance.effects, position);
                }
                boolean alreadyPending;
                synchronized (instance.lock) {
                    alreadyPending = instance.pendingIndexes != null && instance.pendingIndexes.contains
                            (Integer.valueOf(particleEffectBean.index));
                }
                // skip starting a second download for an index already in progress
                if (!alreadyPending) {
                    HttpDownload httpDownload = new HttpDownload();
                    ParticleDownloadObserver downloadTask = new ParticleDownloadObserver(instance, httpDownload, particleEffectBean, position);
                    // pendingIndexes is created on first use and only changed under instance.lock.
                    // The contains check before add keeps each index stored once.
                    synchronized (instance.lock) {
                        if (instance.pendingIndexes == null) {
                            instance.pendingIndexes = new ArrayList<Integer>();
                            instance.pendingIndexes.add(Integer.valueOf(particleEffectBean.index));
                        } else if (!instance.pendingIndexes.contains(Integer.valueOf(particleEffectBean.index))) {
                            instance.pendingIndexes.add(Integer.valueOf(particleEffectBean.index));
                        }
                    }
                    // The download runs on the shared background pool; the observer reports back
                    // to the processor for this position.
                    BackgroundThreadPool.execute(new ParticleDownloadRunnable(instance, particleEffectBean, httpDownload, downloadTask));
                }
            }
            // The list is notified again whether or not a download was started.
            if (instance.updateListener != null) {
                instance.updateListener.onEffectsUpdated(instance.effects, position);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Touch effects run only on tab 1. Every branch returns false so the root view's own click
        // handling still sees the event.
        if (this.currentTab != 1) {
            return false;
        }
        // Reverse mode refuses touch effects with a toast on every event.
        if (this.playMode == 2) {
            showToast(R.string.no_TouchEffect_with_reverse);
            return false;
        }
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch counts as an effect gesture only when the clip has not ended and the
                // model panel is hidden. A paused video is handed to hasEdits and the gesture
                // flagged; touching already-playing video leaves the flag false, so moves build
                // nothing.
                if (!this.reachedEnd && this.effectsModelLayout.getVisibility() == View.GONE) {
                    boolean isPlaying = (getMp4Processor() != null && getMp4Processor()
                            .isPlaying());
                    if (!isPlaying) {
                        this.touchStartedPlayback = true;
                        hasEdits();
                    } else {
                        this.touchStartedPlayback = false;
                    }
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release during rollback preview ends the preview. Otherwise emitting and marking
                // stop; a gesture that started the playback also pauses it, drops pending mark
                // messages and refreshes the last group.
                if (this.isRollBackPlay) {
                    resetPlayback();
                    return false;
                } else if (this.effectsModelLayout.getVisibility() == View.GONE) {
                    this.isEmitting = false;
                    this.markingEffect = false;
                    if (this.touchStartedPlayback) {
                        pausePlayback();
                        setActivityState(true);
                        this.effectHandler.removeMessages(0);
                        this.effectHandler.removeMessages(1);
                        ParticleSystemManager.getInstance().refreshLastGroup();
                        return false;
                    }
                    return false;
                } else {
                    return false;
                }
            case MotionEvent.ACTION_MOVE:
                // The first qualifying move builds a new group. Later moves in the same gesture,
                // with isEmitting set, only move the shared origin, and only when a group exists.
                if (!this.reachedEnd && !this.isRollBackPlay && this.effectsModelLayout.getVisibility()
                        == View.GONE && this.touchStartedPlayback) {
                    if (this.isEmitting) {
                        float x = motionEvent.getX();
                        float y = motionEvent.getY();
                        if (ParticleSystemManager.getInstance().systemGroups.size() != 0) {
                            ParticleSystem.setOrigin(x, y);
                        }
                        return false;
                    }
                    float x2 = motionEvent.getX();
                    float y2 = motionEvent.getY();
                    ParticleStickerProcessor instance = ParticleStickerProcessor.getInstance();
                    ViewGroup viewGroup = this.contentView;
                    ParticleView particleView = this.particleView;
                    int preVideoWidth = mediaEditHelper.getPreVideoWidth();
                    int preVideoHeight = mediaEditHelper.getPreVideoHeight();
                    GLRenderer gLRenderer = this.glRenderer;
                    // build a particle system for each configured emitter, starting at the touch point
                    if (instance.systems != null && instance.systems.size() != 0) {
                        Vector<ParticleSystem> vector = new Vector<ParticleSystem>();
                        // minStartDelay tracks the smallest emitter startDelay among systems that
                        // have images. If no system has images, minStartDelay keeps this start
                        // value, and onProgress is asked to delay marking by about 2.1e12 ms.
                        float minStartDelay = 2.1474836E9F;
                        for (int i = 0; i < instance.systems.size(); i++) {
                            ParticleSystemBean particleSystemBean = instance
                                    .systems.get(i);
                            if (particleSystemBean.images != null && particleSystemBean.images.size() !=
                                    0) {
                                // Bitmaps are looked up by the name of the selected effect, so a
                                // system's images come from that effect's resolved set.
                                String effectName = instance.effects.get(instance.selectedIndex).name;
                                if (instance.systems.get(i).emitter.startDelay < minStartDelay) {
                                    minStartDelay = instance.systems.get(i).emitter.startDelay;
                                }
                                ParticleSystem particleSystem = new ParticleSystem
                                        (particleSystemBean, instance.bitmapsByMark.get
                                                (effectName));
                                particleSystem.speedRatio = ParticleSystemManager.getInstance()
                                        .speedRatio;
                                // delayMillis is the sum of the life bounds in ms; lifeMin 0.5 and
                                // lifeMax 1.5 give 2000.
                                particleSystem.delayMillis = (int) ((particleSystem.config
                                        .lifeMin + particleSystem.config.lifeMax) * 1000.0F);
                                particleSystem.addInitializer(new LifeInitializer
                                        (particleSystem.config.lifeMin, particleSystem.config.lifeMax));
                                particleSystem.addInitializer(new SizeInitializer
                                        (particleSystem.config.sizeMin, particleSystem.config.sizeMax));
                                particleSystem.addInitializer(new RotationInitializer
                                        (particleSystem.config.rotationMin, particleSystem.config.rotationMax));
                                particleSystem.addInitializer(new AlphaInitializer
                                        (particleSystem.config.alphaMin, particleSystem.config.alphaMax));
                                particleSystem.addInitializer(new ImageInitializer
                                        (particleSystem.config.imageStart, particleSystem.config.imageEnd,
                                                particleSystem.config.images, particleSystem.bitmaps));
                                if (particleSystem.config.frameChange != null) {
                                    particleSystem.addModifier(new FrameModifier
                                            (particleSystem.config.frameChange, particleSystem.bitmaps,
                                                    particleSystem.config.images));
                                }
                                if (particleSystem.config.scaleChange != null) {
                                    particleSystem.addModifier(new ScaleModifier
                                            (particleSystem.config.scaleChange));
                                }
                                if (particleSystem.config.rotationChange != null) {
                                    particleSystem.addModifier(new RotationModifier
                                            (particleSystem.config.rotationChange));
                                }
                                if (particleSystem.config.alphaChange != null) {
                                    particleSystem.addModifier(new AlphaModifier
                                            (particleSystem.config.alphaChange));
                                }
                                // The two-int array receives the content view's window position
                                // from getLocationInWindow.
                                particleSystem.colors = new int[2];
                                if (viewGroup != null) {
                                    viewGroup.getLocationInWindow(particleSystem.colors);
                                }
                                particleSystem.view = particleView;
                                particleSystem.renderer = gLRenderer;
                                // Density is taken as horizontal dpi over 160.
                                particleSystem.density = viewGroup.getContext()
                                        .getResources().getDisplayMetrics()
                                        .xdpi / 160.0F;
                                particleSystem.width = preVideoWidth;
                                particleSystem.height = preVideoHeight;
                                // startDelay, with negatives floored at 0, delays the system's
                                // timer task; 0.3 starts it after 300 ms.
                                particleSystem.velocity = (particleSystem.config.emitter.startDelay > 0.0F
                                        ? particleSystem.config.emitter.startDelay : 0.0F);
                                particleSystem.addInitializer(new LocationInitializer
                                        (particleSystem.config.emitter.locationX,
                                                particleSystem.config.emitter.locationY,
                                                particleSystem.config.emitter.locationWidth,
                                                particleSystem.config.emitter.locationHeight));
                                particleSystem.addInitializer(new EmitSpeedInitializer
                                        (particleSystem.config.emitter.speedMin,
                                                particleSystem.config
                                                        .emitter.speedMax));
                                particleSystem.addModifier(new PathModifier
                                        (particleSystem.config.path));
                                // originX and originY are static, so all systems share the latest
                                // touch point, which setOrigin then updates during the gesture.
                                ParticleSystem.originX = x2;
                                ParticleSystem.originY = y2;
                                particleSystem.timer.schedule(new ParticleSystemTimerTask(particleSystem), (long)
                                        (particleSystem.velocity * 1000.0F));
                                vector.add(particleSystem);
                            }
                        }
                        // Thumbnail marking starts only after the earliest emitter's startDelay.
                        // Through the callback this becomes message 1, delayed by
                        // minStartDelay * 1000 ms, e.g. 0.3 gives 300 ms.
                        if (instance.callback != null) {
                            instance.callback.onProgress(minStartDelay);
                        }
                        // The vector becomes the newest group, the one rollback previews and pops.
                        // An empty vector is still added when no system had images.
                        ParticleSystemManager.getInstance().addGroup(vector);
                    }
                    // Set even when no system was built, so the rest of the gesture only moves the
                    // origin.
                    this.isEmitting = true;
                }
                return false;
            default:
                return false;
        }
    }

}
