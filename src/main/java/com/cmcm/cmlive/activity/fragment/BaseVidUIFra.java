/*
 * Drives the short-video camera screen: it binds the preview and control views, turns touches on
 * the preview into pinch zoom, tap-to-focus or horizontal filter swipes, and keeps a progress bar
 * on a 0–1000 scale in step with recording time. pauseRecording and resumeRecording pause and
 * resume the record client and background music, while pauseRecording marks each segment boundary
 * on the progress bar; showDeleteDialog removes the last segment and rolls progress back to the
 * previous boundary. The sticker panel fades the record controls out while open and listens to
 * StickerManager downloads to refresh item views. Shared flags such as holdToRecord, isPaused,
 * isStopped and savedProgress tie these paths together, and initViews needs rootView and act set
 * before it runs.
 */
package com.cmcm.cmlive.activity.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.percent.PercentFrameLayout;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.StringUtil;
import com.cm.crash.ServiceConfigManager;
import com.cm.imageloader.AsyncCircleImageView;
import com.cm.kinfoc.BaseTracerImpl;
import com.cm.show.pages.photo.camera.face.StickerBean;
import com.cm.show.pages.photo.camera.face.StickerManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.GlobalEnv;
import com.cmcm.battle.RecordBattleManager;
import com.cmcm.cmlive.activity.AddActRes;
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity;
import com.cmcm.gethermusic.msg.GatherMusicBean;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shortvideo.presenter.BgmPresenter;
import com.cmcm.shortvideo.presenter.bo.BgmBO;
import com.cmcm.shortvideo.view.ui.RecButton;
import com.cmcm.shortvideo.view.ui.RecProgressBar;
import com.cmcm.sticker.view.StickersDialogFragment;
import com.cmcm.sticker.view.StickersGridFragment;
import com.cmcm.sticker.view.StickersItem;
import com.cmcm.sticker.view.StickersItemView2;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.view.CameraFocusView;
import com.cmcm.view.LowMemImageView;
import com.cmcm.view.PressAlphaImageView;
import com.ixvatra.security.util.MyAlertDialog;
import com.ralviria.ksyrecordsdk.CameraSurfaceView;
import com.ralviria.recordlib.service.core.KsyRecordClient;
import com.ralviria.recordlib.service.core.KsyRecordClientConfig;
import com.ralviria.recordlib.service.model.base.SectionConfig;
import com.ralviria.recordlib.service.model.wav.WavFileReader;
import com.ralviria.recordlib.service.util.MediaRecHelper;
import com.torrovex.cmvideo.chat.activity.ChatFraUplive;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base fragment for the recording screen; it also receives background-music callbacks as a
 * BgmPresenter.OnSelectBgmListener, whose onBgmReady and onBgmError bodies are empty here.
 */
public class BaseVidUIFra extends BaseFra implements BgmPresenter.OnSelectBgmListener {
    protected View rootView = null;
    protected FrameLayout funcSwitchLayout = null;
    protected FrameLayout maskLayout = null;
    protected LinearLayout rightFuncLayout = null;
    protected RecButton recordButton = null;
    protected PressAlphaImageView closeButton = null;
    protected PressAlphaImageView switchCameraButton = null;
    protected AsyncCircleImageView bgmButton = null;
    protected ImageView musicCircle = null;
    protected PressAlphaImageView countDownButton = null;
    protected PressAlphaImageView filterButton = null;
    protected PressAlphaImageView revokeButton = null;
    protected PressAlphaImageView generateButton = null;
    protected LowMemImageView chooseFromAlbumView = null;
    protected RecProgressBar progressBar = null;
    protected TextView dividerSpaceView = null;
    protected TextView filterNameView = null;
    protected TextView hintView = null;
    protected TextView battleTitleView = null;
    protected TextView countDownView = null;
    protected CameraSurfaceView previewSurface = null;
    public CameraFocusView focusView;
    protected MyAlertDialog exitDialog = null;
    protected MyAlertDialog deleteDialog = null;
    protected RelativeLayout chooseLayout = null;
    protected RelativeLayout chooseBgLayout = null;
    protected RadioGroup speedGroup = null;
    protected Animation textShowAnim = null;
    protected ValueAnimator progressAnimator = null;
    protected ValueAnimator funcLayoutAnimator = null;
    protected ValueAnimator stickerAlphaAnimator = null;
    protected ValueAnimator resumeAnimator = null;
    protected LinearLayout filterTipContainer;
    protected View stickerLayout;
    protected PressAlphaImageView stickerButton = null;
    protected Runnable hideTipTask;
    /**
     * Currently selected sticker id; passed to the sticker dialog as its initial selection, sent
     * to the record client on selection and reported as "kid" by reportRecordAction.
     */
    protected String stickerId = "0";
    protected List<StickerBean> stickerList = null;
    /**
     * SystemClock.elapsedRealtime of the last accepted focus tap; handleFocusTap compares against
     * it to drop repeat taps within 2000 ms on listed models.
     */
    protected long lastFocusTime;
    protected long pendingTime;
    protected long lastTapTime;
    protected long elapsedTime = 0l; // 毫秒
    /**
     * A full progress bar (value 1000) spans maxDuration at speed factor 1, and together with
     * minDuration it yields the generate threshold, e.g. 4000 / 17000 * 1000 = 235.
     */
    protected long maxDuration = 17000l; // 毫秒
    protected long minDuration = 4000l; // 毫秒
    protected int zoomLevel;
    /**
     * Shared index into filterNames, filterIndices and the dots in filterTipContainer; swipes move
     * it by one and wrap at both ends.
     */
    protected int filterIndex = 0; // 当前滤镜位置
    public int countdownValue;
    protected int exposureLevel;
    /**
     * Progress value on the 0–1000 scale at which resumeRecording restarts the progress animation;
     * set by pauseRecording and rolled back by the delete dialog.
     */
    protected int savedProgress; // 中断记录时的进度条位置
    protected int speedIndex = 3;
    protected int speedIndexLeft;
    protected float pinchScale;
    protected float marginDp; // 8dp
    protected float animationStartProgress; // 进度条动画开始位置
    protected boolean stickerEnabled = true; // 默认显示 sticker
    protected boolean stickerPanelShown; // 只用于记录 sticker面板状态
    protected boolean frontCamera = false; // 前置相机标识
    protected boolean pendingStop = false;
    protected boolean pendingStart = false;
    /**
     * pauseRecording and resumeRecording change state only when this is true, and the preview
     * touch listener handles gestures only while it is false or recording is paused.
     */
    protected boolean holdToRecord = false; // 是否完成进入录制
    protected boolean cancelRequested = false;
    protected boolean isPaused = false; // 是否暂停录制
    protected boolean finishRequested = false;
    protected boolean autoStop = false;
    protected boolean isStopped = false;  // 是否录制完毕
    /**
     * When true the preview ignores zoom, focus and swipe gestures, but a finger lift still closes
     * an open sticker panel.
     */
    public boolean touchBlocked = false; // 触摸屏幕
    protected boolean beautyEnabled = true; // 美颜作用
    public AddActRes addActRes;
    public KsyRecordClient recordClient = null;
    protected KsyRecordClientConfig recordConfig = null;
    public MediaRecHelper recHelper = null;
    protected RecordListener recordListener = new RecordListener();
    protected boolean isMultiTouch = false; // 双指操作
    protected boolean isFilterSwitching = false; // 正在启用滤镜
    protected boolean isLongPressing;
    protected boolean isScaleLocked = false;
    protected Handler mainHandler = null;
    protected SectionConfig sectionConfig = new SectionConfig();
    protected GestureDetector gestureDetector = null;
    protected ScaleGestureDetector scaleDetector = null;
    StickersDialogFragment stickersDialog;
    protected volatile boolean isActive = true;
    protected GatherMusicBean musicBean;
    /**
     * Device models matched case-insensitively against Build.MODEL by onRequestFailed; on a match,
     * focus taps are limited to one per 2000 ms.
     */
    protected static final String[] blockedModels = {
            "SM-N910U",
    };
    public Handler uiHandler;
    protected HandlerThread handlerThread;
    /**
     * Maps a sticker id to the System.currentTimeMillis value at which its download was requested
     * from the sticker panel.
     */
    protected ConcurrentHashMap<String, Long> stickerDownloadTimes = new ConcurrentHashMap<>();
    /**
     * Last progress reported by the model-library download; the toast reads whatever value is held
     * at click time, starting from 0.
     */
    int downloadProgress = 0;
    public String battleTitle;
    /**
     * 1 when no background music is applied, 2 after applyBgm accepts a selection.
     */
    protected int bgmMode = 1;
    public String recordTag;
    public String mediaTag;
    protected BgmPresenter bgmPresenter;
    protected BgmBO bgmInfo;
    public SongSelectFra.MusicInfo musicInfo = new SongSelectFra.MusicInfo();

