/*
 * Captures a screenshot of the current video when a user is reported and uploads it with the
 * report text. reportShot checks its inputs and records the report once per reported user,
 * reporter and room in SimpleMemory. It then posts three instances of this class to the main
 * thread. Each instance's run asks VideoUtil's command delegate for a screenshot, and the bitmap
 * comes back through onResult. onResult moves to the background thread, writes a JPEG into the
 * cache directory, queues a ShotUploadMessage with HttpManager and deletes the temporary file.
 */
package com.cmcm.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class CMSVideoShotUploader implements VideoUtil.CommandDelegate.Callback, Runnable {
	/**
	 * Multipart report request: the screenshot bytes go in the part named uploaded_file, and the
	 * ids and text go as form parameters, with type fixed at "1".
	 */
	static final class ShotUploadMessage extends BaseFilePostMessage {

		/**
		 * @param file
		 *            截图文件
		 * @param vid
		 *            视频id
		 * @param fromUid
		 *            举报人id
		 * @param uid
		 *            被举报人id
		 * @param content
		 *            举报内容
		 */
		public ShotUploadMessage(File file, String vid, String fromUid,
				String uid, String content) {
			String nm = file.getName();

			// The whole file is read into memory here, so the caller may delete the file as soon
			// as the message is built. If reading yields null, the request is still built, only
			// without a file part.
			byte[] data = readFileBytes(file);
			if (data != null) {
				FilePart fp = new FilePart();
				fp.name = "uploaded_file";
				fp.fileName = nm;
				fp.contentType = "application/octet-stream";
				fp.data = data;
				files.put("uploaded_file", fp);
			}

			addParam("from_uid", fromUid);
			addParam("uid", uid);
			addParam("vid", vid);
			addParam("type", "1");
			addParam("content", content);
			setCallback(null);
			build();
		}

		@Override
		public final String getBaseUrl() {
			return ServerAddressUtils.REPORT_SHOT_URL;
		}

		@Override
		public final int onRawResultContent(String content) {
			setResultObject(content);
			return 1;
		}
	}

	private String roomId = null;
	private String reporterUid = null;
	private String reportedUid = null;
	private String content = null;

	/**
	 * Reads the reporter and the VideoUtil file path when the instance is constructed. That
	 * happens inside reportShot's loop, so all three captures carry the values from the moment of
	 * the report.
	 */
	private CMSVideoShotUploader(String reportedUid, String content) {
		this.roomId = VideoUtil.getInstance().getFilePath();
		this.reportedUid = reportedUid;
		this.reporterUid = AccountManager.getInstance().getUid();
		this.content = content;
	}

	/**
	 * 上报接口组装
	 * 
	 * @param uid
	 *            为被举报人UID
	 * @param content
	 *            举报内容
	 */
	public static void reportShot(String uid, String content) {
		String reporterUid = AccountManager.getInstance().getUid();
		String roomId = VideoUtil.getInstance().getFilePath();
		// All four values must be non-empty; otherwise nothing is recorded or scheduled.
		if (!TextUtils.isEmpty(reporterUid) && !TextUtils.isEmpty(roomId)
				&& !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(content)) {
			// 同一房间同一被举报人只举报一次，截图3次
			long initialDelay = 200;
			long incrDelay = 1000;
			long times = 3;
			if (!SimpleMemory.getInstance()
					.contains(buildReportKey(uid, reporterUid, roomId))) {
				SimpleMemory.getInstance()
						.add(buildReportKey(uid, reporterUid, roomId));
				// Posts three captures at 200, 1200 and 2200 ms, since each pass adds 1000 to the
				// delay.
				for (int i = 0; i < times; i++) {
					MainThreadHandler.postDelayed(new CMSVideoShotUploader(uid, content),
							initialDelay);
					initialDelay += incrDelay;
				}
			}
		}
	}

	private static String buildReportKey(String uid, String reporterUid,
			String roomId) {
		return String.format(Locale.US, "%s_reported_by_%s_in_room_%s", uid,
				reporterUid, roomId);
	}

	@Override
	public final void onResult(boolean success, Object result) {
		if (success) {
			if (result != null && result instanceof Bitmap) {
				final Bitmap bitmap = (Bitmap) result;
				// Saving and uploading run on the background thread. The bitmap is recycled after
				// saving whether or not the save succeeded.
				BackgroundThread.post(new Runnable() {
					@Override
					public final void run() {
						final File file = saveBitmap(bitmap);
						if (!bitmap.isRecycled()) {
							bitmap.recycle();
						}
						if (file != null) {
							new StringBuilder("upload: ").append(file.getAbsolutePath());
							// The arguments map as vid = roomId, fromUid = reporterUid and uid =
							// reportedUid.
							ShotUploadMessage message = new ShotUploadMessage(
									file, roomId, reporterUid, reportedUid,
									content);
							HttpManager.getInstance().add(message);
							file.delete();
						}
					}
				});
			}
		}
	}

	private File saveBitmap(Bitmap bitmap) {
		boolean done = false;
		final String fileName = String.format(Locale.US,
				"CMSVideoShot_%s_%d.jpg", roomId, System.currentTimeMillis());
		File file = new File(BloodEyeApplication.getInstance().getCacheDir(), fileName);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
				fos.flush();
			} finally {
				fos.close();
			}
			done = true;
		} catch (Exception e) {
		}
		// Returns null if any step throws, and onResult then skips the upload.
		return (done ? file : null);
	}

	@Override
	public void run() {
		VideoUtil util = VideoUtil.getInstance();
		VideoUtil.Command command = VideoUtil.Command.CMD_SCREENSHOT;
		// The delegate reference is read under VideoUtil's read lock. The lock is released before
		// execute, so the screenshot request does not run while the lock is held.
		util.lock.readLock().lock();
		WeakReference<VideoUtil.CommandDelegate> delegateRef = util.commandDelegate;
		VideoUtil.CommandDelegate delegate = null;
		if (delegateRef != null) {
			delegate = util.commandDelegate.get();
		}
		util.lock.readLock().unlock();
		// 请求截图，结果通过onResult返回
		if (delegate != null) {
			delegate.execute(command, new VideoUtil.CommandDelegate.Callback() {
				@Override
				public void onResult(boolean success, Object result) {
					CMSVideoShotUploader.this.onResult(success, result);
				}
			});
			return;
		}
		// With no delegate, a failure is reported on the main thread, and onResult ignores it
		// because success is false.
		MainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				CMSVideoShotUploader.this.onResult(false, null);
			}
		});
	}
}
