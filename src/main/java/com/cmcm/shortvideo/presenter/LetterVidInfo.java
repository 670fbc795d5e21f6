/*
 * VidInfo for chat-video uploads that turns events from the uploaders into listener calls and
 * upload reports. Success paths end in onFeedComplete or onFeedGenerated, which report and hand
 * the feed to uploadListener. Failures go through handleError or onError, which report and call
 * onUploadFailed. Each uploader has its own success and failure hooks, and each hook passes that
 * uploader's SERVICE to the report.
 */
package com.cmcm.shortvideo.presenter;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cmcm.dynamic.presenter.bo.FeedBO;

import org.json.JSONObject;

public class LetterVidInfo extends VidInfo implements Parcelable {
	/**
	 * Instances are rebuilt through the VidInfo parcel constructor, since this class writes no
	 * fields of its own.
	 */
	public static final Creator<LetterVidInfo> CREATOR = new Creator<LetterVidInfo>() {
		@Override
		public final LetterVidInfo[] newArray(final int size) {
			return new LetterVidInfo[size];
		}

		@Override
		public final LetterVidInfo createFromParcel(final Parcel in) {
			return new LetterVidInfo(in);
		}
	};

	/**
	 * Per-instance lock that makes onUploadResult handle one result at a time.
	 */
	private final Object mLock = new Object();

	public LetterVidInfo() {
	}

	public LetterVidInfo(final Parcel in) {
		super(in);
	}

	@Override
	public final String getUploadType() {
		return "chatvideo";
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
	}

	@Override
	protected final void onFeedComplete(final FeedBO feed, BaseUploader.SERVICE service) {
		// In the URL-apply paths below, feed is null, so onFeedReady can receive null.
		super.onFeedComplete(feed, service);
		reportUpload(2, 1, vid, vidFileSize, uploadVidTime, 0, "", service);
		if (this.uploadListener != null) {
			this.uploadListener.onFeedReady(feed);
		}
	}

	@Override
	protected final void onFeedGenerated(final FeedBO feed) {
		super.onFeedGenerated(feed);
		reportUpload(2, 1, vid, vidFileSize, uploadVidTime, 0, "", null);
		if (this.uploadListener != null) {
			this.uploadListener.onFeedReady(feed);
		}
	}

	@Override
	protected final void handleError(final ErrorCode errcode, final String errmsg, BaseUploader.SERVICE service) {
		// Delegates to super.onError rather than to the parent's handleError, then reports with
		// the given service. onError below differs only in reporting a null service.
		super.onError(errcode, errmsg);
		reportUpload(2, 2, vid, vidFileSize, uploadVidTime, 0, errmsg, service);
		if (uploadListener != null) {
			uploadListener.onUploadFailed(errcode);
		}
	}

	@Override
	protected final void onError(final ErrorCode errcode, final String errmsg) {
		super.onError(errcode, errmsg);
		reportUpload(2, 2, vid, vidFileSize, uploadVidTime, 0, errmsg, null);
		if (uploadListener != null) {
			uploadListener.onUploadFailed(errcode);
		}
	}

	@Override
	protected final void onStatusChanged(final int percent) {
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

	@Override
	protected final void onUploadResult(final String token, JSONObject responseObject, final String resultUrl) {
		// Each ChinaNet upload result arrives here, one per file. The super call and the check of
		// both uploadStates entries run together under mLock, so results from different threads
		// are handled one at a time. The feed completes when both entries read 1.
		synchronized (mLock) {
			super.onUploadResult(token, responseObject, resultUrl);
			if (this.uploadStates[0] == 1 && this.uploadStates[1] == 1) {
				onFeedComplete(null, BaseUploader.SERVICE.SERVICE_CHINA_NET);
			}
		}
	}

	@Override
	protected final void applyUploadUrls(String tencentPlayUrl, String tencentCoverUrl, String tencentResultUrl) {
		super.applyUploadUrls(tencentPlayUrl, tencentCoverUrl, tencentResultUrl);
		// Tencent and Amazon hand over their URLs in one call, so completion follows at once with
		// no state check.
		onFeedComplete(null, BaseUploader.SERVICE.SERVICE_TENCENT);
	}

	@Override
	protected final void applyUploadUrlsAsync(String amzPlayUrl, String amzCoverUrl, String amzResultUrl) {
		super.applyUploadUrlsAsync(amzPlayUrl, amzCoverUrl, amzResultUrl);
		onFeedComplete(null, BaseUploader.SERVICE.SERVICE_AMAZON);
	}

	@Override
	protected final void onUrlMismatch(String uploadToken, String errmsg) {
		super.onUrlMismatch(uploadToken, errmsg);
		// Failure hooks map to services as UPLOAD_ERROR: onUrlMismatch to SERVICE_CHINA_NET,
		// markFailedCode to SERVICE_TENCENT and markFailed to SERVICE_AMAZON.
		handleError(ErrorCode.UPLOAD_ERROR, errmsg, BaseUploader.SERVICE.SERVICE_CHINA_NET);
	}

	@Override
	protected final void markFailedCode(int code, String message) {
		super.markFailedCode(code, message);
		handleError(ErrorCode.UPLOAD_ERROR, message, BaseUploader.SERVICE.SERVICE_TENCENT);
	}

	@Override
	protected final void markFailed(String errmsg) {
		super.markFailed(errmsg);
		handleError(ErrorCode.UPLOAD_ERROR, errmsg, BaseUploader.SERVICE.SERVICE_AMAZON);
	}

	@Override
	protected final void onFailure(final int percent, final String uploadToken) {
		// ChinaNetUploader sends the video with tokens[0], so only video progress reaches
		// onStatusChanged and cover progress is dropped. TextUtils.equals treats two nulls as
		// equal.
		if (TextUtils.equals(uploadToken, this.tokens[0])) {
			onStatusChanged(percent);
		}
	}
}
