/*
 * Manages the splash screen's promotional content from two sources: a cloud-configured image or
 * video downloaded into a storage directory obtained for the Downloads type, and an AdMob ad.
 * refreshSplashConfig runs on a background thread, reads the splash_bgpage cloud section, starts
 * any needed download and stores the settings as ServiceConfigManager prefs. getSplashBitmap and
 * getSplashVideo later read those prefs and files back and return content only inside the
 * configured validity window. showSplashAd applies hourly and daily frequency limits, builds the
 * AdMob wrapper on first use, then either shows a cached ad or starts a load, reporting load and
 * close events through the public callback field.
 */
package com.cmcm.user.login.presenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.cm.common.http.HttpException;
import com.cm.common.http.HttpManager;
import com.cm.common.http.HttpMsg;
import com.cm.common.http.NetworkStateObserver;
import com.cm.common.run.BackgroundThreadPool;
import com.cm.common.util.MD5Util;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cm.show.pages.photo.camera.sticker.http.Download;
import com.cm.show.pages.photo.camera.sticker.http.HttpDownload;
import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.presenter.util.TimeUtil;
import com.cmcm.otherlibrary.advert.admob.AdMobFactory;
import com.cmcm.otherlibrary.advert.admob.BaseAdMob;
import com.cmcm.otherlibrary.advert.admob.listener.ExtendsAdListener;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.StatHttpMsg;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.util.BackgroundThread;
import com.google.android.gms.ads.MobileAds;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

//开屏广告（云端配置的图片/视频以及AdMob）Presenter
public class SplashAdPresenter {

	private final String splashPrefix = "ad_splash";
	private final String videoSuffix = ".mp4";
	private final String imageSuffix = ".jpg";
	/**
	 * Ad unit passed to the AdMob wrapper's init in setupAdMob.
	 */
	private final String adUnitId = "YOUR_ADMOB_SPLASH_AD_UNIT_ID";

	/**
	 * Created on first use by showSplashAd via setupAdMob; stays null if the factory returns null,
	 * so each later showSplashAd call retries setup.
	 */
	private BaseAdMob adMob ;

	/**
	 * Set by the caller before showSplashAd; notified when an AdMob ad finishes loading or is
	 * closed, and may be left null.
	 */
	public AdmobCallback callback;

	/**
	 * Initializes the Mobile Ads SDK with the application instance on every construction, before
	 * any ad object is created.
	 */
	public SplashAdPresenter() {
		MobileAds.initialize(BloodEyeApplication.getInstance());
	}

	/**
	 * Written only from the refreshSplashConfig worker thread, recording which branch the latest
	 * config took.
	 */
	int adType;//1 为图片类型，2为视频类型

	public interface AdmobCallback {
		public void onAdLoaded2();
		public void onAdClosed2();
	}

