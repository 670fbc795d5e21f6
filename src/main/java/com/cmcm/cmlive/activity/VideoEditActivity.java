/*
 * An Android screen for editing a recorded short video before it is published: it previews the
 * clip on a SurfaceView through an Mp4InputProcessor feeding a GLRenderer, and opens editing
 * panels (music, sound, effects, stickers, text, publish) as fragments in one container.
 * currentFragment is the shared state that drives back handling, closeFragment, frame dispatch and
 * progress updates. The player and renderer are rebuilt in each surfaceChanged and stopped in
 * surfaceDestroyed, with the controller's play mode parked in mediaEditHelper between them.
 * Publishing goes through generateVideo, which posts a GenerateTask to ShortVideoGenerateManager;
 * listeners pick up the finished file by comparing against generateTask. When fromSource is 16 the
 * score layout is captured as a bitmap and generation starts on the first layout pass.
 */
package com.cmcm.cmlive.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.StringUtil;
import com.cm.crash.ServiceConfigManager;
import com.cm.imageloader.AsyncCircleImageView;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.battle.RecordBattleManager;
import com.cmcm.bodydance.BodyDanceDataManager;
import com.cmcm.bodydance.fragment.BodyDanceFinishFra;
import com.cmcm.cmlive.activity.fragment.ChartletFragment;
import com.cmcm.cmlive.activity.fragment.EditBaseFra;
import com.cmcm.cmlive.activity.fragment.PublishShortVideoFragment;
import com.cmcm.cmlive.activity.fragment.ShortVidFra;
import com.cmcm.cmlive.activity.fragment.SongLocalMusicFra;
import com.cmcm.cmlive.activity.fragment.SongSearchFra;
import com.cmcm.cmlive.activity.fragment.SongSelectFra;
import com.cmcm.cmlive.activity.fragment.SoundEditFra;
import com.cmcm.cmlive.activity.fragment.SpecialEffectsFra;
import com.cmcm.cmlive.activity.fragment.TextCharletFragment;
import com.cmcm.cmlive.activity.fragment.VoiceChangeFra;
import com.cmcm.gethermusic.msg.GatherMusicBean;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shorts.utils.cloudconfig.RemoteConfig;
import com.cmcm.shortvideo.ParticleStickerProcessor;
import com.cmcm.shortvideo.ShortVideoGenerateManager;
import com.cmcm.shortvideo.compile.ShortVideoCompileActivity;
import com.cmcm.shortvideo.presenter.BgmPresenter;
import com.cmcm.shortvideo.presenter.ChartletPresenter;
import com.cmcm.shortvideo.presenter.VidInfo;
import com.cmcm.shortvideo.presenter.VoicePresenter;
import com.cmcm.shortvideo.presenter.bo.BgmBO;
import com.cmcm.shortvideo.view.FullScreenLayout;
import com.cmcm.uiparticle.ParticleSystemManager;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.util.NetworkUtil;
import com.cmcm.util.StickerDownloadManager;
import com.cmcm.util.StickerPreloadCallback;
import com.cmcm.view.PressAlphaImageView;
import com.cmcm.view.TextChartletPreView;
import com.cmcm.view.VideoEditHandler;
import com.ixvatra.security.util.MyAlertDialog;
import com.ralviria.recordlib.service.core.KsyRecordClientConfig;
import com.ralviria.recordlib.service.model.base.MediaSection;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.model.base.WrapBitmap;
import com.ralviria.recordlib.service.model.base.WrapText;
import com.ralviria.recordlib.service.model.processor.AVSplicer;
import com.ralviria.recordlib.service.model.processor.GLRenderer;
import com.ralviria.recordlib.service.model.processor.GenerateScreenShots;
import com.ralviria.recordlib.service.model.processor.Mp4InputProcessor;
import com.ralviria.recordlib.service.model.processor.ParticleRenderImpl;
import com.ralviria.recordlib.service.model.processor.SurfaceWrapper;
import com.ralviria.recordlib.service.util.BaseMediaHelper;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.ralviria.recordlib.service.util.MediaInfoParser;
import com.ralviria.recordlib.service.util.MediaRecHelper;
import com.torrovex.tasksystem.TaskBaseActivity;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Also receives chartlet load callbacks from ChartletPresenter, text updates from
 * TextCharletFragment and per-frame timestamps from the GLRenderer it creates.
 */
public class VideoEditActivity extends TaskBaseActivity implements SurfaceHolder.Callback, android.view.View.OnClickListener, com.cmcm.cmlive.activity.IMusicInfo, TextCharletFragment.OnTextUpdateListener, com.cmcm.shortvideo.presenter.ChartletPresenter.ChartletActivityCallback, GLRenderer.FrameTimestampCallback {
    /**
     * Static flag read by resumeGenerate; while it is true the body-dance generation task is not
     * cancelled.
     */
    public static boolean sEditing;
    public String bodyDanceReportJson;
    /**
     * Draft id from the draft_id extra, forwarded to the publish and body-dance fragments.
     */
    public String draftId;
    /** The publish page's generate-task tag ("<millis>_<task hash>"). */
    public String publishId;
    /** The publish description kept when the publish page goes back, put back when it opens again. */
    public String publishText;
    public int publishCount;
    /**
     * Created in the first surfaceChanged and kept after that; bitmaps and bitmapCopies are used
     * as parallel lists, matched by index in the click listener and in refreshChartlets.
     */
    VideoEditHandler editHandler;
    private FullScreenLayout fullScreenLayout;
    private SurfaceView previewSurface;
    private ImageView backButton;
    private ImageView playButton;
    private ImageView publishButton;
    PressAlphaImageView soundButton;
    private PressAlphaImageView effectButton;
    private PressAlphaImageView musicButton;
    private PressAlphaImageView textButton;
    private PressAlphaImageView imageButton;
    private AsyncCircleImageView musicCoverView;
    private TextView musicNameView;
    private ViewGroup songButtonLayout;
    private ViewGroup allContainer;
    private ViewGroup funcContainer;
    /**
     * Delete button bounds, recomputed by updateDeleteArea on surface creation and on every move;
     * a drag ending inside them, or anywhere below their bottom, deletes the dragged bitmap.
     */
    Rect deleteArea;
    private BodyDanceFinishFra bodyDanceFinishFragment;
    private SoundEditFra soundEditFragment;
    /**
     * Whether playback should stay paused; saved as isPause and read by surfaceChanged and onStart
     * to decide whether to resume.
     */
    public boolean playerPaused;
    LinearLayout finalScoreLayout;
    private TextView scoreView;
    private TextView comboView;
    private ImageView levelView;
    /**
     * These three poster pieces are copied from VideoPosterDataManager in onActivityResult and
     * added to editHandler by generateVideo.
     */
    private WrapBitmap backgroundBitmap;
    private WrapText mainTitleText;
    private WrapText subTitleText;
    private ImageView compileButton;
    private boolean isLocalVideo;
    private AddActRes activityBean;
    private String sourceTag;
    private String particleResId;
    /**
     * Set once the first layout pass has stored the score bitmap and started generation, so the
     * global layout listener acts only once.
     */
    boolean coverCaptured;
    private GenerateScreenShots screenShotGenerator;
    private SpecialEffectsFra specialEffectsFragment;
    private VoiceChangeFra voiceChangeFragment;
    private ChartletFragment chartletFragment;
    private TextCharletFragment textChartletFragment;
    private PublishShortVideoFragment publishFragment;
    /**
     * Preview bounds, set only for landscape or square video in onCreate and passed to
     * mediaEditHelper when the window gains focus.
     */
    private int previewTop;
    private int previewLeft;
    private int previewRight;
    private int previewBottom;
    private String battleTitle;
    private TextView battleTitleView;
    /**
     * Sticker list kept across onPause, onStop and saved state; surfaceChanged puts it back into
     * editHandler and re-renders it.
     */
    private ArrayList<WrapBitmap> savedChartlets;
    private TextChartletPreView chartletPreview;
    private View fragmentBackground;
    private String shortVideoTag;
    private String shortListTag;
    /**
     * One generation listener, made by whichever of ensureGenListener or publishVideo's editType 2
     * branch runs first; removed in onDestroy.
     */
    private ShortVideoGenerateManager.OnGenFileListener genFileListener;
    private boolean musicSelected;
    Bitmap deleteIconBitmap;
    private ParticleRenderImpl particleRenderer;
    /**
     * Output path and cover of the generated file, filled by the ensureGenListener callback and
     * handed to the publish and body-dance fragments.
     */
    private VideoDataInfo videoDataInfo;
    /**
     * Gathered track from the intent; while it is non-null, each surfaceChanged downloads and
     * applies it, and GatherBgmSelectListener clears it after success.
     */
    GatherMusicBean gatherMusic;
    /**
     * Copy of finalScoreLayout's drawing cache; generateVideo uses it as an overlay when
     * fromSource is 16.
     */
    Bitmap drawingCacheBitmap;
    /**
     * 0 while playing, 1 after generateVideo paused (a rebuilt player pauses at once), 2 after a
     * user pause in togglePlay (a rebuilt player pauses after 600 ms).
     */
    public int playState;
    protected ImageView musicCircleView;
    public BaseMediaHelper.EditVideoInfo editVideoInfo;
    public SongSelectFra.MusicInfo musicInfo;
    public GLRenderer glRenderer;
    public MediaEditHelper mediaEditHelper;
    public Mp4InputProcessor mp4Processor;
    ImageView deleteButton;
    ViewGroup editFunctionLayout;
    public EditBaseFra currentFragment;
    public SongSelectFra songSelectFragment;
    public SongLocalMusicFra localMusicFragment;
    public SongSearchFra songSearchFragment;
    public BgmPresenter bgmPresenter;
    public VoicePresenter voicePresenter;
    public ChartletPresenter chartletPresenter;
    public String draftName;
    public String draftPath;
    public ShortVideoGenerateManager.GenerateTask generateTask;
    /**
     * Clip length from MediaInfoParser, also given to ParticleSystemManager; frameStepUs is the
     * step handed to every screenshot generation run.
     */
    public long durationMs;
    public long frameStepUs;
    /**
     * Defaults used until onCreate reads the size from editVideoInfo and then from the file
     * itself.
     */
    int videoWidth = 360;
    int videoHeight = 640;
    int videoRotation = 0;
    /**
     * Lives as long as the activity; each GLRenderer made in surfaceChanged draws into it.
     */
    private SurfaceWrapper surfaceWrapper = new SurfaceWrapper();
    /**
     * From param_from; startForResult always sends 16, which captures the score overlay and starts
     * generating on the first layout.
     */
    int fromSource = 0;
    /**
     * 1 and 3 open the publish fragment, 2 publishes once the file is generated; 3 also shows the
     * body-dance finish panel and keeps playback paused.
     */
    public int editType = 1;
    /**
     * Non-null only while the effect-release confirmation is showing, so a second compile tap does
     * not open another.
     */
    MyAlertDialog releaseDialog = null;
    /**
     * Copy of the music chosen during recording, restored by compileVideo's section callback.
     */
    private SongSelectFra.MusicInfo backupMusicInfo = null;
    private FinishActionReceiver finishReceiver = new FinishActionReceiver();
    public AddActRes addActRes = null;
    /**
     * Passed to the publish fragment as key_publish_permission.
     */
    public int publishPermission = -1;

