/*
 * Plays a list of recorded media sections for the editor, either one after another with the next
 * section preloaded, or as a single looping section limited to a seek window, and can also splice
 * all sections into one file. Three PlaybackSlot holders each carry an Mp4InputProcessor and a
 * GLRenderer: currentSlot plays, nextSlot is prepared ahead, and spareSlot takes the finished one
 * so it can be stopped on a separate thread. startPlayInternal moves a slot into currentSlot and
 * installs a frame callback that reports progress, preloads at 80% and chains to the next section
 * at the end. setPlayerList must run before onStart, seek or muxSectionsToFile, since each of them
 * reads mediaSections.
 */
package com.cmcm.shortvideo.compile;

import android.os.Handler;
import android.os.Looper;

import com.cm.common.util.StringUtil;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.utils.cloudconfig.RemoteConfig;
import com.ralviria.recordlib.service.core.KsyRecordClientConfig;
import com.ralviria.recordlib.service.core.ShortVideoRecorder;
import com.ralviria.recordlib.service.model.base.MediaSection;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.model.processor.AVSplicer;
import com.ralviria.recordlib.service.model.processor.BaseProcessor;
import com.ralviria.recordlib.service.model.processor.GLRenderer;
import com.ralviria.recordlib.service.model.processor.Mp4InputProcessor;
import com.ralviria.recordlib.service.model.processor.SurfaceWrapper;
import com.ralviria.recordlib.service.util.BaseMediaHelper;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.ralviria.recordlib.service.util.MediaRecHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 适用于短视频编辑，播放列表 的业务播放器.
 */
public class BestPlayerInUniverse extends BaseProcessor implements BasePlayerFunctionInterface {


    /**
     * Export settings built once in initRecordConfig from remote config values; this stays null if
     * the builder throws, and is passed as is to the splicer helper.
     */
    private KsyRecordClientConfig recordConfig;

    /**
     * Holds one processor, its renderer and the section's seek window; the three slot objects stay
     * fixed, and copyFrom moves their contents between them.
     */
    final class PlaybackSlot {

        public Mp4InputProcessor processor;
        public GLRenderer renderer;

        public long seekStartTime = 0;
        /**
         * Integer.MAX_VALUE as end means no end limit; reset leaves this value as it is, so a
         * cleared slot keeps the previous end time.
         */
        public long seekEndTime = Integer.MAX_VALUE;

        /**
         * Moves this slot's contents into the given slot and then clears this one, so
         * playback.copyFrom(currentSlot) makes currentSlot take over playback's processor and
         * renderer.
         */
        public void copyFrom(PlaybackSlot slot) {
            if (slot == null) {
                slot = new PlaybackSlot();
            }
            slot.renderer = renderer;
            slot.processor = processor;
            slot.seekStartTime = seekStartTime;
            slot.seekEndTime = seekEndTime;
            reset();
        }

        /**
         * Drops the references without stopping them; callers stop the slot first when the old
         * processor must end.
         */
        void reset() {
            processor = null;
            renderer = null;
            seekStartTime = 0;
        }

        /**
         * Stops the processor and renderer if present but keeps the references; pair it with reset
         * to empty the slot.
         */
        public void stop() {
            if (processor != null) {
                processor.stop();
            }
            if (renderer != null) {
                renderer.stop();
            }
        }
    }

    /**
     * If seek finds no matching section, these defaults stand: section 0 at time 0.
     */
    final class SeekTarget {

        int sectionIndex = 0;
        long seekTime = 0L;
    }

    private String logTag = "BestPlayerInUniverses";

    /**
     * 播放进度 回调
     */
    private Processor.InfoListener infoListener;


    /**
     * 播放器 兼容播放，1段播放的设置及方法
     */
    BasePlayerFunctionInterface.PlayerType playerType = PlayerType.PLAY_MANY_SECTIONS;

    /**
     * Sections in play order, set by setPlayerList and read by index through prepareNum and
     * playNum.
     */
    private ArrayList<MediaSection> mediaSections = null;

    /**
     * 预加载的 slot
     */
    private PlaybackSlot nextSlot = new PlaybackSlot();