	/**
	 * Returns false for a missing or non-regular file, and also when hashing fails or the
	 * reference hash is null, since the resulting exception is caught.
	 */
	private static boolean isFileMd5Match(File file, String refererMd5) {
		if (null != file && file.exists() && file.isFile()) {
			try {
				String fileMd5 = MD5Util.getFileMd5(file);
				return refererMd5.equals(fileMd5);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	private File cachedFile = null;
	/**
	 * Set by getSplashBitmap and read by readBitmapFromFile, so the reader must run after
	 * getSplashBitmap has picked the file.
	 */
	File imageFile = null;
	/**
	 * Holds the decoded image only while SplashImageRequest writes it to disk; cleared again
	 * afterwards.
	 */
	private Bitmap bitmap = null;

	/**
	 * Returns the cached video only when its MD5 matches the hash stored from the latest config,
	 * so a partial or stale download is rejected, and the current time lies inside the stored
	 * validity window; otherwise null.
	 */
	public static File getSplashVideo() {
		File file = getSplashFile(2);
		if (isFileMd5Match(file, ServiceConfigManager.getInstance(BloodEyeApplication.getInstance().getApplicationContext())
				.getMd5())) {
			String val = ServiceConfigManager
					.getInstance(BloodEyeApplication.getInstance().getApplicationContext()).getAdSplashVal();
			Date[] dates = null;
			try {
				dates = parseValidPeriod(val);
				if (dates == null) {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				//非法数据，过滤不显示
				return null;
			}
			Date date = new Date(System.currentTimeMillis());
			// The window is exclusive at the start and inclusive at the end: a time equal to the
			// start is rejected, one equal to the end is accepted.
			if (date.compareTo(dates[0]) > 0 && dates[1].compareTo(date) >= 0) {
				return file;
			}
		}
		return null;
	}

	/**
	 * No hash check is done here; instead the image must exist, the current time must fall in the
	 * stored validity window, and the download-success flag must be true. The file is decoded
	 * afresh on each call.
	 */
	public final Bitmap getSplashBitmap() {

		imageFile = getSplashFile(1);
		if (imageFile.exists() && imageFile.isFile()) {
			String val = ServiceConfigManager
					.getInstance(BloodEyeApplication.getInstance().getApplicationContext()).getAdSplashVal();
			Date[] dates = null;
			try {
				dates = parseValidPeriod(val);
				if (dates == null) {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				//非法数据，过滤不显示
				return null;
			}
			Date date = new Date(System.currentTimeMillis());
			// This flag is cleared while SplashImageRequest rewrites the file, so a half-written
			// image is not decoded.
			if (ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getBooleanPref(
					"splash_img_download_success", false)) {
				if (date.compareTo(dates[0]) > 0 && dates[1].compareTo(date) >= 0) {
					return readBitmapFromFile();
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when no file was chosen or opening the file throws; BitmapFactory also yields
	 * null for data it cannot decode.
	 */
	private Bitmap readBitmapFromFile() {
		if (null != imageFile) {
			FileInputStream fis = null;
			try {
				Bitmap bitmap;
				fis = new FileInputStream(imageFile);
				bitmap = BitmapFactory.decodeStream(fis);
				return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * All work runs on BackgroundThread. Config defaults are an empty image and video URL, display
	 * time 2 and type 0; a non-empty mp4 value selects the video path, otherwise the image path.
	 */
	public final void refreshSplashConfig() {
		BackgroundThread.post(new Runnable() {
			@Override
			public final void run() {
				String imageUrl = CloudConfigExtra.getStringValue(Integer.valueOf(3),
						"splash_bgpage", "img", "");
				String jumpUrl = CloudConfigExtra.getStringValue(Integer.valueOf(3),
						"splash_bgpage", "url", "0");
				String val = CloudConfigExtra.getStringValue(Integer.valueOf(3),
						"splash_bgpage", "val", "0");
				int splashLimitTime = CloudConfigExtra.getIntValue(Integer.valueOf(3),
						"splash_bgpage", "time", 2);
				int splashType = CloudConfigExtra.getIntValue(Integer.valueOf(3),
						"splash_bgpage", "type", 0);
				String mp4Url = CloudConfigExtra.getStringValue(Integer.valueOf(3),
						"splash_bgpage", "mp4", "");
				final String md5 = CloudConfigExtra.getStringValue(Integer.valueOf(3),
						"splash_bgpage", "md5", "");

				boolean imageRequested = false;
				if (TextUtils.isEmpty(mp4Url)) {//mp4为空使用图片
					adType = 1;
					String lastImageUrl = ServiceConfigManager.getInstance(
							BloodEyeApplication.getInstance().getApplicationContext()).getStringPref("ad_img_url", "");
					// If the cached image is gone, forgetting the last URL forces a new download
					// even when the configured URL is unchanged.
					File file = getSplashFile(1);
					if (!file.exists()) {
						lastImageUrl = null;
					}
					if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equals(lastImageUrl)) {
						if (!TextUtils.isEmpty(imageUrl)) {
							SplashImageRequest imageRequest
									= new SplashImageRequest(imageUrl);
							HttpManager.getInstance().add(imageRequest);
							imageRequested = true;
						}
					}
				} else {//mp4不为空使用视频
					adType = 2;
					File file = getSplashFile(2);
					// Downloads again when the configured hash changed or the file on disk doesn't
					// match it; the stored hash is updated below before the download finishes,
					// which is why getSplashVideo rejects the file until it is complete.
					if (!ServiceConfigManager.getInstance(BloodEyeApplication.getInstance().getApplicationContext())
							.getMd5().equals(md5) || !isFileMd5Match(file, md5)) {
						final String finalMp4Url = mp4Url;
						BackgroundThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								// The video download is skipped unless on Wi-Fi or Ethernet; the
								// next refresh checks again.
								if (!NetworkStateObserver.isWifiOrEthernet(BloodEyeApplication.getInstance())) {
									return ;
								}
								// Any old video is removed first so the download starts from an
								// empty file.
								File imageFile = getSplashFile(2);
								if (imageFile.exists()) {
									imageFile.delete();
								}
								if (!imageFile.exists() || !imageFile.isFile()) {
									try {
										imageFile.createNewFile();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								HttpDownload httpDownload = new HttpDownload();
								httpDownload.download(finalMp4Url, imageFile.getPath(), new Download.DownloadObserver() {
									@Override
									public void onStateChanged(int state, int soFar, int total, Object filePath) {

									}
								});
							}
						});
					}
				}

				// Apart from ad_img_url, which waits for a started image download to succeed, these
				// prefs are written whether or not a download was started or succeeded.
				if (!imageRequested) {
					ServiceConfigManager.getInstance(BloodEyeApplication.getInstance().getApplicationContext()).setStringPref(
							"ad_img_url", imageUrl);
				}

				ServiceConfigManager.getInstance(BloodEyeApplication.getInstance().getApplicationContext()).setStringPref(
						"ad_splash_url", jumpUrl);
				ServiceConfigManager.getInstance(BloodEyeApplication.getInstance().getApplicationContext()).setIntPref(
						"ad_splash_time", splashLimitTime);
				ServiceConfigManager.getInstance(BloodEyeApplication.getInstance().getApplicationContext()).setStringPref(
						"ad_splash_val", val);
				ServiceConfigManager.getInstance(BloodEyeApplication.getInstance().getApplicationContext()).setIntPref(
						"ad_splash_type", splashType);
				ServiceConfigManager.getInstance(BloodEyeApplication.getInstance().getApplicationContext()).setStringPref(
						"md5", md5);
			}
		});
	}

	/**
	 * GET request that streams the configured image; the constructor rejects an empty URL with
	 * NullPointerException, which refreshSplashConfig avoids by checking first.
	 */
	final class SplashImageRequest extends StatHttpMsg {
		String url;

		public SplashImageRequest(String url) {
			super(url);
			this.url = url;
			String u = this.url;
			if (TextUtils.isEmpty(u)) {
				throw new NullPointerException("url null");
			} else {
				setUrl(u);
				setMethod(HttpMsg.Method.GET);
				setType(HttpMsg.ResponseType.STREAM);
				setListener(new HttpMsg.AbstractHttpMsgListener() {

					@Override
					public final void onHttpError(HttpException exception) {
						super.onHttpError(exception);
					}

					@Override
					public final void onError(Exception exception) {

					}

					@Override
					public final void onStart() {
						super.onStart();
					}

					@Override
					public final void onFinish() {
						super.onFinish();
					}

					@Override
					public final void onResponse(int size, HashMap<String, String> header, int contLength, InputStream stream) {
						// Cleared before touching the file so getSplashBitmap ignores the image
						// while it is being replaced.
						ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref(
								"splash_img_download_success", false);

						File imageFile = getSplashFile(1);
						if (imageFile.exists()) {
							imageFile.delete();
						}
						if (!imageFile.exists() || !imageFile.isFile()) {
							try {
								imageFile.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						boolean saved = false;
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(imageFile);
							// The stream is decoded and re-encoded as JPEG at quality 100, so the
							// saved file is JPEG whatever format was served.
							bitmap = BitmapFactory.decodeStream(stream);
							if (bitmap != null) {
								saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if(bitmap != null && !bitmap.isRecycled()){
								bitmap = null;
							}
						}

						// The URL is recorded only after a successful save; on failure the old URL
						// stays, so the next refresh sees a different URL and requests the image
						// again.
						if (saved) {
							ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref(
									"ad_img_url", SplashImageRequest.this.url);
						}
						// Set even if decoding or writing failed above.
						ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref(
								"splash_img_download_success", true);
					}
				});
			}
		}
	}

	/**
	 * Maps 1 to the image file and 2 to the video file in the same directory, creating that
	 * directory if needed; the path is the same on every call, so each new download replaces the
	 * previous one.
	 */
	static File getSplashFile(int adType) {
		String fileName = "";
		switch (adType) {
			case 1:
				fileName = "ad_splash.jpg";
				break;
			case 2:
				fileName = "ad_splash.mp4";
				break;
		}
		File file = new File(Commons.getStorageDir(Environment.DIRECTORY_DOWNLOADS) +
				File.separator, fileName);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}


	/**
	 * Parses "start,end", each five slash-separated integers year/month/day/hour/minute with a
	 * 1-based month, into local-time Dates. Returns null for an empty value; a wrong number of
	 * parts throws IllegalArgumentException and non-numeric fields throw NumberFormatException,
	 * both caught by the callers. The default value "0" has one part and throws, so without a
	 * cloud value nothing is shown.
	 */
	private static Date[] parseValidPeriod(String val) {
		if (TextUtils.isEmpty(val)) {
			return null;
		}
		String[] period = val.split(",");
		if (period == null || period.length != 2) {
			//配置的格式不合法
			throw new IllegalArgumentException("val format illegal");
		}
		Date[] dates = new Date[2];
		String[] start = period[0].split("/");
		if (start == null || start.length != 5) {
			throw new IllegalArgumentException("start val format illegal");
		}
		// The deprecated Date constructor takes years since 1900 and a 0-based month, hence the
		// two offsets.
		Date startDate = new Date(Integer.parseInt(start[0]) - 1900, Integer.parseInt(start[1]) - 1,
				Integer.parseInt(start[2]), Integer.parseInt(start[3]), Integer.parseInt(start[4]));
		dates[0] = startDate;
		String[] end = period[1].split("/");
		if (end == null || end.length != 5) {
			throw new IllegalArgumentException("end val format illegal");
		}
		Date endDate = new Date(Integer.parseInt(end[0]) - 1900, Integer.parseInt(end[1]) - 1,
				Integer.parseInt(end[2]), Integer.parseInt(end[3]), Integer.parseInt(end[4]));
		dates[1] = endDate;
		return dates;
	}

	/**
	 * Builds the default AdMob wrapper and wires its events to the callback and to shorts_open_ad
	 * tracing, where each event reports its own numeric action code.
	 */
	private void setupAdMob() {
		adMob = AdMobFactory.Companion.create(AdMobFactory.Companion.getDefaultType());

		if (adMob != null) {
			adMob.init(BloodEyeApplication.getInstance(), adUnitId);
		} else {
			return;
		}

		adMob.setAdListener(new ExtendsAdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if (callback != null)
					callback.onAdLoaded2();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				new BaseTracerImpl("shorts_open_ad")
						.putInt("action", 4).putInt("reason", errorCode).report();
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
				// Opening records the time under a per-user key and increments the show count that
				// shouldShowSplash limits.
				ConfigManager.getInstance().saveLong("enter_splash_time_" + AccountManager.getInstance().getUid(),
						System.currentTimeMillis());
				int showCount = ConfigManager.getInstance().getAdmobShowCount();
				ConfigManager.getInstance().setAdmobShowCount(showCount + 1);
				new BaseTracerImpl("shorts_open_ad").putInt("action", 1).putString("reason", "0").report();
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
				new BaseTracerImpl("shorts_open_ad").putInt("action", 2).putString("reason", "0").report();
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				if (callback != null)
					callback.onAdClosed2();
				new BaseTracerImpl("shorts_open_ad").putInt("action", 3).putString("reason", "0").report();
			}
		});
	}

	/**
	 * Allows a show only if more than one hour has passed since the last entry time; then fewer
	 * than two shows passes directly, and otherwise a change of day resets the count to zero. For
	 * example, two shows earlier the same day block further shows until the day changes, even
	 * after the hour.
	 */
	private static boolean shouldShowSplash() {
		long lastTime = ConfigManager.getInstance().getEnterSplashTime();
		long currentTimeMillis = System.currentTimeMillis();
		//距上次展示超过一小时
		if (currentTimeMillis - lastTime > 3600000L) {
			if (ConfigManager.getInstance().getAdmobShowCount() < 2) {
				return true;
			}
			//跨天后重置展示次数
			if (TimeUtil.daysBetween(lastTime, currentTimeMillis) > 0) {
				ConfigManager.getInstance().setAdmobShowCount(0);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns -1 when the frequency limits block or no ad object could be made, 1 when a cached ad
	 * was shown, and 2 when a new load started; if a load is already running it returns -1, and
	 * completion reaches the caller through onAdLoaded2.
	 */
	public final int showSplashAd() {

		if (!shouldShowSplash())
			return -1;

		if (adMob == null) {
			setupAdMob();
		}

		if (adMob != null && adMob.isLoaded()) {
			//缓存中有可以展示的
			adMob.show();
			return 1;
		} else if (adMob != null && !adMob.isLoading()) {   //缓存中没有，并且没有似在加载的广告，那么加载一个。
			adMob.load();
			return 2;
		}

		return -1;
	}
}