    /**
     * Packs the launch arguments into the extras parseIntent reads back. musicInfo is dereferenced
     * to clear selectMusic, so it must not be null. Null shortVideoTag, gatherMusicBean or
     * addActRes are left out of the intent. Does nothing without a caller activity.
     */
    public static void start(String source, BaseActivity baseActivity, int fromSource, int editType, String battleTitle, BaseMediaHelper.EditVideoInfo editVideoInfo, String shortVideoTag, boolean isLocalVideo, SongSelectFra.MusicInfo musicInfo, GatherMusicBean gatherMusicBean, AddActRes addActRes) {
        if (baseActivity == null) {
            return;
        }
        Intent intent = new Intent(baseActivity, VideoEditActivity.class);
        intent.putExtra("param_source", source);
        intent.putExtra("param_from", fromSource);
        intent.putExtra("param_type", editType);
        intent.putExtra("param_local_video", isLocalVideo);
        intent.putExtra("param_battle", battleTitle);
        intent.putExtra("param_edit_video_info", editVideoInfo);
        musicInfo.selectMusic = false;
        intent.putExtra("param_music_info", musicInfo);
        if (shortVideoTag != null) {
            intent.putExtra("shortVideoTag", shortVideoTag);
        }
        if (gatherMusicBean != null) {
            intent.putExtra("gather_music", gatherMusicBean);
        }
        if (addActRes != null) {
            intent.putExtra("activity_bean", addActRes);
        }
        baseActivity.startActivity(intent);
    }

