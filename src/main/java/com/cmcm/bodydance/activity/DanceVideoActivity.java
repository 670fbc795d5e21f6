/*
 * Shows a looping preview of a recorded dance video, with the final score, combo and level drawn
 * over it and a share button. onCreate reads the intent extras and probes the file for its real
 * size, rotation and duration. It then sizes the SurfaceView: portrait videos fill the screen, and
 * wider videos are fitted to the screen width and centred vertically. Each surfaceChanged call
 * builds a fresh pipeline in which Mp4InputProcessor feeds a GLRenderer that draws into a
 * long-lived SurfaceWrapper, and surfaceDestroyed tears it down. Before an old processor is
 * stopped, its player controller is parked in MediaEditHelper so the next processor can copy its
 * play mode. onStart and onStop resume and pause playback, and the score bar is captured as a
 * bitmap to serve as the share cover.
 */
package com.cmcm.bodydance.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.bodydance.BodyDanceDataManager;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.fragment.BodydanceShareFragment;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shortvideo.view.FullScreenLayout;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.model.processor.GLRenderer;
import com.ralviria.recordlib.service.model.processor.Mp4InputProcessor;
import com.ralviria.recordlib.service.model.processor.SurfaceWrapper;
import com.ralviria.recordlib.service.util.BaseMediaHelper;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.ralviria.recordlib.service.util.MediaInfoParser;
import com.torrovex.tasksystem.TaskBaseActivity;

/**
 * 预览视频的界面。
 */
