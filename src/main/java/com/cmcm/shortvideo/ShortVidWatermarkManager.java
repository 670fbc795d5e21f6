/*
 * Adds a watermark to a short video and re-encodes it, reporting progress, the finished edit info
 * or failure through ShortVidWaterMarkCallback. startWatermark takes a VideoWatermarkInfo. An http
 * path is first fetched through ShortDownLoadVidManager, whose onSuccess, onProgress3 and
 * onFailure come back to this class, while a local path goes straight to processVideo.
 * processVideoWithHelper reads size, bitrate and rotation with MediaInfoParser, lets
 * ShortWatermarkUtils place watermark bitmaps on a MediaEditHelper, and encodeVideo hands that
 * helper to a ShortVideoGenerateClient. The encoder and processor listeners post their outcomes
 * through MainThreadHandler, and their file-finished and error handlers end in release, which
 * drops the download manager and generate client.
 */
package com.cmcm.shortvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.utils.cloudconfig.RemoteConfig;
import com.ralviria.recordlib.service.core.KsyRecordClientConfig;
import com.ralviria.recordlib.service.core.ShortVideoGenerateClient;
import com.ralviria.recordlib.service.core.ShortVideoRecorder;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.util.BaseMediaHelper;
import com.ralviria.recordlib.service.util.DimenUtils;
import com.ralviria.recordlib.service.util.LogHelper;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.ralviria.recordlib.service.util.MediaInfoParser;
import com.ralviria.recordlib.service.util.MediaRecHelper;

/**
 * 为视频添加水印
 */
public class ShortVidWatermarkManager implements ShortDownLoadVidManager.DownLoadCallback {

    private static final String logTag = "ShortVidWatermarkManager";

    /**
     * 水印的回调
     */
    public interface ShortVidWaterMarkCallback {
        /**
         * Receives one overall percentage: during a download it is the downloader's progress times
         * its ratio, and during encoding it is rescaled so that both phases share the same 0 to
         * 100 range.
         */
        void onProgress2(int progress);

        /**
         * Called from onFileGenFinished with the edit info taken from the generate client's
         * MediaRecHelper, read before release clears the client.
         */
        void onFinished(BaseMediaHelper.EditVideoInfo info);

        /**
         * Called for failures such as missing info, context or path, an unreadable source, a
         * config build error, and encoder, processor or download errors.
         */
        void onFailed();
    }

    private Context context;
    private int screenWidth;
    /**
     * Used only for watermark type 1 and must be set through setWatermarkBitmap before
     * startWatermark; while it is null, that type adds no watermark.
     */
    private Bitmap watermarkBitmap;
    /**
     * Created for each encode in encodeVideo and cleared by release; the finish handler reads it
     * before release sets it to null.
     */
    private ShortVideoGenerateClient generateClient;
    private ShortDownLoadVidManager downloadManager;
    /**
     * Both dimensions are overwritten from the parsed source on every processVideoWithHelper call.
     */
    private int videoWidth;
    private int videoHeight;
    private MediaEditHelper editHelper;
    /**
     * Source bitrate from MediaInfoParser; encodeVideo uses the remote export bitrate instead when
     * this is zero or negative.
     */
    private int bitrate;
    /**
     * Copied from the info in startWatermark, or 0 when the info is null; it selects the placement
     * routine in processVideoWithHelper.
     */
    private int watermarkType;
    /**
     * Kept across the download, because onSuccess reads squareVideo from it after the file
     * arrives.
     */
    private VideoWatermarkInfo watermarkInfo;


    private ShortVidWaterMarkCallback callback;

    /**
     * The screen width is read once here and reused for every watermark run of this instance.
     */
    public ShortVidWatermarkManager(Context context, ShortVidWaterMarkCallback callback) {
        this.context = context;
        this.callback = callback;
        screenWidth = DimenUtils.getScreenWidth(context);
    }

