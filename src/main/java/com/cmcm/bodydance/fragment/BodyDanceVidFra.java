/*
 * Runs the body-dance recording screen: a front-camera preview is fed through a record client
 * whose frames go to the presenter and the body renderer, a three-second countdown arms recording,
 * and background music is prepared at the end of the countdown and started only when the encoder
 * produces its first frame. Recorder calls run on a private "Recorder" handler thread (uiHandler),
 * while view work is posted to the main thread. Once the presenter signals the end, recording is
 * paused, the video file is generated, and a main-looper message opens the video editor with the
 * recorded sections, tags and dance data. Stopping the fragment releases the presenter, the record
 * client and the shared sound-effect singleton, and it finishes the activity unless the editor was
 * just launched.
 */
package com.cmcm.bodydance.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.bodydance.BodyDanceDataManager;
import com.cmcm.bodydance.BodyRenderImpl;
import com.cmcm.bodydance.ShortBodyDancePresenter;
import com.cmcm.bodydance.ProgressTask;
import com.cmcm.bodydance.animation.AnimConfigUtils;
import com.cmcm.bodydance.msg.bean.BodyRenderBean;
import com.cmcm.bodydance.presernter.BodyDanceSoundEffectPresenter;
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.cmlive.activity.fragment.BaseVidUIFra;
import com.cmcm.particle.render.BodyParticleRender;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shorts.utils.cloudconfig.RemoteConfig;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.util.BackgroundThread;
import com.cmcm.util.Mp3Util;
import com.cmcm.util.StopReaderRunnable;
import com.ralviria.ksyrecordsdk.CameraSurfaceView;
import com.ralviria.recordlib.service.core.KsyRecordClient;
import com.ralviria.recordlib.service.core.KsyRecordClientConfig;
import com.ralviria.recordlib.service.core.ShortVideoRecorder;
import com.ralviria.recordlib.service.model.base.SectionConfig;
import com.ralviria.recordlib.service.model.processor.MediaCodecSurfaceAVCEncoder;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.ralviria.recordlib.service.util.MediaRecHelper;
import com.ralviria.recordlib.service.util.OnClientErrorListener;
import com.ralviria.recordlib.service.util.OrientationActivity;

import java.util.Timer;

/**
 * 舞蹈识别秀
 */
public class BodyDanceVidFra extends BaseVidUIFra implements View.OnClickListener, ShortBodyDancePresenter.BodyViewCallback, OnClientErrorListener, OrientationActivity {
    public static final String TAG = BodyDanceVidFra.class.getCanonicalName();
    protected String videoPath;
    protected String bgmPath;
    protected String particleResId;
    protected boolean isStarted = false;
    protected ImageView backIcon;
    protected RelativeLayout readyLayout;
    protected String audioPath;
    protected BodyRenderImpl renderer;
    public ShortBodyDancePresenter presenter;
    private LinearLayout countdownLayout;
    private ImageView readyText;
    private ImageView countdownText;
    private Animation rotateAnimation;
    /**
     * Last countdown digit for which the tick sound was played, so each digit sounds once even
     * though the animator updates many times per digit.
     */
    private int lastCountdown = 0;
    /**
     * Set in onPause and cleared in onResume; onCountdownEnd reads it so a countdown that finishes
     * while the fragment is paused does not start recording.
     */
    private boolean paused = false;
    public String bgmName = "";
    /**
     * Time at which the countdown ended, in epoch milliseconds; it stays 0 until then, and
     * reportStayTime reports nothing while it is 0.
     */
    private long stayStartTime;

    private LinearLayout bitmapLayout;
    private TextView fpsText, detectTimeText, frameSizeText;
    private ImageView comboX1View, comboX2View, personBgView;

    /**
     * Counts file-generation messages (what == 1) while the guide config is on; the editor opens
     * on the second one, and the count then resets to 0.
     */
    private int editActivityFlag;
    /** The record type from the arguments (param_type), handed on to the editor. */
    private int recordType;

