/*
 * Holds one short video's upload metadata and moves it from upload results to a published feed.
 * Uploader callbacks arrive in the overridden hooks. Success paths call publishVideo with the
 * service that finished, and failures go through handleError; token failures also call
 * fetchTokens. publishVideo sends a VidInfoMsg, and its callback either completes the feed or
 * reports a publish error; both outcomes record timing, call reportUpload, notify uploadListener
 * and drop the vid from the static mRunnableMap. GetFeedRunnable separately looks up the feed by
 * vid and, on failure, schedules new lookups through RetryFeedTask until mRetryCount runs out.
 */
package com.cmcm.shortvideo.presenter;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.dynamic.model.FeedMessage;
import com.cmcm.dynamic.presenter.FeedPresenter;
import com.cmcm.dynamic.presenter.FeedPresenter$7;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.shortvideo.model.ShortVidMsg;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.TagMatcher;
import com.ralviria.recordlib.service.util.LogHelper;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShortVidInfo extends VidInfo implements Parcelable {
    private static final String TAG = ShortVidInfo.class.getCanonicalName();
    public String title = "";
    public String tag_id = "";
    public String cut_time = "";
    public String community = "";
    public String material = "";
    /**
     * Topic tags: reportFeature joins their content, and for uploaded videos publishVideo attaches
     * them to the returned feed.
     */
    public List<TagMatcher.Tag> tags;
    /** 主动@用户 */
    public List<TagMatcher.Tag> mNameTags;
    /** 接口请求给的时间统计 */
    public long serverStartTime;// 接口请求的开始时间.
    public long serverEndTime;// 接口请求的结束时间.
    /**
     * Derived as serverEndTime minus serverStartTime by onFeedComplete or handleError; e.g. a
     * start of 1000 and an end of 1450 give 450 ms.
     */
    public long serverTime;// 接口请求的时间统计.

    public PublishV2Bean bean = new PublishV2Bean();

    public int permissionType = 0;

    /**
     * isLocalVideo, isUploadVideo and mRetryCount are not written to the Parcel, so a copy rebuilt
     * by the Parcel constructor gets false, false and 5 from the initializers.
     */
    public boolean isLocalVideo;

    public boolean isUploadVideo;
    /**
     * Per-instance lock that makes the superclass's state update and the check of all three
     * uploadStates in onUploadResult one step.
     */
    private final Object mLock = new Object();

    @Override
    public final String getUploadType() {
        return "shortvideo";
    }

    public ShortVidInfo() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them after the superclass; a new
     * field must go at the same position in both, or every later value lands in the wrong field.
     */
    public ShortVidInfo(Parcel in) {
        super(in);
        title = in.readString();
        tag_id = in.readString();
        cut_time = in.readString();
        community = in.readString();
        material = in.readString();
        tags = in.createTypedArrayList(TagMatcher.Tag.CREATOR);
        mNameTags = in.createTypedArrayList(TagMatcher.Tag.CREATOR);
        serverStartTime = in.readLong();
        serverEndTime = in.readLong();
        serverTime = in.readLong();
        bean = (PublishV2Bean) in.readSerializable();
        permissionType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(tag_id);
        dest.writeString(cut_time);
        dest.writeString(community);
        dest.writeString(material);
        dest.writeTypedList(tags);
        dest.writeTypedList(mNameTags);
        dest.writeLong(serverStartTime);
        dest.writeLong(serverEndTime);
        dest.writeLong(serverTime);
        dest.writeSerializable(bean);
        dest.writeInt(permissionType);
    }

    public static final Creator<ShortVidInfo> CREATOR = new Creator() {
        public ShortVidInfo createFromParcel(Parcel in) {
            return new ShortVidInfo(in);
        }

        public ShortVidInfo[] newArray(int size) {
            return new ShortVidInfo[size];
        }
    };

    // 获取 feed 的重试次数
    public int mRetryCount = 5;

    /**
     * Joins each tag's content with commas and no trailing separator, e.g. tags #a and #b give
     * "#a,#b"; null or empty tags give an empty string.
     */
    public final String reportFeature() {
        String s = "";
        if (tags == null || tags.size() == 0) {
            return s;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tags.size(); i++) {
            sb.append(tags.get(i).content);
            if (i != tags.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    public final String getNameTagsJson() {
        if (mNameTags == null || mNameTags.size() == 0) {
            return "";
        }

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = null;
        for (TagMatcher.Tag nameTag : mNameTags) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("uid", nameTag.uid);
                jsonObject.put("name", nameTag.content.substring(1));
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        new StringBuilder("followtag ").append(jsonArray.toString());
        return jsonArray.toString();
    }

    @Override
    protected final void onUploadResult(String url, JSONObject json, String token) {
        // Reported before taking the lock, so every upload result is counted even when no publish
        // follows.
        new BaseTracerImpl("shorts_video_send_retry")
                .put("types", 1)
                .put("uploadlength", 0)
                .put("service", 1)
                .report();
        synchronized (mLock) {
            super.onUploadResult(url, json, token);
            // Publish only once all three upload slots read 1; until then each result just records
            // its own slot through super.
            if (uploadStates[0] == 1
                    && uploadStates[1] == 1
                    && uploadStates[2] == 1) {
                // all uploads finished
                publishVideo(BaseUploader.SERVICE.SERVICE_CHINA_NET);
            }
        }
        // setPlatform values pair with the service in each path: 3 on the SERVICE_CHINA_NET paths,
        // 2 in markFailed with SERVICE_AMAZON, and 1 in markFailedCode with SERVICE_TENCENT.
        setPlatform(3);
    }

    @Override
    protected final void applyUploadUrls(String url, String url2, String url3) {
        super.applyUploadUrls(url, url2, url3);
        // TencentUploader calls this from onUploadResult(true), and publishing starts at once
        // without the uploadStates check.
        publishVideo(BaseUploader.SERVICE.SERVICE_TENCENT);
    }

    @Override
    protected final void applyUploadUrlsAsync(String url, String url2, String url3) {
        super.applyUploadUrlsAsync(url, url2, url3);
        publishVideo(BaseUploader.SERVICE.SERVICE_AMAZON);
    }

    @Override
    protected final void onUrlMismatch(String token, String msg) {
        super.onUrlMismatch(token, msg);
        new BaseTracerImpl("shorts_video_send_retry")
                .put("types", 2)
                .put("uploadlength", 0)
                .put("service", 1)
                .report();
        handleError(VidInfo.ErrorCode.UPLOAD_ERROR, msg, BaseUploader.SERVICE.SERVICE_CHINA_NET);
        setPlatform(3);
    }

    @Override
    protected final void markFailed(String token) {
        super.markFailed(token);
        handleError(VidInfo.ErrorCode.UPLOAD_ERTRY, token, BaseUploader.SERVICE.SERVICE_AMAZON);
        setPlatform(2);
        // After handleError has notified the listener and cleared the map entry, new tokens are
        // requested for the same vid.
        fetchTokens(vid);//获取新的token
    }

    @Override
    protected final void markFailedCode(int code, String msg) {
        super.markFailedCode(code, msg);
        handleError(VidInfo.ErrorCode.UPLOAD_ERTRY, msg, BaseUploader.SERVICE.SERVICE_TENCENT);
        setPlatform(1);
        fetchTokens(vid);//获取新的token
    }

    @Override
    protected final void onFailure(int percent, String token) {
        // Only progress for the upload using tokens[0] reaches the listener; TencentUploader
        // reports its progress here with that token, and other tokens are ignored.
        if (TextUtils.equals(token, tokens[0])) {
            onStatusChanged(percent);
        }
    }

    private void publishVideo(final BaseUploader.SERVICE service) {
        serverStartTime = System.currentTimeMillis();
        //publish video
        mRetryCount = 5;
        ShortVidMsg.VidInfoMsg vidInfoMsg = new ShortVidMsg.VidInfoMsg(type,
                this, new AsyncActionCallback() {
            @Override
            public final void onResult(int res, Object data) {
                // res 1 with a FeedBO completes the feed; res 1 without one, or res 2, is a
                // publish error; any other res is ignored.
                if (res == 1) {
                    if (data != null && data instanceof FeedBO) {
                        // 包装@用户信息
                        if (mNameTags != null || tags != null) {
                            // Tags are copied onto the feed only for uploaded videos; if one of
                            // the two lists is null, the feed receives that null.
                            if (isUploadVideo) {
                                ((FeedBO) data).nameTagList = mNameTags;
                                ((FeedBO) data).tagList = tags;
                                ((FeedBO) data).isUploadVideo = isUploadVideo;
                            }
                        }

                        onFeedComplete((FeedBO) data, service);
                    } else {
                        handleError(VidInfo.ErrorCode.PUBLISH_ERROR,
                                VidInfo.ErrorCode.PUBLISH_ERROR.msg, service);
                    }
                } else if (res == 2) {
                    handleError(VidInfo.ErrorCode.PUBLISH_ERROR, VidInfo.ErrorCode.PUBLISH_ERROR.msg, service);
                }
            }
        });
        HttpManager.getInstance().add(vidInfoMsg);
    }

    @Override
    protected final void onFeedComplete(FeedBO feed, BaseUploader.SERVICE service) {
        super.onFeedComplete(feed, service);
        serverEndTime = System.currentTimeMillis();
        // Closes the span opened in publishVideo, e.g. a start of 5000 and an end of 5800 give
        // serverTime 800.
        serverTime = serverEndTime - serverStartTime;
        reportUpload(1, 1, vid, vidFileSize, uploadVidTime, serverTime, "", service);

        if (uploadListener != null) {
            uploadListener.onFeedReady(feed);
        }
        ShortVidInfo.mRunnableMap.remove(vid);
    }


    @Override
    protected final void handleError(VidInfo.ErrorCode err, String msg,
                        BaseUploader.SERVICE service) {
        super.handleError(err, msg, service);
        // serverStartTime stays 0 until publishVideo runs, so an upload-stage error reports the
        // existing serverTime instead of a span measured from zero.
        if(serverStartTime !=0){
            serverEndTime = System.currentTimeMillis();
            serverTime = serverEndTime - serverStartTime;
        }
        // Same report as onFeedComplete, but with 2 in place of 1 as the second argument and the
        // error message included.
        reportUpload(1, 2, vid, vidFileSize, uploadVidTime, serverTime, msg, service);
        if (uploadListener != null) {
            uploadListener.onUploadFailed(err);
        }
        ShortVidInfo.mRunnableMap.remove(vid);
    }

    @Override
    protected final void onStatusChanged(int percent) {
        if (uploadListener != null) {
            uploadListener.onProgress(percent);
        }
    }

    @Override
    protected final void onPrepareFailed() {
        if (uploadListener != null) {
            uploadListener.onFileError();
        }
    }

    /**
     * Looks up the published feed for one vid through FeedPresenter; on res 1 with a FeedBO it
     * calls onFeedGenerated, and on res 2 it spends one retry or gives up.
     */
    protected class GetFeedRunnable implements Runnable {
        private String feedVid = "";

        public GetFeedRunnable(String vid) {
            feedVid = vid;
        }

        public void run() {
            FeedPresenter presenter = FeedPresenter.getInstance();
            AsyncActionCallback callback = new AsyncActionCallback() {
                @Override
                public void onResult(int res, Object data) {
                    if (res == 1) {
                        if (data != null && data instanceof FeedBO) {
                            onFeedGenerated((FeedBO) data);
                        }
                    } else if (res == 2) {
                        // The count belongs to the whole ShortVidInfo: starting from 5, five res-2
                        // results each schedule a retry, leaving the count at 4 down to 0, and the
                        // sixth calls onError with FEED_ERROR.
                        if (mRetryCount > 0) {
                            // RetryFeedTask runs on the main thread and posts a new
                            // GetFeedRunnable three seconds later, replacing this vid's entry in
                            // mRunnableMap.
                            MainThreadHandler.post(new RetryFeedTask(ShortVidInfo.this, feedVid));
                            mRetryCount = mRetryCount - 1;
                            LogHelper.d("ShortVidInfo", " mRetryCount = " + mRetryCount);
                        } else {
                            onError(VidInfo.ErrorCode.FEED_ERROR, VidInfo.ErrorCode.FEED_ERROR.msg);
                        }
                    }
                }
            };
            FeedMessage.FeedByVidMsg msg = new FeedMessage.FeedByVidMsg(feedVid, new FeedPresenter$7(presenter, callback));
            HttpManager.getInstance().add(msg);
        }
    }

    /**
     * Static and shared by all instances: it maps a vid to its latest scheduled feed lookup.
     * RetryFeedTask puts entries; onFeedComplete and handleError remove them.
     */
    static ConcurrentHashMap<String, GetFeedRunnable> mRunnableMap = new ConcurrentHashMap<String, GetFeedRunnable>();

}
