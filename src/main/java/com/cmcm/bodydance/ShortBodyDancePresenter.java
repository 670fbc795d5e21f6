/*
 * Runs a body-dance session. Camera frames arrive in getPreviewFrameData and are pose-estimated on
 * a process thread in parseBodys. The resulting keypoints either unlock the start pose in stage 1,
 * or steer particles and feed the STBodyProcessor in stage 2. A ProgressTask calls calculateBodys
 * on each tick, which pushes the play clock to the processor and advances the beans on the guide
 * clock. The processor calls back into onRenderBean, onMatchSuccess, onScoreTitle, onComboChanged
 * and onResult2 to add, fade and score beans. A work thread pauses or resumes the music and
 * switches bean colors.
 */
package com.cmcm.bodydance;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.show.pages.photo.camera.face.Accelerometer;
import com.cmcm.bodydance.animation.AnimConfigUtils;
import com.cmcm.bodydance.msg.bean.BodyDanceDownLoadBean;
import com.cmcm.bodydance.msg.bean.BodyDanceParamBean;
import com.cmcm.bodydance.msg.bean.BodyRenderBean;
import com.cmcm.bodydance.presernter.BodyDanceSoundEffectPresenter;
import com.cmcm.bodydance.utils.BodyUtils;
import com.cmcm.bodydance.utils.ColorUtils;
import com.cmcm.bodydance.utils.STHumanAction;
import com.cmcm.bodydance.utils.STUtils;
import com.cmcm.bodydance.utils.model.STMobileBodyInfo;
import com.cmcm.bodydance.utils.model.STPoint;
import com.cmcm.milliondance.activity.MillionDanceFinAct;
import com.cmcm.milliondance.msg.MillionDanceSubLifeMsg;
import com.cmcm.milliondance.msg.MillionOutHallMsg;
import com.cmcm.milliondance.msg.MillionSuccessOutHallMsg;
import com.cmcm.particle.render.BaseBodyParticleRender;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.example.vision.Algo;
import com.example.vision.Config;
import com.example.vision.bean.Human;
import com.example.vision.env.FileUtil;
import com.ralviria.recordlib.service.core.KsyRecordClient;
import com.ralviria.recordlib.service.exception.KsyRecordException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the media, processor, sound-effect and camera callbacks itself, so one instance is
 * the hub that the timer, process, work and main threads all call into. Several of the fields they
 * share are volatile or concurrent.
 */
public class ShortBodyDancePresenter implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, STBodyProcessor.BodyProcessorCallback, BodyDanceSoundEffectPresenter.IBodyDancePlayer, KsyRecordClient.PreviewFrameCallback {
    private static final String TAG = "ShortBodyDancePresenter";
    public Context context;
    public KsyRecordClient recordClient;
    public volatile boolean musicFinished;
    public Timer progressTimer;
    /**
     * Falling body beans keyed by bean id. The same map is handed to the renderer as beanMap,
     * calculateBodys removes expired entries from it, and the work handler reads it.
     */
    ConcurrentHashMap<Integer, BodyRenderBean> bodies = new ConcurrentHashMap<>();
    /**
     * Latest camera frame in NV21 layout. It is allocated on the first frame and also serves as
     * the lock for copies into and out of it.
     */
    private byte[] previewFrame;
    /**
     * Copy of previewFrame that the pose model reads, so the camera callback can keep overwriting
     * previewFrame in the meantime.
     */
    private byte[] processFrame;
    private int previewWidth;
    private int previewHeight;
    private Map<String, Bitmap> bitmaps = new HashMap<>();
    /**
     * Single reusable bean showing the latest score title; onScoreTitle swaps its bitmap rather
     * than creating new beans.
     */
    BodyRenderBean perfectBean;
    public BodyRenderBean comboBean;
    public List<BodyRenderBean> decorBeans;
    /**
     * When true, parseBodys drops each frame and parks the particles.
     */
    public boolean skipProcessing = false;
    private BodyDanceModel model;
    private int cameraAngle = 0;
    private String danceId;
    private int spareFlagInt = 0;
    public int screenWidth;
    public int screenHeight;
    private SoundPool soundPool;
    /**
     * While true, stage 1 skips the start-pose check.
     */
    public boolean angleLocked;
    private BodyUtils.BodyAngle initialAngle;
    public BodyViewCallback viewCallback;
    /**
     * Together with recordStarted, decides whether stage 2 steers the particles.
     */
    public boolean bodyTracking;
    public MediaPlayer musicPlayer = new MediaPlayer();
    private float spriteHeight = 0.0F;
    /**
     * Stage 1 waits for the player to match the start pose and stage 2 tracks the body; parseBodys
     * does nothing for any other value.
     */
    public int stage = 1;
    public int offsetY;
    public BodyRenderImpl renderer;
    private HandlerThread processThread;
    private Handler processHandler;
    public BaseBodyParticleRender particleRender;
    /**
     * Wall-clock time of the previous ProgressTask tick, used as the base for each clock
     * increment.
     */
    public long lastTickTime;
    /**
     * While true, playTime stops advancing but guideTime keeps running.
     */
    volatile boolean paused;
    private boolean recordStarted = false;
    /**
     * Guide clock in milliseconds; it drives the bean animations and advances on every tick, even
     * while paused.
     */
    public volatile long guideTime = -30L;
    /**
     * Play clock in milliseconds that is handed to the body processor; it advances only while not
     * paused.
     */
    volatile long playTime = -30L;
    /**
     * Stays set from when a frame is queued until parseBodys finishes the model run, so at most
     * one parse is in flight.
     */
    private AtomicBoolean processing = new AtomicBoolean(false);
    private int pendingCount = 0;
    private boolean enabled = true;
    private long startStamp = 0L;
    STBodyProcessor bodyProcessor;
    public int spareCount;
    /**
     * In mode 1, miss titles are neither shown nor sounded.
     */
    private int mode;
    private HandlerThread workThread;
    private final String cacheDir;
    /**
     * Set once onResult2 has arrived; onCompletion checks it before stopping the timer.
     */
    private volatile boolean resultReady;
    private Timer sessionTimer;
    /**
     * Snapshot of playTime taken at the start of each calculateBodys pass.
     */
    long calcTime;


