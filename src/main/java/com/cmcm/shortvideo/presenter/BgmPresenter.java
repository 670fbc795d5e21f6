/*
 * Handles background music for the short-video editor. It pages a music list from the server,
 * downloads tracks as MP3 into a folder for each track, and converts an MP3 into a WAV (or M4A)
 * file by feeding decoded frames into a recorder. It then registers the result with the
 * MediaEditHelper as a global sound section or a positioned one. Files are keyed by the track's
 * sanitized hash key, and after conversion the WAV path sits in the BgmBO's coverUrl, which the
 * section methods read. Background work runs on one lazily created static pool, and
 * createAudioTrack and RecordPlayThread share the audioTrack field.
 */
package com.cmcm.shortvideo.presenter;

import android.app.Activity;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.kewlplayer.LocalCacheServer;
import com.cmcm.kewlplayer.VideoCacheMgr;
import com.cmcm.shorts.utils.cloudconfig.RemoteConfig;
import com.cmcm.shortvideo.model.ShortVidMsg;
import com.cmcm.shortvideo.presenter.bo.BgmBO;
import com.cmcm.soundtouch.SoundTouch;
import com.cmcm.user.account.AsyncActionCallback;
import com.ralviria.recordlib.service.core.KsyRecordClientConfig;
import com.ralviria.recordlib.service.core.ShortVideoRecorder;
import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.model.base.SectionConfig;
import com.ralviria.recordlib.service.model.base.SoundEffectSec;
import com.ralviria.recordlib.service.model.processor.AudioFileReader;
import com.ralviria.recordlib.service.model.processor.Mp4InputProcessor;
import com.ralviria.recordlib.service.model.wav.WavFileHeader;
import com.ralviria.recordlib.service.model.wav.WavFileReader;
import com.ralviria.recordlib.service.util.LogHelper;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.ralviria.recordlib.service.util.MediaFormatHelper;
import com.ralviria.recordlib.service.util.MediaInfoParser;
import com.ralviria.recordlib.service.util.MediaRecHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class BgmPresenter {

    private static final String TAG = BgmPresenter.class.getCanonicalName() + "";
    /**
     * Weak, so the presenter does not keep the activity alive; addBgmSection uses it only while it
     * is still a VideoEditActivity.
     */
    private WeakReference<Activity> activityRef;
    public RecordPlayThread recordThread;
    /**
     * The next page to request. It starts at 1 and advances on the main thread, only when a
     * response carries at least one item.
     */
    private int page = 1;
    public MediaEditHelper mediaEditHelper;
    /**
     * The last track built by createAudioTrack. A RecordPlayThread takes it over and clears it
     * when it stops, so the next playback builds a fresh one.
     */
    private AudioTrack audioTrack;
    /**
     * Static, so all presenters share one pool once it exists; reach it through ensureExecutor.
     */
    private static volatile ExecutorService executor;
    /**
     * Grows across pages, and BgmBO equality keeps duplicates out.
     */
    public List<BgmBO> bgmList = new ArrayList<>();

    public BgmPresenter(Activity activity, MediaEditHelper mediaEditHelper) {
        activityRef = new WeakReference<>(activity);
        this.mediaEditHelper = mediaEditHelper;
    }

    /**
     * Requests the current page with 10 items per page and passes count through. The caller's
     * callback gets 1 only after the list update has run on the main thread. Codes 2 to 9 are
     * forwarded at once on the thread that delivered the response, and any other code is dropped
     * without a call.
     */
    public final void requestBgmList(int count, final AsyncActionCallback callback) {
        ShortVidMsg.BgmMsg msg = new ShortVidMsg.BgmMsg(count, page, 10, new AsyncActionCallback() {
            @Override
            public void onResult(int errorCode, final Object result) {
                switch (errorCode) {
                    case 1:
                        // bgmList is the song lists' own, so it changes only on the main thread, where
                        // they are drawn.
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (result != null && result instanceof List) {
                                    List<BgmBO> bList = (List<BgmBO>) result;
                                    // An empty page leaves page unchanged, so the next request
                                    // asks for the same page again.
                                    if (bList.size() > 0) {
                                        page++;
                                        for (int index = 0; index < bList.size(); index++) {
                                            BgmBO bgmBO = bList.get(index);
                                            // Items already in the list are skipped rather than
                                            // added again, so repeating a page does no harm.
                                            if (! bgmList.contains(bgmBO)) {
                                                // downloadState becomes 1 when an MP3 or WAV copy is
                                                // already on disk, otherwise 0; the check also
                                                // stores the file path on the item.
                                                if (BgmPresenter.this.isBgmDownloaded(bgmBO)) {
                                                    bgmBO.downloadState = 1;
                                                } else {
                                                    bgmBO.downloadState = 0;
                                                }
                                                bgmList.add(bgmBO);
                                            }
                                        }
                                    }
                                }
                                if (callback != null) {
                                    callback.onResult(1, null);
                                }
                            }
                        });
                        break;
                    case 2:
                        if (callback != null) {
                            callback.onResult(2, null);
                        }
                        break;
                    case 3:
                        if (callback != null) {
                            callback.onResult(3, null);
                        }
                        break;
                    case 4:
                        if (callback != null) {
                            callback.onResult(4, null);
                        }
                        break;
                    case 5:
                        if (callback != null) {
                            callback.onResult(5, null);
                        }
                        break;
                    case 6:
                        if (callback != null) {
                            callback.onResult(6, null);
                        }
                        break;
                    case 7:
                        if (callback != null) {
                            callback.onResult(7, null);
                        }
                        break;
                    case 8:
                        if (callback != null) {
                            callback.onResult(8, null);
                        }
                        break;
                    case 9:
                        if (callback != null) {
                            callback.onResult(9, null);
                        }
                        break;

                }
            }
        }, 0);
        HttpManager.getInstance().add(msg);
    }

    /**
     * listener must be non-null when the track is already cached, because onAlreadyDownloaded is
     * called on it directly. Without a MediaEditHelper nothing happens and no callback fires.
     */
    public void download(final BgmBO bo, final OnBgmDownloadListener listener) {
        if (isBgmDownloaded(bo)) {
            listener.onAlreadyDownloaded();
            return;
        }
        if (mediaEditHelper != null) {
            final LocalCacheServer.DownloadListener downloadListener = new LocalCacheServer.DownloadListener() {


                @Override
                public void onStart() {
                    if (listener != null) {
                        listener.onStart();
                    }
                }

                @Override
                public void onProgress(long totalBytes, long downloadedBytes) {

                }

                @Override
                public void onComplete() {
                    if (listener != null) {
                        listener.onFinish();
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (listener != null) {
                        listener.onFailed(e.getMessage());
                        return;
                    }
                }
            };

            // The file name is the hash key with path separators turned into underscores, so the
            // key stays one level deep; the MP3 is placed in the track folder under that name plus
            // .mp3.
            String hashCode = sanitizeFileName(bo.getHashKey());
            String path = mediaEditHelper.genBgmStorageDir(hashCode);
            path += (File.separator + hashCode);

            // filePath is set before the download starts, so it names the target even if the
            // download later fails.
            bo.filePath = path + ".mp3";
            ensureExecutor();
            // The download call runs on the shared pool, off the calling thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    VideoCacheMgr.getInstance(BloodEyeApplication.getInstance())
                            .download(BloodEyeApplication.getInstance(), bo.fileUrl, new File(bo.filePath), downloadListener);
                }
            });

        }

    }

    /**
     * A hit also updates the item: an MP3 hit sets filePath and a WAV hit sets coverUrl. The MP3
     * check runs first and short-circuits, so a track that has both files gets only filePath set
     * here.
     */
    public boolean isBgmDownloaded(BgmBO bo) {
        return bo != null && (isMp3Cached(bo) || isWavCached(bo));
    }

    private boolean isMp3Cached(BgmBO bo) {
        if (bo == null || mediaEditHelper == null) return false;
        String hashUrl = sanitizeFileName(bo.getHashKey());
        String filePath = mediaEditHelper.genBgmStorageDir(hashUrl);
        filePath += (File.separator + hashUrl + ".mp3");
        File file = new File(filePath);
        // A zero-length file counts as missing, so an empty file is fetched again.
        if (file.exists() && file.length() != 0) {
            bo.filePath = filePath;
            return true;
        } else {
            return false;
        }
    }

    private boolean isWavCached(BgmBO bo) {
        if (bo == null || mediaEditHelper == null) return false;

        String hashUrl = sanitizeFileName(bo.getHashKey());
        String filePath = mediaEditHelper.genBgmStorageDir(hashUrl);
        filePath += (File.separator + hashUrl + ".wav");
        File file = new File(filePath);
        if (file.exists() && file.length() != 0) {
            // coverUrl holds the WAV path that createGlobalBgmSection and addBgmSection open.
            bo.coverUrl = filePath;
            return true;
        } else {
            return false;
        }
    }


    /**
     * An empty or null key gives an empty name. For example, with '/' as the separator the key
     * "x/y" becomes "x_y".
     */
    private static String sanitizeFileName(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        return key.replace(File.separatorChar, '_');
    }


    /**
     * Opens the WAV at bo.coverUrl only to read its length, then builds a global section at
     * percentage 0. It returns null and registers nothing when the file cannot be opened; a
     * failure on close is only printed.
     */
    public final SoundEffectSec createGlobalBgmSection(final BgmBO bo) {
        SoundEffectSec soundEffectSec = null;

        WavFileReader wavFileReader = new WavFileReader();
        try {
            if (!wavFileReader.openFile(bo.coverUrl)) {
                return soundEffectSec;
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.d(TAG, "addBgmSection\n" + e.getMessage());
            return soundEffectSec;
        }

        soundEffectSec = new SoundEffectSec();

        soundEffectSec.isGlobalBgm = true;
        soundEffectSec.wavLocalPath = bo.coverUrl;
        soundEffectSec.percentage = 0;
        // The header duration is scaled by 1000 and truncated, so 12.3456 becomes 12345.
        soundEffectSec.duration = (long) (wavFileReader.getWavFileHeader().getDuration() * 1000);

        try {
            wavFileReader.closeFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Without a MediaEditHelper the section is still returned but is not registered.
        if (mediaEditHelper != null)
            mediaEditHelper.addGlobalBgm(soundEffectSec);


        return soundEffectSec;
    }

    /**
     * Adds a positioned section for the WAV at bo.coverUrl. It returns null when the same file at
     * the same percentage is already registered or when the file cannot be opened.
     */
    public final SoundEffectSec addBgmSection(final BgmBO bo, float percentage) {
        // 同一音频、同一位置的片段已存在时不再添加
        boolean sameExist = false;
        if (mediaEditHelper != null) {
            for (SoundEffectSec effectSec : mediaEditHelper.getSoundEffectSecs()) {
                // The match uses exact float equality, so 0.5 and 0.50001 count as different
                // places.
                if (TextUtils.equals(bo.coverUrl, effectSec.wavLocalPath) && effectSec.percentage == percentage) {
                    sameExist = true;
                    break;
                }
            }
        }

        if (sameExist) {
            return null;
        }


        WavFileReader wavFileReader = new WavFileReader();
        try {
            if (!wavFileReader.openFile(bo.coverUrl)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.d(TAG, "addBgmSection\n" + e.getMessage());
            return null;
        }

        SoundEffectSec soundEffectSec = new SoundEffectSec();
        soundEffectSec.wavLocalPath = bo.coverUrl;
        soundEffectSec.percentage = percentage;
        soundEffectSec.duration = (long) (wavFileReader.getWavFileHeader().getDuration() * 1000);

        try {
            wavFileReader.closeFile();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // startTsMs keeps its default unless the activity is still alive, is the edit activity and
        // has a parsed MP4. For example, a duration of 20000 with percentage 0.25 gives 5000.
        Activity activity = activityRef != null ? activityRef.get() : null;
        boolean isEditActivity = activity != null && activity instanceof VideoEditActivity;
        // 按视频总时长计算片段的起始时间
        if (isEditActivity) {
            Mp4InputProcessor mp4Processor = ((VideoEditActivity) activity).mp4Processor;
            if (mp4Processor != null) {
                MediaInfoParser mediaInfoParser = mp4Processor.getMediaInfoParser();
                if (mediaInfoParser != null) {
                    soundEffectSec.startTsMs = (long) (mediaInfoParser.getDurations() * percentage);
                }
            }
        }

        if (mediaEditHelper != null) {
            mediaEditHelper.addSoundEffectSec(soundEffectSec);
        }

        return soundEffectSec;
    }


    /**
     * Acts only on a downloaded track. A WAV means it is ready at once; otherwise the MP3 is
     * converted with no start seek (-1) and a durationUs of 17,000,000. A track with neither file
     * gets no callback.
     */
    public void selectBgm(BgmBO bo, OnSelectBgmListener listener) {
        if (isBgmDownloaded(bo)) {
            if (isWavCached(bo)) {
                listener.onBgmReady();
            } else if (isMp3Cached(bo)) {
                generateWavFile(bo, listener, -1, 17 * 1000000, false);
            }
        }
    }

    /**
     * Converts bo.filePath into a WAV, or into an M4A when convertToM4a is set, by running an
     * AudioFileReader into a ShortVideoRecorder. Once the file is written, coverUrl is set to it
     * and onBgmReady fires, and any reader, generation or encoder error ends in onBgmError.
     * Without a MediaEditHelper nothing runs and no callback fires.
     */
    public void generateWavFile(final BgmBO bo, final OnSelectBgmListener listener, final long startTsUs, long durationUs, boolean convertToM4a) {

        new StringBuilder(" generateWavFile startTsUs: ").append(startTsUs).append("   durationUs: ").append(durationUs);

        KsyRecordClientConfig config = null;
        KsyRecordClientConfig.Builder builder = new KsyRecordClientConfig.Builder();

        builder.setMode(2);
        builder.setVideoProfile(MediaRecHelper.getQuality(RemoteConfig.getShortRecLevel()));
        builder.setVideoWidth(MediaRecHelper.getVidWidthConfig(RemoteConfig.getShortRecLevel()));
        builder.setVideoHeigh(MediaRecHelper.getVidHeightConfig(RemoteConfig.getShortRecLevel()));
        builder.setVideoBitRate(RemoteConfig.getShortExportBr());            // 视频码率
        builder.setVideoFrameRate(RemoteConfig.getShortRecVfr());          // 视频帧率
        builder.setVideoKeyframeInterval(RemoteConfig.getShortRecVki());    // 视频关键帧间隔
        builder.setAudioBitRate(RemoteConfig.getShortRecAbr() );   // 音频码率
        builder.setMediaCodecEnabled(true);
        builder.setRotateByCodec(false);

        // If build throws, the error is printed and the recorder is given a null config.
        try {
            config = builder.build();
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (mediaEditHelper != null) {

            // audioLen limits the decoded bytes and is checked against the running sum of frame
            // sizes; a durationUs of zero or less leaves it at -1, so the whole file is read.
            long audioLen = -1;
            if (durationUs > 0) {
                audioLen = WavFileHeader.getAudLenByVidDurationDefault(durationUs);
            }


            final long finalAudioLen = audioLen;

            String hashUrl = sanitizeFileName(bo.getHashKey());
            String savePath = mediaEditHelper.genBgmStorageDir(hashUrl);
            // For M4A the output path comes from genAudioPath, and the track folder path is
            // replaced.
            if (convertToM4a) {
                savePath = mediaEditHelper.genAudioPath("bgm", hashUrl, true);
            } else {
                savePath += (File.separator + hashUrl + ".wav");
            }

            final ShortVideoRecorder recorder =
                    new ShortVideoRecorder(BloodEyeApplication.getInstance(), 0, 2, false, true,
                            "", savePath, true, hashUrl);

            recorder.setConfig(config);

            final String finalSavePath = savePath;
            final ShortVideoRecorder.OnVideoListener onVideoListener = new ShortVideoRecorder.OnVideoListener() {
                @Override
                public void onFileGenStarted() {

                }

                @Override
                public void onFileGenFinished() {
                    // 这里wave 转换完成了
                    bo.coverUrl = finalSavePath;
                    listener.onBgmReady();
                    // Each final callback detaches the listener, so later recorder events no
                    // longer reach the caller.
                    recorder.setOnVideoListener(null);
                }

                @Override
                public void onFileGenError(ShortVideoRecorder.RecorderError reason, String msg) {

                    listener.onBgmError();
                    recorder.setOnVideoListener(null);

                }

                @Override
                public void onEncoderStarted(int timestamp) {

                }

                @Override
                public void onEncoderSuspended(int timestamp) {

                }

                @Override
                public void onEncoderFinished() {
                }

                @Override
                public void onEncoderError(ShortVideoRecorder.RecorderError reason, String msg) {
                    listener.onBgmError();
                    recorder.setOnVideoListener(null);
                }
            };
            recorder.setOnVideoListener(onVideoListener);
            final AudioFileReader audioFileReader = new AudioFileReader(bo.filePath);
            audioFileReader.setInfoListener(new Processor.InfoListener() {
                @Override
                public void onProcessorReady() {

                }

                @Override
                public void onProcessorError(int type, String msg) {
                    // On a reader error the recorder stops at once, and stopping the reader is
                    // handed to the pool instead of being done inside the reader's own callback.
                    recorder.stop();
                    ensureExecutor();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            audioFileReader.stop();
                        }
                    });
                    listener.onBgmError();
                }

                @Override
                public void onProcessorQosStats(Processor.QosStats qosStats) {

                }

                @Override
                public void onProgress(long timestamp, long duration) {

                }

                @Override
                public void onProcessorDestroyed() {

                }
            });
            audioFileReader.addFrameListener(new Frame.Listener() {
                // total counts the decoded bytes passed to the recorder, and finished makes the
                // early stop happen only once.
                long total = 0;
                boolean finished = false;

                @Override
                public void onNewFrame(Frame frame) {

                    new StringBuilder("  BgmPresenter   onNewFrame  frame.timeStamp():").append(frame.timeStamp())
                            .append("   frame.dataSize: ").append(frame.dataSize());

                    recorder.onNewFrame(frame);
                    total += frame.dataSize();
                    new StringBuilder(" :: onNewFrame() audioLen: ").append(finalAudioLen).append("    total:").append(total);


                    // 达到所需长度后提前结束读取并生成文件
                    if (!finished && finalAudioLen > 0 && total > finalAudioLen) {
                        // For example, with audioLen 100000 and frames of 4096 bytes, the limit is
                        // crossed on the 25th frame (102400); that frame still reaches the
                        // recorder before the stop.
                        finished = true;
                        recorder.stop();
                        recorder.genFile();
                        final AudioFileReader reader = audioFileReader;
                        // Clearing the end callback keeps endReader from running a second stop and
                        // genFile after the early stop has begun.
                        audioFileReader.setReaderCall(null);
                        ensureExecutor();
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                reader.stop();
                            }
                        });
                    }


                }
            });

            // When the reader reaches the end by itself, its last frame is passed on and the file
            // is generated; this path covers an audioLen of -1 and files shorter than the limit.
            audioFileReader.setReaderCall(new AudioFileReader.endCall() {
                @Override
                public void endReader(Frame frame) {

                    new StringBuilder(" :: endReader() params: frame = [").append(frame).append("]");

                    recorder.onNewFrame(frame);

                    recorder.stop();
                    recorder.genFile();
                    final AudioFileReader reader = audioFileReader;
                    audioFileReader.setReaderCall(null);

                    ensureExecutor();

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            reader.stop();
                        }
                    });

                }
            });

            // The recorder starts before the reader, so it is already running when the first
            // frames arrive.
            recorder.start();
            audioFileReader.start();

            // Only a positive start is sought, so -1 from selectBgm and 0 both read from the
            // beginning; the value is multiplied by 1000 before the seek.
            if (startTsUs > 0) {
                audioFileReader.seek(startTsUs * 1000);
            }
        }
    }

    /**
     * 停止播放线程
     */
    public final void stopPlayback() {
        // Only signals the thread; the track and reader are released in its run method's finally
        // block, on the playing thread.
        if (recordThread != null) {
            recordThread.stop();
        }


    }

    /**
     * 创建audiotrack
     *
     * @param mediaFormat
     * @return 最小缓冲区大小；参数不支持时返回 -1，创建失败时返回 0
     */
    public final int createAudioTrack(MediaFormat mediaFormat) {
        // sample-rate must be present; encoding defaults to 2 and the channel mask to 0 when
        // missing.
        int sampleRate = mediaFormat.getInteger("sample-rate");
        int encoding = MediaFormatHelper.getInteger(mediaFormat, "pcm-encoding", 2);
        int channelCount = MediaFormatHelper.getInteger(mediaFormat, "channel-count");
        int channelMask = MediaFormatHelper.getInteger(mediaFormat, "channel-mask", 0);
        int maskChannelCount = Integer.bitCount(channelMask);
        // A mask of 0 or 1 is treated as absent.
        boolean hasChannelMask = channelMask != 0 && channelMask != 1;
        if (encoding != 2 && encoding != 3 && encoding != 4) {
            return -1;
        } else {
            // With no count given, the count comes from the mask's set bits, so a mask with 6 bits
            // set gives 6 channels. A count above 8, or one that disagrees with a mask that is
            // present, returns -1.
            if (channelCount <= 0) {
                if (!hasChannelMask) {
                    return -1;
                }

                channelCount = maskChannelCount;
            }
            if (channelCount > 8) {
                return -1;
            }

            if (hasChannelMask && channelCount != maskChannelCount) {
                new StringBuilder("createInstance: channels not sure. ").append(channelCount).append(" or ").append(maskChannelCount);
                return -1;
            }

            // 声道配置：立体声、四声道、5.0、5.1、6.1，其余按单声道
            int channelConfig;
            switch (channelCount) {
                case 2:
                    channelConfig = 12;
                    break;
                case 3:
                case 4:
                    channelConfig = 204;
                    break;
                case 5:
                    channelConfig = 220;
                    break;
                case 6:
                    channelConfig = 252;
                    break;
                case 7:
                    channelConfig = 1276;
                    break;
                // Reached by counts 1 and 8, since counts above 8 were rejected earlier.
                default:
                    channelConfig = 4;
                    break;
            }

            try {
                // The track's buffer is exactly the minimum size, and it starts playing at once,
                // so written data is heard right away.
                int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);

                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding, minSize, AudioTrack.MODE_STREAM);
                audioTrack.play();

                return minSize;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }

        }

    }


    /**
     * onBgmReady fires once a WAV path is in coverUrl; onBgmError fires on any conversion failure.
     */
    public interface OnSelectBgmListener {
        void onBgmReady();

        void onBgmError();
    }

    public interface OnBgmDownloadListener {

        void onStart();

        void onFailed(String msg);

        void onFinish();

        void onAlreadyDownloaded();
    }

    public static class Sound {

    }

    public interface OnSoundEditListener {

        void onEditStart();

        void onBgmChanged(BgmBO bo);

        void onEditFinish();

        void onEditCancel();
    }

    /**
     * Runs the task on the same shared pool used for downloads and for stopping readers.
     */
    public final void executeTask(Runnable runnable) {
        ensureExecutor();
        executor.execute(runnable);
    }

    /**
     * Creates the pool on first use; a cached pool starts threads as tasks arrive and reuses idle
     * ones.
     */
    private synchronized void ensureExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
    }

    /**
     * Plays a WAV in a loop through SoundTouch and an AudioTrack until stop is called. Give it its
     * own thread, because run blocks until then; it closes its WavFileReader on exit.
     */
    public final class RecordPlayThread implements Runnable {
        private AtomicBoolean running = new AtomicBoolean(true);
        private AtomicLong startPosUs = new AtomicLong();
        private AtomicInteger bufferScale = new AtomicInteger();
        private WavFileReader wavReader = null;
        private Float speed;
        private SoundTouch soundTouch;
        private volatile AudioTrack track;

        public RecordPlayThread(long startPosUs, int bufferScale, float speed, WavFileReader wavReader) {
            this.startPosUs.addAndGet(startPosUs);
            this.bufferScale.addAndGet(bufferScale);
            this.wavReader = wavReader;

            // 按录制速度取相反的播放速度
            this.speed = speed == SectionConfig.RecRate.LOW_SPEED.speed ?
                    SectionConfig.RecRate.THREE_SPEED.speed : speed == SectionConfig.RecRate.HALF_SPEED.speed ?
                    SectionConfig.RecRate.DOUBLE_SPEED.speed : speed == SectionConfig.RecRate.DOUBLE_SPEED.speed ?
                    SectionConfig.RecRate.HALF_SPEED.speed :
                    speed == SectionConfig.RecRate.THREE_SPEED.speed ? SectionConfig.RecRate.LOW_SPEED.speed : SectionConfig.RecRate.NORMAL_SPEED.speed;
            new StringBuilder("RecordPlayThread====speed").append(speed).append("-------").append(this.speed);

        }

        @Override
        public void run() {

            MediaFormat audioMediaFormat = new MediaFormat();

            audioMediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, wavReader.getWavFileHeader().mSampleRate);
            audioMediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, wavReader.getWavFileHeader().mNumChannel);


            //获取当前音频总时长
            long wavDurationUs = (long) (wavReader.getWavFileHeader().getDuration() * 1000
                    * 1000);


            // Reuses the presenter's current track if there is one, otherwise creates one from the
            // WAV's rate and channel count. track keeps this thread's own reference even after
            // audioTrack is cleared.
            if (audioTrack == null) {
                createAudioTrack(audioMediaFormat);
            }
            track = audioTrack;
            if (soundTouch == null) {
                soundTouch = SoundTouch.createInstance();
                soundTouch.setSpeech(true);
            }
            // The read buffer is 1024 bytes per unit of bufferScale, so a scale of 4 gives 4096
            // bytes.
            int byteNum = 1024 * bufferScale.get();
            byte[] buffer = new byte[byteNum];
            bufferScale.get();

            try {
                // startPosUs / 1000 is compared with wavDurationUs and wrapped with modulo when it
                // is not smaller. A start of 5,000,000 gives 5000, and with a wavDurationUs of
                // 3000 the seek goes to 2000.
                if (startPosUs.get() / 1000 >= wavDurationUs) {
                    wavReader.seekToPos((startPosUs.get() / 1000) % wavDurationUs);
                } else {
                    wavReader.seekToPos(startPosUs.get() / 1000);
                }


                new StringBuilder("seekToPos====").append(startPosUs.get() / 1000);

                while (running.get()) {
                    new StringBuilder("now=====").append(wavReader.getPosByFrameTime(Integer.MAX_VALUE));
                    try {
                        // Tempo is set on every pass, so the speed chosen at construction applies
                        // throughout.
                        soundTouch.setTempo(speed);
                        int readBytes = wavReader.readData(buffer, 0, buffer.length);
                        if (readBytes > 0) {
                            byte[] ret = soundTouch.processData(buffer, readBytes, false);
                            if (track != null) {

                                // Data is written only while the track plays; while it is paused,
                                // the data just read is dropped and reading moves on.
                                if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                    track.write(ret, 0, ret.length);
                                }

                            }
                        }
                        // At end of file the reader rewinds to 0 to loop, but only while the
                        // shared audioTrack exists and plays; once stop has cleared it, reaching
                        // the end no longer rewinds.
                        if (readBytes == -1) {
                            if (audioTrack != null) {
                                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                    wavReader.seekToPos(0);
                                }
                            }

                        }
                    } catch (IllegalStateException e) {
                        // An IllegalStateException in one pass is printed and the loop goes on.
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                // Runs on every exit: the track is stopped and released, and audioTrack is cleared
                // only if it still points to this thread's track, so a newer track is left alone.
                if (track != null) {
                    try {
                        track.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    track.release();

                    if (audioTrack == track) {
                        audioTrack = null;
                    }
                }
                if (wavReader != null) {
                    try {
                        wavReader.closeFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


            }


        }

        public final void stop() {
            // Clears the flag and detaches this thread's track from the shared field, so a new
            // thread builds its own. The loop exits after its current pass, and run's finally block
            // does the cleanup.
            running.compareAndSet(true, false);
            if (track != null && audioTrack == track) {
                audioTrack = null;
            }
        }
    }
}