    /**
     * 正在播放的 slot
     */
    PlaybackSlot currentSlot = new PlaybackSlot();

    /**
     * 使用完后的备用 slot
     */
    private PlaybackSlot spareSlot = new PlaybackSlot();

    /**
     * 是否循环播放 默认为 false,需要手动指定
     */
    boolean loop = false;


    /**
     * seek 等待标志
     */
    private AtomicBoolean seeking = new AtomicBoolean(false);

    /**
     * Start Pending.
     */
    AtomicBoolean startPending = new AtomicBoolean(false);


    /**
     * mVideoTotalTime 视频总时长.
     */
    public long videoTotalTime = 0;


    /**
     * mAudioTotalTime 音频 总时长.
     */
    public long audioTotalTime = 0;
    /**
     * Index of the section now playing; the progress callback sums the durations of all sections
     * before it.
     */
    int playNum = 0;
    /**
     * Index of the section the next prepareSlot call loads; it advances on preload and wraps back
     * to sectionBase after the last section.
     */
    private int prepareNum = 0;
    /**
     * Index from configurePlayerType that wrapping returns to, so playback started at section 2
     * repeats sections 2 onward.
     */
    private int sectionBase = 0;
    /**
     * Main-thread handler for the delayed seeks; onStop removes all of its pending callbacks.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private ShortVideoRecorder recorder = null;


    private int renderWidth;
    private int renderHeight;
    private int renderMode;

    private BaseMediaHelper.EditVideoInfo editInfo;
    private SurfaceWrapper surface;

    private long lastFrameTime = 0;
    private long lastFrameMax = 0;

    /**
     * @param width         视频渲染宽度
     * @param height        视频渲染高度
     * @param renderMode    视频渲染模式  NORMAL  or  FIT
     */

    public BestPlayerInUniverse(SurfaceWrapper surface, BaseMediaHelper.EditVideoInfo editVideoInfo, int width, int height, int renderMode) {
        super(10);
        this.renderWidth = width;
        this.renderHeight = height;
        this.renderMode = renderMode;
        this.editInfo = editVideoInfo;
        this.surface = surface;
        initRecordConfig();
    }

    /**
     * @param width         视频渲染宽度
     * @param height        视频渲染高度
     * @param renderMode    视频渲染模式  NORMAL  or  FIT
     */
    public BestPlayerInUniverse(BaseMediaHelper.EditVideoInfo editVideoInfo, int width, int height, int renderMode) {
        // Leaves surface null, so renderers created by prepareSlot are given a null frame
        // listener.
        super(10);
        this.renderWidth = width;
        this.renderHeight = height;
        this.renderMode = renderMode;
        this.editInfo = editVideoInfo;
        initRecordConfig();
    }


