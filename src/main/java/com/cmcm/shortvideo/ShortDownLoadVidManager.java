/*
 * Downloads a shared video into a cache file and reports progress, success or failure through
 * DownLoadCallback on the main thread. startDownload resolves the URL through VideoCacheMgr,
 * falling back to the original path, and prepares an empty target file named by the URL's MD5. It
 * then runs HttpDownload on a background HandlerThread that is created once and reused. When the
 * download ends, the result code, elapsed time and content length are written into the watermark
 * info and reported with BaseTracerCacheImpl. cancel stops the transfer, marks the info as
 * cancelled and quits the thread.
 */
package com.cmcm.shortvideo;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.MD5Util;
import com.cm.kinfoc.BaseTracerCacheImpl;
import com.cm.show.pages.photo.camera.sticker.http.Download;
import com.cm.show.pages.photo.camera.sticker.http.HttpDownload;
import com.cmcm.kewlplayer.VideoCacheMgr;
import com.ralviria.recordlib.service.util.LogHelper;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * 视频 下载管理
 */
public class ShortDownLoadVidManager {
	static final String TAG = "ShortDownLoadVidManager";
	private Context context;
	HttpDownload downloader;
	DownLoadCallback callback;
	ShortVidWatermarkManager.VideoWatermarkInfo watermarkInfo;
	/**
	 * Picked anew from ratioOptions on each start and passed unchanged with every progress update.
	 */
	float randomRatio = 0.5f;
	private float[] ratioOptions = {0.25f,0.3f,.35f,0.4f};
	long startTime = 0;
	public ShortDownLoadVidManager(Context context,DownLoadCallback callback){
		this.context = context;
		this.callback = callback;

	}
	public final void startDownload(ShortVidWatermarkManager.VideoWatermarkInfo videoWatermarkInfo){
		this.watermarkInfo = videoWatermarkInfo;
		if(videoWatermarkInfo == null || TextUtils.isEmpty(videoWatermarkInfo.videoPath)){
			LogHelper.d(TAG, " downLoadUrl is empty");
			if(callback != null){
				callback.onFailure();
			}
			return ;
		}
		String downLoadUrl = videoWatermarkInfo.videoPath;
		String desUrl = "";
		try {
			desUrl = VideoCacheMgr.getInstance(context).getCacheUrl(downLoadUrl);
			LogHelper.d(TAG, " desUrl: " + desUrl);
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.d(TAG, " desUrl is error   desUrl:" + desUrl);
		}
		// When the cache lookup throws or returns empty, the original path is downloaded instead.
		if(TextUtils.isEmpty(desUrl)){
			desUrl = videoWatermarkInfo.videoPath;
		}
		// 随机取一个概率数
		Random random = new Random();
		// nextInt(4) gives an index from 0 to 3, matching the four ratioOptions entries.
		randomRatio = ratioOptions[random.nextInt(4)];
		final String desUrlFinal = desUrl;
		final String outPath = prepareOutputPath(desUrl);
		if(TextUtils.isEmpty(outPath)){
			LogHelper.d(TAG, " outPath 为空");
			if(callback != null){
				callback.onFailure();
			}
			return ;
		}
		downloader = new HttpDownload();

		Download.DownloadObserver observer = new Download.DownloadObserver() {
			@Override
			public void onStateChanged(final int state, final int errorCode, final int downLoaderLength, final Object errorObj) {
				MainThreadHandler.post(new Runnable() {
					@Override
					public void run() {

						long totalLength = downloader.contentLength;
						// State 3 is handled as the end of the download, with errorCode 1000 as
						// success; state 2 carries progress, and other states are ignored.
						if (state == 3) {
							if(errorCode == 1000){
								callback.onSuccess(outPath);
								// 下载成功
								watermarkInfo.marginRight = 1;
							} else {
								LogHelper.d(TAG, " download error " + (errorObj == null ? "" : errorObj.toString()));
								callback.onFailure();
								// 下载失败
								if(watermarkInfo.marginRight != 3){
									// A cancel sets marginRight to 3 first; a later failure keeps
									// that value instead of overwriting it with 2.
									watermarkInfo.marginRight = 2;
								}
							}
							// Milliseconds elapsed since startDownload set startTime.
							watermarkInfo.marginTop = (int) (System.currentTimeMillis() - startTime);
							startTime = 0;

							watermarkInfo.marginBottom = downloader.contentLength;
							// Reports videoid, source, vlength (elapsed ms), action (1 success, 2
							// failure, 3 cancelled) and vsize (content length) for each ended
							// download.
							new BaseTracerCacheImpl(
									"shorts_video_insshare")
									.set("videoid", watermarkInfo.videoId)
									.set("source", watermarkInfo.scale)
									.set("vlength", watermarkInfo.marginTop)
									.set("action", watermarkInfo.marginRight)
									.set("vsize", watermarkInfo.marginBottom).report();
						} else if (state == 2) {
							int progress = 0;
							if (0 != totalLength) {
								// Clamped to 0..100; e.g. 512 of 2048 bytes gives 25. With a
								// content length of 0, progress stays 0.
								progress = (int)((float) downLoaderLength /totalLength * 100);
								progress = Math.max(progress, 0);
								progress = Math.min(progress, 100);
							}
							if(callback != null){
								callback.onProgress3(progress,randomRatio);
							}
						}
					}
				});

			}
		};
		// The thread and handler are reused across downloads; cancel() quits and clears them, so
		// the next start creates new ones.
		if (downloadThread == null) {
			downloadThread = new HandlerThread("download_short");
			downloadThread.start();
			downloadHandler = new Handler(downloadThread.getLooper());

		}
		downloadHandler.post(new Runnable() {
			@Override
			public void run() {
				downloader.download(desUrlFinal, outPath, observer);
			}
		});
		startTime = System.currentTimeMillis();
	}