    static {
        // Loads the native library when the class is first initialised, before any instance
        // exists.
        System.loadLibrary("native-lib");
    }

    /**
     * Wires the processor, model, renderer and callback together, then builds the sounds, both
     * threads, the model files and the overlay bitmaps. recordClient, progressTimer,
     * particleRender and offsetY are not assigned here.
     */
    public ShortBodyDancePresenter(Context context, String danceId, BodyRenderImpl renderer, BodyViewCallback callback, String cacheParentPath, int mode) {
        this.context = context;
        this.danceId = danceId;
        this.cacheDir = cacheParentPath;
        this.mode = mode;
        this.bodyProcessor = new STBodyProcessor(this.context, this.cacheDir);
        this.model = new BodyDanceModel(this.context);
        this.viewCallback = callback;
        this.bodyProcessor.callback = this;
        this.renderer = renderer;
        this.screenWidth = DimenUtils.getScreenWidth();
        this.screenHeight = DimenUtils.getScreenHeight();
        // The renderer draws from the same map that calculateBodys updates, so bean changes show
        // up without any copying.
        this.renderer.beanMap = this.bodies;
        BodyRenderImpl render = this.renderer;
        BodyDanceDataManager manager = BodyDanceDataManager.getInstance();
        // Highlight colors get an opaque FF alpha prefix. With no danceBean, both tints are null
        // and the mix is -1.
        float[] fromColor = manager.danceBean == null ? null : ColorUtils.toRgbaFloats("#FF" + manager.danceBean.hotZoneHightlight.fromColor);
        manager = BodyDanceDataManager.getInstance();
        float[] color = manager.danceBean != null ? ColorUtils.toRgbaFloats("#FF" + manager.danceBean.hotZoneHightlight.color) : null;
        manager = BodyDanceDataManager.getInstance();
        float tolerance = manager.danceBean != null ? manager.danceBean.hotZoneHightlight.tolerence : -1.0F;
        render.tintFrom = fromColor;
        render.tintTo = color;
        render.tintMix = tolerance;
        this.spriteHeight = BodyDanceParamBean.getInstance(this.context).sprite.height;
        // Reference pose angles loaded from assets; stage 1 compares each live pose against them.
        this.initialAngle = BodyUtils.computeAngles(this.model.loadPoseFromAssets(), false);
        // Allows up to 10 simultaneous streams. The ids that playSound later uses (2 good, 3
        // perfect, 4 miss, 5 guide) line up with this load order.
        this.soundPool = new SoundPool(10, 3, 0);
        this.soundPool.load(this.context, R.raw.time, 1);
        this.soundPool.load(this.context, R.raw.good, 2);
        this.soundPool.load(this.context, R.raw.perfect, 3);
        this.soundPool.load(this.context, R.raw.miss, 4);
        // The guide track is loaded only when a path is present, so id 5 in onGuide has a sound
        // only in that case.
        if (!BodyDanceDataManager.getInstance().getGuideMusicPath().isEmpty()) {
            this.soundPool.load(BodyDanceDataManager.getInstance().getGuideMusicPath(), 5);
        }
        this.processThread = new HandlerThread("ProcessImageThread");
        this.processThread.start();
        // Message 17 runs parseBodys off the UI thread; getPreviewFrameData collapses any pending
        // 17s into one.
        this.processHandler = new Handler(this.processThread.getLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                if (msg.what == 17) {
                    ShortBodyDancePresenter.this.parseBodys();
                }

            }
        };
        // Copies the model files and initialises the pose model before any frame can be parsed.
        this.initAlgo();
        Bitmap perfectBitmap = BitmapFactory.decodeResource(this.model.context.getResources(), R.drawable.bodydance_perfect);
        Bitmap goodBitmap = BitmapFactory.decodeResource(this.model.context.getResources(), R.drawable.bodydance_good);
        Bitmap missBitmap = BitmapFactory.decodeResource(this.model.context.getResources(), R.drawable.bodydance_miss);
        Bitmap comboBgBitmap = BitmapFactory.decodeResource(this.model.context.getResources(), R.drawable.bodydance_combo_background);
        Bitmap comboX = BitmapFactory.decodeResource(this.model.context.getResources(), R.drawable.combo_x);
        Bitmap comboX0 = BitmapFactory.decodeResource(this.model.context.getResources(), R.drawable.combo_x0);
        Bitmap comboX1 = BitmapFactory.decodeResource(this.model.context.getResources(), R.drawable.combo_x1);
        Bitmap comboX2 = BitmapFactory.decodeResource(this.model.context.getResources(), R.drawable.combo_x2);
        Bitmap comboX3 = BitmapFactory.decodeResource(this.model.context.getResources(), R.drawable.combo_x3);
        Bitmap comboX4 = BitmapFactory.decodeResource(this.model.context.getResources(), R.drawable.combo_x4);
        Bitmap comboX5 = BitmapFactory.decodeResource(this.model.context.getResources(), R.drawable.combo_x5);
        Bitmap comboX6 = BitmapFactory.decodeResource(this.model.context.getResources(), R.drawable.combo_x6);
        Bitmap comboX7 = BitmapFactory.decodeResource(this.model.context.getResources(), R.drawable.combo_x7);
        Bitmap comboX8 = BitmapFactory.decodeResource(this.model.context.getResources(), R.drawable.combo_x8);
        Bitmap comboX9 = BitmapFactory.decodeResource(this.model.context.getResources(), R.drawable.combo_x9);
        Map<String, Bitmap> map = new HashMap<>();
        map.put("perfect", perfectBitmap);
        map.put("cool", goodBitmap);
        map.put("miss", missBitmap);
        map.put("combo_bg", comboBgBitmap);
        map.put("combo_x", comboX);
        map.put("combo_x0", comboX0);
        map.put("combo_x1", comboX1);
        map.put("combo_x2", comboX2);
        map.put("combo_x3", comboX3);
        map.put("combo_x4", comboX4);
        map.put("combo_x5", comboX5);
        map.put("combo_x6", comboX6);
        map.put("combo_x7", comboX7);
        map.put("combo_x8", comboX8);
        map.put("combo_x9", comboX9);
        this.bitmaps = map;
        // The map was just filled, so this branch runs. Each bean is positioned only if its bitmap
        // decoded with a positive height.
        if (this.bitmaps != null && !this.bitmaps.isEmpty()) {
            this.perfectBean = new BodyRenderBean();
            // The score title is centred horizontally, 37dp from the top. Its scale is the bitmap
            // height over the screen height, and offsetY is still 0 at this point.
            float x = (float)this.screenWidth / 2.0F;
            float y = this.dpToPx(37.0F);
            if (this.bitmaps.get("perfect") != null && !this.bitmaps.get("perfect").isRecycled() && this.bitmaps.get("perfect").getHeight() > 0) {
                this.perfectBean.init(x, y, this.bitmaps.get("perfect"), 1.0F * (float)this.bitmaps.get("perfect").getHeight() / (float)this.screenHeight, this.screenHeight, this.offsetY);
            }

            this.comboBean = new BodyRenderBean();
            if (this.bitmaps.get("combo_bg") != null && !this.bitmaps.get("combo_bg").isRecycled() && this.bitmaps.get("combo_bg").getHeight() > 0) {
                // Combo badge x is the screen width minus half the badge width plus 65dp. For
                // example, 1080 px wide, a 200 px badge and density 3 give 1080 - 100 + 195 =
                // 1175.
                x = (float)this.screenWidth - (float)this.bitmaps.get("combo_bg").getWidth() / 2.0F + this.dpToPx(65.0F);
                y = this.dpToPx(61.0F);
                this.comboBean.init(x, y, this.bitmaps.get("combo_bg"), 1.0F * (float)this.bitmaps.get("combo_bg").getHeight() / (float)this.screenHeight, this.screenHeight, this.offsetY);
            }

            this.decorBeans = new ArrayList<>();
            // Decorative hot-zone beans, which calculateBodys loops on the guide clock.
            AnimConfigUtils.initHotRects(this.context, this.decorBeans, BitmapFactory.decodeResource(this.model.context.getResources(), R.drawable.cheez_bodydance_backgroung_img), BitmapFactory.decodeResource(this.model.context.getResources(), R.drawable.cheez_bodydance_light_img), this.screenWidth, this.screenHeight, this.offsetY);
        }