    /**
     * Builds the export config from the remote short-video record level and rates; a builder
     * exception is only printed, which leaves recordConfig null.
     */
    private void initRecordConfig() {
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
        try {
            recordConfig = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 启动 编辑页面播放视频 多段.
     */


    private void startPlayInternal(PlaybackSlot playback, SeekTarget seek) {

        new StringBuilder("startPlayInternal:::playNum:")
                .append(playNum)
                .append("   isWorkIng:").append(isWorking());
        // Returns at once while isWorking is false, before any slot is touched.
        if (!isWorking()) {
            return;
        }
        for (int i = 0; i < mediaSections.size(); i++) {
            new StringBuilder("startPlayInternal:::playSizeInfo:")
                    .append(mediaSections.get(i).getVideoNanoSec());
        }

        // A missing slot, or one without a processor, means a fresh start: a new slot is prepared
        // from prepareNum, current and next are both stopped, the preloaded next slot is cleared,
        // and playNum jumps to the new index.
        if (!isSlotReady(playback)) {
            playback = (playback != null ? playback : new PlaybackSlot());

            prepareSlot(playback);
            currentSlot.stop();
            nextSlot.stop();
            nextSlot.reset();
            playNum = prepareNum;
        }
        // Moves the given slot's contents into currentSlot and clears the source, so a call with
        // nextSlot leaves the preload slot empty afterwards.
        playback.copyFrom(currentSlot);

        // 指定 单段.
        if (playerType == PlayerType.PLAY_ONE_SECTION) {

            // Loop is applied only in single-section mode, where prepareSlot already turns looping
            // on.
            if (loop) {
                currentSlot.processor.setLoop(loop);
            }
        }
        // The processor listener gets empty callbacks; progress reaches infoListener only through
        // the renderer's frame timestamps below.
        currentSlot.processor.setInfoListener(new Processor.InfoListener() {
            @Override
            public void onProcessorDestroyed() {

            }

            @Override
            public void onProcessorError(int errorType, String message) {

            }

            @Override
            public void onProcessorQosStats(Processor.QosStats qosStats) {

            }

            @Override
            public void onProcessorReady() {

            }

            @Override
            public void onProgress(long current, long max) {

            }
        });
        currentSlot.renderer.setFrameTimestampCallback(new GLRenderer.FrameTimestampCallback() {
            @Override
            public void onFrameDispatch(long current, long max) {
                // Frames with no known length are ignored, which also keeps the 80% and end checks
                // from firing at max 0.
                if (max == 0)
                    return;
                // After restartPlayback(true), the first frame with a positive time reports
                // progress against the whole list and then pauses, leaving that frame on screen.
                if (startPending.get() && current > 0) {
                    if (infoListener != null) {
                        infoListener.onProgress(current, videoTotalTime / 1000);
                    }
                    pausePlayback();
                    return;
                }

                String frameTag = logTag;

                new StringBuilder("onFrameDispatch mPlayerType:")
                        .append(playerType.toString())
                        .append("   current:")
                        .append(current)
                        .append(" max:")
                        .append(max);

                // 多区间 播放模式.
                if (playerType == PlayerType.PLAY_MANY_SECTIONS) {
                    // Progress across the list is the summed duration of the sections before
                    // playNum, divided by 1000, plus the current time. For example, with playNum
                    // 1, a first section of 3,000,000 and current 500, the report is 3,500 against
                    // videoTotalTime / 1000.
                    long durationInfo = 0;
                    for (int i = 0; i < playNum; i++) {
                        durationInfo += (mediaSections.get(i).getDurationNanoSec()) / 1000;
                    }

                    infoListener.onProgress(durationInfo + current, videoTotalTime / 1000);

                    // Once 80% of the section has played (current 8,000 for max 10,000) and
                    // nothing is preloaded, the next section is prepared and started early with
                    // start(true), so the switch at the end does not wait for setup.
                    if (current >= max * 0.8) {
                        if (!isSlotReady(nextSlot)) {
                            if (playNum < mediaSections.size()) {
                                String prepareTag = logTag;
                                if (isWorking()) {
                                    prepareNum += 1;
                                    new StringBuilder("pareprePlay: mPreparePlayNum:")
                                            .append(prepareNum);

                                    // After the last section, prepareNum wraps to sectionBase:
                                    // with three sections and base 0, index 2 advances to 3 and
                                    // wraps to 0.
                                    if (prepareNum >= mediaSections.size()) {
                                        prepareNum = sectionBase;
                                    }
                                    prepareSlot(nextSlot);
                                    if (nextSlot.processor != currentSlot.processor) {
                                        nextSlot.processor.start(true);
                                    }
                                }
                            }
                        }
                    }

                    if (currentSlot.processor.mPlayerController != null) {
                        // At the exact end frame the finished processor moves into spareSlot, and
                        // a new thread stops and clears it away from the frame callback's thread.
                        if (current == max) {
                            String tag = logTag;
                            String tag2 = logTag;

                            new StringBuilder("onFrameDispatch:::current:::")
                                    .append(current)
                                    .append("  MAX:::")
                                    .append(max)
                                    .append(" max = ").append(max);

                            currentSlot.copyFrom(spareSlot);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String threadTag = logTag;

                                    new StringBuilder("error state same Player  ")
                                            .append(spareSlot.processor == currentSlot.processor);
                                    spareSlot.stop();
                                    spareSlot.reset();
                                }
                            }).start();

                            // If the 80% preload did not happen, the next section is prepared
                            // here; then startPlayInternal moves nextSlot into currentSlot and
                            // installs a new frame callback.
                            if (!isSlotReady(nextSlot)) {
                                if (isWorking()) {
                                    prepareNum += 1;
                                    new StringBuilder("pareprePlay: mPreparePlayNum:")
                                            .append(prepareNum);
                                    if (prepareNum >= mediaSections.size()) {
                                        prepareNum = sectionBase;
                                    }
                                    prepareSlot(nextSlot);
                                    if (nextSlot.processor != currentSlot.processor) {
                                        nextSlot.processor.start(true);
                                    }
                                }
                            }
                            startPlayInternal(nextSlot, null);
                        }
                    }

                } else {
                    infoListener.onProgress(current, max);
                }

            }
        });
        // prepareNum already points at the section now in currentSlot (advanced at preload or set
        // by seek), so it becomes the playing index.
        playNum = prepareNum;
        currentSlot.processor.start(false);