    /**
     * Returns an empty string for -1, otherwise the application's string for the resource id.
     */
    private static String getResString(int resId) {
        if (resId != -1) {
            return BloodEyeApplication.getInstance().getString(resId);
        }
        return "";
    }

    /**
     * Eight display names resolved once, when the class initializes, through the application
     * instance, so that instance must exist before this class is first used.
     */
    protected static String[] filterNames = new String[]{
            getResString(R.string.filter_original), getResString(R.string.filter_first_love),
            getResString(R.string.filter_milk), getResString(R.string.filter_gramophone),
            getResString(R.string.filter_rise), getResString(R.string.filter_deep),
            getResString(R.string.filter_pink), getResString(R.string.filter_vivid)
    };

    /**
     * Parallel to filterNames: the name at position i is shown while the value at position i is
     * passed to recordClient.switchFilter, so both arrays must keep the same length and order.
     */
    protected static int[] filterIndices = new int[]{
            0,
            7,
            2,
            3,
            6,
            11,
            13,
            16
    };

    /**
     * Start callbacks from the record client; a failure is turned into a toast posted to the main
     * thread, and completion is ignored.
     */
    public final class RecordListener implements KsyRecordClient.StartListener {
        @Override
        public final void OnStartFailed() {
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The post runs later, so the activity is checked again at run time and no
                    // toast is shown once it is gone or finishing.
                    if (act != null && !act.isFinishing()) {
                        act.showToast(R.string.connect_failure);
                    }
                }
            });
        }

        @Override
        public final void OnStartComplete(StartCompleteParam param) {

        }
    }

    /**
     * Single-finger gestures on the preview: a tap focuses, a horizontal fling cycles filters.
     */
    protected final class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A gesture that went multi-touch or already switched a filter must not also focus on
            // lift; both flags reset at the next ACTION_DOWN.
            if (isMultiTouch || isFilterSwitching) {
                return false;
            }

            if (e == null) {
                return false;
            }

            float rawX = e.getX();
            float rawY = e.getY();

            // Coordinates are taken from the event as delivered to the preview and handed straight
            // to handleFocusTap, which decides whether the tap counts.
            return handleFocusTap(rawX, rawY);
        }

        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
            boolean ret = false;
            if (start == null || end == null) {
                return ret;
            }

            if (recordClient == null) {
                return ret;
            }

            boolean requestSuccessed = true;
            // Filters cannot change while a held recording is running unpaused, or while
            // resumeAnimator is still animating.
            if ((recordClient.isWorking()
                    && holdToRecord
                    && !isPaused) || (resumeAnimator != null && resumeAnimator.isRunning())) {
                requestSuccessed = false;
            } else if (start.getX() - end.getX() > 120 && Math.abs(velocityX) > 200) {
                // next
                if (filterIndex < filterNames.length) {
                    // A leftward swipe longer than 120 px at more than 200 px/s selects the next
                    // filter, e.g. start x 500, end x 300, velocityX -800.
                    filterIndex += 1;

                    // Wraps past the end: from index 7 the step gives 8, which equals the length
                    // and becomes 0.
                    if (filterIndex >= filterNames.length) {
                        filterIndex = 0;
                    }
                } else {
                    requestSuccessed = false;
                }
            } else if (end.getX() - start.getX() > 120 && Math.abs(velocityX) > 200) {
                // previous
                if (filterIndex >= 0) {
                    filterIndex -= 1;

                    // Wraps before the start: from index 0 the step gives -1, which becomes the
                    // last index, 7.
                    if (filterIndex < 0) {
                        filterIndex = filterNames.length - 1;
                    }
                } else {
                    requestSuccessed = false;
                }
            } else {
                requestSuccessed = false;
            }

            // On a rejected or too-short fling the lift point is handled as a tap, so a slow
            // single-finger drag still focuses where the finger ended.
            if (requestSuccessed) {
                switchFilter(filterIndex);
                ret = super.onFling(start, end, velocityX, velocityY);
            } else {
                // 来自单指拖动，弹起即结束
                onSingleTapUp(end);
            }

            return ret;
        }
    }

    /**
     * Looks up every view from rootView, wires the pinch and single-finger detectors to the
     * preview, sets the pre-recording layout with updateRecordingUi(true), builds the filter dots
     * with onFinished and loads the sticker list with onPlayEnd.
     */
    protected void initViews() {
        marginDp = DimenUtils.dpToPx(8);
        speedGroup = (RadioGroup) rootView.findViewById(R.id.short_speed_rg);
        maskLayout = (FrameLayout) rootView.findViewById(R.id.layout_mask);
        funcSwitchLayout = (FrameLayout) rootView.findViewById(R.id.layout_func_switch);
        rightFuncLayout = (LinearLayout) rootView.findViewById(R.id.layout_right_func);
        dividerSpaceView = (TextView) rootView.findViewById(R.id.txt_divider_space);
        // Taller screens get a larger gap: a screen height above 1000 uses 115 dp, otherwise 85
        // dp.
        dividerSpaceView.setHeight(BloodEyeApplication.screenHeight > 1000 ? DimenUtils.dpToPx(115) : DimenUtils.dpToPx(85));
        filterNameView = (TextView) rootView.findViewById(R.id.filter_name_tv);
        hintView = (TextView) rootView.findViewById(R.id.txt_hint);
        battleTitleView = (TextView) rootView.findViewById(R.id.record_battle_title);
        // The battle title view is shown only when battleTitle is set and non-empty before
        // initViews runs; otherwise it keeps its layout visibility.
        if (null != battleTitle && !battleTitle.isEmpty()) {
            battleTitleView.setVisibility(View.VISIBLE);
            battleTitleView.setText(battleTitle);
        }
        countDownView = (TextView) rootView.findViewById(R.id.txt_count_down);
        previewSurface = (CameraSurfaceView) rootView.findViewById(R.id.view_preview_surface);
        scaleDetector = new ScaleGestureDetector(act, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (isScaleLocked) {
                    return false;
                }

                float scaleFactor = detector.getScaleFactor();
                // Factors between 0.9 and 1.1 are ignored as jitter, so small finger movements do
                // not change zoom.
                if (scaleFactor >= 1 && scaleFactor < 1.1f || scaleFactor < 1 && scaleFactor > 0.9f) {
                    return false;
                }

                // Each qualifying scale step moves zoom by 3: at level 10 a factor of 1.2 gives 13
                // and 0.8 gives 7; setCameraZoom then clamps and the clamped value is kept.
                zoomLevel += scaleFactor >= 1 ? 3 : -3;
                zoomLevel = setCameraZoom(zoomLevel);

                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning false when no zoom can be read (-1, no client or camera) makes the
                // detector skip the rest of this pinch.
                zoomLevel = getCameraZoom();
                return zoomLevel != -1;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }
        });
        gestureDetector = new GestureDetector(new MyGestureDetector());
        // Always returns true so the preview keeps receiving the whole event stream, even for
        // events it does not act on.
        previewSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((!holdToRecord || isPaused) && !touchBlocked){
                    // Each new touch starts with both flags cleared, so state from the previous
                    // gesture cannot suppress this one.
                    if (event.getAction() == MotionEvent.ACTION_DOWN){
                        isMultiTouch = false;
                        isFilterSwitching = false;
                    }
                    // Once a second finger appears the gesture stays multi-touch until the next
                    // ACTION_DOWN, so lifting back to one finger is never fed to the tap and fling
                    // detector.
                    if (event.getPointerCount() > 1) {
                        isMultiTouch = true;
                        scaleDetector.onTouchEvent(event);
                    } else if (!isMultiTouch) {
                        gestureDetector.onTouchEvent(event);
                    }
                }

                // A finger lift anywhere on the preview closes the sticker panel, even when the
                // gestures above were skipped.
                if (event != null) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (isStickerPanelShown()) {
                            toggleStickerPanel(false);
                        }
                    }
                }
                return true;
            }
        });

        recordButton = (RecButton) rootView.findViewById(R.id.img_record);
        closeButton = (PressAlphaImageView) rootView.findViewById(R.id.view_close);
        switchCameraButton = (PressAlphaImageView) rootView.findViewById(R.id.view_switch_camera);
        countDownButton = (PressAlphaImageView) rootView.findViewById(R.id.view_count_down);
        bgmButton = (AsyncCircleImageView) rootView.findViewById(R.id.view_bgm);
        musicCircle = (ImageView) rootView.findViewById(R.id.music_circle);
        stickerLayout = rootView.findViewById(R.id.layout_sticker);
        stickerButton = (PressAlphaImageView) rootView.findViewById(R.id.view_sticker);
        if (!stickerEnabled) {
            stickerLayout.setVisibility(View.GONE);
        }
        revokeButton = (PressAlphaImageView) rootView.findViewById(R.id.view_revoke);
        generateButton = (PressAlphaImageView) rootView.findViewById(R.id.view_generate);
        // Generate starts disabled; updateGenerateButton enables it once progress reaches the
        // minimum threshold.
        generateButton.setEnabled(false);

        chooseFromAlbumView = (LowMemImageView) rootView.findViewById(R.id.view_choose_from_fs);
        chooseLayout = (RelativeLayout) rootView.findViewById(R.id.choose_re_layout);
        chooseBgLayout = (RelativeLayout) rootView.findViewById(R.id.choose_bg);
        updateRecordingUi(true);

        progressBar = (RecProgressBar) rootView.findViewById(R.id.layout_record);
        // The bar's threshold mark uses the same minimum as updateGenerateButton, 235 on the
        // 0–1000 scale with the default durations.
        progressBar.setThreshold(getMinProgressThreshold());
        focusView = (CameraFocusView) rootView.findViewById(R.id.auto_focus_view);
        filterTipContainer = (LinearLayout) rootView.findViewById(R.id.filter_tip_point_container);
        filterTipContainer.setVisibility(View.GONE);
        onFinished();

        textShowAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.preview_text_show);
        // With zero duration the end callback fires at once, and the filter name then stays
        // visible for 1000 ms before being hidden.
        textShowAnim.setDuration(0);
        textShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The hide task is kept in a field so switchFilter can cancel a pending hide when
                // another swipe arrives within the second.
                hideTipTask = new Runnable() {
                    @Override
                    public void run() {
                        filterNameView.setVisibility(View.GONE);
                        hideTipTask = null;
                    }
                };
                MainThreadHandler.postDelayed(hideTipTask, 1000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        onPlayEnd();
    }

    /**
     * Returns -1 when there is no client or camera, the current zoom when parameters can be read,
     * and 0 when reading them throws.
     */
    protected final int getCameraZoom() {
        int ret = -1;
        if (recordClient != null) {
            Camera mCamera = recordClient.getCamera();
            if (null != mCamera) {
                ret = 0;
                Camera.Parameters parameters;
                try {
                    parameters = mCamera.getParameters();
                    ret = parameters.getZoom();
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    /**
     * Returns the camera's maximum zoom, or -1 when there is no client or camera or reading
     * parameters throws.
     */
    protected final int getCameraMaxZoom() {
        int ret = -1;
        if (recordClient != null) {
            Camera mCamera = recordClient.getCamera();
            if (null != mCamera) {
                Camera.Parameters parameters;
                try {
                    parameters = mCamera.getParameters();
                    ret = parameters.getMaxZoom();
                } catch (Exception e) {
                    ret = -1;
                }
            }
        }
        return ret;
    }

    /**
     * Clamps the request into 0..max and returns the clamped value, which the pinch handler stores
     * as the new zoomLevel; e.g. 33 with max 30 returns 30 and -3 returns 0. The value is returned
     * even if the camera call below throws.
     */
    protected final synchronized int setCameraZoom(int zoom) {
        if (recordClient != null) {
            Camera mCamera = recordClient.getCamera();
            if (null != mCamera) {
                Camera.Parameters parameters = mCamera.getParameters();
                if (null != parameters) {
                    zoom = zoom < 0 ? 0 : zoom;
                    int ret = parameters.getMaxZoom();
                    if (zoom > ret) {
                        zoom = ret;
                    }
                    // Smooth zoom is preferred when supported; otherwise the zoom is written
                    // through setParameters, and with neither supported the camera is left
                    // unchanged.
                    if (parameters.isSmoothZoomSupported()) {
                        try {
                            mCamera.startSmoothZoom(zoom);
                            mCamera.setZoomChangeListener(new Camera.OnZoomChangeListener() {
                                @Override
                                public void onZoomChange(int i, boolean b, Camera camera) {

                                }
                            });
                        } catch (Exception e) {

                        }
                    } else if (parameters.isZoomSupported()) {
                        parameters.setZoom(zoom);
                        try {
                            mCamera.setParameters(parameters);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        return zoom;
    }

    protected final void showDeleteDialog() {
        // Only one delete dialog is shown at a time.
        if (deleteDialog != null && deleteDialog.isShowing()) {
            return;
        }

        if (isActivityAlive()) {
            MyAlertDialog.Builder builder = new MyAlertDialog.Builder(act);
            builder.setMessage(getString(R.string.delete_last_segment));
            builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Deleting drops the last media section from the recorder and then trims the
                    // bar's separator views and positions in step, since pauseRecording adds one
                    // of each per segment.
                    recHelper.removeMediaSection();
                    progressBar.removeIndicator();
                    // 移除最后一个分段标记并回退进度
                    if (progressBar.separatorViews.size() > 0) {
                        ImageView separator = progressBar.separatorViews.remove(progressBar.separatorViews.size() - 1);
                        if (separator != null) {
                            progressBar.removeView(separator);
                        }
                    }
                    // Progress returns to the new last boundary or to 0, e.g. positions [300, 600]
                    // become [300] with progress 300, and [300] becomes [] with progress 0.
                    if (progressBar.separatorPositions.size() > 0) {
                        progressBar.separatorPositions.remove(progressBar.separatorPositions.size() - 1);
                        progressBar.setProgress(progressBar.separatorPositions.size() == 0 ? 0
                                : progressBar.separatorPositions.get(progressBar.separatorPositions.size() - 1).intValue());
                    }
                    // Resuming later continues from the rolled-back position.
                    savedProgress = progressBar.progressBar.getProgress();
                    // With no segment left the screen returns to its pre-recording layout.
                    if (progressBar.getSeparatorViewNum() == 0) {
                        updateRecordingUi(true);
                    }
                    // 删除未播放/结束录制需要更新按钮状态
                    reportRecordAction(3);
                    updateGenerateButton();
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    progressBar.removeIndicator();
                    deleteDialog.dismiss();
                    deleteDialog = null;
                }
            });

            deleteDialog = builder.create();
            // Runs for either button and for any other dismissal, clearing the highlight and the
            // field so the next call can build a new dialog.
            deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    progressBar.removeIndicator();
                    deleteDialog = null;
                }
            });
            deleteDialog.show();

            // 添加最后一段的"删除敏感区域"
            RecProgressBar bar = progressBar;
            // The highlight covers only the last segment: with one separator at left 400 it spans
            // 0..400; with separators whose previous right edge is 202 and last left edge is 400
            // it starts at 202 with width 198.
            if (bar.separatorViews.size() > 0) {
                bar.indicator = new ImageView(bar.context);
                bar.indicator.setBackgroundColor(Color.parseColor("#FFFF376B"));
                int size = bar.separatorViews.size();
                int marginStart = 0;
                int width;
                if (size == 1) {
                    width = bar.separatorViews.get(0).getLeft();
                } else {
                    int lastLeft = bar.separatorViews.get(size - 1).getLeft();
                    width = lastLeft - bar.separatorViews.get(size - 2).getRight();
                    marginStart = bar.separatorViews.get(size - 2).getRight();
                }
                bar.indicator.setMinimumWidth(width);
                bar.indicator.setMinimumHeight(DimenUtils.dpToPx(10));
                PercentFrameLayout.LayoutParams params = new PercentFrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP;
                params.setMarginStart(marginStart);
                bar.addView(bar.indicator, params);
            }
        }
    }

    /**
     * 拍摄视频可使用的滤镜
     */
    private void onFinished() {// 设置光点
        // Builds one 7 dp dot per filter with 7 dp gaps, enabling only the dot at filterIndex;
        // removing old children first keeps repeat calls from duplicating dots.
        filterTipContainer.removeAllViews();
        for (int i = 0; i < filterNames.length; i++) {
            View view = new View(getActivity());
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_filter_point_bg));
            view.setEnabled(i == filterIndex);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DimenUtils.dpToPx(7), DimenUtils.dpToPx(7));
            if (i != 0) {
                layoutParams.leftMargin = DimenUtils.dpToPx(7);
            }
            view.setLayoutParams(layoutParams);
            filterTipContainer.addView(view);
        }
    }

    /**
     * Records the switch, cancels a pending name hide, shows and animates the new filter name,
     * moves the enabled dot and sends the engine filter value to the record client.
     */
    protected final void switchFilter(int index) {
        // Set first so the lift that ends this swipe is not also taken as a focus tap.
        isFilterSwitching = true;

        reportRecordAction(11);

        filterIndex = index;
        if (hideTipTask != null) {
            MainThreadHandler.removeCallbacks(hideTipTask);
            hideTipTask = null;
        }
        filterNameView.setVisibility(View.VISIBLE);
        filterNameView.setText(filterNames[filterIndex]);
        filterNameView.startAnimation(textShowAnim);

        for (int i = 0; i < filterTipContainer.getChildCount(); i++) {
            View view = filterTipContainer.getChildAt(i);
            if (i == filterIndex) {
                view.setEnabled(true);
            } else {
                view.setEnabled(false);
            }
        }

        // Without a record client only the on-screen name and dots change; filterIndex is still
        // updated.
        if (recordClient != null) {
            recordClient.switchFilter(filterIndices[filterIndex], beautyEnabled);
        }
    }

    /**
     * Minimum length as a share of the 0–1000 bar: 4000 / 17000 = 0.2353, times 1000 and
     * truncated, gives 235.
     */
    protected final int getMinProgressThreshold() {
        return (int) ((float) minDuration / maxDuration * 1000f);
    }

    /**
     * 动态显示/隐藏功能按钮组
     *
     * @param show 是否显示
     */
    protected final void animateFuncLayout(final boolean show) {
        // Cancelling a running animator triggers its cancel callback, which applies that
        // animator's own final visibility before the new one starts.
        if (funcLayoutAnimator != null) {
            funcLayoutAnimator.cancel();
            funcLayoutAnimator = null;
        }

        // Visibility is set before the fade starts, and the end and cancel callbacks set it again
        // to the same value.
        if (show) {
            funcSwitchLayout.setVisibility(View.VISIBLE);
            funcLayoutAnimator = ValueAnimator.ofFloat(0f, 1f);
        } else {
            funcSwitchLayout.setVisibility(View.GONE);
            funcLayoutAnimator = ValueAnimator.ofFloat(1f, 0f);
        }
        funcLayoutAnimator.setDuration(200);
        funcLayoutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                if (value != null) {
                    funcSwitchLayout.setAlpha(value);
                }
            }
        });
        funcLayoutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (show) {
                    funcSwitchLayout.setVisibility(View.VISIBLE);
                } else {
                    funcSwitchLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (show) {
                    funcSwitchLayout.setVisibility(View.VISIBLE);
                } else {
                    funcSwitchLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        funcLayoutAnimator.start();
    }

    /**
     * Generate stays disabled and unclickable below the minimum threshold; at or above it the
     * button is enabled, but clickable only while recording is paused or stopped.
     */
    protected final void updateGenerateButton() {
        int delta = getMinProgressThreshold();

        // Example with defaults: progress 200 is below 235, so the button is off; progress 300
        // turns it on.
        if (progressBar.getProgress() < delta) {
            if (generateButton.isEnabled()) {
                generateButton.setEnabled(false);
            }

            if (generateButton.isClickable()) {
                generateButton.setClickable(false);
            }
        } else {
            if (!generateButton.isEnabled()) {
                generateButton.setEnabled(true);
            }

            // The isClickable and isEnabled checks avoid calling a setter when the state already
            // matches.
            if (isPaused || isStopped) {
                if (!generateButton.isClickable()) {
                    generateButton.setClickable(true);
                }
            } else if (generateButton.isClickable()) {
                generateButton.setClickable(false);
            }
        }
    }

    /**
     * 是否显示选择贴纸面板
     */
    public final boolean isStickerPanelShown() {
        return stickerPanelShown;
    }

    /**
     * 切换拍摄过程页面及拍摄完毕页面UI
     *
     * @param isRecord 是否进入拍摄
     */
    protected final void updateRecordingUi(boolean isRecord) {
        // true gives the layout before any segment exists (music button clickable, album picker
        // shown, revoke hidden); false gives the layout once recording has started.
        if (isRecord) {
            // The music icon and its alpha depend on musicInfo.selectMusic, which is read only
            // when the host is a ShortVideoRecorderActivity.
            if (act instanceof ShortVideoRecorderActivity) {
                if (((ShortVideoRecorderActivity) act).musicInfo.selectMusic) {
                    bgmButton.setAlpha(1.0f);
                    musicCircle.setAlpha(1.0f);
                    musicCircle.setVisibility(View.VISIBLE);
                } else {
                    bgmButton.loadImage("", R.drawable.short_short_music_icn);
                    musicCircle.setVisibility(View.GONE);
                }
            }
            bgmButton.setVisibility(View.VISIBLE);
            bgmButton.setClickable(true);
            revokeButton.setVisibility(View.GONE);
            chooseFromAlbumView.setVisibility(View.VISIBLE);
            chooseLayout.setVisibility(View.VISIBLE);
        } else {
            // During recording a chosen track stays visible at 0.6 alpha, and the button cannot be
            // clicked either way.
            if (act instanceof ShortVideoRecorderActivity) {
                if (((ShortVideoRecorderActivity) act).musicInfo.selectMusic) {
                    bgmButton.setVisibility(View.VISIBLE);
                    bgmButton.setAlpha(0.6f);
                    musicCircle.setAlpha(0.6f);
                } else {
                    bgmButton.loadImage("", R.drawable.live_shootvideo_recording_nomusic_ico);
                }
            }
            bgmButton.setClickable(false);
            revokeButton.setVisibility(View.VISIBLE);
            chooseFromAlbumView.setVisibility(View.GONE);
            chooseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the sticker dialog state and fades the record controls opposite to it; any
     * running fade is cancelled first so two fades never fight.
     */
    public final void toggleStickerPanel(boolean newPanelStatus) {
        if (stickerAlphaAnimator != null) {
            stickerAlphaAnimator.cancel();
            stickerAlphaAnimator = null;
        }

        // The flag changes at once, before the fade ends, so isStickerPanelShown reflects the
        // requested state.
        stickerPanelShown = newPanelStatus;

        if (newPanelStatus) {
            // show panel
            onPlayEnd();
            // The sticker list is reloaded each time the panel opens, so the dialog sees the
            // current download state.
            List<StickersItem> data = StickersItem.fromBeans(stickerList);

            // Only while the stored flag is still false and there are at least two items, the
            // second item is preselected if its folder already exists, and the record client is
            // told through faceSelectCallback.
            if (!(ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getBooleanPref(
                    "sticker_panel_has_show", false)) && data != null && data.size() > 1) {
                StickersItem itemData = data.get(1);
                if (itemData != null) {
                    if (StickerManager.getInstance().isStickerFolderExists(itemData.stickerId)) {
                        stickerId = itemData.stickerId;
                        faceSelectCallback.sendDanmaku(stickerId + "", false);
                    }
                }
            }

            // Registered for the dialog's lifetime; the dialog's dismiss listener and onDestroy
            // remove it under the manager's lock.
            StickerManager.getInstance().addListener(stickerDownloadListener);
            stickersDialog = StickersDialogFragment.newInstance(stickerId, data,
                    new StickersGridFragment.StickerGridInterface() {
                        @Override
                        public void onStickerClick(View view) {
                            if (view == null) {
                                return;
                            }

                            if (!(view instanceof StickersItemView2)) {
                                return;
                            }

                            final StickersItemView2 item = (StickersItemView2) view;

                            int status = item.getStatus();

                            // For status 1 or 5, selection needs the model library: if its folder
                            // is missing the library download starts and a toast shows the last
                            // known progress; otherwise the sticker becomes selected, the pages
                            // are refreshed and the record client is told.
                            if (1 == status || 5 == status) {
                                // 人脸模型库未下载时先下载
                                if (!StickerManager.getInstance().isStickerFolderExists("2147483547")) {
                                    StickerManager.getInstance()
                                            .downloadModelLibrary(new StickerManager.StickerDownloadListener() {
                                                @Override
                                                public void onStateChanged(int errorCode, int progress, String stickerId) {
                                                    downloadProgress = progress;
                                                }
                                            });
                                    Toast.makeText(act, act.getString(R.string.facemodel_loading, downloadProgress + "%"),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    stickerId = item.getData().stickerId;
                                    stickersDialog.updatePages(stickerId);
                                    faceSelectCallback.sendDanmaku(stickerId + "", false);
                                }
                            } else if (3 == status || 2 == status) {
                                StickersItem model = item.getData();
                                if (model == null) {
                                    return;
                                }

                                if (model.bean == null) {
                                    return;
                                }

                                StickerManager.getInstance().downloadSticker(model.bean, stickerDownloadListener);

                                stickerDownloadTimes.put(item.getData().stickerId, System.currentTimeMillis());
                                item.setStatus((byte) 4);
                            }
                        }
                    });

            // Closing the dialog brings the controls back through toggleStickerPanel(false),
            // unregisters the download listener under the manager's lock and clears the dialog
            // field.
            stickersDialog.dismissListener = new StickersDialogFragment.OnDismissListener() {
                @Override
                public void onDismissed() {
                    toggleStickerPanel(false);
                    StickerManager manager = StickerManager.getInstance();
                    if (stickerDownloadListener != null) {
                        synchronized (manager.lock) {
                            if (manager.listeners.contains(stickerDownloadListener)) {
                                manager.listeners.remove(stickerDownloadListener);
                            }
                        }
                    }
                    stickersDialog = null;
                }
            };

            stickersDialog.show(getChildFragmentManager(), "StickersDialogFragment_ShortVideo");

            // Set after the dialog is shown, so the automatic preselection above runs only while
            // this flag is false.
            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref(
                    "sticker_panel_has_show", true);
            StickerManager.getInstance().clearNewStickerFlags();

            reportRecordAction(6);

            // Fade from 1 to 0; the controls become GONE only when the fade ends or is cancelled.
            stickerAlphaAnimator = ValueAnimator.ofFloat(1.0f, 0f);
            stickerAlphaAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    funcSwitchLayout.setVisibility(View.GONE);
                    generateButton.setVisibility(View.GONE);
                    recordButton.setVisibility(View.GONE);

                    // Alpha is restored to 1 after hiding so the views are opaque when next shown.
                    funcSwitchLayout.setAlpha(1f);
                    generateButton.setAlpha(1f);
                    recordButton.setAlpha(1f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    funcSwitchLayout.setVisibility(View.GONE);
                    generateButton.setVisibility(View.GONE);
                    recordButton.setVisibility(View.GONE);

                    funcSwitchLayout.setAlpha(1f);
                    generateButton.setAlpha(1f);
                    recordButton.setAlpha(1f);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            // hidden panel
            stickerAlphaAnimator = ValueAnimator.ofFloat(0f, 1.0f);
            stickerAlphaAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    funcSwitchLayout.setVisibility(View.VISIBLE);
                    generateButton.setVisibility(View.VISIBLE);
                    recordButton.setVisibility(View.VISIBLE);

                    funcSwitchLayout.setAlpha(1f);
                    generateButton.setAlpha(1f);
                    recordButton.setAlpha(1f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    funcSwitchLayout.setVisibility(View.VISIBLE);
                    generateButton.setVisibility(View.VISIBLE);
                    recordButton.setVisibility(View.VISIBLE);

                    funcSwitchLayout.setAlpha(1f);
                    generateButton.setAlpha(1f);
                    recordButton.setAlpha(1f);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        // Both directions share the 200 ms duration and one update listener that sets the same
        // alpha on all three controls.
        stickerAlphaAnimator.setDuration(200);
        stickerAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                if (value != null) {
                    funcSwitchLayout.setAlpha(value);
                    generateButton.setAlpha(value);
                    recordButton.setAlpha(value);
                }
            }
        });
        stickerAlphaAnimator.start();
    }

    /**
     * Maps download state to the matching visible item: errorCode 4 or 0 sets status 1, errorCode
     * 1 sets status 4 with progress as a fraction (40 gives 0.4), and any other code sets status
     * 3; the change is posted through MainThreadHandler.
     */
    StickerManager.StickerDownloadListener stickerDownloadListener = new StickerManager.StickerDownloadListener() {
        @Override
        public void onStateChanged(final int errorCode, final int progress, final String stickerId) {
            // Updates are dropped once the activity is gone or the dialog is not attached.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (TextUtils.isEmpty(stickerId) || null == stickersDialog || !stickersDialog.isAdded()) {
                return;
            }

            // 在各页贴纸中查找对应的贴纸项
            StickersItemView2 found = null;
            // Only child views currently in each page's grid are searched; the outer loop stops at
            // the first match, and an item not on screen gets no update.
            for (int i = 0; i < stickersDialog.gridFragments.size() && found == null; i++) {
                StickersGridFragment gridFragment = stickersDialog.gridFragments.get(i);
                if (gridFragment.gridView != null) {
                    for (int j = 0; j < gridFragment.gridView.getChildCount(); j++) {
                        View child = gridFragment.gridView.getChildAt(j);
                        if (child instanceof StickersItemView2) {
                            StickersItemView2 itemView = (StickersItemView2) child;
                            StickersItem data = itemView.getData();
                            if (data != null && TextUtils.equals(data.stickerId, stickerId)) {
                                found = itemView;
                                break;
                            }
                        }
                    }
                }
            }

            final StickersItemView2 item = found;

            if (item == null) {
                return;
            }

            Runnable task = null;

            if (4 == errorCode || 0 == errorCode) {
                task = new Runnable() {
                    @Override
                    public void run() {
                        item.setStatus((byte) 1);
                    }
                };
            } else if (1 == errorCode) {
                task = new Runnable() {
                    @Override
                    public void run() {
                        item.setStatus((byte) 4);
                        item.setDownloadProgress(progress * 1.0f / 100);
                    }
                };
            } else {
                task = new Runnable() {
                    @Override
                    public void run() {
                        item.setStatus((byte) 3);
                    }
                };
            }

            MainThreadHandler.post(task);
        }
    };

    /**
     * Forwards a sticker id to the record client only while it is working; otherwise the selection
     * is not sent.
     */
    ChatFraUplive.ChatFraUpliveCallBack faceSelectCallback = new ChatFraUplive.ChatFraUpliveCallBack() {

        @Override
        public void sendDanmaku(String danmaku, boolean isSelfDanmu) {
            if (recordClient != null && recordClient.isWorking()) {
                recordClient.selectFace(danmaku, isSelfDanmu);
            }
        }
    };

    /**
     * Skips identical text so the scale animation does not restart when the same countdown value
     * is shown twice.
     */
    protected final void showCountDown(String text) {
        if (TextUtils.equals(countDownView.getText().toString(), text)) {
            return;
        }

        Animation anim = AnimationUtils.loadAnimation(act, R.anim.scale_in);
        countDownView.setText(text);
        countDownView.setVisibility(View.VISIBLE);
        countDownView.startAnimation(anim);
    }

    /**
     * Sends one "shorts_video_record" event per call with the given action code, current section
     * count, filter index, speed index and sticker id; nothing is sent while recHelper is null.
     */
    public final void reportRecordAction(int action) {
        String battleId = RecordBattleManager.getInstance().battleId;
        // source is 4 when a battle id is set; otherwise it is 1 or 0 from the activity's
        // from. duration is filled only for source 1, converted from nanoseconds, so
        // 2500000000 ns gives 2500 ms.
        int source = 4;
        long duration = 0L;
        if (battleId == null || RecordBattleManager.getInstance().battleId.isEmpty()) {
            if (((ShortVideoRecorderActivity) act).from == 1) {
                if (recHelper != null) {
                    duration = recHelper.getTouchDurationNanoSec() / 1000 / 1000;
                }
                source = 1;
            } else {
                source = 0;
            }
        }
        // The music type is filled only for action 1 with a gathered music bean; every other call
        // reports 0.
        int bgmType = musicBean != null && action == 1 ? GatherMusicBean.typeFromName(musicBean.type) : 0;
        if (recHelper != null) {
            // retouch is 1 with beauty on and 2 off, camera is 2 for front and 1 for back, and bgm
            // is "0" without a track, "local" for sortOrder -2, otherwise the sortOrder as text.
            new BaseTracerImpl("shorts_video_record").putLong("duration", duration)
                    .putInt("section", recHelper.getSectionSize())
                    .putInt("retouch", beautyEnabled ? 1 : 2)
                    .putInt("camera", frontCamera ? 2 : 1)
                    .putInt("issdk", 2)
                    .putInt("musicfilter", 0)
                    .putInt("source", source)
                    .putInt("speed", speedIndex)
                    .putString("bid", "0")
                    .putString("kid", stickerId)
                    .putString("bgm", bgmInfo == null ? "0" : bgmInfo.sortOrder == -2 ? "local" : "" + bgmInfo.sortOrder)
                    .putInt("action", action)
                    .putInt("filter", filterIndex)
                    .putInt("bgmtypes", bgmType)
                    .report();
        }
    }

    /**
     * Loads the sticker list from StickerManager into stickerList; called from initViews and
     * whenever the sticker panel opens.
     */
    private void onPlayEnd() {
        stickerList = StickerManager.getInstance().loadStickerList();
    }

    /**
     * Returns false without focusing when the activity is gone, the tap lands in a corner zone, or
     * a listed model tapped again too soon; otherwise sets focus and replays the focus animation,
     * returning true.
     */
    public final boolean handleFocusTap(float rawX, float rawY) {
        Activity ctx = getActivity();
        if (ctx == null || ctx.isFinishing() || ctx.isDestroyed()) {
            return false;
        }

        // Three 80 dp squares are excluded: top-left, top-right, and bottom-left, which runs from
        // content height minus 80 dp down to the screen bottom.
        Rect topRect = new Rect(0, 0, DimenUtils.dpToPx(80), DimenUtils.dpToPx(80));
        Rect topRightRect = new Rect(DimenUtils.getScreenWidth() - DimenUtils.dpToPx(80), 0, DimenUtils.getScreenWidth(), DimenUtils.dpToPx(80));
        Rect bottomLeftRect = new Rect(0, DimenUtils.getContentHeight() - DimenUtils.dpToPx(80),
                DimenUtils.dpToPx(80), DimenUtils.getScreenHeight());

        if (topRect.contains((int) rawX, (int) rawY) ||
                topRightRect.contains((int) rawX, (int) rawY) ||
                bottomLeftRect.contains((int) rawX, (int) rawY)) {
            return false;
        }

        // For listed models, taps at 10000 ms and 11500 ms drop the second, while 12100 ms is
        // accepted; on other models every tap passes and only refreshes lastFocusTime.
        if (onRequestFailed() && SystemClock.elapsedRealtime() - lastFocusTime < 2000) {
            return false;
        }

        lastFocusTime = SystemClock.elapsedRealtime();

        if (recordClient != null) {
            recordClient.setFocus(rawX, rawY);
        }

        if (focusView != null) {
            // 把对焦框移到点击位置并播放对焦动画
            CameraFocusView view = focusView;
            view.setVisibility(View.INVISIBLE);
            view.animate().cancel();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            // The focus box is centered on the tap: at (100, 200) with an 80×80 drawable the
            // margins become left 60 and top 160.
            layoutParams.leftMargin = (int) (rawX - view.drawableWidth / 2);
            layoutParams.topMargin = (int) (rawY - view.drawableHeight / 2);
            // A box that would overflow gets a negative end margin, e.g. left 1040 plus width 80
            // in a 1080 parent gives rightMargin -40.
            if (layoutParams.leftMargin + view.drawableWidth > view.parentWidth) {
                layoutParams.rightMargin = view.parentWidth - (layoutParams.leftMargin + view.drawableWidth);
            }
            if (layoutParams.topMargin + view.drawableHeight > view.parentHeight) {
                layoutParams.bottomMargin = view.parentHeight - (layoutParams.topMargin + view.drawableHeight);
            }
            view.setLayoutParams(layoutParams);
            // Starting from zero scale and alpha lets playStage(0) animate the box in from
            // nothing.
            view.setScaleX(0f);
            view.setScaleY(0f);
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.playStage(0);
            return true;
        }
        return true;
    }

    /**
     * True when Build.MODEL equals any entry of blockedModels ignoring case.
     */
    private static boolean onRequestFailed() {
        for (int i = 0; i < blockedModels.length; i++) {
            if (Build.MODEL.equalsIgnoreCase(blockedModels[i])) {
                return true;
            }
        }

        return false;
    }

    public final void setBgm(BgmBO bgm) {
        bgmInfo = bgm;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Beauty ends up off when GlobalEnv.isUnitedStates is true for the current account's
        // countryCode and otherwise keeps its value; the current account is dereferenced directly,
        // so it must exist here.
        beautyEnabled = beautyEnabled && !GlobalEnv.isUnitedStates(AccountManager.getInstance().getCurrentAccount().countryCode);
    }

    @Override
    public void onDestroy() {
        // Dismisses the sticker dialog only when it is added and resumed, then unregisters and
        // nulls the download listener so later dismiss handling skips the removal.
        super.onDestroy();

        if (stickersDialog != null && stickersDialog.isAdded() && stickersDialog.isResumed()) {
            stickersDialog.dismiss();
        }

        if (stickerDownloadListener != null) {
            StickerManager manager = StickerManager.getInstance();
            synchronized (manager.lock) {
                manager.listeners.remove(stickerDownloadListener);
            }
            stickerDownloadListener = null;
        }
    }

    /**
     * A selection sets mode 2 and hands bgmInfo.coverUrl to the recorder as the local music path,
     * which startBgmPlayback later opens as a WAV file; deselection or a null bgm sets mode 1 and
     * an empty path. recHelper must be set.
     */
    public void applyBgm(boolean isSelect, BgmBO bgm) {
        if (isSelect && bgm != null) {
            bgmInfo = bgm;
            bgmMode = 2;
            recHelper.setBgmLocalPath(bgmInfo.coverUrl);
            bgmInfo = bgm;
        } else {
            bgmMode = 1;
            recHelper.setBgmLocalPath("");
        }
    }

    /**
     * Copies the chosen song except its type, marks it as chosen during recording and shows its
     * cover with the music circle.
     */
    public final void applyMusicInfo(SongSelectFra.MusicInfo info){
        bgmButton.loadImage(info.cover, R.drawable.live_shootvideo_recording_music_cover_default);
        musicInfo.copyWithoutType(info);
        musicInfo.selectInRecord = true;
        musicCircle.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the given info back and restores the default music icon with the circle hidden.
     */
    public final void resetMusicInfo(SongSelectFra.MusicInfo info){
        musicInfo.copyWithoutType(info);
        bgmButton.loadImage(info.cover, R.drawable.short_short_music_icn);
        musicCircle.setVisibility(View.GONE);
    }

    /**
     * Always stops the resume animator, queued progress updates and the progress animator; the
     * pause itself happens only while the client is working, recording is held and not yet paused.
     */
    public void pauseRecording() {
        if (resumeAnimator != null) {
            resumeAnimator.cancel();
            resumeAnimator = null;
        }

        if (mainHandler != null) {
            mainHandler.removeCallbacks(progressUpdater);
        }

        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }

        // A paused segment stops the music, pauses the client, records the bar position and adds a
        // boundary marker, then shows the function buttons and refreshes generate.
        if (recordClient != null && recordClient.isWorking() && !isPaused) {
            if (holdToRecord) {
                stopBgmPlayback();

                recordClient.pauseRecordVid();
                isPaused = true;
                isStopped = false;

                recordButton.setStatus(0);

                // Kept so resumeRecording continues the bar from here.
                savedProgress = progressBar.getProgress();

                // 在当前进度位置添加分段标记
                RecProgressBar bar = progressBar;
                ImageView separator = new ImageView(bar.context);
                separator.setBackgroundColor(Color.parseColor("#FF000000"));
                separator.setMinimumWidth(DimenUtils.dpToPx(2));
                separator.setMinimumHeight(DimenUtils.dpToPx(10));
                int progress = bar.progressBar.getProgress();
                PercentFrameLayout.LayoutParams params = new PercentFrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The marker sits at progress / 1000 of the bar's width, e.g. progress 500 places
                // it at 50%.
                params.getPercentLayoutInfo().leftMarginPercent = progress / 1000f;
                params.gravity = Gravity.TOP;
                bar.addView(separator, params);
                bar.separatorViews.add(separator);
                // Views and positions are appended together; showDeleteDialog removes the last of
                // each as a pair.
                bar.separatorPositions.add(Integer.valueOf(progress));

                animateFuncLayout(true);

                updateGenerateButton();
            }
        }
    }

    /**
     * Only a paused, held recording with a working client resumes; the bar animation restarts from
     * savedProgress and the function buttons fade out.
     */
    public final void resumeRecording() {
        if (recordClient != null && recordClient.isWorking() && isPaused) {
            if (holdToRecord) {
                // Music start is posted to uiHandler, which must be set before any resume.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startBgmPlayback();
                    }
                });
                recordClient.resumeRecordVid();
                isPaused = false;
                progressBar.removeIndicator();
                // The record button shows status 2 if recording was marked stopped, otherwise 1.
                recordButton.setStatus(isStopped ? 2 : 1);

                startProgressAnimation(savedProgress);

                updateRecordingUi(false);
                animateFuncLayout(false);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Plays the chosen WAV only when a track, presenter, recorder and non-empty local path are all
     * present; each call starts a new thread and replaces presenter.recordThread.
     */
    protected final void startBgmPlayback() {
        if (bgmInfo != null && bgmPresenter != null && recHelper != null
                && !StringUtil.isEmpty(recHelper.getBgmLocalPath())) {
            BgmPresenter presenter = bgmPresenter;
            long videoDurationNanoSec = recHelper.getVideoDurationNanoSec();
            String path = bgmInfo.coverUrl;
            float shortSpeed = recordClient.getShortSpeed();
            if (path != null) {
                WavFileReader reader = new WavFileReader();
                try {
                    reader.openFile(path);
                } catch (IOException e) {
                    new StringBuilder("error processAudio ").append(e.getMessage());
                    onBgmError();
                    return;
                }
                // Sample size comes from the file header, e.g. 16 bits per sample gives 2 bytes.
                int bytesPerSample = reader.getWavFileHeader().mBitsPerSample / 8;
                // The thread gets the recorded video duration in nanoseconds, the sample size, the
                // client's speed factor and the open reader.
                presenter.recordThread = presenter.new RecordPlayThread(videoDurationNanoSec, bytesPerSample, shortSpeed, reader);
                new Thread(presenter.recordThread).start();
            }
        }
    }

    /**
     * Stops playback through the presenter under the same track, presenter and path conditions as
     * startBgmPlayback.
     */
    protected final void stopBgmPlayback() {
        if (bgmInfo != null && bgmPresenter != null && !StringUtil.isEmpty(recHelper.getBgmLocalPath())) {
            bgmPresenter.stopPlayback();
        }
    }

    /**
     * Stores the start position and runs the updater at once on the calling thread, so a fresh
     * animator starts from that value.
     */
    protected final void startProgressAnimation(float start) {
        animationStartProgress = start;
        progressUpdater.run();
    }

    /**
     * Builds a progress animator only when none exists; pauseRecording clears it, so each resume
     * creates a new one from animationStartProgress.
     */
    protected Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (progressAnimator == null) {
                float ratio;
                try {
                    ratio = Settings.Global.getFloat(BloodEyeApplication.getInstance().getContentResolver(),
                            Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f);
                } catch (Exception e) {
                    e.printStackTrace();
                    ratio = 1;
                }

                // A zero system scale is treated as 1, since dividing by zero would make the
                // duration infinite.
                if (ratio == 0) {
                    ratio = 1;
                }

                // Remaining time scaled by speed and divided by the system animator scale: from
                // 235 at speed 1 and scale 1, 0.765 * 17000 = 13005 ms; at scale 0.5 the duration
                // is 26010, which the system scale shortens back to 13005 ms.
                long pending = (long) ((1000f - animationStartProgress) / 1000f * maxDuration * recHelper.getVideoSpeed().speed / ratio);
                progressAnimator = new ValueAnimator();
                progressAnimator.setDuration(pending);
                progressAnimator.setFloatValues(animationStartProgress, 1000f);
                progressAnimator.setInterpolator(new LinearInterpolator());
                progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Updates after the fragment detaches are ignored, so no view is touched.
                        if (!isAdded()) {
                            return;
                        }
                        float value = (Float) animation.getAnimatedValue();
                        progressBar.setProgress((int) value);
                        updateGenerateButton();
                        // Reaching 1000 shows the time-up toast and pauses, which adds the final
                        // boundary marker and keeps generate in step.
                        if (value == 1000) {
                            if (isActivityAlive()) {
                                act.showToast(R.string.time_is_up);
                            }
                            pauseRecording();
                        }
                    }
                });
            }
            progressAnimator.start();
        }
    };

    @Override
    public final void onBgmReady() {
    }

    @Override
    public final void onBgmError() {
    }

}