public class DanceVideoActivity extends TaskBaseActivity implements SurfaceHolder.Callback,
        View.OnClickListener {

    private int paramType;
    private BodydanceShareFragment.ReportPublishBean reportPublishBean;

    /**
     * 是否被暂停了
     */
    public boolean paused;

    /**
     * Duration reported by MediaInfoParser; it is set only when the file has a video track and
     * otherwise stays 0.
     */
    public long duration;

    /**
     * Comes from the intent extras; onCreate dereferences it straight after parseIntent, so
     * start() must be given a non-null info.
     */
    private BaseMediaHelper.EditVideoInfo editVideoInfo;

    /**
     * Holds the edit state shared by every processor built in surfaceChanged, including the player
     * controller carried from one processor to the next.
     */
    private MediaEditHelper mediaEditHelper;

    /**
     * Packs every argument under the extra keys that parseIntent reads back, so the two must keep
     * the same keys.
     */
    public static void start(BaseActivity activity, int paramType, BaseMediaHelper.EditVideoInfo info, String taskId,
            BodydanceShareFragment.ReportPublishBean reportPublishBean, String draftId) {
        Intent in = new Intent(activity, DanceVideoActivity.class);
        in.putExtra(EXTRA_EDIT_VIDEO_INFO, info);
        in.putExtra(EXTRA_GEN_TASK_ID, taskId);
        in.putExtra(EXTRA_TYPE, paramType);
        in.putExtra(EXTRA_REPORT_PUBLISH_BEAN, reportPublishBean);
        in.putExtra(EXTRA_DRAFT_ID, draftId);
        activity.startActivity(in);
    }

    /**
     * Created and started in surfaceChanged and set to null in surfaceDestroyed, so it is non-null
     * only while a surface exists.
     */
    private GLRenderer renderer;

    /**
     * Same lifetime as renderer; onStart and onStop skip playback control while it is null.
     */
    private Mp4InputProcessor inputProcessor;

    private FullScreenLayout fullScreenLayout;

    private SurfaceView previewView;

    private ImageView backButton;

    /**
     * Screen bounds of a letterboxed preview; they are computed only for videos that are not
     * portrait and stay 0 otherwise.
     */
    private int previewTop;
    private int previewLeft;
    private int previewRight;
    private int previewBottom;

    /**
     * Snapshot of the score bar; it stays null until the layout listener manages a capture, and
     * the share button then uses it as the cover.
     */
    Bitmap scoreBitmap;
    LinearLayout scoreLayout;
    private TextView scoreText;
    private TextView comboText;
    private ImageView levelIcon;
    private TextView shareButton;
    private BodydanceShareFragment shareFragment;

    private String genTaskId;
    private String draftId;
    private static final String EXTRA_EDIT_VIDEO_INFO = "param_edit_video_info";
    private static final String EXTRA_GEN_TASK_ID = "param_gen_task_id";
    private static final String EXTRA_DRAFT_ID = "draft_id";

    private static final String EXTRA_REPORT_PUBLISH_BEAN = "report_publish_bean";
    private static final String EXTRA_TYPE = "param_type";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dance_video);
        // parseIntent must run first because the next lines read width and height from
        // editVideoInfo.
        parseIntent();
        videoWidth = editVideoInfo.width;
        videoHeight = editVideoInfo.height;

        previewView = (SurfaceView) findViewById(R.id.surface_preview);
        fullScreenLayout = (FullScreenLayout) findViewById(R.id.layout_fullscreen);

        // If initDataSource throws, the stack trace is printed and hasVideo is still asked, so the
        // sizes from editVideoInfo stay in place unless the parser reports a video track.
        MediaInfoParser parser = new MediaInfoParser();
        try {
            parser.initDataSource(editVideoInfo.mVideoPath);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (parser.hasVideo()) {
            int[] size = parser.getVideoSize(parser.getVideoFormat());
            videoWidth = size[0];
            videoHeight = size[1];
            videoRotation = parser.getVideoRotation();
            duration = parser.getDurations();
        }

        // Orientation is judged from the raw width and height, without applying videoRotation.
        if (videoWidth < videoHeight) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            previewView.setLayoutParams(params);
        } else {
            // The float division keeps the aspect ratio. For example, a 1280x720 video on a 1080
            // px wide screen gives 720/1280*1080 = 607 px; with a content height of 1920,
            // previewTop = 960 - 303 = 657 and previewBottom = 1264.
            int height = (int) (((float) videoHeight / videoWidth) * DimenUtils.getScreenWidth());
            ViewGroup.LayoutParams params = previewView.getLayoutParams();
            params.height = height;
            previewView.setLayoutParams(params);

            previewLeft = 0;
            previewTop = DimenUtils.getContentHeight() / 2 - height / 2;
            previewRight = DimenUtils.getScreenWidth();
            previewBottom = previewTop + height;
            // Tells FullScreenLayout where the visible video sits inside it; only this letterboxed
            // case does so.
            fullScreenLayout.setBounds(previewLeft, previewTop, previewRight, previewBottom);
        }
        // Playback does not start here; the pipeline is built once the surface reports its size in
        // surfaceChanged.
        previewView.getHolder().addCallback(this);

        backButton = (ImageView) findViewById(R.id.img_back);
        backButton.setOnClickListener(this);
        shareButton = (TextView) findViewById(R.id.tv_share_post);
        scoreLayout = (LinearLayout) findViewById(R.id.ll_final_score);
        scoreText = (TextView) findViewById(R.id.tv_score);
        comboText = (TextView) findViewById(R.id.tv_combo);
        levelIcon = (ImageView) findViewById(R.id.iv_level);
        // Score, combo and level all come from the data manager's download bean. In the chain
        // below, any level other than S, A or B, null included, shows the C icon.
        scoreText.setText(Integer.toString(BodyDanceDataManager.getInstance().getDownloadBean().finalScore));
        comboText.setText("X" + Integer.toString(BodyDanceDataManager.getInstance().getDownloadBean().combo));
        String level = BodyDanceDataManager.getInstance().getDownloadBean().level;
        if ("S".equals(level)) {
            levelIcon.setBackgroundResource(R.drawable.body_dance_issue_s);
        } else if ("A".equals(level)) {
            levelIcon.setBackgroundResource(R.drawable.body_dance_issue_a);
        } else if ("B".equals(level)) {
            levelIcon.setBackgroundResource(R.drawable.body_dance_issue_b);
        } else {
            levelIcon.setBackgroundResource(R.drawable.body_dance_issue_c);
        }

        shareButton.setOnClickListener(this);
        // 把分数栏截成图片，分享时用作封面
        scoreLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The global layout listener fires on every layout pass, so this null check keeps
                // only the first successful capture. If the drawing cache is still null, the
                // method returns and the next pass tries again.
                if (scoreBitmap == null) {
                    scoreLayout.setDrawingCacheEnabled(true);
                    Bitmap cache = scoreLayout.getDrawingCache();
                    if (cache == null) {
                        return;
                    }
                    // Copies the cached bitmap so the drawing cache can be destroyed and turned
                    // off without losing the cover.
                    Bitmap dst = Bitmap.createBitmap(cache);
                    scoreLayout.destroyDrawingCache();
                    scoreLayout.setDrawingCacheEnabled(false);
                    scoreBitmap = dst;
                }
            }
        });

        // 音视频混合编辑时的属性
        mediaEditHelper = new MediaEditHelper(BloodEyeApplication.getInstance());
        mediaEditHelper.setEditVideoInfo(editVideoInfo);
        // Keeps the recorded audio at full volume for the mixed preview.
        mediaEditHelper.setOriginalVolume(1);
    }

    @Override
    public boolean parseIntent() {
        // A missing intent leaves every field at its default; getIntExtra falls back to 3 when the
        // type extra is absent.
        Intent intent = getIntent();
        if (intent != null) {
            editVideoInfo = intent.getParcelableExtra(EXTRA_EDIT_VIDEO_INFO);
            genTaskId = intent.getStringExtra(EXTRA_GEN_TASK_ID);
            draftId = intent.getStringExtra(EXTRA_DRAFT_ID);
            paramType = intent.getIntExtra(EXTRA_TYPE, 3);
            reportPublishBean = intent.getParcelableExtra(EXTRA_REPORT_PUBLISH_BEAN);
        }

        return super.parseIntent();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (videoWidth < videoHeight) {
                Rect rect = new Rect();
                if (previewView != null) {
                    previewView.getLocalVisibleRect(rect);
                }
                if (mediaEditHelper != null) {
                    mediaEditHelper.setPreVideoRect(rect);
                }
            } else {
                if (mediaEditHelper != null) {
                    mediaEditHelper.setPreVideoRect(new Rect(previewLeft, previewTop, previewRight, previewBottom));
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                onBackPressed();
                break;
            case R.id.tv_share_post:
                // The share fragment is created once with draftId and reused on later taps; the
                // cover is attached only once the score bar has been captured.
                if (shareFragment == null) {
                    shareFragment = BodydanceShareFragment.newInstance(draftId);
                    shareFragment.useBodyDanceType();
                    shareFragment.shareMode = 1;
                }
                if (scoreBitmap != null) {
                    shareFragment.coverBitmap = scoreBitmap;
                }
                shareFragment.showShare(getSupportFragmentManager(), "ShareDialog", editVideoInfo, genTaskId, reportPublishBean);
                break;
            default:
                break;
        }
    }

    /**
     * Left empty on purpose, because the pipeline needs the width and height that only
     * surfaceChanged provides.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    /**
     * Fallback dimensions set at construction; onCreate overwrites them from editVideoInfo and
     * then from the parser.
     */
    int videoWidth = 360;
    int videoHeight = 640;
    int videoRotation = 0;

    /**
     * A single wrapper for the whole activity; every renderer built in surfaceChanged sends its
     * frames to it.
     */
    private SurfaceWrapper surfaceWrapper = new SurfaceWrapper();

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The wrapper gets the new surface and size before any renderer is attached to it.
        surfaceWrapper.surfaceReady(holder.getSurface(), width, height);
        if (inputProcessor != null) {
            mediaEditHelper.setMediaPlayerController(inputProcessor.mPlayerController);
            inputProcessor.stop();
            renderer.stop();
        }
        inputProcessor = new Mp4InputProcessor();
        inputProcessor.setMediaEditHelper(mediaEditHelper);
        inputProcessor.setDataSource(mediaEditHelper.getVideoPath(), mediaEditHelper.getAudioPath());
        inputProcessor.setPlayMode(2);
        // Looping makes the preview restart at the end instead of stopping.
        inputProcessor.setLoop(true);
        inputProcessor.mPlayerController.setVideoPlaMode(mediaEditHelper.getMediaPlayerController().mVideoPlayMode);
        // The renderer is built with the probed size and rotation, and it is started before the
        // input processor is given it as the surface target.
        renderer = new GLRenderer(videoWidth, videoHeight, videoRotation);
        renderer.addFrameListener(surfaceWrapper);
        renderer.start();
        inputProcessor.setSurfaceProcessor(renderer);
        // Every processor callback is left empty, so errors and progress are ignored here.
        inputProcessor.setInfoListener(new Processor.InfoListener() {
            @Override
            public void onProcessorQosStats(Processor.QosStats stats) {

            }

            @Override
            public void onProcessorReady() {

            }

            @Override
            public void onProcessorError(int what, String msg) {

            }

            @Override
            public void onProcessorDestroyed() {

            }

            @Override
            public void onProgress(long position, long percent) {

            }
        });
        inputProcessor.start();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("surfaceChanged").append("   ")
                .append("width: ").append(width).append("   ")
                .append("height: ").append(height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mediaEditHelper.setMediaPlayerController(inputProcessor.mPlayerController);
        inputProcessor.stop();
        renderer.stop();
        inputProcessor = null;
        renderer = null;
        surfaceWrapper.surfaceDestroyed(holder.getSurface());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Playback resumes only while a processor exists. A reverse clip replays from 0 to
        // Integer.MAX_VALUE. An effect clip replays a 1000 ms window from its effect start time,
        // using the controller's play mode and repeat count. Anything else continues through
        // goOnPlay(true).
        if (!paused) {
            if (inputProcessor != null) {
                // 在停止时播放的是反向char，恢复播放时也必须是反向char
                if (inputProcessor.mPlayerController.isReverse()) {
                    inputProcessor.reversePlay(0, Integer.MAX_VALUE);
                } else if (inputProcessor.mPlayerController.isEffect()) {
                    inputProcessor.effectsPlay(inputProcessor.mPlayerController.getEffectPlayStartTime(),
                            inputProcessor.mPlayerController.getEffectPlayStartTime() + 1000L,
                            inputProcessor.mPlayerController.mVideoPlayMode,
                            inputProcessor.mPlayerController.mRepeatCount);
                } else {
                    inputProcessor.goOnPlay(true);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pauses only a processor that is actually playing; the processor itself is kept for
        // onStart.
        if (inputProcessor != null) {
            if (inputProcessor.isPlaying()) {
                inputProcessor.pause();
            }
        }
    }
}