	public final void cancel(){
		if(downloader != null){
			downloader.cancel();
		}
		if(watermarkInfo != null){
			watermarkInfo.marginRight = 3;
		}
		if (downloadHandler != null) {
			// Drops a download still waiting in the queue before the thread quits.
			downloadHandler.removeCallbacksAndMessages(null);
			downloadHandler = null;
		}
		if (downloadThread != null) {
			downloadThread.quit();
			downloadThread = null;
		}
	}
	private HandlerThread downloadThread;
	private Handler downloadHandler;
	public interface DownLoadCallback {
		void onProgress3(int percent,float randomRatio);

		void onSuccess(String desPath);

		void onFailure();
	}
	/**
	 * Builds <cacheDir>/shareDownload/<md5 of uri>.mp4, deletes any existing file there and
	 * creates an empty one, returning null if it cannot be created. The same URL always maps to
	 * the same file, so a new download replaces the old one.
	 */
	private String prepareOutputPath(String uri) {
		File outFile;
		String dir;
		String filename;

		if (null == uri || TextUtils.isEmpty(uri) || TextUtils.isEmpty(getCacheDirectory())) {
			// 输出地址不存在
			filename = "";
		} else {
			// 用地址的MD5作为文件名
			filename = getCacheDirectory() + File.separator
					+ MD5Util.getMd5(uri) + ".mp4";
		}
		outFile = new File(filename);
		if (outFile.exists())
			outFile.delete();
		if(outFile.getParentFile() != null){
			if(!outFile.getParentFile().exists()) {
				outFile.getParentFile().mkdirs();
			}
		}
		try {
			outFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(!outFile.exists()){
			return null;
		}
		LogHelper.d(TAG, "outFile.exists :" + outFile.exists());
		return filename;
	}
	/**
	 * Prefers the external cache dir, then the external files dir VIDEO_CATCH, when external
	 * storage is mounted or not removable; otherwise it uses the internal cache dir. The
	 * shareDownload folder is appended even when no base dir was found.
	 */
	private String getCacheDirectory() {
		String path = "";
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) {
			File file = context.getExternalCacheDir();
			if (file != null) {
				path = file.getPath();
			} else {
				file = context.getExternalFilesDir("VIDEO_CATCH");
				if (file != null)
					path = file.getPath();
			}
		} else if (context.getCacheDir() != null) {
			path = context.getCacheDir().getPath();
		}
		return path + File.separator + "shareDownload";
	}

}
