/*
 * Runs a camera screen that records short clips in segments. It builds a recorder client from
 * remote quality settings and starts the preview once the surface exists. Presses on the record
 * button start, pause and resume recording, and a drag near the screen bottom zooms the camera.
 * Recorder calls go to a background "Recorder" handler thread, while UI work runs on the main
 * thread through MainThreadHandler. Shared flags (holdToRecord, isPaused, isStopped) carry the
 * record state: onPlayEnd starts the first segment, later presses resume, and the generate button
 * asks the client for a file. That file's finish callback opens the edit screen, and onDestroy
 * queues the client's release on the worker thread before quitting it.
 */
package com.cmcm.cmlive.activity.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.AddActRes;
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.gethermusic.msg.GatherMusicBean;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shorts.utils.cloudconfig.RemoteConfig;
import com.cmcm.shortvideo.ShortCutVideoManager;
import com.cmcm.shortvideo.presenter.BgmPresenter;
import com.cmcm.shortvideo.presenter.bo.BgmBO;
import com.cmcm.util.NetworkUtil;
import com.cmcm.util.PermissionUtil;
import com.ixvatra.security.util.MyAlertDialog;
import com.ralviria.recordlib.service.core.KsyRecordClient;
import com.ralviria.recordlib.service.core.KsyRecordClientConfig;
import com.ralviria.recordlib.service.core.ShortVideoRecorder;
import com.ralviria.recordlib.service.exception.KsyRecordException;
import com.ralviria.recordlib.service.model.base.SectionConfig;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.ralviria.recordlib.service.util.MediaRecHelper;
import com.ralviria.recordlib.service.util.OnClientErrorListener;
import com.ralviria.recordlib.service.util.OrientationActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the client's camera-switch, error and orientation callbacks so the recorder can call
 * back into this screen; prepareRecorder registers it for each of them.
 */
public class ShortVidFra extends BaseVidUIFra implements View.OnClickListener, KsyRecordClient.SwitchCameraStateListener, OnClientErrorListener, OrientationActivity {
    static final String TAG = ShortVidFra.class.getCanonicalName();
    /**
     * Last music chosen through applyBgm; its coverUrl is handed to recHelper as the local music
     * path, both when it is chosen and whenever prepareRecorder builds a new client.
     */
    BgmBO selectedBgm;
    