        this.workThread = new HandlerThread("subThread");
        this.workThread.start();
        // On the work thread, 32 pauses the music and 33 starts it, while 34 and 35 turn a body
        // bean's color change on and off. Ids no longer in bodies are skipped.
        this.workHandler = new Handler(this.workThread.getLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                BodyRenderBean bean;
                switch (msg.what) {
                    case 32:
                        if (ShortBodyDancePresenter.this.musicPlayer != null) {
                            ShortBodyDancePresenter.this.musicPlayer.pause();
                        }
                        break;
                    case 33:
                        if (ShortBodyDancePresenter.this.musicPlayer != null) {
                            ShortBodyDancePresenter.this.musicPlayer.start();
                        }
                        break;
                    case 34:
                        int id1 = msg.arg1;
                        if (!ShortBodyDancePresenter.this.bodies.containsKey(id1)) {
                            return;
                        }

                        bean = ShortBodyDancePresenter.this.bodies.get(id1);
                        bean.isChangeColor(true);
                        break;
                    case 35:
                        int id = msg.arg1;
                        if (!ShortBodyDancePresenter.this.bodies.containsKey(id)) {
                            return;
                        }

                        bean = ShortBodyDancePresenter.this.bodies.get(id);
                        // Turning the color off is skipped once the bean is marked for removal.
                        if (bean == null || bean.isRemove()) {
                            return;
                        }

                        bean = ShortBodyDancePresenter.this.bodies.get(id);
                        bean.isChangeColor(false);
                }

            }
        };
    }

    Handler workHandler;

    /**
     * Pauses all active streams. Does nothing once release has nulled soundPool.
     */
    public final void pauseSounds() {
        if (null != this.soundPool) {
            this.soundPool.autoPause();
        }

    }

    /**
     * Copies both model files from assets into files/ai and initialises the keypoint model with
     * them, passing the second file first; returns the init result code.
     */
    private int initAlgo() {
        String appFilesPath = this.context.getFilesDir().getAbsolutePath();
        File file = new File(appFilesPath + "/ai");
        String[] aiModels = new String[]{"humankeypoint_473d.iml.mobile", "facehandbody_b387.iml.mobile"};
        String[] models = aiModels;
        int count = aiModels.length;

        for(int index = 0; index < count; ++index) {
            String fileName = models[index];
            FileUtil.copyFromAssets(this.context.getApplicationContext(), fileName, file + "/" + fileName);
        }

        int ret = Algo.getInstance().humankeypointInit(file + "/" + aiModels[1], file + "/" + aiModels[0], Config.threadCount);
        return ret;
    }

    @Override
    public void getPreviewFrameData(byte[] data) {
        if (this.recordClient == null) {
            return;
        }

        // The first frame sizes the buffer and the processor from the preview size. NV21 needs
        // width*height*3/2 bytes, so 1280x720 gives 1,382,400.
        if (this.previewFrame == null || this.previewFrame.length == 0) {
            this.previewWidth = this.recordClient.getPreviewWidth();
            this.previewHeight = this.recordClient.getPreviewHeight();
            STBodyProcessor processor = this.bodyProcessor;
            processor.screenWidth = this.previewWidth;
            processor.screenHeight = this.previewHeight;
            this.previewFrame = new byte[this.previewWidth * this.previewHeight * 3 / 2];
        }

        // Locks on the buffer that parseBodys also locks while copying, so neither copy overlaps
        // the other.
        synchronized(this.previewFrame) {
            System.arraycopy(data, 0, this.previewFrame, 0, data.length);
        }


        // The flag is raised here and cleared in parseBodys; removeMessages keeps at most one 17
        // in the queue.
        if (this.processHandler != null && !this.processing.get()) {
            this.processing.set(true);
            this.processHandler.removeMessages(17);
            this.processHandler.sendEmptyMessage(17);
        }

    }

    @Override
    public void setCameraInfo(int angle, int frontOrBack) {
        this.cameraAngle = angle;
        this.bodyProcessor.screenAngle = this.cameraAngle;
    }

    /**
     * Takes y first, then x.
     */
    private static STPoint createPoint(float y, float x) {
        STPoint point = new STPoint();
        point.x = x;
        point.y = y;
        return point;
    }

    private void resetParticles() {
        // Parks both particle points at (-100,-100); used whenever no tracked body drives them.
        if (this.particleRender != null) {
            this.particleRender.mapPoint(-100.0F, -100.0F, -100.0F, -100.0F);
        }

    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        if (this.progressTimer == null) {
            try {
                this.recordClient.startRecord();
                this.recordStarted = true;
            } catch (KsyRecordException e) {
                e.printStackTrace();
                new StringBuilder("Client Error, reason = ").append(e.getMessage());
                this.stopMusic();
            }
        }

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (this.viewCallback != null) {
            this.viewCallback.onError2();
        }

        return false;
    }

    public final void stopMusic() {
        if (this.musicPlayer != null) {
            this.musicPlayer.stop();
        }

    }

    /**
     * Plays a loaded sound id once at full volume; does nothing after release.
     */
    public final void playSound(int soundId) {
        if (null != this.soundPool) {
            this.soundPool.play(soundId, 1.0F, 1.0F, 1, 0, 1.0F);
        }

    }

    @Override
    public final void onRenderBean(BodyRenderBean bean) {
        if (bean == null) {
            return;
        }

        BodyRenderBean cloned = bean.clone();
        if (cloned == null) {
            return;
        }

        int track = cloned.getTrack();
        float maxX;
        float x1;
        // Track 0 falls at a quarter of the screen width and any other track at three quarters, so
        // a 1080 px screen gives x 270 or 810.
        if (track == 0) {
            maxX = (float)this.screenWidth;
            x1 = maxX / 4.0F;
        } else {
            maxX = (float)this.screenWidth;
            x1 = maxX * 3.0F / 4.0F;
        }

        float y = (float)this.offsetY;
        Bitmap bitmap = null;
        // The bitmap is looked up under the plain name, before any mirror suffix is added; without
        // a bitmap the bean is dropped.
        if (BodyDanceDataManager.getInstance().bitmaps != null) {
            bitmap = BodyDanceDataManager.getInstance().bitmaps.get(cloned.getBitmapName());
        }

        if (bitmap != null) {
            if (cloned.isMirrored()) {
                cloned.setBitmapName(cloned.getBitmapName() + "_mirror");
            }

            cloned.init(x1, y, bitmap, this.spriteHeight, this.screenHeight, this.offsetY);
            // Life starts at the current guide time, and a bean created while paused is flagged
            // the same way onPause flags existing beans.
            cloned.setLifeStartTime(this.guideTime);
            if (this.paused) {
                cloned.isIncreaseLifeTime(true);
            }

            AnimConfigUtils.configBodyTranslateAnim(cloned, (long)cloned.getAppearTime(), this.screenHeight);
            // Keyed by id, so a repeated id replaces the earlier bean.
            this.bodies.put(cloned.getId(), cloned);
        }
    }

    @Override
    public final void onScoreTitle(String scoreTitle) {
        if (this.perfectBean == null) {
            return;
        }

        if (!"cool".equals(scoreTitle) && !"perfect".equals(scoreTitle) && !"miss".equals(scoreTitle)) {
            return;
        }

        if (this.mode == 1 && "miss".equals(scoreTitle)) {
            return;
        }

        this.perfectBean.setBitmapName(scoreTitle);
        this.perfectBean.setBitmap(this.bitmaps.get(scoreTitle));
        AnimConfigUtils.configDefaultAnim(this.perfectBean, this.guideTime);
        if (this.renderer.primaryBean == null) {
            this.renderer.primaryBean = this.perfectBean;
        }
        int sound = -1;
        if (scoreTitle.equals("cool")) {
            sound = 2;
        } else if ("perfect".equals(scoreTitle)) {
            sound = 3;
        } else if ("miss".equals(scoreTitle)) {
            sound = 4;
        }

        this.playSound(sound);
    }

    @Override
    public final void onMatchSuccess(int id) {
        if (!this.bodies.containsKey(id)) {
            return;
        }

        BodyRenderBean bean = this.bodies.get(id);
        if (bean == null) {
            return;
        }

        bean.isRemove(true);
        AnimConfigUtils.configFadeOutAnim(bean, this.guideTime);
    }

    @Override
    public final void onResult2(final int score, final String level, final double calorie, final int combo, final int finalScore) {
        if (this.viewCallback != null) {
            BodyDanceDownLoadBean bean = BodyDanceDataManager.getInstance().getDownloadBean();
            if (bean != null) {
                bean.score = score;
                bean.level = level;
                bean.calorie = calorie;
                bean.combo = combo;
                bean.finalScore = finalScore;
            }
        }

        this.resultReady = true;
        // Wait until the music has finished before reporting the result.
        if (!this.musicFinished || this.viewCallback == null) {
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ShortBodyDancePresenter.this.onResult2(score, level, calorie, combo, finalScore);
                }
            }, 1000L);
            return;
        }

        // Stops the ticks before telling the view the session is done.
        this.cancelProgressTimer();
        this.viewCallback.onFinished();
    }

    @Override
    public final void onPause() {
        this.paused = true;
        new StringBuilder(" pauseBodys      guide         millis: ").append(this.guideTime).append("     sysTime: ").append(System.currentTimeMillis()).append("   bodys: ").append(this.bodies.size());
        this.workHandler.sendEmptyMessage(32);
        Iterator<Map.Entry<Integer, BodyRenderBean>> iterator = this.bodies.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<Integer, BodyRenderBean> entry = iterator.next();
            BodyRenderBean bean = entry.getValue();
            bean.isIncreaseLifeTime(true);
        }

    }

    @Override
    public final void onResume() {
        new StringBuilder(" resumeBodys   guide  millis: ").append(this.guideTime);
        this.paused = false;
        this.workHandler.sendEmptyMessage(33);
        Iterator<Map.Entry<Integer, BodyRenderBean>> iterator = this.bodies.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<Integer, BodyRenderBean> entry = iterator.next();
            BodyRenderBean bean = entry.getValue();
            bean.isIncreaseLifeTime(false);
        }

    }

    @Override
    public final void onPauseAt(int id) {
        if (!this.bodies.containsKey(id)) {
            return;
        }

        BodyRenderBean bean = this.bodies.get(id);
        if (bean == null) {
            return;
        }

        AnimConfigUtils.configFadeInAnim(bean, this.guideTime);
    }

    @Override
    public final void onResumeAt(int id) {
        if (!this.bodies.containsKey(id)) {
            return;
        }

        BodyRenderBean bean = this.bodies.get(id);
        if (bean == null) {
            return;
        }

        long guide = this.guideTime;
        AnimConfigUtils.resetAlphaAnim(bean);
    }

    @Override
    public final void onGuide() {
        this.playSound(5);
    }

    @Override
    public final void onMiss() {
        this.viewCallback.onPlayEnd();
    }

    @Override
    public final long getPlaybackPosition() {
        return null != this.musicPlayer && this.musicPlayer.isPlaying() ? (long)this.musicPlayer.getCurrentPosition() : -1L;
    }

    @Override
    public final boolean isPlaybackComplete() {
        return this.musicFinished;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.musicFinished = true;
        if (this.resultReady && this.viewCallback != null) {
            this.cancelProgressTimer();
        }

        if (this.renderer != null) {
            BodyRenderImpl render = this.renderer;
            if (render.particleRender != null) {
                render.particleRender.mapPoint(-100.0F, -100.0F, -100.0F, -100.0F);
            }
        }

    }

    /**
     * Clears queued messages before quitting each thread, so no parse or color change runs
     * afterwards, then frees the players and timers. Nulled fields make the existing null checks
     * skip them later.
     */
    public final void release() {
        if (this.processHandler != null) {
            this.processHandler.removeCallbacksAndMessages((Object)null);
        }

        if (null != this.processThread) {
            this.processThread.quitSafely();
            this.processThread = null;
        }

        if (this.workHandler != null) {
            this.workHandler.removeCallbacksAndMessages((Object)null);
        }

        if (null != this.workThread) {
            this.workThread.quitSafely();
            this.workThread = null;
        }

        if (this.musicPlayer != null) {
            this.musicPlayer.release();
            this.musicPlayer = null;
        }

        if (null != this.soundPool) {
            this.soundPool.release();
            this.soundPool = null;
        }

        if (null != this.sessionTimer) {
            this.sessionTimer.cancel();
            this.sessionTimer = null;
        }

        this.cancelProgressTimer();
        // Resets the flag so isPlaybackComplete reports false again.
        this.musicFinished = false;
    }

    /**
     * A second call does nothing because the field is nulled.
     */
    public final void cancelProgressTimer() {
        if (null != this.progressTimer) {
            this.progressTimer.cancel();
            this.progressTimer = null;
        }

    }

    /**
     * Multiplies dp by the screen density; on a density-3 screen, 37dp is 111 px.
     */
    private float dpToPx(float dp) {
        return this.context.getResources().getDisplayMetrics().density * dp;
    }

    /**
     * Queues the request with no callback.
     */
    public static void sendOutHall(String danceId) {
        MillionOutHallMsg msg = new MillionOutHallMsg(danceId, (AsyncActionCallback)null);
        HttpManager.getInstance().add(msg);
    }

    /**
     * On state 1 with status 200, opens the finish screen. Any other state reports a failed
     * request, and state 1 with a different status does nothing.
     */
    public final void sendSuccessOutHall(final String danceId) {
        MillionSuccessOutHallMsg msg = new MillionSuccessOutHallMsg(danceId, new AsyncActionCallback() {
            @Override
            public final void onResult(int state, Object obj) {
                if (state == 1) {
                    MillionSuccessOutHallMsg.SuccessOutHallResult result = (MillionSuccessOutHallMsg.SuccessOutHallResult)obj;
                    if (result != null && result.status == 200) {
                        MillionDanceFinAct.start(ShortBodyDancePresenter.this.context, true, danceId);
                        return;
                    }
                } else {
                    ShortBodyDancePresenter.this.viewCallback.onRequestFailed();
                }

            }
        });
        HttpManager.getInstance().add(msg);
    }

    /**
     * Queues the request with no callback.
     */
    public static void sendSubLife(String id) {
        MillionDanceSubLifeMsg msg = new MillionDanceSubLifeMsg(id, (AsyncActionCallback)null);
        HttpManager.getInstance().add(msg);
    }

    @Override
    public final void onComboChanged(int combo) {
        if (combo <= 1) {
            return;
        }

        if (null != this.viewCallback) {
            if (combo < 10 || combo >= 100) {
                Bitmap bitmap = this.bitmaps.get("combo_x" + Integer.toString(combo));
                this.viewCallback.showComboImages(combo, bitmap);
            } else {
                Bitmap bitmap1 = this.bitmaps.get("combo_x" + Integer.toString(combo / 10));
                Bitmap bitmap2 = this.bitmaps.get("combo_x" + Integer.toString(combo % 10));
                this.viewCallback.showComboImages(combo, bitmap1, bitmap2);
            }
        }

    }

    /**
     * Runs on each progress tick. It snapshots playTime and posts it as message 1 to the
     * processor's thread and also to the view. Then it advances the body, score, combo and decor
     * beans on guideTime.
     */
    void calculateBodys() {
        this.calcTime = this.playTime;
        STBodyProcessor processor = this.bodyProcessor;
        long time = processor.currentTime = this.calcTime;
        Message message = processor.processHandler.obtainMessage();
        message.obj = time;
        message.what = 1;
        processor.processHandler.sendMessage(message);
        this.viewCallback.onFrameTime(this.calcTime);
        long millis = this.guideTime;
        long startId = this.calcTime;
        long startTime = System.nanoTime();
        // Beans whose update returns anything but 1 are removed through the iterator, which
        // ConcurrentHashMap supports while other threads read the map.
        if (this.bodies != null && !this.bodies.isEmpty()) {
            Iterator<Map.Entry<Integer, BodyRenderBean>> iter = this.bodies.entrySet().iterator();

            while(iter.hasNext()) {
                Map.Entry<Integer, BodyRenderBean> entry = iter.next();
                BodyRenderBean bean = entry.getValue();
                int state = bean.update(millis);
                if (state != 1) {
                    iter.remove();
                } else {
                    // Look 30 ms ahead so the color change is scheduled on time.
                    float predictTime = 30L + startId;
                    // Color on is scheduled once, with a delay that lands on the hot-zone bottom
                    // time: play time 1000 and bottom 1020 give a prediction of 1030 and a 20 ms
                    // delay. Color off is scheduled the same way at the top time while the color
                    // is on.
                    if (predictTime >= bean.getHotBottomTime() && !bean.hasSetChangeColor()) {
                        Message msg = this.workHandler.obtainMessage();
                        msg.what = 34;
                        msg.arg1 = bean.getId();
                        this.workHandler.sendMessageDelayed(msg, (long)(bean.getHotBottomTime() - startId));
                        bean.hasSetChangeColor(true);
                    } else if (predictTime >= bean.getHotTopTime() && bean.isChangeColor()) {
                        Message msg = this.workHandler.obtainMessage();
                        msg.what = 35;
                        msg.arg1 = bean.getId();
                        this.workHandler.sendMessageDelayed(msg, (long)(bean.getHotTopTime() - startId));
                    }

                    // modify gets both clocks: guide time for the animation and play time, which
                    // stands still while paused.
                    bean.modify(millis, startId);
                }
            }
        }

        // Score and combo beans are modified only while update returns 1, with guide time passed
        // for both arguments.
        if (this.perfectBean != null && this.perfectBean.update(millis) == 1) {
            this.perfectBean.modify(millis, millis);
        }

        if (this.comboBean != null && this.comboBean.update(millis) == 1) {
            this.comboBean.modify(millis, millis);
        }

        if (this.decorBeans != null && this.decorBeans.size() > 0) {
            for(int i = 0; i < this.decorBeans.size(); ++i) {
                BodyRenderBean bean;
                try {
                    bean = this.decorBeans.get(i);
                    // A null entry or a failing get ends the whole pass early, skipping the
                    // remaining decor beans.
                    if (bean == null) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                int state = bean.update(millis);
                // State 2 restarts the decor loop at the current guide time; entries past index 1
                // also get a random middle scale between 0.5 and 3.0.
                if (state == 2) {
                    if (i > 1) {
                        bean.updateScaleAnimValues(new float[]{0.5F, 0.5F + (new Random()).nextFloat() * 2.5F, 0.5F});
                    }

                    bean.setLifeStartTime(millis);
                    bean.setScaleStartTime(millis);
                }

                bean.modify(millis, millis);
            }
        }

        long endTime = System.nanoTime();
        new StringBuilder("  calculateBodys   usedTime: ").append(endTime - startTime).append("   size: ").append(this.bodies.size());

    }

    /**
     * Process-thread body of message 17. It copies the latest frame, runs the keypoint model with
     * the device rotation and converts the people found into STHumanAction. Then it acts by stage.
     * processing is cleared before acting, so the next frame can queue.
     */
    private void parseBodys() {
        if (this.skipProcessing) {
            this.processing.set(false);
            this.resetParticles();
        } else {
            // Sized from the preview dimensions recorded on the first frame.
            if (this.processFrame == null || this.processFrame.length == 0) {
                this.processFrame = new byte[this.previewWidth * this.previewHeight * 3 / 2];
            }

            synchronized(this.previewFrame) {
                System.arraycopy(this.previewFrame, 0, this.processFrame, 0, this.previewFrame.length);
            }

            // Device direction in quarter turns; rotationDegree keeps the value from before any
            // adjustment.
            int rotation = Accelerometer.getDirection();
            int rotationDegree = rotation * 90;
            // For a 270 camera with an odd direction, or a 90 camera with an even one, a half turn
            // is added. For example, camera 90 with direction 0 becomes 2 while rotationDegree
            // stays 0.
            if (this.cameraAngle == 270 && (rotation & 1) == 1 || this.cameraAngle == 90 && (rotation & 1) == 0) {
                rotation ^= 2;
            }

            int sourceType = Algo.Status.FLAG_1 | 0 | Algo.Status.FLAG_4;
            System.currentTimeMillis();
            // Runs the keypoint model on the NV21 copy and splits its output into people.
            ArrayList<Human> humans = Algo.extractHumans(Algo.getInstance().regressHumankeypointFromNV21(this.processFrame, this.previewWidth, this.previewHeight, sourceType, rotation, rotationDegree));
            STHumanAction humanAction = null;
            if (humans.size() != 0) {
                humanAction = new STHumanAction();
                humanAction.count = humans.size();
                humanAction.bodyInfos = new STMobileBodyInfo[humanAction.count];

                for(int i = 0; i < humanAction.count; ++i) {
                    Human human = humans.get(i);
                    STMobileBodyInfo body = new STMobileBodyInfo();
                    // Keypoints are flat pairs, so 28 values give 14 points.
                    body.pointCount = human.keypoints.length / 2;
                    body.points = new STPoint[body.pointCount];
                    humanAction.bodyInfos[i] = body;
                    // Map the model's keypoint order onto the body point layout.
                    body.points[0] = createPoint(human.keypoints[24], human.keypoints[25]);
                    body.points[1] = createPoint(human.keypoints[26], human.keypoints[27]);
                    body.points[5] = createPoint(human.keypoints[0], human.keypoints[1]);
                    body.points[6] = createPoint(human.keypoints[2], human.keypoints[3]);
                    body.points[7] = createPoint(human.keypoints[4], human.keypoints[5]);
                    body.points[2] = createPoint(human.keypoints[6], human.keypoints[7]);
                    body.points[3] = createPoint(human.keypoints[8], human.keypoints[9]);
                    body.points[4] = createPoint(human.keypoints[10], human.keypoints[11]);
                    body.points[11] = createPoint(human.keypoints[12], human.keypoints[13]);
                    body.points[12] = createPoint(human.keypoints[14], human.keypoints[15]);
                    body.points[13] = createPoint(human.keypoints[16], human.keypoints[17]);
                    body.points[8] = createPoint(human.keypoints[18], human.keypoints[19]);
                    body.points[9] = createPoint(human.keypoints[20], human.keypoints[21]);
                    body.points[10] = createPoint(human.keypoints[22], human.keypoints[23]);
                }
            }

            this.processing.set(false);
            // With no people, the particles are parked and the processor keeps its previous
            // humanAction.
            if (humanAction == null || humanAction.bodyInfos == null || humanAction.count <= 0) {
                this.resetParticles();
            } else {
                if (null != this.bodyProcessor) {
                    switch(this.stage) {
                        case 1:
                            // The start pose is checked only with a single person and no angle
                            // lock. A match moves to stage 2 and returns before the processor gets
                            // this frame.
                            if (humanAction.count <= 1 && !this.angleLocked) {
                                BodyUtils.BodyAngle angle = BodyUtils.toBodyAngle(humanAction.bodyInfos[0], this.previewWidth, this.previewHeight, this.cameraAngle);
                                if (BodyUtils.matchPose(this.initialAngle, angle, 2, 3, 5, 4, 6)) {
                                    this.viewCallback.onPoseMatched();
                                    this.stage = 2;
                                    return;
                                }
                            }
                            break;
                        case 2:
                            // Particles follow points 4 and 7 only once recording has started and
                            // tracking is on. The points are first rotated into the preview frame:
                            // rotatePoint for a 90 camera, rotatePointInFrame otherwise.
                            if (this.recordStarted && this.bodyTracking) {
                                STPoint[] points = humanAction.bodyInfos[0].points;
                                PointF[] pointFs = new PointF[points.length];

                                for(int i = 0; i < points.length; ++i) {
                                    pointFs[i] = new PointF(points[i].x, points[i].y);
                                    if (this.cameraAngle == 90) {
                                        pointFs[i] = STUtils.rotatePoint(pointFs[i], this.previewHeight);
                                    } else {
                                        pointFs[i] = STUtils.rotatePointInFrame(pointFs[i], this.previewWidth, this.previewHeight);
                                    }
                                }

                                if (null != this.particleRender) {
                                    this.particleRender.mapPoint(pointFs[4].x, pointFs[4].y, pointFs[7].x, pointFs[7].y);
                                }
                            } else {
                                this.resetParticles();
                            }

                            // The processor gets every stage-2 frame, whether or not recording has
                            // started.
                            this.bodyProcessor.humanAction = humanAction;
                            String.format("parseBodys: parseBody");
                    }
                }

            }
        }
    }

    /**
     * The view-side hooks called here run on different threads: onPoseMatched on the process
     * thread, onFrameTime on the timer thread, and onFinished on whichever thread delivers
     * onResult2 or on the main thread.
     */
    public interface BodyViewCallback {
        void onSeek(long time);

        void onError2();

        void onFrameTime(long time);

        void onMusicDuration(long duration);

        void onFinished();

        void onPoseMatched();

        void onPlayEnd();

        /**
         * Receives one bitmap for combos 2 to 9, and two (tens, then units) for 10 to 99.
         */
        void showComboImages(int combo, Bitmap... bitmaps);

        void onRequestFailed();
    }
}