    /**
     * A null or recycled bitmap is ignored, so any previously set bitmap stays in use.
     */
    public final void setWatermarkBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        watermarkBitmap = bitmap;
    }

    /**
     * Each call resets per-run state: editHelper becomes null so a new MediaEditHelper is built,
     * and progressScale returns to 1.0 so a previous download's weighting does not carry over.
     */
    public final void startWatermark(VideoWatermarkInfo videoWatermarkInfo) {
        this.watermarkInfo = videoWatermarkInfo;
        this.editHelper = null;
        progressScale = 1.0f;
        watermarkType = videoWatermarkInfo == null ? 0 : videoWatermarkInfo.watermarkType;
        // With no callback the method returns before any download or encode starts.
        if (callback == null) {
            return;
        }
        if (watermarkInfo == null) {
            callback.onFailed();
            return;
        }
        if (context == null) {
            callback.onFailed();
            return;
        }
        if (!TextUtils.isEmpty(watermarkInfo.videoPath)) {
            // Paths starting with "http" (https included) are downloaded first, and processing
            // continues in onSuccess with the downloaded file path.
            if (watermarkInfo.videoPath.startsWith("http")) {
                downloadManager = new ShortDownLoadVidManager(context, this);
                downloadManager.startDownload(watermarkInfo);
            } else {
                // A local path is parsed, and the encoder set up, on the calling thread.
                processVideo(watermarkInfo.videoPath, watermarkInfo.squareVideo);
            }
        } else {
            callback.onFailed();
        }
    }

    /**
     * Passes the editHelper field, which only startWatermark assigns and always to null, so
     * processVideoWithHelper builds a new helper every time.
     */
    private void processVideo(String inPutVideoPath, boolean isRotation) {
        processVideoWithHelper(inPutVideoPath, isRotation, editHelper);
    }

    private void processVideoWithHelper(String inPutVideoPath, boolean oritation, MediaEditHelper helper) {
        // 分析视频的分辨率和角度
        MediaInfoParser infoParser = new MediaInfoParser();
        try {
            // An exception while opening the source reports failure and returns before any encoder
            // exists.
            infoParser.initDataSource(inPutVideoPath);
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailed();
            }
            e.printStackTrace();
            return;
        }
        if (infoParser.hasVideo()) {
            int[] vdRes = infoParser.getVideoSize(infoParser.getVideoFormat());
            videoWidth = vdRes[0];
            videoHeight = vdRes[1];
            bitrate = infoParser.getBitrate();
            int vdRotation = infoParser.getVideoRotation();
            // With no helper passed in, a new one is built and decorated: type 1 uses the caller's
            // bitmap, 2 the logo and user name placed in the centered square, 3 the bottom-right
            // corner, and every other value, 0 included, the fallback corner layout. Each routine
            // receives the screenWidth field as its screenHeight argument.
            if (helper == null) {
                helper = new MediaEditHelper(context);
                switch(watermarkType) {
                case 1:
                    ShortWatermarkUtils.addBitmapWatermark(context, helper, watermarkBitmap, videoWidth, videoHeight, screenWidth);
                    break;
                case 2:
                    ShortWatermarkUtils.addLogoWatermark(context, helper, videoWidth, videoHeight, screenWidth, watermarkInfo);
                    break;
                case 3:
                    ShortWatermarkUtils.addWatermarkCorner(context, helper, videoWidth, videoHeight, screenWidth, watermarkInfo);
                    break;
                default:
                    ShortWatermarkUtils.addWatermarkCornerFallback(context, helper, videoWidth, videoHeight, screenWidth, watermarkInfo);
                    break;
                }
            }
            // Here oritation carries the squareVideo flag from the caller.
            encodeVideo(inPutVideoPath, videoWidth, videoHeight, vdRotation, helper, oritation);
        } else if (callback != null) {
          callback.onFailed();
        }
    }

    /**
     * 配置编码参数并生成视频
     */
    private void encodeVideo(String inPutVideoPath, int videoWidth, int videoHeight, int videoRotation,
                             BaseMediaHelper extraMediaHelper, boolean oritation) {

        if (TextUtils.isEmpty(inPutVideoPath)) {
            callback.onFailed();
            return;
        }
        // The config uses mode 2, the video profile for the remote recording level, and remote
        // frame rate, keyframe interval and audio bitrate; only the video bitrate prefers the
        // source value.
        KsyRecordClientConfig.Builder builder = new KsyRecordClientConfig.Builder();
        builder.setMode(2);
        builder.setVideoProfile(MediaRecHelper.getQuality(RemoteConfig.getShortRecLevel()));

        // For square output both sides take the shorter source side, e.g. 1280x720 becomes
        // 720x720; otherwise the source size is kept.
        if (oritation) {
            int a = videoWidth > videoHeight ? videoHeight : videoWidth;
            int b = videoWidth > videoHeight ? videoHeight : videoWidth;
            builder.setVideoWidth(a);
            builder.setVideoHeigh(b);
        } else {
            builder.setVideoWidth(videoWidth);
            builder.setVideoHeigh(videoHeight);
        }
        builder.setVideoBitRate(bitrate > 0 ? bitrate : RemoteConfig.getShortExportBr());
        builder.setVideoFrameRate(RemoteConfig.getShortRecVfr());
        builder.setVideoKeyframeInterval(RemoteConfig.getShortRecVki());
        builder.setAudioBitRate(RemoteConfig.getShortRecAbr());

        builder.setMediaCodecEnabled(true);
        builder.setRotateByCodec(false);
        KsyRecordClientConfig config = null;

        // A thrown build error and a null config both end in onFailed before any client is
        // created.
        try {
            config = builder.build();
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailed();
            }
            e.printStackTrace();
            return;
        }
        if (config == null && callback != null) {
            callback.onFailed();
            return;
        }
        // The generate client still receives the source size and rotation; only the config carries
        // the square size.
        generateClient = new ShortVideoGenerateClient(context, videoWidth, videoHeight, videoRotation, 68,
                2, 5);

        generateClient.getShortVideoRecorder().setOnVideoListener(new ShortVideoRecorder.OnVideoListener() {
            @Override
            public void onFileGenStarted() {
            }

            @Override
            public void onFileGenFinished() {
                // The edit info is read inside the posted runnable before release, because release
                // sets generateClient to null.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null && generateClient != null) {
                            callback.onFinished(generateClient.getMediaRecHelper().getEditVideoInfo());
                        }
                        release();
                    }
                });
            }

            @Override
            public void onEncoderStarted(int state) {
            }

            @Override
            public void onEncoderFinished() {
                LogHelper.d(logTag, " onEncoderFinished ");
            }

            @Override
            public void onEncoderSuspended(int state) {
            }

            @Override
            public void onEncoderError(ShortVideoRecorder.RecorderError error, String extraInfo) {
                LogHelper.d(logTag, " onEncoderError error:" + error + "   detail: " + extraInfo);
                // Each error handler posts the same sequence, onFailed first and release second,
                // so the caller is told before the client is stopped.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailed();
                        }
                        release();
                    }
                });
            }

            @Override
            public void onFileGenError(ShortVideoRecorder.RecorderError error, String extraInfo) {
                LogHelper.d(logTag, " onFileGenError error:" + error);
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailed();
                        }
                        release();
                    }
                });
            }
        });
        generateClient.setConfig(config);
        generateClient.setInPath(inPutVideoPath, "");
        // The watermark helper is installed here together with the processor listener, which
        // delivers progress and processor errors.
        generateClient.setUpEncoder(0, Integer.MAX_VALUE, new Processor.InfoListener() {

            @Override
            public void onProcessorReady() {
            }

            @Override
            public void onProcessorError(int what, final String err) {
                LogHelper.d(logTag, " onProcessorError error:" + err);
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailed();
                        }
                        release();
                    }
                });
            }

            @Override
            public void onProcessorDestroyed() {
            }

            @Override
            public void onProgress(final long fileSize, final long totalSize) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            if (progressScale != 1.0f) {
                                // When a download took part of the bar, encoding fills the rest:
                                // with ratio 0.3 the download ends at 30 and progressScale is 0.7,
                                // so half the file encoded gives 50*0.7+30 = 65; values are capped
                                // at 99, so this branch never reports 100.
                                int p = (int)((fileSize * 100 * progressScale / totalSize) + (1 - progressScale) * 100);
                                if (p >= 99) p = 99;
                                callback.onProgress2(p);
                            } else {
                                // With no download share, the plain file-size percentage is sent.
                                callback.onProgress2((int) (fileSize * 100 / totalSize));
                            }
                        }
                    }
                });
            }

            @Override
            public void onProcessorQosStats(Processor.QosStats stats) {

            }
        }, extraMediaHelper);
    }

    /**
     * 转码进度在总进度中所占的比例
     */
    private float progressScale = 1.0f;

    /**
     * 资源和释放资源
     */
    public final void release() {
        // Each resource is set to null after it is stopped, so repeated calls do nothing more.
        if (downloadManager != null) {
            downloadManager.cancel();
            downloadManager = null;
        }
        if (generateClient != null) {
            generateClient.stopVideoClient(false);
            generateClient = null;
        }
    }

    /**
     * The downloaded local file is processed with the square flag kept from the info given to
     * startWatermark.
     */
    @Override
    public void onSuccess(String videoPath) {
        // 下载成功
        processVideo(videoPath, watermarkInfo.squareVideo);
    }

    @Override
    public void onProgress3(int progress, float ratio) {
        // Download progress is weighted by ratio, and the remaining 1 - ratio becomes the encoding
        // share; a ratio of 0 leaves progressScale at 1.0, so encoding then reports raw
        // percentages.
        if (callback != null) {
            callback.onProgress2((int)(progress * ratio));
        }
        progressScale = 1.0f - ratio;
    }

    @Override
    public void onFailure() {
        // A download failure reports onFailed and then releases, which cancels the downloader.
        LogHelper.d(logTag, " downloadError ");
        if (callback != null) {
            callback.onFailed();
        }
        release();
    }

    /**
     * Input for one watermark run: videoPath selects download or local processing, and a non-empty
     * userName adds a name label for types 2, 3 and the fallback.
     */
    public static class VideoWatermarkInfo {
        public String videoPath;              // 视频地址
        public String userName;            // 主名字
        public String subName = "0";
        public String videoId;
        public int videoType = 0;
        public int quality = 0;
        public int watermarkFlag = 0;
        public int watermarkType = 0;           // 可以支持多种水印
        /**
         * When true, the output is encoded square at the shorter source side.
         */
        public boolean squareVideo = false;
        // Share target code (DirectShareUIFragment), sent as the download report's source.
        public int scale;
        // Watermark placement; the downloader also reuses them to carry its report values.
        public int marginTop;
        public int marginRight;
        public long marginBottom;
    }
}