        if (playerType == PlayerType.PLAY_ONE_SECTION) {
            // In single-section mode the seek window is applied 200 ms after start, which limits
            // playback to seekStartTime through seekEndTime, and the seeking flag is cleared.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    currentSlot.processor.seek(currentSlot.seekStartTime, currentSlot.seekEndTime, false);

                    seeking.compareAndSet(true, false);
                }
            }, 200);
        }

        // A seek across the list is applied 100 ms after start, with seekTime divided by 1,000,000
        // (the same scaling prepareSlot applies to section seek times) and the end left open.
        // Without a pending seek the flag is cleared at once.
        if (seeking.get() && seek != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentSlot.processor.seek(seek.seekTime / 1000 / 1000, Integer.MAX_VALUE, true);
                    seeking.compareAndSet(true, false);
                }
            }, 100);

        } else {
            seeking.compareAndSet(true, false);
        }

    }

    /**
     * A slot counts as ready when it holds a processor; the renderer is not checked.
     */
    private static boolean isSlotReady(PlaybackSlot slot) {
        return slot != null && slot.processor != null;
    }

    /**
     * Builds a processor and renderer for section prepareNum into the given slot; on an empty list
     * it returns without touching the slot, so callers still see it as not ready.
     */
    private void prepareSlot(PlaybackSlot playback) {
        if (mediaSections.size() <= 0) {
            return;
        }
        Mp4InputProcessor player = new Mp4InputProcessor();
        //给mp4processor设置editVideoinfo
        MediaEditHelper mediaEditHelper = new MediaEditHelper(BloodEyeApplication.getInstance());
        mediaEditHelper.setEditVideoInfo(editInfo);
        //判断该段视频是否需要mute原声，是的话，将原声音量设为0
        mediaEditHelper.setOriginalVolume(mediaSections.get(prepareNum).isMuteVideo() ? 0.0F : 1.0F);
        player.setMediaEditHelper(mediaEditHelper);
        player.setPlayMode(2);
        //多段播放模式.
        if (playerType == PlayerType.PLAY_MANY_SECTIONS) {
            // In list mode the edited files are used, falling back to the original mp4 or wav when
            // an edit path is empty, and the section plays once.
            String mp4Path = mediaSections.get(prepareNum).getEditMp4Path();
            mp4Path = (StringUtil.isEmpty(mp4Path)) ? mediaSections.get(prepareNum).getOriginalMp4Path() : mp4Path;

            String wavPath = mediaSections.get(prepareNum).getEditWavPath();
            wavPath = (StringUtil.isEmpty(wavPath)) ? mediaSections.get(prepareNum).getOriginalAudioWavPath() : wavPath;
            player.setDataSource(mp4Path, wavPath);
            player.setLoop(false);
        } else if (playerType == PlayerType.PLAY_ONE_SECTION) {//单独片段播放模式.

            new StringBuilder("MP4 Editpath: ").append(mediaSections.get(prepareNum).getEditMp4Path())
                    .append("  OrgPath: ").append(mediaSections.get(prepareNum).getOriginalMp4Path());


            // Single-section mode always plays the original files and loops them.
            player.setDataSource(mediaSections.get(prepareNum).getOriginalMp4Path(), mediaSections.get(prepareNum).getOriginalAudioWavPath());
            player.setLoop(true);
        }
        // Copies the play mode and the reverse and effect time windows from the helper's
        // controller, which was given editInfo, onto the new processor's controller.
        player.mPlayerController.setVideoPlaMode(mediaEditHelper.getMediaPlayerController().mVideoPlayMode);
        player.mPlayerController.setReversePlayTime(mediaEditHelper.getMediaPlayerController().getReversePlayStartTime(), mediaEditHelper.getMediaPlayerController().getReversePlayEndTime());
        player.mPlayerController.setEffectPlayTime(mediaEditHelper.getMediaPlayerController().getEffectPlayStartTime(), mediaEditHelper.getMediaPlayerController().getEffectPlayEndTime());


        GLRenderer renderer = new GLRenderer(renderWidth, renderHeight, renderMode);

        renderer.addFrameListener(surface);
        renderer.start();

        player.setSurfaceProcessor(renderer);

        // Section seek times are divided by 1,000,000 before they are stored in the slot.
        playback.seekEndTime = mediaSections.get(prepareNum).getVideoSeekEndTime() / 1000 / 1000;
        playback.seekStartTime = mediaSections.get(prepareNum).getVideoSeekStartTime() / 1000 / 1000;

        playback.processor = player;
        playback.renderer = renderer;
    }


    /**
     * 首次启动 播放器.
     */
    @Override
    public void onStart() {
        // Clears any pending pause-after-first-frame, then starts with a null slot so that
        // prepareNum's section is freshly prepared.
        super.onStart();
        startPending.compareAndSet(true, false);
        startPlayInternal(null, null);
    }

    /**
     * 重新启动 播放器.
     *
     * @param isNeedReStart true 时 在显示首帧后暂停.
     */
    public final void restartPlayback(boolean isNeedReStart) {
        onStart();

        // The flag is set after onStart because onStart clears it; the first frame with a positive
        // time then pauses playback.
        startPending.set(isNeedReStart);
    }

    /**
     * 设置 单段播放时的 视频播放模式.
     */
    public final void applyPlayMode() {
        if (playerType == PlayerType.PLAY_ONE_SECTION) {
            if (currentSlot.processor != null) {
                // Sets play mode 1 on the current processor's controller; this does nothing in
                // list mode or before a processor exists.
                currentSlot.processor.mPlayerController.setVideoPlaMode(1);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (currentSlot != null) {
            currentSlot.stop();
        }
        if (nextSlot != null) {
            nextSlot.stop();
        }
        if (spareSlot != null) {
            spareSlot.stop();
        }

        // Counters return to 0, not to sectionBase, and pending delayed seeks are dropped so none
        // runs against a stopped processor.
        playNum = 0;
        prepareNum = 0;
        handler.removeCallbacksAndMessages(null);

    }


    /**
     * 设置 PlayeHolder 在seek  时 动作.
     *
     * @param startTime 开始位置 时间
     * @param endTime   结束位置 时间，仅单段播放时使用
     */
    public final void seek(long startTime, long endTime) {
        // A seek cancels any pending pause-after-first-frame.
        startPending.compareAndSet(true, false);

        if (playerType == PlayerType.PLAY_MANY_SECTIONS) {
            seeking.compareAndSet(false, true);

            SeekTarget seekTarget = new SeekTarget();
            final long totalTime = startTime;
            // Times at or past the total, or at or below zero, keep the SeekTarget defaults.
            if (totalTime >= videoTotalTime || totalTime <= 0) {
            } else {

                // 多段播放时，计算 seek 到了第几段视频.
                long now = 0;
                // Walks the cumulative durations to find the section holding the time: with
                // durations 3,000,000,000 and 2,000,000,000, a seek to 4,000,000,000 gives section
                // 1 at 1,000,000,000. A time exactly on a boundary matches the earlier section.
                for (int i = 0; i < mediaSections.size(); i++) {
                    if (totalTime >= now &&
                            totalTime <= now + mediaSections.get(i).getDurationNanoSec()) {
                        // 计算seek 到这一段 的时间
                        seekTarget.sectionIndex = i;
                        seekTarget.seekTime = totalTime - now;
                        break;
                    }
                    now += mediaSections.get(i).getDurationNanoSec();

                }
            }

            new StringBuilder("seek num:::::")
                    .append(seekTarget.sectionIndex)
                    .append("-seek time::::::")
                    .append(seekTarget.seekTime);
            // Restarts with a null slot so the target section is prepared fresh; the seeking flag
            // set above makes startPlayInternal apply seekTime after 100 ms.
            prepareNum = seekTarget.sectionIndex;
            startPlayInternal(null, seekTarget);
        } else if (playerType == PlayerType.PLAY_ONE_SECTION) {
            if (currentSlot.processor != null) {
                new StringBuilder("seek num::starttime::")
                        .append(startTime)
                        .append("-seek time:::endTime::")
                        .append(endTime)
                        .append("-   false this:::")
                        .append(currentSlot.processor);

                // Single-section seeks go straight to the current processor with the given times,
                // unscaled; nothing happens when there is no processor.
                currentSlot.processor.seek(startTime, endTime, false);

            }
        }


    }


    /**
     * 针对 单独一段 视频 播放的 播放方法 .
     *
     * @param num    目标片段
     * @param isLoop 是否循环播放
     */
    public final void playSection(int num, boolean isLoop) {
        // Looping selects single-section mode on section num; otherwise it selects list mode
        // starting at num, which also becomes the wrap-around base.
        configurePlayerType((isLoop) ? PlayerType.PLAY_ONE_SECTION : PlayerType.PLAY_MANY_SECTIONS, num);

        onStart();
    }


    /**
     * 设置 视频，并计算Adio，视频 持续时间.
     *
     * @param sectionVideos 视频
     */
    public final void setPlayerList(ArrayList<MediaSection> sectionVideos) {
        new StringBuilder("setPlayerList:::sectionVideos      ")
                .append(sectionVideos.size())
                .append("  isNeedReStart: false");
        // The caller's list object itself is kept, so the path updates made later in
        // muxSectionsToFile change the player's sections too.
        mediaSections = sectionVideos;

        //  累加 播放时长.
        videoTotalTime = 0;
        audioTotalTime = 0;
        for (MediaSection mediaSection : mediaSections) {
            // Totals are reset above, so each call sums only its own list. Both totals
            // sum getVideoNanoSec.
            videoTotalTime += mediaSection.getVideoNanoSec();
            audioTotalTime += mediaSection.getVideoNanoSec();
        }
        new StringBuilder("mVideoTotalTime:::")
                .append(videoTotalTime)
                .append("      mAudioTotalTime::    ")
                .append(audioTotalTime);

    }


    public final void pausePlayback() {
        // Pauses only the playing processor; a preloaded next processor is left as it is.
        if (currentSlot.processor != null) {
            currentSlot.processor.pause();
        }
    }


    /**
     * 配置 播放器 参数设置.
     *
     * @param type              目标播放类型
     * @param targetLastSection 目标片段索引
     */
    public final void configurePlayerType(BasePlayerFunctionInterface.PlayerType type, int targetLastSection) {
        new StringBuilder("playerType:::     ")
                .append(type)
                .append("  sectionNum: ")
                .append(targetLastSection);
        // Makes targetLastSection both the next section to prepare and the base that list wrapping
        // returns to; onStart reads these, so call this before it.
        playerType = type;
        prepareNum = targetLastSection;
        sectionBase = targetLastSection;
    }


    /**
     * @return 当前 slot 是否正在播放
     */
    public final boolean isCurrentSlotPlaying() {
        // True only when a processor exists and is both playing and working.
        return currentSlot.processor != null && currentSlot.processor.isPlaying() && currentSlot.processor.isWorking();
    }

    /**
     * @param mListener 播放器 回调接口
     */
    @Override
    public void setInfoListener(Processor.InfoListener mListener) {
        // The listener gets progress across the whole list in list mode, and the processor's own
        // current and max in single-section mode.
        infoListener = mListener;
    }

    /**
     * Splices all sections into one output: video slices come from each section's edit mp4 path,
     * and audio slices come from its edit wav path with the section's mute flag. The helper
     * receives the sections, editInfo and recordConfig.
     */
    public final void muxSectionsToFile() {
        MediaRecHelper mediaRecHelper = new MediaRecHelper(BloodEyeApplication.getInstance());
        List<AVSplicer.SliceInfo> audios = new ArrayList<>();
        List<AVSplicer.SliceInfo> videos = new ArrayList<>();

        for (int i = 0; i < mediaSections.size(); i++) {
            videos.add(new AVSplicer.SliceInfo(mediaSections.get(i).getEditMp4Path(), false));
            audios.add(new AVSplicer.SliceInfo(mediaSections.get(i).getEditWavPath(), mediaSections.get(i).isMuteVideo()));

            new StringBuilder("MP4 path:: ").append(mediaSections.get(i).getEditMp4Path())
                    .append("  WAV path:::: ").append(mediaSections.get(i).getEditWavPath());
        }

        for (int i = 0; i < mediaSections.size(); i++) {
            mediaRecHelper.addMediaSection(mediaSections.get(i));
        }

        mediaRecHelper.setEditVideoInfo(editInfo);
        // editInfo's background music path is emptied before splicing.
        editInfo.mBgmLocalPath = "";
        mediaRecHelper.setRecordConfig(recordConfig);

        AVSplicer mSplicer = new AVSplicer(BloodEyeApplication.getInstance(), 0, mediaRecHelper);
        // Slice paths equal to editInfo's video path are shortened and their files renamed. Each
        // slice gets its list index, and the section's original mp4 path goes through the same
        // check.
        for (int i = 0; i < videos.size(); i++) {
            videos.get(i).path = stripEditSuffix(videos.get(i).path, true);
            videos.get(i).index = i;
            mediaSections.get(i).setOriginalMp4Path(stripEditSuffix(mediaSections.get(i).getOriginalMp4Path(), true));
        }
        for (int i = 0; i < audios.size(); i++) {
            audios.get(i).path = stripEditSuffix(audios.get(i).path, false);
            audios.get(i).index = i;
            mediaSections.get(i).setOriginalAudioWavPath(stripEditSuffix(mediaSections.get(i).getOriginalAudioWavPath(), false));
        }

        mSplicer.setVideoSliceList(videos);
        mSplicer.setAudioSliceList(audios);


        // The splicer callbacks take no action, so the result is not reported to callers.
        mSplicer.startMux(false, new AVSplicer.OnSplicerListener() {

            @Override
            public void onSpiceSuccess() {
                String tag = logTag;
            }

            @Override
            public void onSpiceFinish() {
                String tag = logTag;

            }

            @Override
            public void onSpiceError(AVSplicer.SplicerEnum se, String errorMsg) {
                String tag = logTag;

            }

            @Override
            public void onSpiceStarted() {
                String tag = logTag;

            }

            @Override
            public void onCheckMediaFailed() {
                String tag = logTag;

            }
        });
    }

    /**
     * 路径与 EditVideoInfo 中的编辑路径相同时，去掉扩展名前的4个字符，
     * 并把文件重命名为新路径
     */
    private String stripEditSuffix(String orgMp4Path, boolean isVideo) {
        // For example, a matching /s/clip1234.mp4 becomes /s/clip.mp4. The path needs at least
        // eight characters for the substrings, and the new path is returned whether or not
        // renameTo succeeds.
        String targetPath = orgMp4Path;
        boolean isEdited = targetPath
                .equalsIgnoreCase((isVideo) ? editInfo.mVideoPath : editInfo.mAudioPath);
        if (isEdited) {
            File editFile = new File(orgMp4Path);
            int length = orgMp4Path.length();
            String newPath = orgMp4Path.substring(0, length - 8)
                    + orgMp4Path.substring(length - 4);
            editFile.renameTo(new File(newPath));
            return newPath;
        } else {
            return orgMp4Path;
        }
    }


    public interface PlayerTypeListener {
    }

}