    /**
     * Handles messages on the main looper, so fileGenFinished can touch views even though the
     * record client reports from another thread. onStop clears this field to null, so senders must
     * check for null.
     */
    public Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    editActivityFlag++;
                    // With the guide config off, every message 1 opens the editor straight away
                    // and the counter is never reset. With it on, the first message only counts,
                    // and the second also hands audioPath to the edit info before the editor
                    // opens.
                    if (!ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false)) {
                        fileGenFinished();
                    } else if (editActivityFlag == 2) {
                        recHelper.getEditVideoInfo().mAudioPath = audioPath;
                        fileGenFinished();
                        editActivityFlag = 0;
                    }
                    break;
                case 2:
                    // Message 2 reports that recording stopped through the onRecordingStateChanged
                    // hook, which does nothing in this class.
                    onRecordingStateChanged(false);
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            recordType = args.getInt("param_type");
            // Key "from" holds the countdown value; it defaults to 0 when the key is missing.
            countdownValue = args.getInt("from", 0);
            recordTag = args.getString("shortVideoTag");
            battleTitle = args.getString("battleTitle");
            //活动相关
            addActRes = args.getParcelable("activity_bean");
            //粒子效果
            particleResId = args.getString("particle_resId");
            //草稿编辑
            mediaTag = args.getString("draft_id");
        }

        // The renderer must exist before configureRecorder passes it to the record client as the
        // body render listener; onCreate always runs before the surface callbacks that lead there.
        initRenderer();
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fra_body_dance, container, false);
        initViews();
        bindListeners();
        return rootView;
    }

    protected void initRenderer() {
        renderer = new BodyRenderImpl();
        // Particles are enabled only when a particle resource id was passed, so an empty or
        // missing "particle_resId" turns them off.
        renderer.particleEnabled = !TextUtils.isEmpty(particleResId);
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reports that the prepare screen opened (action 3); "isnew" is 2 when the guide config is
        // on and 1 otherwise.
        new BaseTracerImpl("shorts_bodydance_prepare")
                .putInt("action", 3)
                .putString("bgm", BodyDanceDataManager.getInstance().getDanceIndex())
                .putInt("source", 1)
                .putInt("isnew", ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false) ? 2 : 1)
                .report();
        final SurfaceHolder holder = previewSurface.getHolder();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // The listener removes itself on the first surfaceCreated, so the recorder is
                // configured and preview started only once, even if the surface is later
                // recreated; later surface events go to surfaceCallback instead.
                holder.removeCallback(this);
                switchToPrepareMode();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                if (focusView != null) {
                    focusView.setPreviewSize(width, height);
                }
                if (presenter != null) {
                    ShortBodyDancePresenter bodyPresenter = presenter;
                    bodyPresenter.screenWidth = width;
                    bodyPresenter.screenHeight = height;
                    // Each surface size change builds a new particle render from the presenter's
                    // context and gives it to both the presenter and its renderer, so the two
                    // always share the same instance.
                    bodyPresenter.particleRender = new BodyParticleRender(bodyPresenter.context);
                    bodyPresenter.renderer.particleRender = bodyPresenter.particleRender;
                    // Body tracking follows the same rule as the renderer's particle flag: it is
                    // on only when a particle resource id is present.
                    presenter.bodyTracking = !TextUtils.isEmpty(particleResId);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        });
    }

    /* Preview */
    protected void switchToPrepareMode() {
        KewlLiveLogger.log("short video ------------ switchToPrepareMode");
        // Preview starts only if configureRecorder built a config and a camera encoder; on failure
        // nothing is posted and the screen keeps no preview.
        if (configureRecorder()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the Recorder thread, so every recordClient call stays on that thread
                    // with the surface callbacks and onStop's release.
                    recordClient.setFromBodyDance(true);
                    recordClient.startPreview();
                }
            });
        }
    }

    public Handler getRecorderHandler() {
        // Lazily caches the hosting ShortVideoRecorderActivity's handler the first time it is
        // asked for; for any other host it returns the inherited mainHandler, which may be null.
        if (mainHandler == null && act != null && act instanceof ShortVideoRecorderActivity) {
            mainHandler = ((ShortVideoRecorderActivity) act).handler;
        }
        return mainHandler;
    }

    @Override
    public void initViews() {
        //init some view
        previewSurface = (CameraSurfaceView) rootView.findViewById(R.id.view_preview_surface);

        countdownLayout = (LinearLayout) rootView.findViewById(R.id.body_dance_countdown_layout);
        readyLayout = (RelativeLayout) rootView.findViewById(R.id.body_dance_ready_layout);

        countdownText = (ImageView) rootView.findViewById(R.id.body_dance_countdown_text);
        backIcon = (ImageView) rootView.findViewById(R.id.body_dance_back_ico);
        readyText = (ImageView) rootView.findViewById(R.id.tv_ready);

        bitmapLayout = (LinearLayout) rootView.findViewById(R.id.ll_getBitmap);
        comboX1View = (ImageView) rootView.findViewById(R.id.iv_comboX1);
        comboX2View = (ImageView) rootView.findViewById(R.id.iv_comboX2);
        personBgView = (ImageView) rootView.findViewById(R.id.iv_person_bg);

        fpsText = (TextView) rootView.findViewById(R.id.tv_fps);
        detectTimeText = (TextView) rootView.findViewById(R.id.tv_detectTime);
        frameSizeText = (TextView) rootView.findViewById(R.id.tv_frameSize);

        fpsText.setVisibility(View.GONE);
        detectTimeText.setVisibility(View.GONE);
        frameSizeText.setVisibility(View.GONE);

        // The Recorder thread must be started before its looper is read; it is quit in onStop, and
        // all recordClient work posted through uiHandler runs on it.
        handlerThread = new HandlerThread("Recorder");
        handlerThread.start();
        uiHandler = new Handler(handlerThread.getLooper());

        BitmapFactory.Options op = new BitmapFactory.Options();
        // Decodes only the bounds of the drawable, so the image's size is read without allocating
        // pixels.
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(act.getResources(), R.drawable.body_dance_ready_bg, op);
        int w = op.outWidth;
        int h = op.outHeight;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) personBgView.getLayoutParams();
        lp.height = DimenUtils.getContentHeight();
        // Scales the width to keep the image's aspect ratio at the content height; for example a
        // 720×1280 image with a content height of 1920 gives 720 * 1920 / 1280 = 1080. Multiplying
        // before dividing keeps integer precision.
        lp.width = w * lp.height / h;
        personBgView.setLayoutParams(lp);
        final EditText redInput = (EditText) rootView.findViewById(R.id.et_red);
        final EditText greenInput = (EditText) rootView.findViewById(R.id.et_green);
        final EditText blueInput = (EditText) rootView.findViewById(R.id.et_blue);
        final EditText alphaInput = (EditText) rootView.findViewById(R.id.et_alpha);
        Button okBtn = (Button) rootView.findViewById(R.id.btn_ok_test);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Test control: the four fields are parsed as floats and passed to the particle
                // render as its color; if any field is empty or not a number, the click is
                // ignored.
                if (presenter != null) {
                    ShortBodyDancePresenter bodyPresenter = presenter;
                    float red, green, blue, alpha;
                    try {
                        red = Float.parseFloat(redInput.getText().toString());
                        green = Float.parseFloat(greenInput.getText().toString());
                        blue = Float.parseFloat(blueInput.getText().toString());
                        alpha = Float.parseFloat(alphaInput.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    if (bodyPresenter.renderer != null) {
                        BodyRenderImpl bodyRenderer = bodyPresenter.renderer;
                        if (bodyRenderer.particleRender != null) {
                            bodyRenderer.particleRender.setParticleColor(red, green, blue, alpha);
                        }
                    }
                }
            }
        });
    }

    protected void bindListeners() {
        previewSurface.setOnClickListener(this);
        readyLayout.setOnClickListener(this);
        backIcon.setOnClickListener(this);
    }

    /* Callbacks */
    @Override
    public void onClick(View v) {
        // Only the back icon is handled here; clicks on the preview surface and on the ready
        // layout reach this method but do nothing.
        if (v.getId() == R.id.body_dance_back_ico) {
            // While recording, back finishes the activity and discards the take: it pauses, then
            // calls finishRecording(false), which stops the recorder and sets cancelRequested so a
            // pending countdown end will not start recording. Before recording, it reports action
            // 1 and finishes the activity.
            if (holdToRecord) {
                if (act != null) {
                    onError2();
                }
                showLoading();
                pauseRecording();
                finishRecording(false);
            } else {
                if (act != null) {
                    new BaseTracerImpl("shorts_bodydance_prepare")
                            .putInt("action", 1)
                            .putString("bgm", BodyDanceDataManager.getInstance().getDanceIndex())
                            .putInt("source", 1)
                            .putInt("isnew", ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false) ? 2 : 1)
                            .report();
                    onError2();
                }
            }
        }
    }

    @Override
    public void onError2() {
        if (act != null) {
            act.finish();
        }
    }

    @Override
    public void onPoseMatched() {
        // The presenter may call this from a worker thread, so the onPrepareFinished hook is moved
        // to the main thread.
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                onPrepareFinished();
            }
        });
    }

    @Override
    public void onSeek(long position) {

    }

    @Override
    public void onFinished() {
        stopAndShowLoading();
    }

    /**
     * Called when the presenter reports the end. It records the stay time first, then on the main
     * thread shows loading and calls finishRecording(true), which pauses and generates the file.
     * It does nothing if the activity is already gone.
     */
    protected final void stopAndShowLoading() {
        if (act == null) {
            return;
        }
        reportStayTime();
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                showLoading();
                finishRecording(true);
            }
        });
    }

    @Override
    public void onRequestFailed() {

    }

    @Override
    public void onClientError(int error, int arg1) {

    }

    /**
     * Runs when the countdown animator ends. It always restores the back icon and touches and
     * stamps stayStartTime. It arms recording only if the fragment is not paused, is not already
     * recording, and no cancel was requested.
     */
    protected void onCountdownEnd() {
        countdownLayout.setVisibility(View.INVISIBLE);
        backIcon.setVisibility(View.VISIBLE);
        touchBlocked = false;
        // skip if paused in countdown
        if (!paused && !holdToRecord && !cancelRequested) {
            if (this.recordClient != null) {
                // The start listener is attached only now, so the record client's start
                // notifications arrive after the countdown.
                this.recordClient.setStartListener(this.recordListener);
            }
            this.holdToRecord = true;
            this.isPaused = false;
            // The music player is only prepared here, on the Recorder thread; it is started by the
            // first-frame listener so audio begins with the first encoded frame. If the path is
            // empty or prepare throws, recording goes on without music.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ShortBodyDancePresenter bodyPresenter = presenter;
                    String path = bgmPath;
                    if (!TextUtils.isEmpty(path)) {
                        try {
                            bodyPresenter.musicPlayer.setDataSource(path);
                            bodyPresenter.musicPlayer.setOnPreparedListener(bodyPresenter);
                            bodyPresenter.musicPlayer.setOnErrorListener(bodyPresenter);
                            bodyPresenter.musicPlayer.setOnCompletionListener(bodyPresenter);
                            bodyPresenter.musicPlayer.prepare();
                            bodyPresenter.musicFinished = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        // Stamped even when the start was skipped, so a later reportStayTime still measures from
        // the end of the countdown.
        stayStartTime = System.currentTimeMillis();
    }

    protected void onPrepareFinished() {
    }

    /* Misc */
    @Override
    public void onMusicDuration(long duration) {
    }

    @Override
    public void onFrameTime(long time) {
    }

    @Override
    public void showComboImages(final int comboCount, final Bitmap... bmps) {
        // With no bitmaps there is nothing to draw. The first bitmap fills the first view; with
        // exactly one bitmap the second view is cleared, and with more than two the second view
        // keeps what it showed before.
        if (bmps.length == 0) {
            return;
        }
        if (act == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                comboX1View.setImageBitmap(bmps[0]);
                if (bmps.length == 1) {
                    comboX2View.setImageBitmap(null);
                } else if (bmps.length == 2) {
                    comboX2View.setImageBitmap(bmps[1]);
                }
                // Snapshots the whole combo layout through its drawing cache; createBitmap copies
                // it, because the cache bitmap is destroyed on the next line.
                bitmapLayout.setDrawingCacheEnabled(true);
                Bitmap nb = Bitmap.createBitmap(bitmapLayout.getDrawingCache());
                bitmapLayout.destroyDrawingCache();
                bitmapLayout.setDrawingCacheEnabled(false);
                ShortBodyDancePresenter bodyPresenter = presenter;
                if (nb != null) {
                    // Names the image "combo_x" plus the count, for example "combo_x3", gives it
                    // the default animation for the guide time, and hands it to the renderer as
                    // its secondary bean only if that slot is empty.
                    bodyPresenter.comboBean.setBitmapName("combo_x" + Integer.toString(comboCount));
                    bodyPresenter.comboBean.setBitmap(nb);
                    AnimConfigUtils.configDefaultAnim(bodyPresenter.comboBean, bodyPresenter.guideTime);
                    BodyRenderImpl bodyRenderer = bodyPresenter.renderer;
                    BodyRenderBean bean = bodyPresenter.comboBean;
                    if (bodyRenderer.secondaryBean == null) {
                        bodyRenderer.secondaryBean = bean;
                    }
                }

                if (comboCount == 9) {
                    comboX2View.setImageBitmap(bmps[0]);
                }
            }
        });
    }

    @Override
    public int getOrientation() {
        // Always reports orientation 0 to the record client.
        return 0;
    }

    /* Recording  */
    @Override
    public final void pauseRecording() {
        // Both countdown animations are cancelled first, so pausing during the countdown stops it.
        // The recorder itself is paused only while it is working, is not yet paused, and recording
        // was armed.
        if (resumeAnimator != null) {
            resumeAnimator.cancel();
            resumeAnimator = null;
        }
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            rotateAnimation = null;
        }
        if (recordClient != null && recordClient.isWorking()
                && !isPaused && holdToRecord) {
            presenter.stopMusic();
            recordClient.pauseRecordVid();
            isPaused = true;
            isStopped = false;
        }
    }

    public boolean shouldFinishOnStop = true;

    /**
     * Does nothing unless recording was armed. With pumpOut true it pauses and asks for the video
     * file; genVidFile is called only if this call did the pausing, so an already paused recorder
     * generates nothing here. With pumpOut false it discards the take by stopping the recorder.
     */
    protected void finishRecording(boolean pumpOut) {
        if (holdToRecord) {
            if (pumpOut) {
                if (recordClient != null && recordClient.isWorking()) {
                    if (!isPaused && holdToRecord) {
                        recordClient.pauseRecordVid();
                        isPaused = true;
                        isStopped = false;

                        //生成编辑页的参数
                        recordClient.genVidFile();
                    }
                }
            } else {
                reportStayTime();
                if (recordClient != null) {
                    recordClient.stopRecord();
                }
                holdToRecord = false;
                // cancelRequested, together with holdToRecord = false, keeps a later
                // onCountdownEnd from starting recording again.
                cancelRequested = true;
            }
        }
    }

    protected void onRecordingStateChanged(boolean recording) {
    }

    /* Record Client Listener */
    private ShortVideoRecorder.OnVideoListener videoListener = new ShortVideoRecorder.OnVideoListener() {
        @Override
        public void onFileGenStarted() {
            if (CommonConflict.DEBUG) {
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
            Handler handler = messageHandler;
            if (handler != null) {
                // Hands the result to the main looper as message 1; if onStop has already cleared
                // the handler, the result is dropped.
                handler.sendEmptyMessage(1);
            }
        }

        @Override
        public void onFileGenError(ShortVideoRecorder.RecorderError error, final String errorInfo) {
            showFileGenError(errorInfo);
        }

        @Override
        public void onEncoderError(ShortVideoRecorder.RecorderError error, final String errorInfo) {
            if (CommonConflict.DEBUG) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityAlive()) {
                            Toast.makeText(act, "Encoder Error : " + errorInfo, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        @Override
        public void onEncoderFinished() {
            if (CommonConflict.DEBUG) {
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
        public void onEncoderSuspended(int currentDuration) {
        }

        @Override
        public void onEncoderStarted(int currentDuration) {
        }

    };

    /**
     * Always tells the user it failed and hides loading, but only while the activity is alive; the
     * detailed message is shown only in debug builds.
     */
    public final void showFileGenError(final String msg) {
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isActivityAlive()) {
                    if (CommonConflict.DEBUG) {
                        Toast.makeText(act, "File Gen Error : " + msg, Toast.LENGTH_SHORT).show();
                    }
                    act.showToast("Failed");
                    hideLoading();
                }
            }
        });
    }

    private void fileGenFinished() {
        if (isActivityAlive()) {
            if (CommonConflict.DEBUG) {
                Toast.makeText(act, "File Gen Finished ", Toast.LENGTH_SHORT).show();
            }
            // The editor receives the media sections recorded so far along with the edit info.
            recHelper.getEditVideoInfo().mMediaSections = recHelper.getMediaSections();
            // Builds two hashtags, the body-dance label and the dance name with its spaces
            // removed, and puts them before any existing tag; a dance named "Happy Feet" with tag
            // "#x" gives "#<label> #HappyFeet #x".
            String bts = "#" + act.getResources().getString(R.string.body_dance_low) + " #" +
                    BodyDanceDataManager.getInstance().getDownloadBean().name.replaceAll(" ", "");
            if (recordTag == null) {
                recordTag = bts;
            } else {
                recordTag = bts.concat(" ").concat(recordTag);
            }

            // Cleared before the editor opens so that the onStop this causes does not finish the
            // recorder activity.
            shouldFinishOnStop = false;
            VideoEditActivity.startForResult("camera", act, recordType, battleTitle, recHelper.getEditVideoInfo(), recordTag,
                    musicInfo, BodyDanceDataManager.getInstance().toJson(), addActRes, particleResId, mediaTag);

            hideLoading();
        }
    }

    /* Activity Lifecycle */
    @Override
    public void onResume() {
        super.onResume();
        // Frame processing resumes with the fragment; onPause sets skipProcessing so frames are
        // skipped while the fragment is in the background.
        presenter.skipProcessing = false;
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.skipProcessing = true;
        paused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Sounds and the 30 ms progress timer are stopped at once on the main thread; the release
        // of the presenter, the recorder and the sound-effect singleton is posted to the Recorder
        // thread, where the record client is used.
        presenter.pauseSounds();
        presenter.cancelProgressTimer();
        pauseRecording();
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    presenter.release();
                    if (recordClient != null) {
                        recordClient.stopRecord();
                        recordClient.release();
                        recordClient = null;
                    }
                    if (messageHandler != null) {
                        messageHandler.removeCallbacksAndMessages(null);
                        // From here on, file-generation results are dropped because
                        // onFileGenFinished finds a null handler.
                        messageHandler = null;
                    }
                    BodyDanceSoundEffectPresenter soundPresenter = BodyDanceSoundEffectPresenter.getInstance();
                    soundPresenter.mixEnabled = false;
                    if (soundPresenter.convertHandler != null) {
                        Mp3Util.Mp3UtilHandler mp3Handler = soundPresenter.convertHandler;
                        if (mp3Handler.recorder != null) {
                            // The MP3 handler's recorder is stopped at once, while the reader is
                            // stopped on the background thread.
                            mp3Handler.recorder.stop();
                        }
                        BackgroundThread.post(new StopReaderRunnable(mp3Handler));
                    }
                    // The sound-effect state is reset under the class lock and the singleton is
                    // cleared, so the next getInstance starts with no effects, no player and
                    // mixing off.
                    synchronized (BodyDanceSoundEffectPresenter.class) {
                        soundPresenter.handler.removeCallbacksAndMessages(null);
                        soundPresenter.readyCount = 0;
                        soundPresenter.converted = false;
                        soundPresenter.initialized = false;
                        soundPresenter.pendingEffects.clear();
                        soundPresenter.player = null;
                        soundPresenter.soundEffects.clear();
                        BodyDanceSoundEffectPresenter.instance = null;
                    }
                }
            });
        }
        if (handlerThread != null) {
            // quitSafely still delivers messages that are already due, so the release posted above
            // runs before the Recorder looper exits.
            handlerThread.quitSafely();
            handlerThread = null;
        }
        if (shouldFinishOnStop && act != null) {
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        presenter.release();
                        if (recordClient != null) {
                            recordClient.stopRecord();
                            recordClient.release();
                            recordClient = null;
                        }
                    }
                });
            }
            act.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Counts down over 3 seconds: the animator runs from 4 to 0 and each value is reduced by 1, so
     * updates show 3, 2, 1, then 0 ("go"), and the final -1 is ignored. A tick sounds once per
     * digit above 0. When the animation ends, onCountdownEnd arms recording.
     */
    protected final void onStartCountdown() {
        backIcon.setVisibility(View.GONE);
        resumeAnimator = ValueAnimator.ofInt(4, 0);
        resumeAnimator.setDuration(3000);
        resumeAnimator.setInterpolator(new LinearInterpolator());
        resumeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Updates can still arrive after the fragment leaves its activity; they are
                // dropped so no views or resources are touched.
                if (isDetached()) {
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                Integer animatedValue = (Integer) animation.getAnimatedValue() - 1;
                if (animatedValue != null) {
                    if (animatedValue > 0) {
                        if (lastCountdown != animatedValue) {
                            presenter.playSound(1);
                            lastCountdown = animatedValue;
                        }
                    } else if (animatedValue == 0) {
                        // At 0 the shaking ready text is hidden and its rotation stopped before
                        // "go" is shown.
                        readyText.setVisibility(View.INVISIBLE);
                        readyText.clearAnimation();
                    } else {
                        return;
                    }
                    getResString(animatedValue);
                }
            }
        });
        resumeAnimator.addListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        countdownLayout.setVisibility(View.VISIBLE);
                        // Touches stay blocked from the start of the countdown until
                        // onCountdownEnd clears the flag.
                        touchBlocked = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        onCountdownEnd();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }
        );
        resumeAnimator.start();

        // Shakes the ready text by ±2 degrees around its center: each swing takes 20 ms and
        // reverses, and 150 repeats make 151 swings, about 3020 ms, matching the 3000 ms
        // countdown.
        rotateAnimation = new RotateAnimation(-2f, 2f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(20);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        rotateAnimation.setRepeatCount(150);
        readyText.startAnimation(rotateAnimation);
    }

    /**
     * Shows the countdown image for 3, 2, 1 or 0 ("go"); the animator only passes values in this
     * range.
     */
    protected final void getResString(int which) {
        int res = R.drawable.countdown_3;
        switch (which) {
            case 3:
                res = R.drawable.countdown_3;
                break;
            case 2:
                res = R.drawable.countdown_2;
                break;
            case 1:
                res = R.drawable.countdown_1;
                break;
            case 0:
                res = R.drawable.countdown_go;
                break;
            default:
                res = 0;
                break;
        }
        countdownText.setImageDrawable(getResources().getDrawable(res));
        countdownText.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the recorder from the remote recording settings with the front camera and MediaCodec.
     * It wires the record client into the presenter as its frame callback and attaches the
     * renderer, listeners, preview and first-frame hook. It returns true only when the config was
     * built and the camera encoder was created.
     */
    private boolean configureRecorder() {
        KsyRecordClientConfig.Builder clientConfigBuilder = new KsyRecordClientConfig.Builder();
        clientConfigBuilder.setMode(2);
        clientConfigBuilder.setVideoProfile(MediaRecHelper.getQuality(RemoteConfig.getShortRecLevel()));
        clientConfigBuilder.setVideoWidth(MediaRecHelper.getVidWidthConfig(RemoteConfig.getShortRecLevel()));
        clientConfigBuilder.setVideoHeigh(MediaRecHelper.getVidHeightConfig(RemoteConfig.getShortRecLevel()));
        clientConfigBuilder.setVideoBitRate(RemoteConfig.getShortExportBr());
        clientConfigBuilder.setVideoFrameRate(RemoteConfig.getShortRecVfr());
        clientConfigBuilder.setVideoKeyframeInterval(RemoteConfig.getShortRecVki());
        clientConfigBuilder.setAudioBitRate(RemoteConfig.getShortRecAbr());
        clientConfigBuilder.setCameraType(Camera.CameraInfo.CAMERA_FACING_FRONT);
        clientConfigBuilder.setMediaCodecEnabled(true);
        clientConfigBuilder.setRotateByCodec(false);
        try {
            // A failing build is only logged; recordConfig then keeps its earlier value, and when
            // that is null the method returns false.
            this.recordConfig = clientConfigBuilder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.recordConfig != null) {
            this.recordClient = new KsyRecordClient(act, 2);
            ShortBodyDancePresenter bodyPresenter = presenter;
            bodyPresenter.recordClient = this.recordClient;
            bodyPresenter.recordClient.setPreviewFrameCallback(bodyPresenter);
            this.recordClient.setConfig(this.recordConfig);
            this.recHelper = this.recordClient.getVideoRecorder().getMediaRecHelper();
            this.recHelper.setVideoSpeed(SectionConfig.RecRate.NORMAL_SPEED);
            if (bgmInfo != null) {
                recHelper.setBgmLocalPath(bgmInfo.filePath);
            }
            // Listeners, filter and preview are set only once the camera encoder exists; without
            // it the method returns false and preview is never started.
            if (this.recordClient.createCamearEncoder(filterIndex, false)) {
                this.recordClient.setBodyRenderListener(renderer);
                this.recordClient.setCameraEncoderIsFront(true);
                this.recordClient.setDisplayPreview(this.previewSurface);
                this.recordClient.setOrientationActivity(this);
                this.recordClient.setOnClientErrorListener(this);
                this.recordClient.setOnVideoListener(this.videoListener);
                this.recordClient.switchFilter(filterIndices[0], false);
                this.recordClient.setFirstFrameListener(
                        new MediaCodecSurfaceAVCEncoder.IFirstFrameListener() {
                            @Override
                            public void onFirstFrame() {
                                if (presenter != null) {
                                    ShortBodyDancePresenter firstFramePresenter = presenter;
                                    // Music starts with the first encoded frame, so the soundtrack
                                    // lines up with the start of the video; its duration goes to
                                    // the view callback.
                                    firstFramePresenter.musicPlayer.start();
                                    firstFramePresenter.viewCallback.onMusicDuration(firstFramePresenter.musicPlayer.getDuration());
                                    // The timer is created once and reused. lastTickTime is
                                    // stamped just before the first tick, so the progress task
                                    // measures from here, running at once and then every 30 ms.
                                    if (firstFramePresenter.progressTimer == null) {
                                        firstFramePresenter.progressTimer = new Timer();
                                    }
                                    if (firstFramePresenter.renderer != null && firstFramePresenter.decorBeans != null) {
                                        firstFramePresenter.renderer.beanList = firstFramePresenter.decorBeans;
                                    }
                                    firstFramePresenter.lastTickTime = System.currentTimeMillis();
                                    // progress task every 30 ms
                                    firstFramePresenter.progressTimer.schedule(new ProgressTask(firstFramePresenter), 0L, 30L);
                                }
                            }
                        });
                if (this.previewSurface != null) {
                    // After this, surfaceCallback forwards every surface change to the record
                    // client.
                    this.pendingStop = true;
                    this.previewSurface.getHolder().addCallback(this.surfaceCallback);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPlayEnd() {

    }

    /**
     * Forwards surface events to the record client on the Recorder thread. A resized surface
     * resumes a paused recording, and a destroyed surface pauses an active one before the client
     * lets go of the surface; each step checks for a null client because onStop may have released
     * it.
     */
    private SurfaceHolder.Callback surfaceCallback =
            new SurfaceHolder.Callback() {
                @Override
                public final void surfaceCreated(final SurfaceHolder holder) {
                    uiHandler.post(new Runnable() {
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
                        public void run() {
                            if (recordClient != null && recordClient.isWorking()
                                    && recordClient.isPaused()) {
                                recordClient.resumeRecord();
                            }

                            if (recordClient != null) {
                                recordClient.surfaceChanged(holder.getSurface(), width, height);
                            }
                        }
                    });
                    // The focus view is updated on the calling thread, not on the Recorder thread.
                    if (focusView != null) {
                        focusView.setPreviewSize(width, height);
                    }
                }

                @Override
                public final void surfaceDestroyed(final SurfaceHolder holder) {
                    uiHandler.post(new Runnable() {
                        public void run() {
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
     * Reports the milliseconds since the countdown ended with the dance index; before any
     * countdown has ended, stayStartTime is 0 and nothing is sent. A second call reports again,
     * measured from the same start.
     */
    public final void reportStayTime() {
        if (stayStartTime != 0) {
            new BaseTracerImpl("shorts_bodydance_staytime")
                    .putLong("staytime", System.currentTimeMillis() - stayStartTime)
                    .putString("bgm", BodyDanceDataManager.getInstance().getDanceIndex())
                    .report();
        }
    }
}
