/*
 * Uploads a video and its cover through the FileUploader SDK, sending small files in one piece and
 * larger ones in slices. setVidInfo checks each file and posts its upload to the main thread. Each
 * SDK listener reports back to the VidInfo: success through onUploadResult, failure through
 * onUrlMismatch, and progress as a percentage through onFailure. The video uses tokens[0] and the
 * cover tokens[1], and every report carries its token so the receiver can tell the two uploads
 * apart.
 */
package com.cmcm.shortvideo.presenter;

import com.pridelix.wcs.android.api.FileUploader;
import com.pridelix.wcs.android.entity.OperationMessage;
import com.pridelix.wcs.android.internal.UploadFileRequest;
import com.pridelix.wcs.android.listener.FileUploaderListener;
import com.pridelix.wcs.android.listener.SliceUploaderListener;
import com.pridelix.wcs.android.slice.Block;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.utils.CommonConflict;
import com.ralviria.recordlib.service.util.NetworkMonitor;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

public class ChinaNetUploader extends BaseUploader {
	private static final String TAG = ChinaNetUploader.class.getCanonicalName();

	static {
		// Runs once when the class loads, so the endpoint is set before any upload;
		// CommonConflict.hasConflictA switches to the second host.
		String cdnSiteUrl = "http://upload.example";
		if (CommonConflict.hasConflictA) {
			cdnSiteUrl = "http://qa.upload.example";
		}
		FileUploader.setUploadUrl(cdnSiteUrl);
	}

	private JSONObject uploadResult;
	private String uploadResultUrl;

	@Override
	public final void setVidInfo(final VidInfo vidInfo) {
		// files up to 2 MB are uploaded in one piece, larger ones in slices
		final File videoFile = new File(vidInfo.vidLocPath);
		// A missing or empty file is skipped with no report at all. A file of exactly 2097152
		// bytes still goes in one piece.
		if (videoFile.exists() && videoFile.length() != 0) {
			if (videoFile.length() <= 2097152L) {
				uploadSmallFile(vidInfo.tokens[0], videoFile, vidInfo);
			} else {
				uploadSliceFile(vidInfo.tokens[0], videoFile, vidInfo);
			}
		}

		final File coverFile = new File(vidInfo.coverLocPath);
		if (coverFile.exists() && coverFile.length() != 0) {
			if (coverFile.length() <= 2097152L) {
				uploadSmallFile(vidInfo.tokens[1], coverFile, vidInfo);
			} else {
				uploadSliceFile(vidInfo.tokens[1], coverFile, vidInfo);
			}
		}
		// Called right after both uploads are posted, without waiting for them.
		this.uploadCover();
	}

	@Override
	protected final void onUploadResult(final boolean isCover) {
		// Does nothing until an upload has set vidInfo. The isCover flag picks a success report
		// with the stored result or a failure report, and the stored fields are cleared afterwards
		// either way.
		if (vidInfo == null) {
			return;
		}
		if (isCover) {
			vidInfo.onUploadResult(vidInfo.uploadTitleUrl, this.uploadResult, this.resultUrl);
		} else {
			vidInfo.onUrlMismatch(vidInfo.uploadTitleUrl, "upload sticker faile");
		}
		this.uploadResult = null;
		this.uploadResultUrl = null;
	}

	/**
	 * 小文件上传
	 */
	private void uploadSmallFile(final String token, final File file, final VidInfo vidInfo) {
		// Stored so onUploadResult has a target for its report.
		this.vidInfo = vidInfo;
		MainThreadHandler.post(new Runnable() {
			@Override
			public final void run() {
				FileUploader.upload(BloodEyeApplication.getInstance(),
						token, file, new FileUploaderListener() {
							@Override
							public void onFailure(final OperationMessage message) {
								if (vidInfo != null) {
									vidInfo.onUrlMismatch(token, "onFailure : " + (message != null ? message.getMessage() : ""));
								}
							}

							@Override
							public void onSuccess(final JSONObject result) {
								if (vidInfo != null) {
									vidInfo.onUploadResult(token, result, null);
								}
							}

							@Override
							public void onProgress(final UploadFileRequest request, final long bytesWritten, final long contentLength) {
								super.onProgress(request, bytesWritten, contentLength);
								// Percent of bytes sent, truncated: 512 of 2048 gives 25. It is
								// passed on through vidInfo.onFailure, which takes a percentage
								// and the token.
								int percent = (int) (bytesWritten * 100L / contentLength);
								if (vidInfo != null) {
									vidInfo.onFailure(percent, token);
								}
							}
						});
			}
		});
	}

	private void uploadSliceFile(final String token, final File file, final VidInfo vidInfo) {
		MainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// Reset before setting, so each sliced upload starts from a fresh slice size: 256
				// by default, or 512 on Wi-Fi or a fast mobile data network.
				int defaultSize = 256;
				if (NetworkMonitor.wifiNetwork() || NetworkMonitor.isFastNetDataNetWork()) {
					defaultSize = 512;
				}
				Block.resetSliceSize();
				Block.setSliceSize(defaultSize);
				// 带进度的分片上传
				FileUploader.sliceUpload(TAG,
						BloodEyeApplication.getInstance().getApplicationContext(),
						token,
						file,
						new SliceUploaderListener() {
							@Override
							public void onSliceUploadSucceed(JSONObject result) {
								if (vidInfo != null) {
									vidInfo.onUploadResult(token, result, null);
								}
							}

							@Override
							public void onSliceUploadFailured(final HashSet<String> fileKeys) {
								// Failed keys are joined with no separator, e.g. "a" and "b" give
								// "ab"; a null set yields an empty suffix.
								StringBuilder fileKeysBuilder = new StringBuilder();
								if (fileKeys != null) {
									for (String key : fileKeys) {
										fileKeysBuilder.append(key);
									}
								}
								if (vidInfo != null) {
									vidInfo.onUrlMismatch(token, "onSliceUploadFailure : " + fileKeysBuilder.toString());
								}
							}

							@Override
							public void onProgress(final long uploaded, final long total) {
								String.format(Locale.CHINA, "uploaded : %s, total : %s", uploaded, total);
								// Same truncating percentage as the one-piece upload, e.g. 3 of 8
								// gives 37.
								int percent = (int) (uploaded * 100L / total);
								if (vidInfo != null) {
									vidInfo.onFailure(percent, token);
								}
							}
						});
			}
		});
	}
}