    private ShortCutVideoManager shortCutManager;
    /**
     * Zoom level captured at the start of a drag; the drag's zoom steps are added to it, and
     * zoomStepper eases the camera back to it afterwards.
     */
    int zoomBase;
    /**
     * Read from the "param_type" argument and forwarded unchanged to VideoEditActivity.start.
     */
    private int recordType;
    /**
     * Makes the zoom action report (13) fire at most once per drag; it is cleared when the drag
     * ends.
     */
    boolean zoomReported;
    /**
     * Eases the zoom back to zoomBase in steps of 3, reposting itself on the activity handler
     * every 1 ms. Example: zoom 10 with base 2 goes 10, 7, 4, then snaps to 2 because 4 - 3 is not
     * above 2.
     */
    Runnable zoomStepper = new Runnable() {
        @Override
        public void run() {
            // The comparison keeps each step from undershooting the base; the else branch sets the
            // base exactly.
            if (getCameraZoom() - 3 > zoomBase) {
                setCameraZoom(getCameraZoom() - 3);
                onFinished().postDelayed(this, 1);
            } else {
                setCameraZoom(zoomBase);
            }
        }
    };
    /**
     * Posted 75 ms after a touch-down on the record button, and removed on touch-up, so a quick
     * tap never reaches it. If recording has started and is paused, it resumes unless the progress
     * bar is full, in which case it only shows the time-up toast. If no recording has started,
     * onPlayEnd starts the first segment.
     */
    Runnable recordTickRunnable = new Runnable() {
        @Override
        public void run() {
            autoStop = true;
            if (holdToRecord) {
                if (isPaused) {
                    if (progressBar.getProgress() < progressBar.getMaxProgress()) {
                        resumeRecording();
                    } else {
                        // Posted to the main thread and guarded by isActivityAlive so the toast is
                        // not shown on a finishing activity.
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isActivityAlive()) {
                                    act.showToast(R.string.time_is_up);
                                }
                            }
                        });
                    }
                }
            } else {
                onPlayEnd();
            }
        }
    };
    boolean handled = false;
    private AddActRes activityBean;
    /**
     * Debounces the switch-camera button. Each tap increments lastTapTime and reposts this
     * runnable 200 ms later, so a burst of taps collapses into one run. An odd count switches once
     * and an even count cancels out. Example: three quick taps leave 3, which switches; two taps
     * leave 2, which does nothing. The counter then resets to 0.
     */
    private Runnable switchCameraRunnable = new Runnable() {
        @Override
        public void run() {
            if (lastTapTime != 0 && lastTapTime % 2 != 0) {
                recordClient.switchCamera();
                // The flag is true when the client reports camera type 0. It is saved under
                // "is_back_camera", and prepareRecorder reads it back and pairs true with a
                // back-facing lens (facing 0).
                frontCamera = recordConfig.getCameraType() == 0;
                ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref("is_back_camera", frontCamera);
            }
            lastTapTime = 0;
        }
    };

    /**
     * Android needs a public no-argument constructor to recreate the fragment; arguments travel
     * through newInstance's bundle instead.
     */
    public ShortVidFra() {
    }

    /**
     * Packs the arguments under the keys that onCreate reads back, so any key renamed here must
     * also change there. The music bean goes in as Serializable and the activity bean as
     * Parcelable.
     */
    public static ShortVidFra newInstance(int paramType, int from, String shortVideoTag, String battleTitle, GatherMusicBean gatherMusicBean, AddActRes activityBean) {
        ShortVidFra fragment = new ShortVidFra();
        Bundle bundle = new Bundle();
        bundle.putInt("param_type", paramType);
        bundle.putInt("from", from);
        bundle.putString("shortVideoTag", shortVideoTag);
        bundle.putString("battleTitle", battleTitle);
        bundle.putSerializable("gather_music", gatherMusicBean);
        bundle.putParcelable("activity_bean", activityBean);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // "param_type" is stored in recordType and "from" in countdownValue. Both are later
            // passed on to the edit screen.
            recordType = bundle.getInt("param_type");
            // Defaults to 0 when "from" is absent; in onFileGenFinished, 0 launches the edit
            // screen with mode 4 and any other value with mode 2.
            countdownValue = bundle.getInt("from", 0);
            recordTag = bundle.getString("shortVideoTag");
            battleTitle = bundle.getString("battleTitle");
            musicBean = (GatherMusicBean) bundle.getSerializable("gather_music");
            this.activityBean = (AddActRes) bundle.getParcelable("activity_bean");
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without a parent, so the returned view is not attached here; the fragment
        // framework attaches it. initViews runs before onViewCreated uses the view fields.
        rootView = inflater.inflate(R.layout.fra_short_vid, null);
        initViews();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Creates the worker thread that runs every recorder client call posted through uiHandler
        // (despite that name). It must exist before any surface callback posts to uiHandler.
        handlerThread = new HandlerThread("Recorder");
        handlerThread.start();
        uiHandler = new Handler(handlerThread.getLooper());
        // The empty listener makes the mask consume clicks, so views beneath it cannot be pressed
        // while onFileGenFinished keeps it shown; onResume hides it again.
        maskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        closeButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
        bgmButton.setOnClickListener(this);
        revokeButton.setOnClickListener(this);
        generateButton.setOnClickListener(this);
        chooseFromAlbumView.setOnClickListener(this);
        countDownButton.setOnClickListener(this);
        stickerButton.setOnClickListener(this);
        stickerLayout.setOnClickListener(this);
        // Maps each speed button to a recording rate and sets it on both recHelper and the client.
        // It also stores speedIndex, numbered 1 (slowest) to 5 (fastest) with 3 for standard.
        // Example: rb_fast selects DOUBLE_SPEED and index 4. An unknown id returns early, leaving
        // speed and index unchanged.
        speedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int speedIndex;
                switch (checkedId) {
                    case R.id.rb_standard: {
                        speedIndex = 3;
                        recHelper.setVideoSpeed(SectionConfig.RecRate.NORMAL_SPEED);
                        recordClient.setShortSpeed(SectionConfig.RecRate.NORMAL_SPEED.speed);
                        break;
                    }
                    case R.id.rb_fast: {
                        speedIndex = 4;
                        recHelper.setVideoSpeed(SectionConfig.RecRate.DOUBLE_SPEED);
                        recordClient.setShortSpeed(SectionConfig.RecRate.DOUBLE_SPEED.speed);
                        break;
                    }
                    case R.id.rb_faster: {
                        speedIndex = 5;
                        recHelper.setVideoSpeed(SectionConfig.RecRate.THREE_SPEED);
                        recordClient.setShortSpeed(SectionConfig.RecRate.THREE_SPEED.speed);
                        break;
                    }
                    case R.id.rb_slow: {
                        speedIndex = 2;
                        recHelper.setVideoSpeed(SectionConfig.RecRate.HALF_SPEED);
                        recordClient.setShortSpeed(SectionConfig.RecRate.HALF_SPEED.speed);
                        break;
                    }
                    case R.id.rb_slower: {
                        speedIndex = 1;
                        recHelper.setVideoSpeed(SectionConfig.RecRate.LOW_SPEED);
                        recordClient.setShortSpeed(SectionConfig.RecRate.LOW_SPEED.speed);
                        break;
                    }
                    default: {
                        return;
                    }
                }
                ShortVidFra.this.speedIndex = speedIndex;
            }
        });
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Whenever this check returns true, the touch is consumed after the
                // permission-denied toast, and nothing below runs.
                if (PermissionUtil.hasAnyPermission(PermissionUtil.RECORD_PERMISSIONS)) {
                    Toast.makeText(ShortVidFra.this.getActivity(), ShortVidFra.this.getResources().getString(R.string.permission_denied_desc, PermissionUtil.getPermissionGroupLabels(PermissionUtil.RECORD_PERMISSIONS)), Toast.LENGTH_SHORT).show();
                    return true;
                }
                switch (event.getAction()) {
                    // A press schedules recordTickRunnable, records the press time in pendingTime
                    // and reports action 9. Recording therefore only begins if the finger stays
                    // down past 75 ms.
                    case MotionEvent.ACTION_DOWN: {
                        isScaleLocked = true;
                        MainThreadHandler.postDelayed(recordTickRunnable, 75);
                        pendingTime = System.currentTimeMillis();
                        reportRecordAction(9);
                        break;
                    }
                    // On release, a pending tick is dropped first. If recording is running and not
                    // paused, it is paused, which gives hold-to-record behaviour. Otherwise the
                    // press was a quick tap, and the long-press hint is shown unless the bar is at
                    // 1000 or the hint is already visible.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        isScaleLocked = false;
                        MainThreadHandler.removeCallbacks(recordTickRunnable);
                        if (holdToRecord) {
                            if (!isPaused) {
                                pauseRecording();
                                break;
                            }
                        }
                        if (progressBar.getProgress() == 1000 || hintView.getVisibility() != View.GONE) {
                            break;
                        }
                        hintView.setText(R.string.long_press_shoot);
                        // The task cancels its own Timer so the timer thread ends after this
                        // single run. The hide is posted to the main thread because Timer tasks
                        // run on the timer's thread.
                        final Timer hintTimer = new Timer();
                        hintTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                hintTimer.cancel();
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (hintView.getVisibility() == View.VISIBLE) {
                                            hintView.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        }, 1000);
                        hintView.setVisibility(View.VISIBLE);
                        break;
                    }
                }
                String.format("onTouch: windowHeight = %d  dirction =%f  eventDown y=%f , y =%f", DimenUtils.getScreenHeight(), getSwipeThreshold(), event.getRawY(), event.getY());
                // With the progress bar full, the touch is consumed outright while zoom is 0.
                // Otherwise the drag state is reset so zoom eases back, and handling continues
                // below.
                if (progressBar.getProgress() >= progressBar.getMaxProgress()) {
                    if (getCameraZoom() == 0) {
                        return true;
                    } else {
                        resetTouchState();
                    }
                }
                // A drag-zoom only starts when the press lands within 200 dp of the screen bottom.
                // exposureLevel becomes pixels per zoom step: half the screen height over the
                // remaining zoom range. Example: height 1920, max 60, current 0 gives 960 / 60 =
                // 16 px per step. At maximum zoom the float division yields infinity, which casts
                // to Integer.MAX_VALUE, so moves then add 0 steps.
                if (event.getAction() == MotionEvent.ACTION_DOWN && event.getRawY() >= getSwipeThreshold()) {
                    isLongPressing = true;
                    zoomBase = getCameraZoom();
                    exposureLevel = (int) ((float) (DimenUtils.getScreenHeight() / 2) / (getCameraMaxZoom() - getCameraZoom()));
                    pinchScale = event.getY();
                    return true;
                } else {
                    if (isLongPressing && event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Upward moves always pass this test, while downward ones pass only within
                        // 8 dp of the start. Zoom is the absolute distance in steps plus zoomBase;
                        // from half a screen height onward it is the maximum. Example: 160 px up
                        // at 16 px per step from base 0 gives zoom 10.
                        if (event.getY() - pinchScale < DimenUtils.dpToPx(8.0F)) {
                            int zoomVal = 0;
                            if (Math.abs(event.getY() - pinchScale) < (DimenUtils.getScreenHeight() / 2)) {
                                zoomVal = (int) (Math.abs(event.getY() - pinchScale) / exposureLevel) + zoomBase;
                            } else {
                                zoomVal = getCameraMaxZoom();
                            }
                            String.format("onTouch: setzoom \uff05d", zoomVal);
                            // Only the first move of a drag decides the report: action 13 is sent
                            // if that move was upward, and the flag then blocks further reports
                            // until the drag ends.
                            if (!zoomReported) {
                                if (pinchScale - event.getY() > 0) {
                                    reportRecordAction(13);
                                    String.format("onTouch: report");
                                }
                                zoomReported = true;
                            }
                            setCameraZoom(zoomVal);
                            return true;
                        }
                    }
                    // Ending a drag clears zoomReported and resets the touch state, which posts
                    // zoomStepper to bring zoom back to zoomBase.
                    if (isLongPressing && (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)) {
                        zoomReported = false;
                        resetTouchState();
                    }

                    return true;
                }
            }

            // Starts the ease back to zoomBase and clears the drag fields. isLongPressing and
            // exposureLevel are cleared together, so the move branch never divides by a zero step.
            private void resetTouchState() {
                onFinished().post(zoomStepper);
                pinchScale = 0;
                exposureLevel = 0;
                isLongPressing = false;
            }

            // Raw y coordinate 200 dp above the bottom edge; presses at or below it begin a
            // drag-zoom.
            private float getSwipeThreshold() {
                return DimenUtils.getScreenHeight() - DimenUtils.dpToPx(200.0F);
            }


        });
        // onDestroy clears the MediaEditHelper given here by setting the presenter's
        // mediaEditHelper to null.
        bgmPresenter = new BgmPresenter(act, new MediaEditHelper(BloodEyeApplication.getInstance()));
        pendingStart = filterIndex == 1;
        final SurfaceHolder holder = previewSurface.getHolder();
        // Surfaces used for camera preview needed the push-buffers type before API 14; later
        // versions set it themselves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // This callback removes itself on the first surfaceCreated, so the recorder is prepared
        // once. Later surface events go to surfaceCallback, which prepareRecorder registers.
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                holder.removeCallback(this);

                KewlLiveLogger.log("short video ------------ switchToPrepareMode");
                // prepareRecorder runs on the main thread, and only the preview start is posted to
                // the worker. The activity handler receives message 5 200 ms later. If preparation
                // fails, the camera-permission dialog is shown.
                if (prepareRecorder()) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            recordClient.startPreview();
                        }
                    });
                    if (onFinished() != null) {
                        onFinished().sendEmptyMessageDelayed(5, 200);
                    }
                } else {
                    showCameraPermissionError();
                }
                // This runs whenever a client object exists, including when prepareRecorder built
                // the client but createCamearEncoder failed.
                if (recordClient != null) {
                    recordClient.initAudioRecordPCMEncoder();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                // Keeps the focus view's notion of preview size equal to the surface size.
                if (focusView != null) {
                    focusView.setPreviewSize(width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the mask shown when the edit screen was launched, so the screen accepts touches
        // again on return.
        if (maskLayout.getVisibility() == View.VISIBLE) {
            maskLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pauses any recording when the screen leaves view.
        pauseRecording();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the permission dialog together with the view so its window does not outlive
        // the fragment.
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup is posted to the worker so it runs after recorder work already queued there, on
        // the same thread as every other client call. The steps run in order: remove
        // surfaceCallback (only if prepareRecorder registered it), detach the edit helper, stop
        // and release the client, and mark the shortcut manager cancelled.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (previewSurface != null && pendingStop) {
                    pendingStop = false;
                    previewSurface.getHolder().removeCallback(surfaceCallback);
                }
                if(bgmPresenter != null){
                    bgmPresenter.mediaEditHelper = null;
                }
                if (recordClient != null) {
                    recordClient.stopRecord();
                    recordClient.release();
                    recordClient = null;
                }
                if (shortCutManager != null) {
                    shortCutManager.cancelled = true;
                    shortCutManager = null;
                }
            }
        });
        // quitSafely still delivers messages already due, including the cleanup just posted;
        // anything posted to uiHandler after this is dropped.
        handlerThread.quitSafely();
        handlerThread = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Message 3 goes to the activity handler; the permission dialog sends the same
            // message.
            case R.id.view_close: {
                if (onFinished() != null) {
                    onFinished().sendEmptyMessage(3);
                }
                break;
            }
            // Starts a 3-second countdown before recording. Any running countdown is cancelled
            // first. A full progress bar gets the time-up toast instead.
            case R.id.view_count_down: {
                reportRecordAction(7);
                if (resumeAnimator != null) {
                    resumeAnimator.cancel();
                    resumeAnimator = null;
                }
                if (progressBar.getProgress() >= progressBar.getMaxProgress()) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityAlive()) {
                                act.showToast(R.string.time_is_up);
                            }
                        }
                    });
                    return;
                }
                // The value runs linearly from 3 to 0 over 3000 ms, so the update listener shows
                // 3, 2 and 1, and skips 0.
                resumeAnimator = ValueAnimator.ofInt(3, 0);
                resumeAnimator.setDuration(3000);
                resumeAnimator.setInterpolator(new LinearInterpolator());
                resumeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        Object animatedValue = valueAnimator.getAnimatedValue();
                        Integer value = null;
                        if (animatedValue != null) {
                            value = Integer.valueOf(((Integer) animatedValue).intValue());
                        }
                        if (value != null && value.intValue() != 0) {
                            showCountDown(value.toString());
                        }
                    }
                });
                resumeAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // While counting, the function layout is hidden and the record and
                        // generate buttons are disabled so no other recording can begin.
                        animateFuncLayout(false);
                        generateButton.setClickable(false);
                        recordButton.setEnabled(false);
                        touchBlocked = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        recordButton.setEnabled(true);
                        countDownView.setText("");
                        countDownView.setVisibility(View.GONE);
                        resumeAnimator = null;
                        touchBlocked = false;
                        Object cancelTag = recordButton.getTag(R.id.img_record);
                        // Android calls onAnimationEnd after onAnimationCancel too. The TRUE tag
                        // set on cancel tells this branch to clear the tag and skip recording. The
                        // identity check matches because only the Boolean.TRUE constant is stored.
                        if (cancelTag != null && cancelTag instanceof Boolean && cancelTag == Boolean.TRUE) {
                            recordButton.setTag(R.id.img_record, Boolean.FALSE);
                        } else {
                            // isStopped makes onPlayEnd give the record button status 2; after a
                            // pause the countdown resumes, otherwise it starts the first segment.
                            isStopped = true;
                            if (holdToRecord) {
                                resumeRecording();
                            } else {
                                onPlayEnd();
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        updateGenerateButton();
                        animateFuncLayout(true);
                        recordButton.setTag(R.id.img_record, Boolean.TRUE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                resumeAnimator.start();
                break;
            }
            case R.id.view_sticker:
            // The sticker button and the sticker layout both open the sticker panel.
            case R.id.layout_sticker: {
                toggleStickerPanel(true);
                break;
            }
            case R.id.view_bgm: {
                // Choosing music needs a network; without one a toast is shown and nothing opens.
                if (!NetworkUtil.isNetworkAvailable(getContext())) {
                    Toast.makeText(getContext(), getString(R.string.no_net_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only a ShortVideoRecorderActivity host gets the picker. It sets musicInfo.type
                // to 1, adds the song-selection fragment over layout_root, then hides the current
                // fragment in a second transaction.
                if (act instanceof ShortVideoRecorderActivity) {
                    reportRecordAction(5);
                    ShortVideoRecorderActivity activity = (ShortVideoRecorderActivity) act;
                    activity.musicInfo.type = 1;
                    activity.songSelectFra = SongSelectFra.newInstance(activity.musicInfo);
                    activity.songSelectFra.setMusicInfo(activity.musicInfo);
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    fragmentManager.beginTransaction().add(R.id.layout_root, activity.songSelectFra).commit();
                    fragmentManager.beginTransaction().hide(activity.currentFragment).commit();
                }
                break;
            }
            case R.id.view_generate: {
                // Generating first pauses recording and stops the progress updates and animation
                // so the bar no longer advances.
                showLoading();
                pauseRecording();
                mainHandler.removeCallbacks(progressUpdater);
                if (progressAnimator != null) {
                    progressAnimator.cancel();
                    progressAnimator = null;
                }
                // With no recording started, it returns without generating.
                if (!holdToRecord) {
                    return;
                } else {
                    stopBgmPlayback();
                    // A clip shorter than getMinProgressThreshold is rejected: the layout returns,
                    // the too-short toast is filled with 4, and message 2 goes to the activity
                    // handler.
                    int limit = getMinProgressThreshold();
                    if (progressBar.getProgress() < limit) {
                        animateFuncLayout(true);
                        if (ShortVidFra.this.isActivityAlive()) {
                            ShortVidFra.this.act.showToast(ShortVidFra.this.getString(R.string.rec_too_short, Integer.valueOf(4)));
                        }
                        if (ShortVidFra.this.onFinished() != null) {
                            ShortVidFra.this.onFinished().sendEmptyMessage(2);
                        }
                        return;
                    }
                }
                reportRecordAction(1);
                // The file is produced asynchronously; videoListener's onFileGenFinished or
                // onFileGenError reports the result.
                recordClient.genVidFile();
                break;
            }
            case R.id.view_revoke: {
                showDeleteDialog();
                return;
            }
            case R.id.view_choose_from_fs: {
                break;
            }
            case R.id.view_switch_camera: {
                // Taps are counted and debounced by switchCameraRunnable rather than switching at
                // once.
                if (recordClient != null) {
                    lastTapTime++;
                    MainThreadHandler.removeCallbacks(switchCameraRunnable);
                    MainThreadHandler.postDelayed(switchCameraRunnable, 200);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Only error code 12 shows the camera-permission dialog; every other code is ignored here.
     */
    @Override
    public void onClientError(int errorType, int code) {
        if (code == 12) {
            showCameraPermissionError();
        }
    }

    /**
     * Returns the activity handler, cached in mainHandler on first use. It stays null while the
     * host is not a ShortVideoRecorderActivity, which is why callers null-check it.
     */
    public final Handler onFinished() {
        if (mainHandler == null) {
            if (act != null && act instanceof ShortVideoRecorderActivity) {
                mainHandler = ((ShortVideoRecorderActivity) act).handler;
            }
        }
        return mainHandler;
    }

    /**
     * A selected, non-null track is stored and applied with bgmMode 2, and its coverUrl becomes
     * the local path. Anything else sets bgmMode 1 and an empty path.
     */
    @Override
    public final void applyBgm(boolean selected, BgmBO bgmBO) {
        if (selected && bgmBO != null) {
            selectedBgm = bgmBO;
            bgmMode = 2;
            recHelper.setBgmLocalPath(selectedBgm.coverUrl);
            setBgm(bgmBO);
        } else {
            bgmMode = 1;
            recHelper.setBgmLocalPath("");
        }
    }

    /**
     * Chooses a lens, builds the client config from remote settings, creates the client and camera
     * encoder, and wires this fragment's listeners. Returns true only when the config builds and
     * createCamearEncoder succeeds. A builder exception is printed and leaves recordConfig
     * unchanged.
     */
    final boolean prepareRecorder() {
        boolean frontExist = false;
        int hasBack = 0;
        int cameraCount = Camera.getNumberOfCameras();
        if (cameraCount > 0) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                // Per Android's CameraInfo, facing 1 is a front lens and 0 a back lens; the loop
                // only records which kinds exist.
                if (cameraInfo.facing == 1) {
                    frontExist = true;
                }
                if (cameraInfo.facing == 0) {
                    hasBack = 1;
                }
            }
        }
        frontCamera = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getBooleanPref("is_back_camera", false);
        // fall back to whichever camera the device actually has
        if (frontCamera && hasBack == 0) {
            frontCamera = false;
        } else if (!frontCamera && !frontExist) {
            frontCamera = true;
        }
        KsyRecordClientConfig.Builder builder = new KsyRecordClientConfig.Builder();
        builder.setMode(2);
        // Profile, width and height all come from the same remote level, so the three stay
        // consistent with each other.
        builder.setVideoProfile(MediaRecHelper.getQuality(RemoteConfig.getShortRecLevel()));
        builder.setVideoWidth(MediaRecHelper.getVidWidthConfig(RemoteConfig.getShortRecLevel()));
        builder.setVideoHeigh(MediaRecHelper.getVidHeightConfig(RemoteConfig.getShortRecLevel()));
        builder.setVideoBitRate(RemoteConfig.getShortExportBr());
        builder.setVideoFrameRate(RemoteConfig.getShortRecVfr());
        builder.setVideoKeyframeInterval(RemoteConfig.getShortRecVki());
        builder.setAudioBitRate(RemoteConfig.getShortRecAbr());
        // Flag true maps to camera type 0, matching switchCameraRunnable, which sets the flag from
        // type == 0.
        builder.setCameraType(frontCamera ? 0 : 1);
        builder.setMediaCodecEnabled(true);
        builder.setRotateByCodec(false);
        try {
            recordConfig = builder.build();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (recordConfig != null) {
            recordClient = new KsyRecordClient(act, 2);
            recordClient.setConfig(recordConfig);
            // recHelper is taken from the new client's recorder, so later speed, music and section
            // calls act on this client; speed resets to normal here.
            recHelper = recordClient.getVideoRecorder().getMediaRecHelper();
            recHelper.setVideoSpeed(SectionConfig.RecRate.NORMAL_SPEED);
            if (selectedBgm != null) {
                recHelper.setBgmLocalPath(selectedBgm.coverUrl);
            }
            if (recordClient.createCamearEncoder(filterIndex, beautyEnabled)) {
                // The encoder is told the inverse of the flag, consistent with flag true meaning
                // the back-facing lens.
                recordClient.setCameraEncoderIsFront(!frontCamera);
                recordClient.setDisplayPreview(previewSurface);
                recordClient.setOrientationActivity(this);
                recordClient.setOnClientErrorListener(this);
                recordClient.setSwitchCameraStateListener(this);
                recordClient.setOnVideoListener(videoListener);
                recordClient.switchFilter(filterIndices[0], beautyEnabled);
                if (previewSurface != null) {
                    // pendingStop records that surfaceCallback is registered, so onDestroy removes
                    // it only in that case.
                    pendingStop = true;
                    previewSurface.getHolder().addCallback(surfaceCallback);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the first recording segment. It returns at once if recording already began
     * (holdToRecord) or a cancel was requested. The flags are set before the start is queued, so
     * repeated calls are ignored.
     */
    public final void onPlayEnd() {
        if (holdToRecord || cancelRequested) {
            return;
        }

        recordClient.setStartListener(recordListener);
        holdToRecord = true;
        isPaused = false;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // On the worker, music starts before recording; if startRecord throws
                // KsyRecordException, the music is stopped again.
                startBgmPlayback();
                try {
                    recordClient.startRecord();
                } catch (KsyRecordException ex) {
                    ex.printStackTrace();
                    new StringBuilder("Client Error, reason = ").append(ex.getMessage());
                    stopBgmPlayback();
                }
            }
        });
        // Status 2 when started from the countdown (isStopped), otherwise 1; the progress
        // animation starts from 0.
        recordButton.setStatus(isStopped ? 2 : 1);
        startProgressAnimation(0.0F);
        updateRecordingUi(false);
        animateFuncLayout(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Reports a fixed orientation value of 0 to the client.
     */
    @Override
    public int getOrientation() {
        return 0;
    }

    @Override
    public void onSwitchCameraDisable() {
    }

    @Override
    public void onSwitchCameraEnable() {
    }

    @Override
    public void onSwitchCameraEnd(int i) {
    }

    /**
     * 录制页的surface状态回调
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        // Each surface event is forwarded to the worker thread; the holder is captured so the
        // worker reads the surface when it runs.
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (recordClient != null) {
                        recordClient.surfaceCreated(holder.getSurface());
                    }
                }
            });
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder, int format, final int width, final int height) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A working client paused by surfaceDestroyed is resumed before it receives
                    // the new surface size.
                    if (recordClient != null && recordClient.isWorking() && recordClient.isPaused()) {
                        recordClient.resumeRecord();
                    }
                    if (recordClient != null) {
                        recordClient.surfaceChanged(holder.getSurface(), width, height);
                    }
                }
            });
            // The focus view is updated directly on the calling thread, not on the worker.
            if (focusView != null) {
                focusView.setPreviewSize(width, height);
            }
        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A working client is paused before the surface goes away, so no frames are
                    // drawn to a destroyed surface.
                    if (recordClient != null && recordClient.isWorking() && !recordClient.isPaused()) {
                        recordClient.pauseRecord();
                    }
                    if (recordClient != null) {
                        recordClient.surfaceDestroyed(holder.getSurface());
                    }
                }
            });
        }
    };
    /**
     * Receives encoder and file events from the recorder. Every UI effect is posted to the main
     * thread and guarded by isActivityAlive. Encoder events only show toasts when
     * CommonConflict.debug is set.
     */
    private ShortVideoRecorder.OnVideoListener videoListener = new ShortVideoRecorder.OnVideoListener() {
        @Override
        public void onEncoderStarted(int encoderType) {
        }

        @Override
        public void onEncoderError(ShortVideoRecorder.RecorderError error, final String detail) {
            if (CommonConflict.debug) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityAlive()) {
                            Toast.makeText(act, "Encoder Error : " + detail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        @Override
        public void onEncoderSuspended(int encoderType) {
        }

        @Override
        public void onEncoderFinished() {
            if (CommonConflict.debug) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityAlive()) {
                            Toast.makeText(act, "Encoder Finished", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        @Override
        public void onFileGenStarted() {
            if (CommonConflict.debug) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityAlive()) {
                            Toast.makeText(act, "File Gen Started ", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        @Override
        public void onFileGenFinished() {
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isActivityAlive()) {
                        if (CommonConflict.debug) {
                            Toast.makeText(act, "File Gen Finished ", Toast.LENGTH_SHORT).show();
                        }
                        // The recorded sections are copied into the edit info before launching, so
                        // the edit screen gets every segment.
                        recHelper.getEditVideoInfo().mMediaSections = recHelper.getMediaSections();
                        if (countdownValue == 0) {
                            VideoEditActivity.start("camera", act, 4, recordType, battleTitle, recHelper.getEditVideoInfo(), recordTag, false, musicInfo, null, activityBean);
                        } else {
                            VideoEditActivity.start("camera", act, 2, recordType, battleTitle, recHelper.getEditVideoInfo(), recordTag, false, musicInfo, null, activityBean);
                        }

                        // The mask blocks touches on this screen until onResume hides it; loading
                        // is then cleared.
                        maskLayout.setVisibility(View.VISIBLE);
                        hideLoading();
                    }
                }
            });
        }

        @Override
        public void onFileGenError(ShortVideoRecorder.RecorderError error, final String detail) {
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isActivityAlive()) {
                        if (CommonConflict.debug) {
                            Toast.makeText(act, "File Gen Error : " + detail, Toast.LENGTH_SHORT).show();
                        }
                        // The user always sees "Failed" and loading ends; the detail text is shown
                        // only in debug builds.
                        act.showToast("Failed");
                        hideLoading();
                    }
                }
            });
        }
    };

    /**
     * Shows a non-cancelable dialog on the main thread, skipped when the activity is missing or
     * finishing. OK, or a first back press (repeat count 0), dismisses it and sends message 3, as
     * the close button does. exitDialog is kept so onDestroyView can dismiss it.
     */
    final void showCameraPermissionError() {
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (act != null && !act.isFinishing()) {
                    MyAlertDialog.Builder builder = new MyAlertDialog.Builder(act);
                    builder.setMessage(R.string.camera_permission);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (exitDialog != null) {
                                exitDialog.dismiss();
                                exitDialog = null;
                            }
                            if (onFinished() != null) {
                                onFinished().sendEmptyMessage(3);
                            }
                        }
                    });
                    builder.setCancelable(false);
                    exitDialog = builder.create();
                    exitDialog.show();
                    exitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                                exitDialog.dismiss();
                                exitDialog = null;
                                if (onFinished() != null) {
                                    onFinished().sendEmptyMessage(3);
                                }
                            }
                            // Returning false leaves the key event unconsumed;
                            // setCancelable(false) keeps the dialog's own back handling from
                            // cancelling it.
                            return false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Carries one finished flag, set in the constructor.
     */
    public static class FinishSelfEvent {
        public boolean finished;

        public FinishSelfEvent(boolean finished) {
            this.finished = finished;
        }
    }
}
