/*
 * Holds the state of one video upload and drives it. upload checks the local video, makes a cover
 * from a video frame when none exists, clears the per-upload fields and calls fetchTokens, which
 * asks the server for six typed tokens and hands this object to a BaseUploader for the shared
 * static platform. Uploaders report back through onUploadResult, applyUploadUrls, onUrlMismatch
 * and the markFailed methods, which fill the slot arrays and timing fields. onFeedComplete and
 * handleError set the result code and timings and send a FeatureReportMessage built from this
 * object, while subclasses supply the status, failure and type hooks.
 */
package com.cmcm.shortvideo.presenter;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.model.ShortVidMsg;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.message.FeatureReportMessage;
import com.cmcm.util.BackgroundThread;
import com.cmcm.util.NetworkUtil;
import com.ralviria.recordlib.service.util.LogHelper;
import com.ralviria.recordlib.service.util.NetworkMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public abstract class VidInfo implements Parcelable {
    public static final int TYPE_LETTER_VID = 2;
    public static final String TAG = VidInfo.class.getCanonicalName();
    public static final int TYPE_SCREEN_VID = 3;
    public static final int TYPE_SHORT_VID = 1;
    public int type; // 1 小视频
    public String feedId = "";                                    // 发表feed后返回的ID
    public String vid = "";                                    // 视频ID
    public String cid = "";                                    // 封面ID
    public String vidLocPath = "";                         //视频的本地路径
    public String coverLocPath = "";                            //封面的本地路径
    public String vidUrl = "";                                    //视频上传后的URL
    public String coverUrl = "";                                //封面上传后的URL
    public String mTitleUrl = "";
    public String uploadTitleUrl = "";
    public String uploadCoverUrl = "";

    public String mAWSVideo = "";
    public String mAWSCover = "";

    public String vidType = "mp4";        //视频文件的格式
    public String coverType = "jpg";        //封面文件的格式
    public String code = "";    // 返回码
    public String msg = "";        // 错误消息
    public long vidFileSize;// 视频文件大小
    public long coverFileSize;// 封面文件大
    public int duration; // 视频文件的时长
    public int width;//视频文件的宽度
    public int height;//视频文件的高度
    public long totalStartTime;
    public long totalEndTime;
    public long totalTime;
    public long uploadVidStartTime;
    public long uploadVidEndTime;
    public long uploadVidTime;
    public long uploadCoverStartTime;
    public long uploadCoverEndTime;
    public long uploadCoverTime;
    public int retryCount; // 上传尝试次数
    public int issdk;// 是否有短视频SDK
    public int videoShape;
    public boolean isDuet;

    /**
     * Static, so every VidInfo shares one upload service; setPlatform and the Parcel constructor
     * both overwrite it.
     */
    public static BaseUploader.SERVICE platform = BaseUploader.SERVICE.SERVICE_AMAZON;

    /**
     * Six slots by index: 0 video, 1 cover, 2 titlecover, 3 musiccover, 4 newvideo, 5 newimage; -1
     * means no token yet and 1 means the token arrived.
     */
    protected volatile int[] tokenStates = {-1, -1, -1, -1, -1, -1};
    /**
     * Same slot layout; -1 means unfinished, 1 success, 0 failure, and only slots 0 to 2 are
     * written here.
     */
    protected volatile int[] uploadStates = {-1, -1, -1, -1, -1, -1};
    /**
     * Slots 0 and 1 hold upload tokens, slots 2 to 5 hold the URLs returned in the token response.
     */
    protected volatile String[] tokens = {"", "", "", "", "", ""};
    protected OnUploadListener uploadListener = null;


    protected VidInfo() {
    }

    /**
     * Reads must follow writeToParcel's order exactly; reading the platform here changes the
     * static platform for all instances, not just this one.
     */
    protected VidInfo(Parcel in) {
        type = in.readInt();
        platform = BaseUploader.SERVICE.values()[in.readInt()];
        feedId = in.readString();
        vid = in.readString();
        cid = in.readString();
        vidLocPath = in.readString();
        coverLocPath = in.readString();
        vidUrl = in.readString();
        coverUrl = in.readString();
        vidType = in.readString();
        coverType = in.readString();
        code = in.readString();
        msg = in.readString();
        vidFileSize = in.readLong();
        coverFileSize = in.readLong();
        duration = in.readInt();
        width = in.readInt();
        height = in.readInt();
        // Parcel.readIntArray and readStringArray fill the existing arrays and throw when the
        // incoming length differs, so both sides must keep six entries.
        in.readIntArray(tokenStates);
        in.readIntArray(uploadStates);
        in.readStringArray(tokens);
        uploadVidStartTime = in.readLong();
        uploadVidEndTime = in.readLong();
        uploadVidTime = in.readLong();
        uploadCoverStartTime = in.readLong();
        uploadCoverEndTime = in.readLong();
        uploadCoverTime = in.readLong();
        totalStartTime = in.readLong();
        totalEndTime = in.readLong();
        totalTime = in.readLong();
        retryCount = in.readInt();
        // mTitleUrl, uploadTitleUrl, uploadCoverUrl, mAWSVideo, mAWSCover, issdk, videoShape and
        // the listener are not written, so they keep their initial values after unparceling.
        isDuet = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        // Stored as an ordinal and read back through values(), so reordering SERVICE changes what
        // a parcel maps to.
        dest.writeInt(platform.ordinal());
        dest.writeString(feedId);
        dest.writeString(vid);
        dest.writeString(cid);
        dest.writeString(vidLocPath);
        dest.writeString(coverLocPath);
        dest.writeString(vidUrl);
        dest.writeString(coverUrl);
        dest.writeString(vidType);
        dest.writeString(coverType);
        dest.writeString(code);
        dest.writeString(msg);
        dest.writeLong(vidFileSize);
        dest.writeLong(coverFileSize);
        dest.writeInt(duration);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeIntArray(tokenStates);
        dest.writeIntArray(uploadStates);
        dest.writeStringArray(tokens);
        dest.writeLong(uploadVidStartTime);
        dest.writeLong(uploadVidEndTime);
        dest.writeLong(uploadVidTime);
        dest.writeLong(uploadCoverStartTime);
        dest.writeLong(uploadCoverEndTime);
        dest.writeLong(uploadCoverTime);
        dest.writeLong(totalStartTime);
        dest.writeLong(totalEndTime);
        dest.writeLong(totalTime);
        dest.writeInt(retryCount);
        dest.writeByte((byte) (isDuet ? 1 : 0));
    }


    /**
     * service is 1-based: 1 selects values()[0]; a value BaseUploader.isValidService rejects
     * leaves the platform unchanged.
     */
    public static void setPlatform(int service) {
        if (BaseUploader.isValidService(service)) {
            VidInfo.platform = BaseUploader.SERVICE.values()[service - 1];
        }
    }

    /**
     * True while no feed id has been returned, and for any type other than TYPE_SHORT_VID
     * regardless of feedId.
     */
    public final boolean needsFeed() {
        return TextUtils.isEmpty(this.feedId) || type != TYPE_SHORT_VID;
    }

    public final void upload(final OnUploadListener listener) {
        // Only shows a toast on the main thread; the upload still continues.
        if (!NetworkUtil.isNetworkAvailable(BloodEyeApplication.getInstance())) {
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BloodEyeApplication.getInstance(), R.string.message_for_network_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
        File file = new File(vidLocPath);
        // A missing or empty video stops here with only the listener callback; no error report is
        // sent.
        if (!file.exists() || file.length() == 0) {// 文件不存在
            listener.onFileError();
            return;
        }

        File file2 = new File(coverLocPath);
        // With no usable cover, one is made from a video frame and written to coverLocPath.
        if (!file2.exists() || file2.length() == 0) {// 自动生成封面
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(vidLocPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (retriever != null) {
                FileOutputStream fos = null;
                // Tries the frame at time 0 first, then whatever frame the retriever picks by
                // default.
                Bitmap bitmap = retriever.getFrameAtTime(0);
                if (bitmap == null) {
                    bitmap = retriever.getFrameAtTime();
                }
                if (bitmap == null) {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Both the listener and the error report are notified, unlike the
                    // missing-video case.
                    listener.onFileError();
                    onError(ErrorCode.GENERATE_COVER_ERROR, ErrorCode.GENERATE_COVER_ERROR.msg);
                    return;
                }
                try {
                    new StringBuilder(" coverLocPath = ").append(coverLocPath);
                    fos = new FileOutputStream(coverLocPath);
                    // JPEG at quality 100; if the file cannot be opened the exception is printed
                    // and the check below catches the missing cover.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Re-checked in every case, so a failed write or a failed setDataSource both end with
        // GENERATE_COVER_ERROR.
        file2 = new File(coverLocPath);
        if (!file2.exists() || file2.length() == 0) {// 封面不存在
            listener.onFileError();
            onError(ErrorCode.GENERATE_COVER_ERROR, ErrorCode.GENERATE_COVER_ERROR.msg);
            return;
        }

        this.uploadListener = listener;

        // Sizes are kept in whole kilobytes; 2,500,000 bytes gives 2441.
        vidFileSize = file.length() / 1024;
        coverFileSize = file2.length() / 1024;
        totalStartTime = System.currentTimeMillis();
        // Counts every attempt that gets this far, and reportUpload includes it in its reason
        // text.
        retryCount++;// 上传尝试次数

        // The previous video id is kept in a local before the field is cleared, so a retry
        // requests tokens for the same id; on a first upload it stays empty.
        String vid = "";
        if (!TextUtils.isEmpty(this.vid)) {
            vid = this.vid;
        }

        // Only the video and cover slots are reset here; slots 2 to 5 keep whatever an earlier
        // fetch set.
        tokenStates[0] = -1;
        tokenStates[1] = -1;
        uploadStates[0] = -1;
        uploadStates[1] = -1;
        tokens[0] = "";
        tokens[1] = "";

        // Cleared so these fields can only be refilled from the new token response.
        feedId = "";
        this.vid = "";
        cid = "";
        vidUrl = "";
        coverUrl = "";
        fetchTokens(vid);
    }

    public final void fetchTokens(String videoId) {
        requestToken(this.type,
                "video,image",
                videoId, new AsyncActionCallback() {
                    @Override
                    public void onResult(int result, Object obj) {
                        // Result 1 with a payload that is not six TokenBO entries returns
                        // silently, result 2 reports TOKEN_ERROR, and any other result is ignored.
                        if (result == 1 && obj != null && obj instanceof TokenBO[]) {

                            TokenBO[] token = (TokenBO[]) obj;

                            if (token.length != 6) {
                                return;
                            }

                            // Tokens are matched by type, not by position. For slots 2 to 5
                            // the URL is stored as the token, which is why onUploadResult compares
                            // incoming tokens against uploadTitleUrl.
                            for (int i = 0; i < token.length; i++) {
                                if (TextUtils.equals(token[i].type, "video")) {
                                    tokens[0] = token[i].token;
                                    tokenStates[0] = 1;
                                    // vid here is the VidInfo field, since the method parameter is
                                    // named videoId.
                                    vid = token[i].vid;
                                    vidUrl = token[i].url;

                                } else if (TextUtils.equals(token[i].type, "image")) {
                                    tokens[1] = token[i].token;
                                    tokenStates[1] = 1;
                                    cid = token[i].vid;
                                    coverUrl = token[i].url;

                                } else if (TextUtils.equals(token[i].type, "titlecover")) {
                                    tokens[2] = token[i].url;
                                    uploadTitleUrl = token[i].url;
                                    tokenStates[2] = 1;

                                } else if (TextUtils.equals(token[i].type, "musiccover")) {
                                    tokens[3] = token[i].url;
                                    uploadCoverUrl = token[i].url;
                                    tokenStates[3] = 1;
                                } else if (TextUtils.equals(token[i].type, "newvideo")) {
                                    tokens[4] = token[i].url;
                                    mAWSVideo = token[i].url;
                                    tokenStates[4] = 1;
                                } else if (TextUtils.equals(token[i].type, "newimage")) {
                                    tokens[5] = token[i].url;
                                    mAWSCover = token[i].url;
                                    tokenStates[5] = 1;
                                }
                            }

                            // All six types must be present; otherwise TOKEN_ERROR is reported
                            // with the raw payload text and no uploader is created.
                            if (tokenStates[0] != 1 || tokenStates[1] != 1 || tokenStates[2] != 1 || tokenStates[3] != 1 || tokenStates[4] != 1 || tokenStates[5] != 1) {
                                onError(ErrorCode.TOKEN_ERROR, ErrorCode.TOKEN_ERROR.msg + " lack params " + obj.toString());
                                return;
                            }

                            // Start times are stamped before the uploader starts, and setVidDone
                            // and setCoverDone measure their durations from them.
                            uploadVidStartTime = System.currentTimeMillis();
                            uploadCoverStartTime = System.currentTimeMillis();
                            // Uses the static platform as it stands when the response arrives, not
                            // when upload was called.
                            BaseUploader uploader = BaseUploader.create(VidInfo.platform);
                            uploader.isSdk = VidInfo.this.issdk;
                            uploader.setVidInfo(VidInfo.this);

                        } else if (result == 2) {
                            onError(ErrorCode.TOKEN_ERROR, ErrorCode.TOKEN_ERROR.msg + " " + (obj == null ? "" : obj.toString()));
                        }
                    }
                });
    }

    public enum ErrorCode {

        /**
         * Each constant's msg is passed as the error text, as in onError(GENERATE_COVER_ERROR,
         * GENERATE_COVER_ERROR.msg).
         */
        FILE_NOT_EXIST("FILE DOES NOT EXIST"), TOKEN_ERROR("GET TOKEN FAILURE"), UPLOAD_ERROR("UPLOAD TO CHINA NET CENTER FAILURE"), PUBLISH_ERROR("VIDEO PUBLISH FAILURE"), FEED_ERROR("GENERATE FEED FAILURE"), GENERATE_COVER_ERROR("GENERATE_COVER_ERROR"), UPLOAD_ERTRY("RETRY OTHER CDN");

        String msg;

        ErrorCode(String msg) {
            this.msg = msg;
        }
    }

    /**
     * Any service without its own case is reported as amazon.
     */
    public static String getPlatformName() {
        switch (platform) {
            case SERVICE_CHINA_NET: {
                return "china_net";
            }
            case SERVICE_TENCENT: {
                return "tencent";
            }
            case SERVICE_AMAZON: {
                return "amazon";
            }
            default:
                return "amazon";
        }
    }

    /**
     * Passes a null service, meaning no specific service is recorded for this completion.
     */
    protected void onFeedGenerated(FeedBO feed) {
        onFeedComplete(feed, null);
    }

    protected void onFeedComplete(FeedBO feed, BaseUploader.SERVICE service) {
        // The report reads these fields from this object, so code and timings must be set before
        // reportFeature.
        code = "200";
        totalEndTime = System.currentTimeMillis();
        totalTime = totalEndTime - totalStartTime;
        reportFeature();
    }


    protected void onError(ErrorCode e, String msg) {
        handleError(e, msg, null);

    }

    protected void handleError(ErrorCode e, String msg, BaseUploader.SERVICE service) {
        // -1 in both time fields marks a failed upload in the report instead of a measured
        // duration.
        code = "500";
        this.msg = msg;
        totalEndTime = -1;
        totalTime = -1;
        reportFeature();
    }

    /**
     * The token is compared with the video token, then the cover token, then the title URL; the
     * first match wins.
     */
    protected void onUploadResult(String token, JSONObject jsonObject, String picUrl) {
        ErrorCode error = ErrorCode.UPLOAD_ERROR;
        String errorMsg = "token not match";
        if (TextUtils.equals(token, tokens[0])) {
            vidUrl = jsonObject.optString("url");
            if (!TextUtils.isEmpty(vidUrl)) {
                setVidDone(true);
            } else {
                // An empty URL in the response marks the slot failed and reports UPLOAD_ERROR with
                // the JSON text.
                setVidDone(false);
                if (uploadStates[0] == 0) {
                    error = ErrorCode.UPLOAD_ERROR;
                    errorMsg = "vid url is null, " + jsonObject.toString();
                    onError(error, errorMsg);
                    return;
                }
            }
        } else if (TextUtils.equals(token, tokens[1])) {
            coverUrl = jsonObject.optString("url");
            if (!TextUtils.isEmpty(coverUrl)) {
                setCoverDone(true);
            } else {
                setCoverDone(false);
                if (uploadStates[1] == 0) {
                    error = ErrorCode.UPLOAD_ERROR;
                    errorMsg = "cover url is null, " + jsonObject.toString();
                    onError(error, errorMsg);
                    return;
                }
            }

        } else if (TextUtils.equals(token, this.uploadTitleUrl)) {
            // picUrl is used only for the title image; the title slot has no end time or duration.
            this.mTitleUrl = picUrl;
            uploadStates[2] = 1;

        } else {

            // A token matching no slot reports UPLOAD_ERROR with the text "token not match".
            onError(error, errorMsg);
            return;
        }
    }

    /**
     * Marks both slots successful, stamping their end times, then stores the URLs the uploader
     * supplies.
     */
    protected void applyUploadUrls(String vidUrl, String coverUrl, String titleUrl){
        setVidDone(true);
        setCoverDone(true);
        this.vidUrl = vidUrl;
        this.coverUrl = coverUrl;
        this.mTitleUrl = titleUrl;
    }

    protected void applyUploadUrlsAsync(String vidUrl, String coverUrl, String titleUrl){
        setVidDone(true);
        setCoverDone(true);
        this.vidUrl = vidUrl;
        this.coverUrl = coverUrl;
        this.mTitleUrl = titleUrl;
    }

    /**
     * Checks are independent, so a token equal to more than one slot marks each of them failed.
     */
    protected void onUrlMismatch(String token, String key) {
        if (TextUtils.equals(token, tokens[0])) {
            setVidDone(false);
        }
        if (TextUtils.equals(token, tokens[1])) {
            setCoverDone(false);
        }
        if (TextUtils.equals(token, this.uploadTitleUrl)) {
            uploadStates[2] = 0;
        }
    }

    /**
     * Marks both video and cover failed and stamps their end times.
     */
    protected void markFailedCode(int statusCode, String content) {
        setVidDone(false);
        setCoverDone(false);
    }

    protected void markFailed(String code) {
        setVidDone(false);
        setCoverDone(false);
    }

    /**
     * The duration is measured from uploadVidStartTime; if fetchTokens never set it, the start is
     * 0 and the duration equals the current epoch milliseconds.
     */
    private void setVidDone(boolean success) {
        uploadStates[0] = success ? 1 : 0;
        this.uploadVidEndTime = System.currentTimeMillis();
        this.uploadVidTime = this.uploadVidEndTime - this.uploadVidStartTime;
    }

    private void setCoverDone(boolean success) {
        uploadStates[1] = success ? 1 : 0;
        this.uploadCoverEndTime = System.currentTimeMillis();
        this.uploadCoverTime = this.uploadCoverEndTime - this.uploadCoverStartTime;
    }

    /**
     * The message is built from this object and queued on the shared HttpManager.
     */
    private void reportFeature() {
        FeatureReportMessage message = new FeatureReportMessage(this);
        HttpManager.getInstance().add(message);
    }


    /**
     * The request carries the platform's service number, the upload type and the comma-joined
     * resource kinds.
     */
    private static void requestToken(int type, String pid, String vid, AsyncActionCallback callback) {
        ShortVidMsg.GetTokenV2Msg msg = new ShortVidMsg.GetTokenV2Msg(platform.num, type, pid, vid, callback);
        HttpManager.getInstance().add(msg);
    }

    protected final void reportUpload(final int reportSource, final int type, final String vid, final long vidSize, final long uploadDuration, final long serverDuration, final String reason, final BaseUploader.SERVICE service) {
        // Built and sent on the background thread, so the fields are read when the task runs, not
        // when it is posted.
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                // For type 2 the network monitor is refreshed before the report.
                if (type == 2) {
                    NetworkMonitor.updateNetwork();
                }
                // An explicit service overrides the static platform.
                BaseUploader.SERVICE service1 = VidInfo.platform;
                if (service != null) {
                    service1 = service;
                }
                String dataSource = "";
                if (vidLocPath != null) {
                    // Paths over 30 characters keep 19 characters ending four before the end; for
                    // a 40-character path that is substring(17, 36), which drops a four-character
                    // suffix such as ".mp4".
                    dataSource = vidLocPath.length() > 30 ? vidLocPath.substring(vidLocPath.length() - 23, vidLocPath.length() - 4) : vidLocPath;
                }
                String errorMsg = "";

                // A one-letter prefix marks the service; an unknown service leaves the reason
                // empty.
                if (service1 == BaseUploader.SERVICE.SERVICE_TENCENT) {
                    errorMsg = "T : retry = " + retryCount + ", time = " + dataSource + " " + reason;
                } else if (service1 == BaseUploader.SERVICE.SERVICE_CHINA_NET) {
                    errorMsg = "W : retry = " + retryCount + ", time = " + dataSource + " " + reason;
                } else if (service1 == BaseUploader.SERVICE.SERVICE_AMAZON) {
                    errorMsg = "A : retry = " + retryCount + ", time = " + dataSource + " " + reason;
                }
                // Messages over 256 characters are cut to 250; lengths from 251 to 256 are kept
                // whole.
                if (errorMsg.length() > 256) {
                    errorMsg = errorMsg.substring(0, 250);
                }

                // One tracer event with sizes, durations, SDK flag, source, reason, service number
                // and screen shape.
                new BaseTracerImpl("shorts_video_send_new").putInt("types", type).putString("vid", vid).putLong("vsize", vidSize).putLong("uploadlength", uploadDuration)
                        .putLong("calllength", serverDuration).putInt("issdk", issdk).putInt("source", reportSource).putString("reason", errorMsg)
                        .putInt("service", service1.num).putInt("screen", videoShape).report();
                LogHelper.d("UploadFile", " type = " + type + " vid = " + vid + " vsize = " + vidSize + "  uploadDuration = " + uploadDuration + " serverDuration = " + serverDuration + " reason = " + errorMsg + " service = " + service1 + "retryCount = " + retryCount);
            }
        });
    }


    protected abstract void onFailure(int statusCode, String errorContent);

    protected abstract void onStatusChanged(int state);

    protected abstract void onPrepareFailed();

    public abstract String getUploadType();

    /**
     * Keeps a copy of the uploaded video in the device's movies folder, named by its video id, and
     * lets the media scanner list it. Runs on the background thread; a missing file is skipped.
     */
    public final void saveVideo() {
        final File source = new File(vidLocPath);
        if (!source.exists()) {
            return;
        }
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                if (!dir.exists() && !dir.mkdirs()) {
                    return;
                }
                // Named after the video id when one is known, so vid "abc" gives abc.mp4; an
                // existing file with that name is overwritten.
                File target = new File(dir, (TextUtils.isEmpty(vid) ? source.getName() : vid + ".mp4"));
                try {
                    FileInputStream in = new FileInputStream(source);
                    FileOutputStream out;
                    // If the target cannot be opened the input stream is closed before the
                    // exception is rethrown.
                    try {
                        out = new FileOutputStream(target);
                    } catch (IOException e) {
                        in.close();
                        throw e;
                    }
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    // Only reached after a complete copy, so the scanner never sees a partial file
                    // from a failed write.
                    MediaScannerConnection.scanFile(BloodEyeApplication.getInstance(),
                            new String[]{target.getAbsolutePath()}, null, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Passes the value straight to the subclass's onStatusChanged.
     */
    public final void retryUpload(int type) {
        onStatusChanged(type);
    }

    /**
     * Only onFileError is called directly in this class.
     */
    public interface OnUploadListener {
        void onProgress(int percent);

        void onFeedReady(FeedBO feed);

        void onUploadFailed(VidInfo.ErrorCode err);

        void onCancel();

        void onFileError();
    }
}