    /**
     * Like start, but always sends param_from 16 and request code 1, and adds the particle
     * resource, draft id and body-dance report JSON. It sends no local-video or gathered-music
     * extras, so parseIntent reads those as false and null.
     */
    public static void startForResult(String source, BaseActivity baseActivity, int editType, String battleTitle, BaseMediaHelper.EditVideoInfo editVideoInfo, String shortVideoTag, SongSelectFra.MusicInfo musicInfo, String bodyDanceReportJson, AddActRes addActRes, String particleResId, String draftId) {
        if (baseActivity == null) {
            return;
        }
        Intent intent = new Intent(baseActivity, VideoEditActivity.class);
        intent.putExtra("param_source", source);
        intent.putExtra("param_from", 16);
        intent.putExtra("param_type", editType);
        intent.putExtra("param_battle", battleTitle);
        intent.putExtra("param_edit_video_info", editVideoInfo);
        intent.putExtra("particle_resId", particleResId);
        intent.putExtra("draft_id", draftId);
        musicInfo.selectMusic = false;
        intent.putExtra("param_music_info", musicInfo);
        if (shortVideoTag != null) {
            intent.putExtra("shortVideoTag", shortVideoTag);
        }
        intent.putExtra("config_body_dance_report_json", bodyDanceReportJson);
        intent.putExtra("activity_bean", addActRes);
        baseActivity.startActivityForResult(intent, 1);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // parseIntent below runs after this and sets editType, battleTitle and activityBean again
        // from the intent, so only savedChartlets and playerPaused keep their saved values here.
        if (bundle != null) {
            this.savedChartlets = (ArrayList) bundle.getSerializable("charlet");
            this.playerPaused = bundle.getBoolean("isPause");
            this.editType = bundle.getInt("param_type");
            this.battleTitle = bundle.getString("param_battle");
            this.activityBean = (AddActRes) bundle.getParcelable("activity_bean");
        }
        new StringBuilder("onCreate mPlayerIsPause ").append(this.playerPaused);
        setContentView(R.layout.activity_video_edit);
        // Must run before anything reads editVideoInfo, musicInfo or fromSource.
        parseIntent();
        if (this.editVideoInfo != null) {
            this.videoWidth = this.editVideoInfo.width;
            this.videoHeight = this.editVideoInfo.height;
        }
        this.previewSurface = (SurfaceView) findViewById(R.id.surface_preview);
        this.fullScreenLayout = (FullScreenLayout) findViewById(R.id.layout_fullscreen);
        MediaInfoParser mediaInfoParser = new MediaInfoParser();
        // Failure to open the file, including a null editVideoInfo, is printed and not rethrown.
        try {
            mediaInfoParser.initDataSource(this.editVideoInfo.mVideoPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mediaInfoParser.hasVideo()) {
            // The file's own size and rotation replace the ones from editVideoInfo.
            int[] videoSize = mediaInfoParser.getVideoSize(mediaInfoParser.getVideoFormat());
            this.videoWidth = videoSize[0];
            this.videoHeight = videoSize[1];
            this.videoRotation = mediaInfoParser.getVideoRotation();
            this.durationMs = mediaInfoParser.getDurations();
            // duration in nanoseconds split into 16 screenshot steps
            this.frameStepUs = (this.durationMs * 1000) * 1000;
            // Because durationMs is a long, the product cannot overflow for real clips: 16000
            // gives 16,000,000,000, and dividing by 16 leaves 1,000,000,000 per step.
            this.frameStepUs /= 16;
            ParticleSystemManager.getInstance().setVideoDuration(this.durationMs);
        }
        // Landscape or square video keeps the screen width and scales its height by height/width:
        // 1280x720 on a 1080-wide screen gives 720/1280*1080 = 607 px, placed centred in the
        // content height.
        if (this.videoWidth >= this.videoHeight) {
            int screenWidth = (int) ((((float) this.videoHeight) / ((float) this.videoWidth)) * ((float) DimenUtils.getScreenWidth()));
            ViewGroup.LayoutParams layoutParams = this.previewSurface.getLayoutParams();
            layoutParams.height = screenWidth;
            this.previewSurface.setLayoutParams(layoutParams);
            this.previewLeft = 0;
            this.previewTop = (DimenUtils.getContentHeight() / 2) - (screenWidth / 2);
            this.previewRight = DimenUtils.getScreenWidth();
            this.previewBottom = this.previewTop + screenWidth;
            // The same bounds go to mediaEditHelper later, in onWindowFocusChanged.
            this.fullScreenLayout.setBounds(this.previewLeft, this.previewTop, this.previewRight, this.previewBottom);
        } else {
            // Portrait video fills the parent, centred. Its visible rect is read once
            // the window has focus.
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            this.previewSurface.setLayoutParams(layoutParams2);
        }
        // surfaceChanged builds the player, so nothing plays until the surface exists.
        this.previewSurface.getHolder().addCallback(this);
        this.chartletPreview = (TextChartletPreView) findViewById(R.id.v_preview);
        this.fragmentBackground = findViewById(R.id.v_fragment_bg);
        this.deleteButton = (ImageView) findViewById(R.id.btn_del);
        this.playButton = (ImageView) findViewById(R.id.img_play);
        this.playButton.setVisibility(View.GONE);
        this.allContainer = (ViewGroup) findViewById(R.id.layout_all_container);
        this.allContainer.setOnClickListener(this);
        this.editFunctionLayout = (ViewGroup) findViewById(R.id.layout_edit_function);
        this.funcContainer = (ViewGroup) findViewById(R.id.layout_func_container);
        this.backButton = (ImageView) findViewById(R.id.img_back);
        this.backButton.setOnClickListener(this);
        this.publishButton = (ImageView) findViewById(R.id.img_publish);
        this.publishButton.setOnClickListener(this);
        this.soundButton = (PressAlphaImageView) findViewById(R.id.btn_sound);
        this.soundButton.setOnClickListener(this);
        this.effectButton = (PressAlphaImageView) findViewById(R.id.btn_effect);
        this.effectButton.setOnClickListener(this);
        this.musicButton = (PressAlphaImageView) findViewById(R.id.btn_music);
        this.musicButton.setOnClickListener(this);
        this.textButton = (PressAlphaImageView) findViewById(R.id.btn_text);
        this.textButton.setOnClickListener(this);
        this.imageButton = (PressAlphaImageView) findViewById(R.id.btn_image);
        this.imageButton.setOnClickListener(this);
        this.songButtonLayout = (ViewGroup) findViewById(R.id.btn_song);
        this.songButtonLayout.setOnClickListener(this);
        this.compileButton = (ImageView) findViewById(R.id.iv_compile);
        this.compileButton.setOnClickListener(this);
        this.battleTitleView = (TextView) findViewById(R.id.edit_battle_title);
        // The battle title shows only when it is non-empty and editType is not 3.
        if (!(this.battleTitle == null || this.battleTitle.isEmpty() || this.editType == 3)) {
            this.battleTitleView.setVisibility(View.VISIBLE);
            this.battleTitleView.setText(this.battleTitle);
        }
        this.musicCoverView = (AsyncCircleImageView) findViewById(R.id.music_record_iv);
        this.musicCircleView = (ImageView) findViewById(R.id.music_circle);
        this.musicNameView = (TextView) findViewById(R.id.music_record_tv);
        this.finalScoreLayout = (LinearLayout) findViewById(R.id.ll_final_score);
        this.scoreView = (TextView) findViewById(R.id.tv_score);
        this.comboView = (TextView) findViewById(R.id.tv_combo);
        this.levelView = (ImageView) findViewById(R.id.iv_level);
        // Score, combo and level come from BodyDanceDataManager's download bean; any level other
        // than S, A or B shows the C badge.
        this.scoreView.setText(Integer.toString(BodyDanceDataManager.getInstance().getDownloadBean().finalScore));
        this.comboView.setText("X" + Integer.toString(BodyDanceDataManager.getInstance().getDownloadBean().combo));
        String level = BodyDanceDataManager.getInstance().getDownloadBean().level;
        if ("S".equals(level)) {
            this.levelView.setBackgroundResource(R.drawable.body_dance_issue_s);
        } else if ("A".equals(level)) {
            this.levelView.setBackgroundResource(R.drawable.body_dance_issue_a);
        } else if ("B".equals(level)) {
            this.levelView.setBackgroundResource(R.drawable.body_dance_issue_b);
        } else {
            this.levelView.setBackgroundResource(R.drawable.body_dance_issue_c);
        }
        // Recording-time music is copied into backupMusicInfo so compileVideo's callback can
        // restore it later.
        if (musicInfo == null || !musicInfo.selectInRecord) {
            showDefaultMusic();
        } else {
            this.backupMusicInfo = new SongSelectFra.MusicInfo();
            this.backupMusicInfo.copyAll(musicInfo);
            this.musicNameView.setText(musicInfo.getName());
            this.musicCoverView.loadImage(musicInfo.cover, R.drawable.live_shootvideo_recording_music_cover_default);
            this.musicCircleView.setVisibility(View.VISIBLE);
            startRotation(this.musicCoverView);
        }
        if (this.editType == 3) {
            showBodyDanceFinish();
        }
        // once the score layout is laid out, capture it as a bitmap and start generating the video
        this.finalScoreLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                // Capture only runs for fromSource 16 before coverCaptured is set. A null drawing
                // cache returns before the listener is removed, so a later layout pass tries
                // again.
                if (VideoEditActivity.this.fromSource == 16 && !VideoEditActivity.this.coverCaptured) {
                    VideoEditActivity.this.finalScoreLayout.setDrawingCacheEnabled(true);
                    Bitmap drawingCache = VideoEditActivity.this.finalScoreLayout.getDrawingCache();
                    if (drawingCache == null) {
                        return;
                    }
                    Bitmap createBitmap = Bitmap.createBitmap(drawingCache);
                    if (createBitmap == null) {
                        return;
                    }
                    VideoEditActivity.this.finalScoreLayout.destroyDrawingCache();
                    VideoEditActivity.this.finalScoreLayout.setDrawingCacheEnabled(false);
                    VideoEditActivity.this.drawingCacheBitmap = createBitmap;
                }
                // Generation starts only after the bitmap is stored, so generateVideo can add it;
                // ensureGenListener then records the output for the finish and publish panels.
                if (VideoEditActivity.this.fromSource == 16 && !VideoEditActivity.this.coverCaptured) {
                    VideoEditActivity.this.coverCaptured = true;
                    VideoEditActivity.this.generateVideo();
                    VideoEditActivity.this.ensureGenListener();
                }
                VideoEditActivity.this.finalScoreLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // Another screen can send action_finish to trigger publishVideo(1, true) through
        // FinishActionReceiver; the receiver is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_finish");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.finishReceiver, intentFilter);
        this.mediaEditHelper = new MediaEditHelper(BloodEyeApplication.getInstance());
        this.mediaEditHelper.setEditVideoInfo(this.editVideoInfo);
        // Body-dance (type 3) starts with the original sound muted; surfaceChanged sets it back to
        // 1.0 for that type.
        this.mediaEditHelper.setOriginalVolume(this.editType == 3 ? 0.0f : 1.0f);
        this.bgmPresenter = new BgmPresenter(this, this.mediaEditHelper);
        this.voicePresenter = new VoicePresenter(this, this.mediaEditHelper);
        this.chartletPresenter = new ChartletPresenter();
        // Routes onLoadStart, onLoadEnd and onBitmapLoaded to this activity.
        this.chartletPresenter.activityCallback = this;
        this.screenShotGenerator = new GenerateScreenShots(this.mediaEditHelper);
        // Fills mediaEditHelper's sound screenshot list; each finished thumbnail is preloaded and,
        // if the sound panel is open, shown at once.
        this.screenShotGenerator.generateScreenShotsPicture(this, -1.0f, 1, this.mediaEditHelper.getVideoPath(), 60, 80, this.mediaEditHelper.getSoundScreenShotList(), new GenerateScreenShots.GenerateScreenShotsProgressCallback() {
            @Override
            public final void onOneShortCutGen(String path) {
                Commons.preloadImage("file:/" + path, true, (Commons.preloadImageCallback) null);
                if (VideoEditActivity.this.currentFragment != null && (VideoEditActivity.this.currentFragment instanceof SoundEditFra)) {
                    ((SoundEditFra) VideoEditActivity.this.currentFragment).refreshScreenShots();
                }
            }

            @Override
            public final void generateShortCutOver(boolean success) {
            }
        }, 12, this.frameStepUs);
        ParticleStickerProcessor.getInstance();
        // The edit-opened report (action 7) is skipped for fromSource 16.
        if (this.fromSource != 16) {
            reportEdit(7);
        }
        if (this.mediaEditHelper != null) {
            // Clears leftover compile state; onDestroy does the same.
            this.mediaEditHelper.clearCompile();
        }
        StickerDownloadManager stickerManager = StickerDownloadManager.getInstance();
        // Queues a sticker request only when stickers are not ready, then resets the manager's
        // state for this screen.
        if (!stickerManager.stickerReady) {
            WaterMarkMessage message = new WaterMarkMessage(1, 1, new StickerPreloadCallback(stickerManager));
            HttpManager.getInstance().add(message);
        }
        StickerDownloadManager.getInstance().useOwnBitmaps = false;
        StickerDownloadManager.getInstance().resetState();
        StickerDownloadManager.getInstance().refreshStickers();
        StickerDownloadManager.getInstance().preloadCallback = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // Runs after onStart, so the saved editType and battleTitle replace the values parseIntent
        // took from the intent.
        super.onRestoreInstanceState(bundle);
        if (bundle != null) {
            this.savedChartlets = (ArrayList) bundle.getSerializable("charlet");
            this.playerPaused = bundle.getBoolean("isPause");
            this.editType = bundle.getInt("param_type");
            this.battleTitle = bundle.getString("param_battle");
            this.activityBean = (AddActRes) bundle.getParcelable("activity_bean");
        }
        new StringBuilder("onRestoreInstanceState mPlayerIsPause ").append(this.playerPaused);
    }

    @Override
    public void onResume() {
        super.onResume();
        new StringBuilder("onResume mPlayerIsPause ").append(this.playerPaused);
    }

    @Override
    protected boolean parseIntent() {
        // Missing extras leave fromSource 0, editType 1 and isLocalVideo false; missing object
        // extras become null.
        Intent intent = getIntent();
        if (intent != null) {
            this.sourceTag = intent.getStringExtra("param_source");
            this.fromSource = intent.getIntExtra("param_from", 0);
            this.editType = intent.getIntExtra("param_type", 1);
            this.isLocalVideo = intent.getBooleanExtra("param_local_video", false);
            this.battleTitle = intent.getStringExtra("param_battle");
            this.particleResId = intent.getStringExtra("particle_resId");
            this.draftId = intent.getStringExtra("draft_id");
            this.editVideoInfo = (BaseMediaHelper.EditVideoInfo) intent.getParcelableExtra("param_edit_video_info");
            this.musicInfo = (SongSelectFra.MusicInfo) intent.getParcelableExtra("param_music_info");
            this.shortVideoTag = intent.getStringExtra("shortVideoTag");
            this.shortListTag = intent.getStringExtra("shortListTag");
            this.gatherMusic = (GatherMusicBean) intent.getSerializableExtra("gather_music");
            this.bodyDanceReportJson = intent.getStringExtra("config_body_dance_report_json");
            this.activityBean = (AddActRes) intent.getParcelableExtra("activity_bean");
        }
        return super.parseIntent();
    }

    /**
     * Returns what the layout listener in onCreate captured, capturing it here if that has not
     * happened yet. If the drawing cache cannot be built, the result is null.
     */
    public final Bitmap getDrawingCacheBitmap() {
        if (this.drawingCacheBitmap == null) {
            this.finalScoreLayout.setDrawingCacheEnabled(true);
            Bitmap drawingCache = this.finalScoreLayout.getDrawingCache();
            if (drawingCache == null) {
                // Nothing is cached on failure, so the next call tries again.
                return null;
            }
            Bitmap createBitmap = Bitmap.createBitmap(drawingCache);
            if (createBitmap == null) {
                return null;
            }
            this.finalScoreLayout.destroyDrawingCache();
            this.finalScoreLayout.setDrawingCacheEnabled(false);
            this.drawingCacheBitmap = createBitmap;
        }
        return this.drawingCacheBitmap;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Landscape or square video uses the bounds computed in onCreate; portrait reads the
            // surface's visible rect now that it has been laid out.
            if (this.videoWidth >= this.videoHeight) {
                if (this.mediaEditHelper != null) {
                    this.mediaEditHelper.setPreVideoRect(new Rect(this.previewLeft, this.previewTop, this.previewRight, this.previewBottom));
                }
            } else {
                Rect rect = new Rect();
                if (this.previewSurface != null) {
                    this.previewSurface.getLocalVisibleRect(rect);
                }
                if (this.mediaEditHelper != null) {
                    this.mediaEditHelper.setPreVideoRect(rect);
                }
            }
        }
        if (hasFocus && !ServiceConfigManager.getInstance(this).getBooleanPref("video_poster_first_play", false) && this.currentFragment == null) {
            this.soundButton.getLocationOnScreen(new int[2]);
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                }
            }, 3000);
        }
    }

    /**
     * Runs on the presenter's task executor. Builds a WAV of the video's duration from the track,
     * points bgmBO.coverUrl at that WAV, then either opens it as the player's new audio or, when
     * editVideoInfo has no BGM path, adds a global BGM section and seeks to 0. Does nothing
     * without mp4Processor, a bgmBO or a non-empty coverUrl.
     */
    public final void applyBgm(final BgmBO bgmBO) {
        this.bgmPresenter.executeTask(new Runnable() {
            @Override
            public final void run() {
                if (VideoEditActivity.this.mp4Processor != null && bgmBO != null && !StringUtil.isEmpty(bgmBO.coverUrl)) {
                    // Encoder settings from remote config for the MediaRecHelper the splicer
                    // writes with.
                    KsyRecordClientConfig.Builder builder = new KsyRecordClientConfig.Builder();
                    builder.setMode(2);
                    builder.setVideoProfile(MediaRecHelper.getQuality(RemoteConfig.getShortRecLevel()));
                    builder.setVideoWidth(MediaRecHelper.getVidWidthConfig(RemoteConfig.getShortRecLevel()));
                    builder.setVideoHeigh(MediaRecHelper.getVidHeightConfig(RemoteConfig.getShortRecLevel()));
                    builder.setVideoBitRate(RemoteConfig.getShortExportBr());
                    builder.setVideoFrameRate(RemoteConfig.getShortRecVfr());
                    builder.setVideoKeyframeInterval(RemoteConfig.getShortRecVki());
                    builder.setAudioBitRate(RemoteConfig.getShortRecAbr());
                    builder.setMediaCodecEnabled(true);
                    builder.setRotateByCodec(false);
                    MediaRecHelper mediaRecHelper = new MediaRecHelper(BloodEyeApplication.getInstance());
                    mediaRecHelper.setRecordConfig(builder.build());
                    // Temporary file named from mediaEditHelper's file name plus _bgm_tmp in its
                    // bgm audio folder.
                    String bgmPath = VideoEditActivity.this.mediaEditHelper.genAudioPath("bgm", VideoEditActivity.this.mediaEditHelper.genFileName() + "_bgm_tmp", true);
                    AVSplicer splicer = new AVSplicer(BloodEyeApplication.getInstance(), 0, mediaRecHelper);
                    MediaInfoParser mediaInfoParser = new MediaInfoParser();
                    try {
                        mediaInfoParser.initDataSource(VideoEditActivity.this.mediaEditHelper.getVideoPath());
                        // getDurations() is multiplied by 1000 before splicing: 15000 passes
                        // 15,000,000.
                        splicer.genWavByVidDuration(mediaInfoParser.getDurations() * 1000, bgmBO.coverUrl, bgmPath);
                    } catch (IOException e) {
                        // If the edited file cannot be opened, the player's own parser supplies
                        // the duration.
                        splicer.genWavByVidDuration(VideoEditActivity.this.mp4Processor.getMediaInfoParser().getDurations() * 1000, bgmBO.coverUrl, bgmPath);
                    }
                    bgmBO.coverUrl = bgmPath;
                    // With a BGM path already on editVideoInfo the player only switches audio;
                    // otherwise a new section is created and playback restarts from 0 with an open
                    // end.
                    if (!TextUtils.isEmpty(VideoEditActivity.this.editVideoInfo.mBgmLocalPath)) {
                        VideoEditActivity.this.mp4Processor.openNewAudio(bgmPath);
                        return;
                    }
                    VideoEditActivity.this.bgmPresenter.createGlobalBgmSection(bgmBO);
                    VideoEditActivity.this.mp4Processor.seek(0, Integer.MAX_VALUE, true);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        String string;
        switch (view.getId()) {
            case R.id.btn_song:
                // Without a network the case falls through to the toast after the switch.
                if (!NetworkUtil.isNetworkAvailable(this)) {
                    string = getString(R.string.no_net_error);
                } else {
                    // The song panel is made once and reused; musicInfo.type is set to 2 before
                    // every show.
                    if (this.songSelectFragment == null) {
                        this.musicInfo.type = 2;
                        this.songSelectFragment = SongSelectFra.newInstance(this.musicInfo);
                    }
                    this.musicInfo.type = 2;
                    this.songSelectFragment.setMusicInfo(this.musicInfo);
                    this.currentFragment = this.songSelectFragment;
                    reportEdit(9);
                    showFragment();
                    return;
                }
                break;
            case R.id.btn_effect:
                reportEdit(8);
                if (this.specialEffectsFragment == null) {
                    this.specialEffectsFragment = SpecialEffectsFra.newInstance();
                }
                this.currentFragment = this.specialEffectsFragment;
                showFragment();
                return;
            // Tapping outside an open panel closes it; closeFragment then makes this container
            // unclickable again.
            case R.id.layout_all_container:
                closeFragment();
                return;
            case R.id.img_back:
                // Acts like the system back key: a dirty panel prepares, a clean one closes, and
                // with none open the screen leaves.
                onBackPressed();
                reportEdit(2);
                return;
            case R.id.img_publish:
                publishVideo(0, false);
                return;
            case R.id.img_play:
                togglePlay();
                return;
            case R.id.btn_text:
                // null opens the editor for new text; tapping an existing text passes that text
                // instead (see editHandler's click listener).
                showTextEditor((WrapText) null);
                return;
            case R.id.btn_image:
                if (this.chartletFragment == null) {
                    this.chartletFragment = ChartletFragment.newInstance();
                }
                this.currentFragment = this.chartletFragment;
                reportEdit(6);
                showFragment();
                return;
            case R.id.btn_music:
                if (this.soundEditFragment == null) {
                    this.soundEditFragment = SoundEditFra.newInstance();
                }
                this.currentFragment = this.soundEditFragment;
                reportEdit(4);
                showFragment();
                return;
            case R.id.btn_sound:
                // Made clickable again right away for landscape or square video, otherwise in
                // onActivityResult for request code 16.
                this.soundButton.setClickable(false);
                // Poster editing is offered only for portrait video.
                if (this.videoWidth >= this.videoHeight) {
                    this.soundButton.setClickable(true);
                    Toast.makeText(this, getResources().getString(R.string.Can_not_play), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    VideoPosterEditActivity.launch(this, this.editVideoInfo, this.previewSurface.getWidth(), this.previewSurface.getHeight());
                    reportEdit(11);
                    return;
                }
            case R.id.iv_compile:
                // Does nothing until the player exists. compileVideo resets the play mode to 1 and
                // releases particles, so in modes 2, 8 or 16, or with a live particle group, the
                // user must confirm first.
                if (this.mp4Processor != null && this.mp4Processor.mPlayerController != null) {
                    if (!(this.mp4Processor.mPlayerController.mVideoPlayMode == 2 || this.mp4Processor.mPlayerController.mVideoPlayMode == 8 || this.mp4Processor.mPlayerController.mVideoPlayMode == 16 || ParticleSystemManager.getInstance().getLastGroup() != null)) {
                        compileVideo();
                        return;
                    } else if (this.releaseDialog == null || !this.releaseDialog.isShowing()) {
                        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.short_effect_releaseeffect));
                        builder.setPositiveButton(getString(R.string.recoder_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                VideoEditActivity.this.compileVideo();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                VideoEditActivity.this.releaseDialog.dismiss();
                                VideoEditActivity.this.releaseDialog = null;
                            }
                        });
                        this.releaseDialog = builder.create();
                        this.releaseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public final void onDismiss(DialogInterface dialogInterface) {
                                VideoEditActivity.this.releaseDialog = null;
                            }
                        });
                        this.releaseDialog.show();
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
        // Reached only from the song button's no-network case.
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stops playback, reports action 10, drops particles and effect mode, and opens the compile
     * screen. Its callback, on a section change, restores recording-time music and regenerates
     * thumbnails for the new sections.
     */
    final void compileVideo() {
        this.mp4Processor.stop();
        reportEdit(10);
        releaseParticles();
        this.mp4Processor.mPlayerController.setVideoPlaMode(1);
        ShortVideoCompileActivity.launch(this.sourceTag, this, this.editVideoInfo, this.musicInfo != null && this.musicInfo.selectInRecord);
        ShortVideoCompileActivity.setSectionsCallback(new ShortVideoCompileActivity.MediaSectionsInfoCallBack() {
            @Override
            public final void onSectionsChanged(ArrayList<MediaSection> arrayList) {
                if (VideoEditActivity.this.musicInfo.selectInRecord) {
                    // The original recorded audio becomes the BGM path again, and the backed-up
                    // track is shown with -1 so volumes stay as they are.
                    VideoEditActivity.this.editVideoInfo.mBgmLocalPath = VideoEditActivity.this.editVideoInfo.mOriginalAudioPath;
                    VideoEditActivity.this.musicInfo.copyAll(VideoEditActivity.this.backupMusicInfo);
                    VideoEditActivity.this.applyMusic(VideoEditActivity.this.backupMusicInfo, -1.0f);
                }
                if (VideoEditActivity.this.screenShotGenerator != null) {
                    VideoEditActivity.this.editVideoInfo.mMediaSections = arrayList;
                    // The list is cleared first so thumbnails of the old sections do not remain.
                    VideoEditActivity.this.mediaEditHelper.getSoundScreenShotList().clear();
                    VideoEditActivity.this.screenShotGenerator.generateScreenShotsPicture(VideoEditActivity.this, -1.0f, 1, VideoEditActivity.this.editVideoInfo.mVideoPath, 60, 80, VideoEditActivity.this.mediaEditHelper.getSoundScreenShotList(), new GenerateScreenShots.GenerateScreenShotsProgressCallback() {
                        @Override
                        public final void onOneShortCutGen(String path) {
                            Commons.preloadImage("file:/" + path, true, (Commons.preloadImageCallback) null);
                            if (VideoEditActivity.this.currentFragment != null && (VideoEditActivity.this.currentFragment instanceof SoundEditFra)) {
                                ((SoundEditFra) VideoEditActivity.this.currentFragment).refreshScreenShots();
                            }
                        }

                        @Override
                        public final void generateShortCutOver(boolean success) {
                        }
                    }, 12, VideoEditActivity.this.frameStepUs);
                }
            }
        });
    }

    /**
     * Frees the shared particle system and the renderer's particle listener; used before compiling
     * and in onDestroy.
     */
    private void releaseParticles() {
        ParticleSystemManager.getInstance().release();
        if (this.glRenderer != null && this.glRenderer.getParticleRenderListener() != null) {
            this.glRenderer.getParticleRenderListener().release();
        }
    }

    /**
     * Sends one shorts_video_edit_new event for an edit action. source is 4 during a battle,
     * otherwise 1 for editType 1 and 0 for other types; bgmtypes is filled only for action 1.
     * musicInfo must be set.
     */
    private void reportEdit(int action) {
        int source;
        String imageIds = "0";
        // With no stickers kid stays 0; otherwise every index above 0 is joined with commas.
        if (!(this.editHandler == null || this.editHandler.bitmaps == null || this.editHandler.bitmaps.size() <= 0)) {
            imageIds = "";
            for (WrapBitmap next : this.editHandler.bitmaps) {
                if (next.getIndex() > 0) {
                    imageIds = imageIds + "," + next.getIndex();
                }
            }
            // Drops the leading comma: indexes 3 and 5 build ,3,5 and send 3,5; if no index is
            // above 0, an empty value is sent.
            if (imageIds.length() > 1) {
                imageIds = imageIds.substring(1, imageIds.length());
            }
        }
        // effect code: 3 for mode 2, 2 for mode 8, 1 for mode 16, otherwise 0
        int effect = 0;
        if (!(this.mp4Processor == null || this.mp4Processor.mPlayerController == null)) {
            switch (this.mp4Processor.mPlayerController.mVideoPlayMode) {
                case 2:
                    effect = 3;
                    break;
                case 8:
                    effect = 2;
                    break;
                case 16:
                    effect = 1;
                    break;
                default:
                    effect = 0;
                    break;
            }
        }
        int musicPercent = 100;
        // Only actions 1 and 2 send the music index: -2 sends local and 7 sends 7; other actions
        // send 0.
        String bgmIndex = (action == 1 || action == 2) ? this.musicInfo.index == -2 ? "local" : Integer.toString(this.musicInfo.index) : "0";
        if (!this.musicInfo.selectInRecord) {
            // mper stays 100 for recording-time music; otherwise a BGM volume of 0.5 sends 50.
            musicPercent = (int) (this.mediaEditHelper.getBgmVolume() * 100.0f);
        }
        if (RecordBattleManager.getInstance().battleId == null || RecordBattleManager.getInstance().battleId.isEmpty()) {
            source = this.editType == 1 ? 1 : 0;
        } else {
            source = 4;
        }
        int size = (this.editVideoInfo == null || this.editVideoInfo.mMediaSections == null) ? 0 : this.editVideoInfo.mMediaSections.size();
        new BaseTracerImpl("shorts_video_edit_new").put("action", action).put("issdk", 2).put("kid", imageIds).put("source", source).put("effect", effect).put("bgm", bgmIndex).put("mper", musicPercent).put("section", size).put("bgmtypes", action == 1 ? GatherMusicBean.typeFromName(this.musicInfo.getMusicType()) : 0).put("posterid", VideoPosterEditActivity.posterId).report();
    }

    @Override
    public void onBackPressed() {
        // Without an open panel the activity leaves and releases both particle singletons.
        if (isFinishing() || this.currentFragment == null) {
            super.onBackPressed();
            ParticleSystemManager.getInstance().release();
            ParticleStickerProcessor.getInstance().release();
            return;
        }
        // A dirty panel is asked to onPrepare instead of being closed.
        if (this.currentFragment.dirty) {
            this.currentFragment.onPrepare();
        } else {
            closeFragment();
        }
    }

    /**
     * For fromSource 16 only: cancels and removes the generation task while the body-dance finish
     * panel is current, no upload was requested, reportFlag is false and sEditing is false.
     */
    public final void resumeGenerate() {
        if (this.fromSource == 16 && this.generateTask != null && !sEditing && !this.generateTask.isUploadRequested() && this.currentFragment != null && this.currentFragment == this.bodyDanceFinishFragment && !this.generateTask.reportFlag) {
            this.generateTask.cancelUpload();
            ShortVideoGenerateManager.getInstance().removeTask(this.generateTask);
        }
    }

    public final void showFuncContainer() {
        this.allContainer.setVisibility(View.VISIBLE);
    }

    public final void hideFuncContainer() {
        this.allContainer.setVisibility(View.GONE);
    }

    /**
     * Returns the new paused state; without a player it returns the current flag unchanged.
     */
    public final boolean togglePlay() {
        if (this.mp4Processor != null) {
            if (this.mp4Processor.isPlaying()) {
                this.mp4Processor.pause();
                this.playerPaused = true;
                this.playState = 2;
            } else {
                this.mp4Processor.goOnPlay(true);
                this.playerPaused = false;
                this.playState = 0;
            }
        }
        return this.playerPaused;
    }

    /**
     * Resumes in the controller's mode: reverse replays the whole clip backwards, an effect mode
     * replays from its effect start to 1000 past it with the stored repeat count, and anything
     * else continues normal playback.
     */
    private void resumePlayback() {
        if (this.mp4Processor.mPlayerController.isReverse()) {
            this.mp4Processor.reversePlay(0, Integer.MAX_VALUE);
        } else if (this.mp4Processor.mPlayerController.isEffect()) {
            this.mp4Processor.effectsPlay(this.mp4Processor.mPlayerController.getEffectPlayStartTime(), this.mp4Processor.mPlayerController.getEffectPlayStartTime() + 1000, this.mp4Processor.mPlayerController.mVideoPlayMode, this.mp4Processor.mPlayerController.mRepeatCount);
        } else {
            this.mp4Processor.goOnPlay(true);
        }
    }

    /**
     * Prepares mediaEditHelper's overlays and timing, pauses the preview, then posts a new
     * GenerateTask for the edited video and audio. An unreadable file or a file without video
     * leaves generateTask unchanged; a failed createTask sets it to null. Both show
     * gen_file_error.
     */
    final void generateVideo() {
        if (this.fromSource == 16 && this.drawingCacheBitmap != null) {
            WrapBitmap wrapBitmap = new WrapBitmap(this.drawingCacheBitmap);
            int width = wrapBitmap.getBitmap().getWidth();
            int height = wrapBitmap.getBitmap().getHeight();
            // For fromSource 16 the score bitmap is placed 36 dp right and 18 dp down on a
            // full-screen preview rect, at its own size.
            this.mediaEditHelper.setPreVideoRect(new Rect(0, 0, DimenUtils.getScreenWidth(), DimenUtils.getContentHeight()));
            int dpToPx = DimenUtils.dpToPx(36.0f);
            int dpToPx2 = DimenUtils.dpToPx(18.0f);
            wrapBitmap.setLoc(new Rect(dpToPx, dpToPx2, dpToPx + width, dpToPx2 + height));
            this.mediaEditHelper.setChartetBitmap(wrapBitmap);
        }
        // Poster pieces taken in onActivityResult join editHandler's bitmaps here.
        if (this.backgroundBitmap != null) {
            this.editHandler.addBitmap(this.backgroundBitmap);
        }
        if (this.mainTitleText != null) {
            this.editHandler.addBitmap(this.mainTitleText);
        }
        if (this.subTitleText != null) {
            this.editHandler.addBitmap(this.subTitleText);
        }
        if (!(this.mediaEditHelper == null || this.mediaEditHelper.getChartletBitmap() == null || this.mediaEditHelper.getChartletBitmap().size() <= 0)) {
            new StringBuilder("   size:").append(this.mediaEditHelper.getChartletBitmap().size());
            ArrayList<WrapBitmap> chartletBitmap = this.mediaEditHelper.getChartletBitmap();
            int size = chartletBitmap.size();
            for (int i = 0; i < size; i++) {
                WrapBitmap wrapBitmap2 = chartletBitmap.get(i);
                // Only stickers with a bitmap and a non-zero last rotation are baked; setOldLoc
                // keeps the unrotated rect so refreshChartlets can put it back.
                if (wrapBitmap2.getLastRotate() != 0.0f && wrapBitmap2.getBitmap() != null) {
                    wrapBitmap2.setOldLoc(wrapBitmap2.getLoc());
                    Matrix matrix = new Matrix();
                    matrix.postRotate(wrapBitmap2.getLastRotate());
                    Bitmap createBitmap = Bitmap.createBitmap(wrapBitmap2.getBitmap(), 0, 0, wrapBitmap2.getBitmap().getWidth(), wrapBitmap2.getBitmap().getHeight(), matrix, true);
                    if (createBitmap != wrapBitmap2.getBitmap()) {
                        // keep the rotated bitmap centred on the old location
                        int left = wrapBitmap2.getLoc().left - ((createBitmap.getWidth() - wrapBitmap2.getBitmap().getWidth()) / 2);
                        int width2 = createBitmap.getWidth() + left;
                        int top = wrapBitmap2.getLoc().top - ((createBitmap.getHeight() - wrapBitmap2.getBitmap().getHeight()) / 2);
                        wrapBitmap2.getLoc().set(left, top, width2, createBitmap.getHeight() + top);
                        // The unrotated bitmap is recycled; refreshChartlets rebuilds from
                        // bitmapCopies rather than from it.
                        wrapBitmap2.getBitmap().recycle();
                        wrapBitmap2.setBitmap(createBitmap);
                        new StringBuilder("  onPublish  CreateNewBitmap    lastRotate:").append(wrapBitmap2.getLastRotate());
                    }
                }
            }
        }
        // editType 3 keeps its body-dance panel open.
        if (this.editType != 3) {
            closeFragment();
        }
        // Seek, cut time and cover flag are reset for this run, and the cover animation list
        // starts empty after the old screenshot folder is deleted.
        this.mediaEditHelper.setSeekTime(0);
        this.mediaEditHelper.setCutTime(0.3f);
        MediaInfoParser mediaInfoParser = new MediaInfoParser();
        try {
            mediaInfoParser.initDataSource(this.mediaEditHelper.getVideoPath());
        } catch (Exception e) {
            Toast.makeText(this, R.string.gen_file_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }
        // The player's parser gives the duration when the player exists, otherwise the one just
        // opened.
        if (this.mp4Processor != null) {
            this.mediaEditHelper.setDurationMs(this.mp4Processor.getMediaInfoParser().getDurations());
        } else {
            this.mediaEditHelper.setDurationMs(mediaInfoParser.getDurations());
        }
        this.mediaEditHelper.setNeedCreateCover(true);
        this.screenShotGenerator.deleteDir(3);
        this.mediaEditHelper.setCoverAnimationPaths(new ArrayList());
        if (this.mp4Processor != null) {
            this.mp4Processor.pause();
        }
        // playState 1 makes a rebuilt player pause at once in surfaceChanged.
        this.playerPaused = true;
        this.playState = 1;
        if (mediaInfoParser.hasVideo()) {
            int[] videoSize = mediaInfoParser.getVideoSize(mediaInfoParser.getVideoFormat());
            int width = videoSize[0];
            int height = videoSize[1];
            int rotation = mediaInfoParser.getVideoRotation();
            ShortVideoGenerateManager.getInstance();
            // Size and rotation come from the file itself, not from the preview fields.
            this.generateTask = ShortVideoGenerateManager.createTask(getApplicationContext(), this.editType, width, height, rotation, this.mediaEditHelper.getVideoPath(), this.mediaEditHelper.getAudioPath(), this.mediaEditHelper, false, this.sourceTag, this.fromSource, false);
            if (this.generateTask != null) {
                // The id is the current millis, an underscore and the task's hashCode;
                // publishVideo sends it to the publish page as ID.
                String taskId = System.currentTimeMillis() + "_" + this.generateTask.hashCode();
                String.format("onPublishClicked: taskid = %s getVideoPath = %s", new Object[]{taskId, this.mediaEditHelper.getVideoPath()});
                this.generateTask.taskId = taskId;
                ShortVideoGenerateManager.getInstance().postTask(this.generateTask);
                return;
            }
            Toast.makeText(this, R.string.gen_file_error, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, R.string.gen_file_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Needs the player. Outside fromSource 16 it generates first; for 16 the layout listener in
     * onCreate already did. editType 2 waits for the file behind a loading indicator, then posts
     * the VidInfo and finishes; editType 1 and 3 fill the publish fragment's arguments and show it
     * while generation continues. from is 0 from the publish button and 1 from
     * FinishActionReceiver.
     */
    public final void publishVideo(int from, boolean readDraft) {
        if (this.mp4Processor != null) {
            if (this.fromSource != 16) {
                generateVideo();
            }
            // With no task nothing more happens.
            if (this.generateTask != null) {
                if (this.editType == 2) {
                    showLoading();
                    // The listener is made only once; later calls just show loading again.
                    if (this.genFileListener == null) {
                        this.genFileListener = new ShortVideoGenerateManager.OnGenFileListener() {
                            @Override
                            public final void onFileGenerated(ShortVideoGenerateManager.GenerateTask generateTask) {
                                // Files from other tasks in the shared manager are ignored.
                                if (VideoEditActivity.this.generateTask == generateTask) {
                                    VideoEditActivity.this.hideLoading();
                                    VidInfo createVidInfo = generateTask.createVidInfo();
                                    if (createVidInfo != null) {
                                        EventBus.getDefault().post(createVidInfo);
                                        EventBus.getDefault().post(new ShortVidFra.FinishSelfEvent(true));
                                        VideoEditActivity.this.finishActWithAnim();
                                        VideoEditActivity.this.mediaEditHelper.setOutputPath(generateTask.client.getMediaRecHelper().getOutputPath());
                                    }
                                }
                            }

                            @Override
                            public final void onFileGenerateFailed(ShortVideoGenerateManager.GenerateTask generateTask, int err, String msg) {
                                VideoEditActivity.this.hideLoading();
                                VideoEditActivity.this.showToast(R.string.short_video_progress_failed);
                            }
                        };
                        ShortVideoGenerateManager.getInstance().addOnGenFileListener(this.genFileListener);
                        return;
                    }
                    return;
                } else if (this.editType == 1 || this.editType == 3) {
                    if (this.publishFragment == null) {
                        this.publishFragment = PublishShortVideoFragment.newInstance();
                    }
                    if (this.fromSource != 16) {
                        ensureGenListener();
                    }
                    reportEdit(1);
                    // A poster video gets #PrankVideo added once: tag #dance becomes
                    // #dance#PrankVideo, and shortListTag gains that whole new tag.
                    if (this.backgroundBitmap != null && (this.shortVideoTag == null || !this.shortVideoTag.contains("#PrankVideo"))) {
                        this.shortVideoTag = TextUtils.isEmpty(this.shortVideoTag) ? "#PrankVideo" : this.shortVideoTag + "#PrankVideo";
                        if (!TextUtils.isEmpty(this.shortListTag)) {
                            this.shortListTag += this.shortVideoTag;
                        }
                    }
                    // from == 1 comes from FinishActionReceiver.
                    if (from == 1) {
                        this.publishFragment.getArguments().putInt("source_from", 4099);
                    }
                    this.publishFragment.getArguments().putString("param_source", this.sourceTag);
                    // taskId was set by generateVideo when the task was posted.
                    this.publishFragment.getArguments().putString("ID", this.generateTask.taskId);
                    this.publishFragment.getArguments().putInt("from", from);
                    this.publishFragment.getArguments().putBoolean("param_read_draft", readDraft);
                    this.publishFragment.getArguments().putInt("key_publish_permission", this.publishPermission);
                    this.publishFragment.getArguments().putBoolean("key_from_library", this.isLocalVideo);
                    if (this.shortVideoTag != null) {
                        this.publishFragment.getArguments().putString("shortVideoTag", this.shortVideoTag);
                    }
                    if (this.shortListTag != null) {
                        this.publishFragment.getArguments().putString("shortListTag", this.shortListTag);
                    }
                    // videoDataInfo may still be null before generation ends; ensureGenListener's
                    // callback sets it on the fragment later.
                    if (this.fromSource == 16) {
                        this.publishFragment.getArguments().putParcelable("VideoDataInfo", this.videoDataInfo);
                    }
                    this.publishFragment.getArguments().putString("draft_id", this.draftId);
                    if (this.activityBean != null) {
                        this.publishFragment.getArguments().putParcelable("activity_bean", this.activityBean);
                    }
                    this.publishFragment.getArguments().putString("particle_resId", this.particleResId);
                    this.currentFragment = this.publishFragment;
                    this.battleTitleView.setVisibility(View.GONE);
                    showFragment();
                }
            }
        }
    }

    /**
     * Registers, once, a listener that acts only on this activity's task: it stores the output
     * path and size in mediaEditHelper, asks the media scanner to index editVideoInfo.mOutputPath,
     * and passes a new VideoDataInfo to any publish or body-dance fragment. An output that cannot
     * be parsed shows gen_file_error.
     */
    final void ensureGenListener() {
        if (this.genFileListener == null) {
            this.genFileListener = new ShortVideoGenerateManager.OnGenFileListener() {
                @Override
                public final void onFileGenerateFailed(ShortVideoGenerateManager.GenerateTask generateTask, int err, String msg) {
                }

                @Override
                public final void onFileGenerated(ShortVideoGenerateManager.GenerateTask generateTask) {
                    if (VideoEditActivity.this.generateTask == generateTask) {
                        VideoEditActivity.this.mediaEditHelper.setOutputPath(generateTask.client.getMediaRecHelper().getOutputPath());
                        String outputPath = generateTask.client.getMediaRecHelper().getOutputPath();
                        String.format("onSuccess: path =%s", new Object[]{outputPath});
                        if (outputPath != null && !outputPath.isEmpty()) {
                            try {
                                MediaInfoParser mediaInfoParser = new MediaInfoParser();
                                mediaInfoParser.initDataSource(generateTask.client.getMediaRecHelper().getOutputPath());
                                String.format("onSuccess: hasVideo?", new Object[0]);
                                if (mediaInfoParser.hasVideo()) {
                                    int[] videoSize = mediaInfoParser.getVideoSize(mediaInfoParser.getVideoFormat());
                                    VideoEditActivity.this.mediaEditHelper.setWidth(videoSize[0]);
                                    VideoEditActivity.this.mediaEditHelper.setHeight(videoSize[1]);
                                    String.format("onSuccess: width %d  ,heigh %d", new Object[]{Integer.valueOf(videoSize[0]), Integer.valueOf(videoSize[1])});
                                }
                                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                                intent.setData(Uri.parse("file://" + VideoEditActivity.this.editVideoInfo.mOutputPath));
                                VideoEditActivity.this.sendBroadcast(intent);
                                // Built from editVideoInfo's output and cover paths; fragments
                                // made later receive it through their arguments in publishVideo or
                                // showBodyDanceFinish.
                                VideoEditActivity.this.videoDataInfo = new VideoDataInfo();
                                VideoEditActivity.this.videoDataInfo.shareUrl = VideoEditActivity.this.editVideoInfo.mOutputPath;
                                VideoEditActivity.this.videoDataInfo.coverPath = VideoEditActivity.this.editVideoInfo.mCoverPath;
                                if (VideoEditActivity.this.publishFragment != null) {
                                    VideoEditActivity.this.publishFragment.videoDataInfo = VideoEditActivity.this.videoDataInfo;
                                }
                                if (VideoEditActivity.this.bodyDanceFinishFragment != null) {
                                    VideoEditActivity.this.bodyDanceFinishFragment.videoInfo = VideoEditActivity.this.videoDataInfo;
                                }
                            } catch (Exception e) {
                                Toast.makeText(VideoEditActivity.this, VideoEditActivity.this.getString(R.string.gen_file_error), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            ShortVideoGenerateManager.getInstance().addOnGenFileListener(this.genFileListener);
        }
    }

    /**
     * Made once with this activity as its text listener; wrapText is null for new text or the text
     * being edited, and is passed as the data argument.
     */
    private void showTextEditor(WrapText wrapText) {
        if (this.textChartletFragment == null) {
            this.textChartletFragment = TextCharletFragment.newInstance();
            this.textChartletFragment.textUpdateListener = this;
        }
        this.textChartletFragment.getArguments().putParcelable("data", wrapText);
        this.currentFragment = this.textChartletFragment;
        reportEdit(5);
        showFragment();
    }

    /**
     * Lets panels open another panel in the same container.
     */
    public final void switchFragment(EditBaseFra editBaseFra) {
        this.currentFragment = editBaseFra;
        showFragment();
    }

    /**
     * Needs currentFragment to be set. Panels with enabled set fill the container and hide
     * allContainer; others wrap their height and make allContainer tap-to-close. The commit is
     * wrapped because it can throw once state has been saved.
     */
    public final void showFragment() {
        if (!isFinishing()) {
            ViewGroup.LayoutParams layoutParams = this.funcContainer.getLayoutParams();
            if (layoutParams != null) {
                if (this.currentFragment.enabled) {
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    hideFuncContainer();
                } else {
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    this.allContainer.setClickable(true);
                }
                this.funcContainer.setLayoutParams(layoutParams);
            }
            try {
                getSupportFragmentManager().beginTransaction().replace(R.id.layout_func_container, this.currentFragment).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For fromSource 16 the panel gets the edit info, particle id, draft id and the current
     * videoDataInfo, which may still be null before generation ends.
     */
    public final void showBodyDanceFinish() {
        if (this.bodyDanceFinishFragment == null) {
            this.bodyDanceFinishFragment = BodyDanceFinishFra.newInstance();
        }
        if (this.fromSource == 16) {
            this.bodyDanceFinishFragment.getArguments().putParcelable("VideoDataInfo", this.videoDataInfo);
            this.bodyDanceFinishFragment.getArguments().putParcelable("EditVideoInfo", this.editVideoInfo);
            this.bodyDanceFinishFragment.getArguments().putString("particle_resId", this.particleResId);
            this.bodyDanceFinishFragment.getArguments().putString("draft_id", this.draftId);
        }
        this.currentFragment = this.bodyDanceFinishFragment;
        showFragment();
    }

    /**
     * Reopens the existing publishFragment, which must not be null, refreshing draft, permission,
     * activity and particle arguments.
     */
    public final void showPublishFragment(boolean coverSelected) {
        this.currentFragment = this.publishFragment;
        this.publishFragment.coverSelected = coverSelected;
        this.publishFragment.getArguments().putString("draft_id", this.draftId);
        this.publishFragment.getArguments().putInt("key_publish_permission", this.publishPermission);
        if (this.activityBean != null) {
            this.publishFragment.getArguments().putParcelable("activity_bean", this.activityBean);
        }
        this.publishFragment.getArguments().putString("particle_resId", this.particleResId);
        showFragment();
    }

    /**
     * Reopens publishFragment with an account to apply; the soft-input mode resizes the window and
     * starts with the keyboard hidden until the fragment shows it.
     */
    public final void showPublishWithAccount(AccountInfo accountInfo) {
        this.currentFragment = this.publishFragment;
        // Applied before the publish panel shows its keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.publishFragment.pendingAccount = accountInfo;
        this.publishFragment.showKeyboardDelayed();
        showFragment();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The delete button bounds become known once layout has run; onMove refreshes them later.
        updateDeleteArea();
    }

    /**
     * Rebuilds playback for the new surface. A new GLRenderer sized to the video renders with
     * particles into surfaceWrapper and reports each frame time back here. The first call also
     * creates editHandler and its touch listeners; each call restores saved stickers, re-applies a
     * pause, and for gathered music downloads and applies it.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (this.mp4Processor != null) {
            // The old controller is parked first so its play mode and reverse and effect windows
            // are copied onto the new processor below.
            this.mediaEditHelper.setMediaPlayerController(this.mp4Processor.mPlayerController);
            this.mp4Processor.stop();
        }
        if (this.glRenderer != null) {
            this.glRenderer.stop();
        }
        this.surfaceWrapper.surfaceReady(surfaceHolder.getSurface(), width, height);
        this.mp4Processor = new Mp4InputProcessor();
        this.mp4Processor.setMediaEditHelper(this.mediaEditHelper);
        this.mp4Processor.setDataSource(this.mediaEditHelper.getVideoPath(), this.mediaEditHelper.getAudioPath());
        this.mp4Processor.setPlayMode(2);
        this.mp4Processor.setLoop(true);
        this.mp4Processor.mPlayerController.setVideoPlaMode(this.mediaEditHelper.getMediaPlayerController().mVideoPlayMode);
        this.mp4Processor.mPlayerController.setReversePlayTime(this.mediaEditHelper.getMediaPlayerController().getReversePlayStartTime(), this.mediaEditHelper.getMediaPlayerController().getReversePlayEndTime());
        this.mp4Processor.mPlayerController.setEffectPlayTime(this.mediaEditHelper.getMediaPlayerController().getEffectPlayStartTime(), this.mediaEditHelper.getMediaPlayerController().getEffectPlayEndTime());
        this.glRenderer = new GLRenderer(this.videoWidth, this.videoHeight, this.videoRotation);
        this.glRenderer.addFrameListener(this.surfaceWrapper);
        this.glRenderer.setFrameTimestampCallback(this);
        if (this.particleRenderer == null) {
            this.particleRenderer = new ParticleRenderImpl("tag_play");
        }
        this.glRenderer.setParticleRenderListener(this.particleRenderer);
        this.glRenderer.start();
        // Disabled until the first progress callback shows frames are flowing.
        this.soundButton.setEnabled(false);
        this.mp4Processor.setSurfaceProcessor(this.glRenderer);
        this.mp4Processor.setInfoListener(new Processor.InfoListener() {
            @Override
            public final void onProcessorError(int what, String arg) {
            }

            @Override
            public final void onProcessorDestroyed() {
            }

            @Override
            public final void onProgress(long current, long total) {
                if (!VideoEditActivity.this.soundButton.isEnabled()) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            VideoEditActivity.this.soundButton.setEnabled(true);
                        }
                    });
                }
                // The open panel gets every progress tick.
                if (VideoEditActivity.this.currentFragment != null) {
                    VideoEditActivity.this.currentFragment.onProgress(current, total);
                }
            }

            @Override
            public final void onProcessorQosStats(Processor.QosStats qosStats) {
            }

            @Override
            public final void onProcessorReady() {
            }
        });
        this.mp4Processor.start();
        if (this.playerPaused) {
            switch (this.playState) {
                case 1:
                    this.mp4Processor.pause();
                    break;
                case 2:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            VideoEditActivity.this.mp4Processor.pause();
                        }
                    }, 600);
                    break;
                default:
                    break;
            }
        }
        if (this.editHandler == null) {
            this.editHandler = new VideoEditHandler(this.chartletPreview, this.chartletPreview);
            this.editHandler.clickListener = new VideoEditHandler.OnBitmapClickListener() {
                @Override
                public final void onClick(WrapBitmap wrapBitmap) {
                    // Tapping a text takes it out of both lists and reopens it in the text editor,
                    // and onTextUpdated adds it back. The copy goes first because its index is
                    // looked up in bitmaps, which removeBitmap then changes.
                    if (wrapBitmap != null && (wrapBitmap instanceof WrapText)) {
                        VideoEditActivity.this.editHandler.bitmapCopies.remove(VideoEditActivity.this.editHandler.bitmaps.indexOf(wrapBitmap));
                        VideoEditActivity.this.editHandler.removeBitmap(wrapBitmap, false, false);
                        VideoEditActivity.this.showTextEditor((WrapText) wrapBitmap);
                    }
                }
            };
            this.editHandler.longClickListener = new VideoEditHandler.OnBitmapLongClickListener() {
                @Override
                public final void onLongClick() {
                    VideoEditActivity.this.showDeleteButton();
                }
            };
            this.editHandler.moveListener = new VideoEditHandler.OnBitmapMoveListener() {
                @Override
                public final void onTransformEnd() {
                }

                @Override
                public final void onMoveStart() {
                }

                @Override
                public final void onMove(MotionEvent motionEvent) {
                    VideoEditActivity.this.updateDeleteArea();
                    // A drag over the delete area, or anywhere below its bottom, shows the active
                    // delete icon, decoded once and cached in deleteIconBitmap.
                    if ((VideoEditActivity.this.deleteArea != null && VideoEditActivity.this.deleteArea.contains((int) motionEvent.getX(), (int) motionEvent.getY())) || (VideoEditActivity.this.deleteArea != null && ((int) motionEvent.getY()) >= VideoEditActivity.this.deleteArea.bottom)) {
                        if (VideoEditActivity.this.deleteIconBitmap == null) {
                            Bitmap decodeResource = BitmapFactory.decodeResource(VideoEditActivity.this.getResources(), R.drawable.live_shootvideo_edit_deleteon_ico);
                            Matrix matrix = new Matrix();
                            matrix.setScale(1.0f, 1.0f);
                            VideoEditActivity.this.deleteIconBitmap = Bitmap.createBitmap(decodeResource, 0, 0, decodeResource.getWidth(), decodeResource.getHeight(), matrix, true);
                        }
                        VideoEditActivity.this.deleteButton.setImageBitmap(VideoEditActivity.this.deleteIconBitmap);
                    } else {
                        VideoEditActivity.this.deleteButton.setImageResource(R.drawable.live_shootvideo_edit_delete_ico);
                    }
                    VideoEditActivity.this.showDeleteButton();
                }

                @Override
                public final void onMoveEnd(WrapBitmap wrapBitmap, MotionEvent motionEvent) {
                    VideoEditActivity activity = VideoEditActivity.this;
                    if (activity.editFunctionLayout != null) {
                        activity.editFunctionLayout.setVisibility(View.VISIBLE);
                    }
                    if (activity.deleteButton != null) {
                        activity.deleteButton.setVisibility(View.INVISIBLE);
                    }
                    new StringBuilder("x ").append(motionEvent.getX()).append("  y ").append(motionEvent.getY());
                    // The same test as in onMove decides whether the dropped bitmap is deleted.
                    if ((VideoEditActivity.this.deleteArea != null && VideoEditActivity.this.deleteArea.contains((int) motionEvent.getX(), (int) motionEvent.getY())) || (VideoEditActivity.this.deleteArea != null && ((int) motionEvent.getY()) >= VideoEditActivity.this.deleteArea.bottom)) {
                        Rect rect = VideoEditActivity.this.deleteArea;
                        if (VideoEditActivity.this.editHandler != null) {
                            VideoEditActivity.this.editHandler.removeBitmap(wrapBitmap, true, true);
                        }
                    }
                }
            };
        }
        this.editHandler.setEditHelper(this.mediaEditHelper);
        // Stickers kept from onPause, onStop or saved state replace the handler's list.
        if (this.savedChartlets != null) {
            this.editHandler.bitmaps = this.savedChartlets;
            this.editHandler.renderAll();
        }
        // Body-dance stays paused with the original sound at full volume.
        if (this.editType == 3) {
            this.mp4Processor.pause();
            this.playerPaused = true;
            this.mediaEditHelper.setOriginalVolume(1.0f);
        }
        // Repeats on every surface rebuild until GatherBgmSelectListener clears gatherMusic;
        // without bgmPresenter a presenter with a fresh MediaEditHelper is used.
        if (this.gatherMusic != null) {
            showLoading();
            BgmPresenter presenter = this.bgmPresenter;
            if (presenter == null) {
                presenter = new BgmPresenter(this, new MediaEditHelper(BloodEyeApplication.getInstance()));
            }
            BgmBO bgmBO = this.gatherMusic.toBgmBO();
            presenter.download(bgmBO, new GatherBgmDownloadListener(this, bgmBO, presenter));
        }
        new StringBuilder("surfaceChanged   width: ").append(width).append("   height: ").append(height);
    }

    /**
     * Keeps the controller in mediaEditHelper for the next surfaceChanged, then stops player,
     * renderer and the wrapper's surface. Expects surfaceChanged to have built mp4Processor and
     * glRenderer.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        this.mediaEditHelper.setMediaPlayerController(this.mp4Processor.mPlayerController);
        this.mp4Processor.stop();
        this.glRenderer.stop();
        this.surfaceWrapper.surfaceDestroyed(surfaceHolder.getSurface());
    }

    /**
     * Left and top move inward by the padding while right and bottom move outward: left 100 and
     * right 200 with padding 10 give 110 to 210.
     */
    final void updateDeleteArea() {
        this.deleteArea = new Rect(this.deleteButton.getLeft() + this.deleteButton.getPaddingLeft(), this.deleteButton.getTop() + this.deleteButton.getPaddingTop(), this.deleteButton.getRight() + this.deleteButton.getPaddingRight(), this.deleteButton.getBottom() + this.deleteButton.getPaddingBottom());
    }

    /**
     * Swaps the edit buttons for the delete target during a drag; onMoveEnd swaps them back.
     */
    public final void showDeleteButton() {
        this.editFunctionLayout.setVisibility(View.INVISIBLE);
        this.deleteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Clears these references so these panels are built again when next opened; the song, effects,
     * body-dance, local music and search panels are kept.
     */
    private void clearFragments() {
        this.currentFragment = null;
        this.soundEditFragment = null;
        this.voiceChangeFragment = null;
        this.chartletFragment = null;
        this.textChartletFragment = null;
        this.publishFragment = null;
    }

    public final void closeFragment() {
        // The battle title hidden by publishVideo returns when the publish panel closes.
        if (this.currentFragment instanceof PublishShortVideoFragment && this.battleTitle != null && !this.battleTitle.isEmpty() && this.editType != 3) {
            this.battleTitleView.setVisibility(View.VISIBLE);
        }
        if (!(isFinishing() || this.currentFragment == null)) {
            getSupportFragmentManager().beginTransaction().remove(this.currentFragment).commit();
            clearFragments();
        }
        showFuncContainer();
        this.allContainer.setClickable(false);
        // playState 0 clears any pending pause so the next surface rebuild keeps playing.
        if (this.mp4Processor != null && !this.mp4Processor.isPlaying() && this.editType != 3) {
            resumePlayback();
            this.playerPaused = false;
            this.playState = 0;
        }
    }

    @Override
    public final void onLoadStart() {
        // Chartlet loading shares the activity's loading indicator.
        showLoading();
    }

    @Override
    public final void onLoadEnd() {
        hideLoading();
    }

    @Override
    public final void onBitmapLoaded(final WrapBitmap wrapBitmap) {
        // Loaded stickers are dropped if the handler does not exist yet.
        if (this.editHandler != null) {
            this.editHandler.addBitmap(wrapBitmap);
        }
    }

    /**
     * Releases screenshots, compile state, the chartlet list, the generation listener, particles
     * and the dialog. VideoPosterDataManager is reset and the finish receiver unregistered.
     */
    @Override
    public void onDestroy() {
        if (this.screenShotGenerator != null) {
            this.screenShotGenerator.release();
        }
        if (this.mediaEditHelper != null) {
            this.mediaEditHelper.clearCompile();
        }
        hideLoading();
        if (this.chartletPresenter != null) {
            ChartletPresenter presenter = this.chartletPresenter;
            if (presenter.chartletList != null) {
                presenter.chartletList.clear();
                presenter.chartletList = null;
            }
        }
        ShortVideoGenerateManager.getInstance().removeOnGenFileListener(this.genFileListener);
        if (this.bgmPresenter != null) {
            this.bgmPresenter.mediaEditHelper = null;
        }
        releaseParticles();
        this.particleRenderer = null;
        if (this.releaseDialog != null) {
            this.releaseDialog.dismiss();
            this.releaseDialog = null;
        }
        VideoPosterDataManager.getInstance().reset();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.finishReceiver);
        super.onDestroy();
    }

    @Override
    public final void onTextUpdated(final WrapText wrapText, int updateType) {
        // Ignores updates after destruction, while finishing, or with empty text.
        if (!isDestroyed() && !isFinishing() && wrapText != null && !TextUtils.isEmpty(wrapText.getText())) {
            switch (updateType) {
                // Types 0 and 1 put an edited text back at its existing place and redraw it if it
                // is marked updated.
                case 0:
                case 1:
                    if (this.editHandler != null) {
                        this.editHandler.addBitmap(wrapText);
                    }
                    if (wrapText.isUpdate()) {
                        wrapText.updateBitmap(wrapText.getBitmap());
                        this.chartletPreview.invalidate();
                        return;
                    }
                    return;
                case 2:
                    if (this.editHandler != null) {
                        // centre the new text over the preview surface
                        int width = (this.previewSurface.getWidth() / 2) - (wrapText.getBitmap().getWidth() / 2);
                        int width2 = width + this.previewSurface.getLeft();
                        int height = (this.previewSurface.getHeight() / 2) - (wrapText.getBitmap().getHeight() / 2);
                        int height2 = height + this.previewSurface.getTop();
                        wrapText.setLoc(new Rect(width2, height2, wrapText.getBitmap().getWidth() + width2, wrapText.getBitmap().getHeight() + height2));
                        this.editHandler.addBitmap(wrapText);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        new StringBuilder("onStart mPlayerIsPause ").append(this.playerPaused);
        // Resumes only if not paused and the player exists; otherwise surfaceChanged starts it.
        if (!this.playerPaused && this.mp4Processor != null) {
            resumePlayback();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.editHandler != null) {
            // The list is kept so surfaceChanged can reinstate it. playerPaused is not set here,
            // so onStart resumes playback afterwards.
            this.savedChartlets = this.editHandler.bitmaps;
        }
        if (this.mp4Processor != null && this.mp4Processor.isPlaying()) {
            this.mp4Processor.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        new StringBuilder("onStop mPlayerIsPause ").append(this.playerPaused);
        // Repeats onPause's saving and pausing.
        if (this.editHandler != null) {
            this.savedChartlets = this.editHandler.bitmaps;
        }
        if (this.mp4Processor != null && this.mp4Processor.isPlaying()) {
            this.mp4Processor.pause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the stickers, pause flag, edit type and battle title read back in onCreate and
        // onRestoreInstanceState; the entry named by getSaveFragmentTagName is removed so panels
        // are not restored from the bundle.
        if (bundle != null) {
            if (this.editHandler != null) {
                bundle.putSerializable("charlet", this.editHandler.bitmaps);
            }
            new StringBuilder("onSaveInstanceState mPlayerIsPause ").append(this.playerPaused);
            bundle.putBoolean("isPause", this.playerPaused);
            bundle.putInt("param_type", this.editType);
            bundle.putString("param_battle", this.battleTitle);
            String saveFragmentTagName = getSaveFragmentTagName();
            if (!TextUtils.isEmpty(saveFragmentTagName)) {
                bundle.remove(saveFragmentTagName);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 16 re-enables the sound button. Old poster pieces are removed from preview and
        // handler, fresh copies are taken from VideoPosterDataManager, and each is rescaled from
        // poster space to the preview.
        if (requestCode == 16) {
            this.soundButton.setClickable(true);
            if (this.backgroundBitmap != null) {
                this.chartletPreview.removeBitmapByName("background_bitmap");
                this.editHandler.removeBitmapByName("background_bitmap", false, true);
                this.backgroundBitmap = null;
            }
            if (this.mainTitleText != null) {
                this.chartletPreview.removeBitmapByName("main_title");
                this.editHandler.removeBitmapByName("main_title", false, true);
                this.mainTitleText = null;
            }
            if (this.subTitleText != null) {
                this.chartletPreview.removeBitmapByName("sub_title");
                this.editHandler.removeBitmapByName("sub_title", false, true);
                this.subTitleText = null;
            }
            if (VideoPosterDataManager.getInstance().bitmap != null) {
                this.backgroundBitmap = VideoPosterDataManager.getInstance().bitmap.copy();
            }
            if (VideoPosterDataManager.getInstance().topText != null) {
                this.mainTitleText = VideoPosterDataManager.getInstance().topText.copy();
            }
            if (VideoPosterDataManager.getInstance().bottomText != null) {
                this.subTitleText = VideoPosterDataManager.getInstance().bottomText.copy();
            }
            if (!(VideoPosterDataManager.getInstance().posterConfig == null || this.chartletPreview == null)) {
                float posterWidth = VideoPosterDataManager.getInstance().scaleX;
                float posterHeight = VideoPosterDataManager.getInstance().scaleY;
                // scale is preview width over poster width, e.g. 1080 / 540 = 2; the background
                // also multiplies in its own scale.
                float scale = ((float) this.previewSurface.getWidth()) / posterWidth;
                if (this.backgroundBitmap != null) {
                    rescaleBitmap(this.backgroundBitmap, posterWidth, posterHeight, this.backgroundBitmap.getScale() * scale);
                }
                if (this.mainTitleText != null) {
                    rescaleBitmap(this.mainTitleText, posterWidth, posterHeight, scale);
                }
                if (this.subTitleText != null) {
                    rescaleBitmap(this.subTitleText, posterWidth, posterHeight, scale);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Skips recycled or empty bitmaps. The bitmap is resized by scale and its scale reset to 1. Its
     * centre is then mapped from the posterWidth by posterHeight space to the preview: centre x 270
     * with posterWidth 540 and a 1080 preview becomes 540.
     */
    private void rescaleBitmap(WrapBitmap wrapBitmap, float posterWidth, float posterHeight, float scale) {
        Bitmap bitmap = wrapBitmap.getBitmap();
        if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            wrapBitmap.setBitmap(Bitmap.createScaledBitmap(bitmap, (int) (((float) bitmap.getWidth()) * scale), (int) (((float) bitmap.getHeight()) * scale), false));
            wrapBitmap.setScale(1.0f);
            wrapBitmap.reSetLastScale(1.0f);
            float centerX = (float) ((int) ((((float) wrapBitmap.getLoc().centerX()) * ((float) this.previewSurface.getWidth()) * 1.0f) / posterWidth));
            float centerY = (float) ((int) ((((float) wrapBitmap.getLoc().centerY()) * ((float) this.previewSurface.getHeight()) * 1.0f) / posterHeight));
            float width = (float) wrapBitmap.getBitmap().getWidth();
            float height = (float) wrapBitmap.getBitmap().getHeight();
            int left = (int) (centerX - (width / 2.0f));
            int top = (int) (centerY - (height / 2.0f));
            wrapBitmap.setLoc(new Rect(left, top, (int) (((float) left) + width), (int) (((float) top) + height)));
            this.chartletPreview.onBitmapAdded(wrapBitmap);
        }
    }

    public final void setBackgroundColor(int color) {
        this.fragmentBackground.setBackgroundColor(color);
    }

    /**
     * A negative volume leaves volumes unchanged. Otherwise volume goes to the original track when
     * music came from recording, or to the BGM otherwise.
     */
    public final void applyMusic(SongSelectFra.MusicInfo info, float volume) {
        // Recording-time or chosen music shows the record cover with its ring; otherwise the
        // default icon without the ring.
        if (info.selectInRecord || info.selectMusic) {
            this.musicCoverView.loadImage(info.cover, R.drawable.live_shootvideo_recording_music_cover_default);
            this.musicCircleView.setVisibility(View.VISIBLE);
        } else {
            this.musicCoverView.loadImage(info.cover, R.drawable.shorts_recording_music_default_ico);
            this.musicCircleView.setVisibility(View.GONE);
        }
        this.musicNameView.setText(info.getName());
        startRotation(this.musicCoverView);
        this.musicSelected = info.selectMusic;
        if (volume >= 0.0f) {
            // The volume target follows the activity's musicInfo, not the info argument.
            if (this.musicInfo.selectInRecord) {
                this.mediaEditHelper.setOriginalVolume(volume);
            } else {
                this.mediaEditHelper.setBgmVolume(volume);
            }
        }
    }

    public final void showDefaultMusic() {
        // Needs musicInfo to be set; shows its cover and name with the default icon and no ring.
        this.musicCoverView.loadImage(this.musicInfo.cover, R.drawable.shorts_recording_music_default_ico);
        startRotation(this.musicCoverView);
        this.musicCircleView.setVisibility(View.GONE);
        this.musicNameView.setText(this.musicInfo.getName());
    }

    private static void startRotation(ImageView imageView) {
        // Spins the view about its centre once every 2000 ms without end; each music change calls
        // it again, replacing the running animation.
        RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        rotateAnimation.setInterpolator(linearInterpolator);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        imageView.startAnimation(rotateAnimation);
    }

    /**
     * songSelectFragment must already exist, as created by the song button in onClick.
     */
    public final void showSongSelect(boolean needsVolumeSync) {
        this.musicInfo.type = 2;
        this.songSelectFragment.setMusicInfo(this.musicInfo);
        this.songSelectFragment.needsVolumeSync = needsVolumeSync;
        this.currentFragment = this.songSelectFragment;
        reportEdit(9);
        showFragment();
    }

    public final void setPreviewVisibility(int visibility) {
        this.previewSurface.setVisibility(visibility);
    }

    /**
     * Rebuilds each sticker from its original in bitmapCopies at the same index, scaled by its
     * last scale, puts back any rect saved by generateVideo, and removes poster pieces. Runs only
     * when both lists are non-empty, and relies on them being aligned.
     */
    public final void refreshChartlets() {
        if (this.editHandler != null && this.editHandler.bitmapCopies.size() > 0 && this.editHandler.bitmaps.size() > 0) {
            ArrayList<WrapBitmap> arrayList = this.editHandler.bitmaps;
            int size = arrayList.size();
            for (int i = 0; i < size; i++) {
                WrapBitmap wrapBitmap = arrayList.get(i);
                WrapBitmap wrapBitmap2 = this.editHandler.bitmapCopies.get(i);
                wrapBitmap.getBitmap().recycle();
                Matrix matrix = new Matrix();
                matrix.postScale(wrapBitmap.getLastScale(), wrapBitmap.getLastScale());
                Bitmap createBitmap = Bitmap.createBitmap(wrapBitmap2.getBitmap(), 0, 0, wrapBitmap2.getBitmap().getWidth(), wrapBitmap2.getBitmap().getHeight(), matrix, true);
                // createBitmap can return the source itself when nothing changes, so a copy is
                // used instead to keep the original unshared.
                if (createBitmap != wrapBitmap2.getBitmap()) {
                    wrapBitmap.setBitmap(createBitmap);
                } else {
                    wrapBitmap.setBitmap(wrapBitmap2.copyBitmap());
                }
                if (wrapBitmap.getOldLoc() != null) {
                    wrapBitmap.getLoc().set(wrapBitmap.getOldLoc());
                }
                // Removing a poster piece shifts later items left, so size and i step back to
                // revisit the same index.
                if ("background_bitmap".equals(wrapBitmap.getName()) || "main_title".equals(wrapBitmap.getName()) || "sub_title".equals(wrapBitmap.getName())) {
                    this.editHandler.removeBitmapByName(wrapBitmap.getName(), false, false);
                    size--;
                    i--;
                }
            }
            this.chartletPreview.invalidate();
        }
    }

    @Override
    public void onFrameDispatch(long timestamp, long duration) {
        // The frame time divided by 1000 drives particles, e.g. 2,000,000 becomes 2000.
        long particleTime = timestamp / 1000;
        // Particles update only while this activity is on top; when the publish panel is current
        // and visible, the effects panel is skipped too.
        if (this.mp4Processor != null && this.mp4Processor.mPlayerController != null && BloodEyeApplication.getInstance().getTopActivity() == this) {
            if (this.currentFragment != this.publishFragment || this.publishFragment == null || !this.publishFragment.getUserVisibleHint()) {
                if (this.mp4Processor.mPlayerController.isReverse()) {
                    ParticleSystemManager.getInstance().sendUpdate(particleTime, true);
                } else {
                    ParticleSystemManager.getInstance().sendUpdate(particleTime, false);
                }
            } else {
                return;
            }
        }
        if (this.specialEffectsFragment != null && this.currentFragment == this.specialEffectsFragment && this.specialEffectsFragment.getUserVisibleHint()) {
            this.specialEffectsFragment.updateProgress(timestamp, duration);
        }
    }

    @Override
    public final SongSelectFra.MusicInfo getMusicInfo() {
        return this.musicInfo;
    }

    public final void incrementPublishCount() {
        this.publishCount++;
    }

    /**
     * Called by GatherBgmDownloadListener once the file is ready; the selection result goes to
     * GatherBgmSelectListener.
     */
    final void selectGatheredBgm(BgmPresenter presenter, BgmBO bgmBO) {
        presenter.selectBgm(bgmBO, new GatherBgmSelectListener(this, bgmBO));
    }

    /**
     * On action_finish, publishes as from 1 with the draft read, unless the publish panel is
     * already current.
     */
    final class FinishActionReceiver extends BroadcastReceiver {
        private FinishActionReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("action_finish") && VideoEditActivity.this.currentFragment != VideoEditActivity.this.publishFragment) {
                VideoEditActivity.this.publishVideo(1, true);
            }
        }
    }
}
