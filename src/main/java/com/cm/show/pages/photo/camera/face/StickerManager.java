/*
 * Manages face stickers for the photo camera: the sticker list from the server or a local cache,
 * the cover images and zip packages it downloads and unpacks, and decoded frame bitmaps. init must
 * run first, since it stores the application context and config URL, reads the cached list from
 * disk and starts a server fetch. A successful fetch fills serverStickers, downloads the missing
 * covers and saves the list back to disk. loadStickerList then sorts that list, or the cached one,
 * into normal stickers and ready action channels. Download tasks share lock, downloadingIds and
 * listeners, so a sticker id is fetched once while several listeners can hear about it.
 */
package com.cm.show.pages.photo.camera.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.cm.common.http.HttpException;
import com.cm.common.http.HttpManager;
import com.cm.common.http.HttpMsg;
import com.cm.common.io.FileUtils;
import com.cm.common.run.BackgroundThreadPool;
import com.cm.common.util.MD5Util;
import com.cm.show.pages.photo.camera.sticker.http.Download;
import com.cm.show.pages.photo.camera.sticker.http.HttpDownload;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 动态表情管理器
 *
 */
public class StickerManager {
	private static final String TAG = StickerManager.class.getCanonicalName();

	/**
	 * Read from the face_config file in init; loadStickerList uses it only while no server list is
	 * held.
	 */
	private ArrayList<StickerBean> cachedStickers = null; // 缓存的贴纸配置
	/**
	 * Set from a successful fetch and reset to null if any cover download fails, which makes
	 * loadStickerList fall back to the cache.
	 */
	private ArrayList<StickerBean> serverStickers = null; // 服务端获取的贴纸配置
	private ArrayList<StickerBean> normalStickers = new ArrayList<>(); // 贴纸列表
	private ArrayList<StickerBean> downloadedStickers = new ArrayList<>();//下载了的贴纸
	/**
	 * Static, so every caller uses the URL from the latest init.
	 */
	private static String configUrl;
	private boolean enabled = true;
	/**
	 * Shared by fetchConfig and downloadStickerByUrl: while either request is in flight, the other
	 * does nothing.
	 */
	private volatile boolean loading;

	private Context appContext = null;
	private String faceDir = null;
	private String zipDir = null;

	// 以路径MD5为键的位图弱引用缓存
	 private HashMap<String, WeakReference<Bitmap>> bitmapCache = new HashMap<>();
	/**
	 * Created lazily by whichever download method runs first; the ids are numeric sticker ids, so
	 * a non-numeric id makes Integer.valueOf throw.
	 */
	private ArrayList<Integer> downloadingIds;//正在下载的ID保证不重复下载
	public List<StickerDownloadListener> listeners = new ArrayList<>();//下载状态回调监听
	public Object lock = new Object();//下载任务的线程锁

	private StickerManager() {
	}

	/**
	 * 获取动态表情管理器实例
	 *
	 * @return 返回动态表管理器实例
	 */
	public static StickerManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * 静态内部类单例模式
	 * <p/>
	 * **/
	static final class SingletonHolder {
		/**
		 * Created when SingletonHolder is first touched, which the JVM does once and without races
		 * during class initialisation.
		 */
		private static final StickerManager INSTANCE = new StickerManager();
	}

	/**
	 * 初始化表情管理器，加载本地表情配置
	 *
	 * @param context Activity
	 * @param url   配置获取地址
	 */
	@SuppressWarnings("unchecked")
	public final void init(Context context,String url) {
		// Both arguments are required; an empty URL is rejected like a null one.
		if (context == null) {
            throw new IllegalArgumentException("argument null");
        }else if(TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("argument null");
        }

		appContext = context.getApplicationContext();
		configUrl = url;

		if (appContext != null) {
			// The cached list is only accepted if the stored object is an ArrayList; any other or
			// unreadable content leaves the cache null.
			File file = new File(getFaceDir() + "face_config");
			Object o = FileUtils.readObject(file);
			if (o != null && o instanceof ArrayList) {
				cachedStickers = (ArrayList<StickerBean>) o;
			} else {
				cachedStickers = null;
			}
			fetchConfig(); // 获取服务端的贴纸配置
		}

	}

	/**
	 * 加载在线配置信息
	 */
	private void fetchConfig() {
		// Skips the request while another fetch or a downloadStickerByUrl request is running, so
		// at most one of them is in flight.
		if (!enabled) {
			return;
		} else if (loading) {
			return;
		}

		loading = true;
		String requestUrl = configUrl + "?isgift=3";

		final HttpMsg msg = new HttpMsg();
		msg.setMethod(HttpMsg.Method.POST);
		msg.setUrl(requestUrl);
		msg.setListener(new HttpMsg.AbstractHttpMsgListener() {
			@Override
			public void onResponse(int statusCode, HashMap<String, String> headers, int length, String reply) {
				if (!TextUtils.isEmpty(reply)) {
					try {
						StickerConfig stickerConfig = new Gson().fromJson(reply, StickerConfig.class);
						if (stickerConfig.status == 200 && stickerConfig.msg.equals("success")) {
							serverStickers = stickerConfig.data;
							StickerBean firstNormalDownloadSticker = null;
							if (serverStickers != null) {
                                final boolean[] isTakeFirstNormalSticker = {true};
								for (StickerBean stickerBean : serverStickers) {
									// Picks the first normal sticker (type and status both "0"),
									// but a later normal sticker with id "8" replaces it, e.g.
									// normal ids 3, 8, 5 give 8 and normal ids 3, 5 give 3.
									if (stickerBean.type.equals("0") && stickerBean.status.equals("0")) {
										if (isTakeFirstNormalSticker[0]) {
											firstNormalDownloadSticker = stickerBean;
											isTakeFirstNormalSticker[0] = false;
										} else if (TextUtils.equals(stickerBean.id, "8")) {
											firstNormalDownloadSticker = stickerBean;
										}
									}
								}
								if (firstNormalDownloadSticker != null) {
									// 检查时会确保图片目录已创建
									isStickerDownloaded(firstNormalDownloadSticker);
								}
								ArrayList<StickerBean> imageStickers = new ArrayList<>();
								for (StickerBean sticke : serverStickers) {//下载显示正常的贴纸
									if (TextUtils.equals("0", sticke.type) && TextUtils.equals("0", sticke.status)) {
										// A sticker is flagged new only when a non-empty cache
										// exists and does not contain it, using StickerBean's
										// equals; a sticker already cached keeps its old flag, and
										// with no cache the parsed value stands.
										if (sticke != null && cachedStickers != null && !cachedStickers.isEmpty()) {//有新表情的逻辑
											if (cachedStickers.contains(sticke)) {
												int oldPosition = cachedStickers.indexOf(sticke);
												StickerBean bean = cachedStickers.get(oldPosition);
												sticke.isNewSticker = bean.isNewSticker;
											} else {
												sticke.isNewSticker = true;
											}
										}
										imageStickers.add(sticke);//添加缓存贴纸
									}
								}
								// 下载贴纸封面图
								boolean downloadError = downloadStickerImages(imageStickers);
								if (!downloadError) {
									// 保存贴纸配置信息
									saveStickerConfig(serverStickers);
								} else {
									serverStickers = null;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Reset on every path, including parse errors caught above, so a failed reply does
				// not block later fetches.
				loading = false;
			}

			@Override
			public void onError(Exception e) {
				loading = false;
			}

			@Override
			public void onHttpError(HttpException e) {
				loading = false;
			}

		});

		BackgroundThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				HttpManager.getInstance().add(msg);
			}
		});
	}

	/**
	 * Only usetype "1" and "3" count; null or empty gives false.
	 */
	private static boolean isValidUseType(String usetype) {
		if (!TextUtils.isEmpty(usetype)) {
			if (usetype.equals("1") || usetype.equals("3")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses the JSON file layout2 in the sticker's unpacked folder; any read or parse failure
	 * gives null.
	 */
	public final ArrayList<LayoutItem> loadLayout(String id) {
		String layoutPath = getImageDir() + id + File.separator + "layout2";
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<LayoutItem>>() {
		}.getType();
		FileReader reader = null;
		try {
			reader = new FileReader(new File(layoutPath));
			return gson.fromJson(reader, type);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private void saveStickerConfig(ArrayList<StickerBean> imageStickers) {
		File file = new File(getFaceDir() + "face_config");
		FileUtils.writeObject(imageStickers, file);
	}

	/**
	 * Rebuilds both lists in place, so earlier returned references see the new content. Normal
	 * stickers (type and status "0") go to normalStickers. Status "0" stickers of type 1 to 3 go
	 * to downloadedStickers only when their folder exists, with loop set to 3. Other status "0"
	 * stickers with usetype 1 or 3 go there without a folder check. Entries with empty type or
	 * status are skipped.
	 */
	public final ArrayList<StickerBean> loadStickerList() {
		normalStickers.clear();
		downloadedStickers.clear();
		StickerBean preferredSticker = null;
		if (serverStickers != null) {// 判断从服务器获取到的贴纸列表不为空
			for (StickerBean sticker : serverStickers) {// 分开正常使用贴纸和通道贴纸
				if (!TextUtils.isEmpty(sticker.type) && !TextUtils.isEmpty(sticker.status)) {
					if (sticker.type.equals("0") && sticker.status.equals("0")) {
						if (sticker.id.equals("8")) { // id为8的贴纸排在第一位
							preferredSticker = sticker;
						}
						normalStickers.add(sticker);
					} else if ((sticker.type.equals("1") || sticker.type.equals("2") || sticker.type.equals("3"))
						   && sticker.status.equals("0") && isStickerDownloaded(sticker)) { // 该贴纸已经下载
						sticker.loop = 3;
						downloadedStickers.add(sticker);
					} else if (isValidUseType(sticker.usetype) && sticker.status.equals("0")) {
						downloadedStickers.add(sticker);
					}
				}
			}
		} else {
			// With no server list yet, the cached list is used and a fetch is started so a later
			// call can use fresh data.
			if (cachedStickers != null) { // 缓存贴纸不为空
				for (StickerBean sticker : cachedStickers) {// 分开正常使用贴纸和通道贴纸
					if (!TextUtils.isEmpty(sticker.type) && !TextUtils.isEmpty(sticker.status)) {
						if (sticker.type.equals("0") && sticker.status.equals("0")) {
							if (sticker.id.equals("8")) { // id为8的贴纸排在第一位
								preferredSticker = sticker;
							}
							normalStickers.add(sticker);
						} else if ((sticker.type.equals("1") || sticker.type.equals("2") || sticker.type.equals("3"))
								&& sticker.status.equals("0") && isStickerDownloaded(sticker)) { // 该贴纸已经下载
							sticker.loop = 3;
							downloadedStickers.add(sticker);
						} else if (isValidUseType(sticker.usetype) && sticker.status.equals("0")) {
							// 该贴纸通道不需要下载
							downloadedStickers.add(sticker);
						}
					}
				}
			}
			fetchConfig(); // 获取在线配置
		}
		// Moves the id "8" sticker to the front, e.g. ids [3, 8, 5] become [8, 3, 5]; with no id
		// "8" the order is unchanged.
		if (preferredSticker != null) {
			normalStickers.remove(preferredSticker);
			normalStickers.add(0, preferredSticker);
		}
		return normalStickers;
	}

	// 获取普通贴纸列表
	@SuppressWarnings("unused")
	public final synchronized ArrayList<StickerBean> getNormalStickers(){
		return normalStickers;
	}

	// 获取已经下载的动画通道
	public final synchronized ArrayList<StickerBean> getDownloadedStickers() {
		return downloadedStickers;
	}

	// 根据动作通道URL下载贴纸
	@SuppressWarnings("unused")
	public final synchronized void downloadStickerByUrl(final String url,
														final StickerDownloadListener listener, final String usetype) {
		if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url is null");
        } else if (enabled && !loading) {
			loading = true;

			String requestUrl = configUrl + "?isgift=3";

			final HttpMsg msg = new HttpMsg();
			msg.setMethod(HttpMsg.Method.POST);
			msg.setUrl(requestUrl);
			msg.setListener(new HttpMsg.AbstractHttpMsgListener() {
				@Override
				public void onResponse(int statusCode, HashMap<String, String> headers, int length, String reply) {
					if (!TextUtils.isEmpty(reply)) {
						try {
							StickerConfig stickerConfig = new Gson().fromJson(reply, StickerConfig.class);
							if (stickerConfig.status == 200 && stickerConfig.msg.equals("success")) {
								ArrayList<StickerBean> stickers = stickerConfig.data;
								// Walks from the end, so with several matching entries the last
								// one's download starts first.
								for (int i = stickers.size() - 1; i >= 0; i--) {
									final StickerBean bean = stickers.get(i);
									if (bean.url.equals(url)) {
										StickerDownloadListener listenerWrapper = new StickerDownloadListener() {
											@Override
											public void onStateChanged(int state, int progress, String id) {
												// States 0 (finished) and 4 (already present) add
												// the bean to the ready channels before the caller's
												// listener is told.
												if ((state == 0 || state == 4) && TextUtils.equals(id, bean.id)) {
													bean.loop = 3;
													downloadedStickers.add(bean);
												}

												if (listener != null) {
													listener.onStateChanged(state, progress, id);
												}
											}
										};
										// usetype "2" uses the variant that reports only to this
										// listener; any other value goes through the
										// shared-listener download.
										if ("2".equals(usetype)) { // 需要解压zip包下载的动作通道
											downloadStickerAndUnzip(bean, listenerWrapper);
										} else {
											downloadSticker(bean, listenerWrapper);
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					loading = false;
				}

				@Override
				public void onError(Exception e) {
					loading = false;
				}

				@Override
				public void onHttpError(HttpException e) {
					loading = false;
				}
			});

			BackgroundThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					HttpManager.getInstance().add(msg);
				}
			});
		}
	}

	/**
	 * 获取表情位图
	 *
	 * @param folder 表情目录名
	 * @param type   动画类型（idle、action）
	 * @param index  第几帧
	 * @return 返回该表情目录名下该动画类型的第几帧的位图
	 */
	public final Bitmap getStickerImage(String folder, String type, int index) {
		String filePath = getImageDir() + folder + File.separator + type + File.separator + index + ".png";
		return decodeCachedBitmap(filePath);
	}

	/**
	 * 缓存位图
	 *
	 * @param path 需缓存位图位置
	 * @return 返回已经缓存位图
	 */
	public final Bitmap decodeCachedBitmap(String path) {
		Bitmap bitmap = null;

		// The path's MD5 is the key; a bitmap that was collected or recycled is decoded again and
		// replaces the entry.
		String key = MD5Util.getMd5(path);
		WeakReference<Bitmap> cachedBitmap = bitmapCache.get(key);
		if (cachedBitmap != null) {
			bitmap = cachedBitmap.get();
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
		}

		bitmap = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// Decodes at full size in ARGB_8888; a missing or undecodable file gives null and is
			// not cached.
			bitmap = BitmapFactory.decodeFile(path, opts);
			if (bitmap != null) {
				bitmapCache.put(key, new WeakReference<Bitmap>(bitmap));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	// 贴纸配置文件保存目录
	private String getFaceDir() {
		// Computed once per instance and cached; the directory is created on first use.
		if (faceDir == null && appContext != null) {
			faceDir = appContext.getFilesDir().getAbsolutePath() + File.separator + "face" + File.separator;
			File file = new File(faceDir);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdirs();
			}
		}
		return faceDir;
	}
	// 贴纸压缩包保存目录
	public final String getZipDir() {
		if (zipDir == null) {
			zipDir = getFaceDir() + "zip" + File.separator;
			File file = new File(zipDir);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdirs();
			}
		}
		return zipDir;
	}
	// 贴纸解压后保存目录
	private String getImageDir() {
		// Checked on every call: a plain file in the way is deleted and replaced by a directory.
		String imageDir = getFaceDir() + "images" + File.separator;
		File file = new File(imageDir);
		if (!file.exists()) {
			file.mkdirs();
		} else if (file.isFile()) {
			file.delete();
			file.mkdirs();
		}
		return imageDir;
	}
	// 贴纸封面保存目录
	public final String getCoverDir() {
		String coverPath = getFaceDir() + "cover" + File.separator;
		File file = new File(coverPath);
		if (!file.exists()) {
			file.mkdirs();
		} else if (file.isFile()) {
			file.delete();
			file.mkdirs();
		}
		return coverPath;
	}

	// 根据贴纸文件夹是否存在，检查贴纸是否已经下载
	public final boolean isStickerDownloaded(StickerBean sticker) {
		// A sticker counts as downloaded only if a folder named by its id exists under the images
		// directory; its contents are not checked.
		if (sticker != null) {
			String stickerDir = getImageDir() + sticker.id;
			File file = new File(stickerDir);
			if (file.exists() && file.isDirectory()) {
				return true;
			}
		}
		return false;
	}

	// 判断文件夹否存在
	public final boolean isStickerFolderExists(String srcPath) {
		if (srcPath != null) {
			String stickerDir = getImageDir() + srcPath;
			File file = new File(stickerDir);
			if (file.exists() && file.isDirectory()) {
				return true;
			}
		}
		return false;
	}

	// 从服务端下载一个贴纸
	public final void downloadSticker(final StickerBean sticker, final StickerDownloadListener listener) {
		if(sticker == null){
			return;
		}
		if (isStickerDownloaded(sticker)) {
			if (listener != null) {
				listener.onStateChanged(4, 100, sticker.id);
			}
			return;
		}
		synchronized (lock){
			addListener(listener);
			//如果有在下载任务，则不再下载
			if(downloadingIds !=null && downloadingIds.contains(Integer.valueOf(sticker.id))){
				return;
			}
			if (downloadingIds == null) {
				downloadingIds = new ArrayList<>();
			}
			downloadingIds.add(Integer.valueOf(sticker.id));

		}
		final String filePath = getZipDir() + sticker.id;
		final HttpDownload download = new HttpDownload();
		final Download.DownloadObserver observer = new Download.DownloadObserver() {
			@Override
			public void onStateChanged(int state, int errorCode, int progress, Object caller) {
				int contentLength = download.contentLength;
				// Observer state 3 ends the download; errorCode 1000 is the only code that leads
				// to unzipping, any other reports state 2.
				if (state == 3) {
					if (errorCode == 1000) {
						String unzipDir = getImageDir() + sticker.id;
						UnzipFileUtil.UnzipLibraryRunnable.UnzipCallBack callBack = new UnzipFileUtil.UnzipLibraryRunnable.UnzipCallBack() {
							@Override
							public boolean shouldDeleteZip() {
								// Removes the id before unzip completes, so isDownloading can turn
								// false while the files are still being unpacked.
								synchronized (lock) {
									downloadingIds.remove(Integer.valueOf(sticker.id));
								}
								return true;
							}

							@Override
							public void onSuccess() {
								synchronized (lock) {
									for (int i = 0; i < listeners.size(); i++) {
										StickerDownloadListener downloadListener = listeners.get(i);
										if (downloadListener != null) {
											downloadListener.onStateChanged(0, 100, sticker.id);
										}
									}
								}
								synchronized (lock) {
									downloadingIds.remove(Integer.valueOf(sticker.id));
								}
							}

							@Override
							public void onFailure() {
								String dirPath = getImageDir() + sticker.id;
								// A failed unpack deletes the partly filled folder so
								// isStickerDownloaded does not see it as present.
								FileUtils.deleteFile(new File(dirPath));
								synchronized (lock) {
									for (int i = 0; i < listeners.size(); i++) {
										StickerDownloadListener downloadListener = listeners.get(i);
										if (downloadListener != null) {
											downloadListener.onStateChanged(3, 100, sticker.id);
										}
									}
								}
								synchronized (lock) {
									downloadingIds.remove(Integer.valueOf(sticker.id));
								}
							}

						};
						UnzipFileUtil.unzip(filePath, unzipDir, callBack, 0);
					} else {
						synchronized (lock) {
							for (int i = 0; i < listeners.size(); i++) {
								StickerDownloadListener downloadListener = listeners.get(i);
								if (downloadListener != null) {
									downloadListener.onStateChanged(2, 100, sticker.id);
								}
							}
						}
						synchronized (lock) {
							downloadingIds.remove(Integer.valueOf(sticker.id));
						}
					}
				} else if (state == 2) {
					final int newProgress;
					if (contentLength != 0) {
						// Download progress is scaled to 0..95 and clamped, leaving the rest for
						// unpacking, e.g. 512 of 1024 bytes gives (int)(0.5 * 95) = 47; an unknown
						// length of 0 reports 0.
						newProgress = Math.min(95, Math.max((int) ((float) progress / (float) contentLength * 95), 0));
					} else {
						newProgress = 0;
					}
					synchronized (lock) {
						for (int i = 0; i < listeners.size(); i++) {
							StickerDownloadListener downloadListener = listeners.get(i);
							if (downloadListener != null) {
								downloadListener.onStateChanged(1, newProgress, sticker.id);
							}
						}
					}
				}
			}
		};
		// Re-adds the id only if it is missing, so the list never holds it twice.
		synchronized (lock) {
			if (downloadingIds == null) {
				downloadingIds = new ArrayList<>();
				downloadingIds.add(Integer.valueOf(sticker.id));
			} else if (!downloadingIds.contains(Integer.valueOf(sticker.id))) {
				downloadingIds.add(Integer.valueOf(sticker.id));
			}
		}
		BackgroundThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				download.download(sticker.url, filePath, observer);
			}
		});
	}

	// 下载并解压一个贴纸附件
	public final void downloadStickerAndUnzip(final StickerBean sticker, final StickerDownloadListener listener) {
		if(sticker == null){
			return;
		}
		if (isStickerDownloaded(sticker)) {
            listener.onStateChanged(4, 100, sticker.id);
            return;
        }
		synchronized (lock){
			//如果有在下载任务，则不再下载
			if(downloadingIds !=null && downloadingIds.contains(Integer.valueOf(sticker.id))){
				return;
			}
			if (downloadingIds == null) {
				downloadingIds = new ArrayList<>();
			}
			downloadingIds.add(Integer.valueOf(sticker.id));

		}

		final String filePath = getZipDir() + sticker.id;
		final HttpDownload download = new HttpDownload();
		final Download.DownloadObserver observer = new Download.DownloadObserver() {
			@Override
			public void onStateChanged(int state, int errorCode, int progress, Object caller) {
				if (state == 3) {
					if (errorCode == 1000) {
						String unzipDir = getImageDir() + sticker.id;
						UnzipFileUtil.UnzipLibraryRunnable.UnzipCallBack callBack = new UnzipFileUtil.UnzipLibraryRunnable.UnzipCallBack() {
							@Override
							public boolean shouldDeleteZip() {
								return true;
							}

							@Override
							public void onSuccess() {
								if (listener != null) {
									listener.onStateChanged(0, 100, sticker.id);
								}
								synchronized (lock) {
									downloadingIds.remove(Integer.valueOf(sticker.id));
								}
							}

							@Override
							public void onFailure() {
								if (listener != null) {
									listener.onStateChanged(3, 100, sticker.id);
								}
								synchronized (lock) {
									downloadingIds.remove(Integer.valueOf(sticker.id));
								}
							}

						};
						UnzipFileUtil.unzip(filePath, unzipDir, callBack, 1);
					} else {
						if (listener != null) {
							listener.onStateChanged(2, 100, sticker.id);
						}
						synchronized (lock) {
							downloadingIds.remove(Integer.valueOf(sticker.id));
						}
					}
				}
			}
		};
		synchronized (lock) {
			if (downloadingIds == null) {
				downloadingIds = new ArrayList<>();
				downloadingIds.add(Integer.valueOf(sticker.id));
			} else if (!downloadingIds.contains(Integer.valueOf(sticker.id))) {
				downloadingIds.add(Integer.valueOf(sticker.id));
			}
		}
		BackgroundThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				download.download(sticker.url, filePath, observer);
			}
		});
	}

	// 下载模型库
	public final void downloadModelLibrary(final StickerDownloadListener listener) {
		// The model library uses a fixed id string both as its folder name and as its entry in
		// downloadingIds.
		if (isStickerFolderExists("2147483547")) {
            if (listener != null) {
                listener.onStateChanged(4, 100, "2147483547");
            }
            return;
        }
		synchronized (lock){
			//如果有在下载任务，则不再下载
			if(downloadingIds !=null && downloadingIds.contains(Integer.valueOf("2147483547"))){
				return;
			}
			if (downloadingIds == null) {
				downloadingIds = new ArrayList<>();
			}
			downloadingIds.add(Integer.valueOf("2147483547"));

		}
		final String filePath = getZipDir() + "2147483547";
		final HttpDownload download = new HttpDownload();
		final Download.DownloadObserver observer = new Download.DownloadObserver() {
			@Override
			public void onStateChanged(int state, int errorCode, int progress, Object caller) {
				int contentLength = download.contentLength;
				if (state == 3) {
					if (errorCode == 1000) {
						String unzipDir = getImageDir() + "2147483547";
						UnzipFileUtil.UnzipLibraryRunnable.UnzipCallBack callBack = new UnzipFileUtil.UnzipLibraryRunnable.UnzipCallBack() {
							@Override
							public boolean shouldDeleteZip() {
								synchronized (lock) {
									downloadingIds.remove(Integer.valueOf("2147483547"));
								}
								// Answers false here, where both sticker downloads answer true.
								return false;
							}

							@Override
							public void onSuccess() {
								if (listener != null) {
									listener.onStateChanged(0, 100, "2147483547");
								}
								synchronized (lock) {
									downloadingIds.remove(Integer.valueOf("2147483547"));
								}
							}

							@Override
							public void onFailure() {
								String dirPath = getImageDir() + "2147483547";
								FileUtils.deleteFile(new File(dirPath));
								if (listener != null) {
									listener.onStateChanged(3, 100, "2147483547");
								}
								synchronized (lock) {
									downloadingIds.remove(Integer.valueOf("2147483547"));
								}
							}

						};
						UnzipFileUtil.unzip(filePath, unzipDir, callBack, 0);
					} else {
						if (listener != null) {
							listener.onStateChanged(2, 100, "2147483547");
						}
						synchronized (lock) {
							downloadingIds.remove(Integer.valueOf("2147483547"));
						}
					}
				} else if (state == 2) {
					final int newProgress;
					if (contentLength != 0) {
						newProgress = Math.min(95, Math.max((int) ((float) progress / (float) contentLength * 95), 0));
					} else {
						newProgress = 0;
					}
					if (listener != null) {
						listener.onStateChanged(1, newProgress, "2147483547");
					}
				}
			}
		};
		synchronized (lock) {
			if (downloadingIds == null) {
				downloadingIds = new ArrayList<>();
				downloadingIds.add(Integer.valueOf("2147483547"));
			} else if (!downloadingIds.contains(Integer.valueOf("2147483547"))) {
				downloadingIds.add(Integer.valueOf("2147483547"));
			}
		}
		BackgroundThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				download.download("https://dl.sticker.example/static/res/fixed/7a/libmodel.zip", filePath, observer);
			}
		});
	}

	// 根据动作通道配置的URL，获取贴纸的文件夹
	public final String getStickerDirByUrl(String url) {
		// Returns the images folder of the first ready channel with this exact url, or null if
		// none matches.
		if (downloadedStickers != null && downloadedStickers.size() > 0) {
			for (StickerBean sticker : downloadedStickers) {
				if (!TextUtils.isEmpty(sticker.url) && sticker.url.equals(url)) {
					return getImageDir() + sticker.id;
				}
			}
		}
		return null;
	}

	// 根据动作通道type，获取贴纸url
	public final String getStickerUrlByType(String type) {
		// Returns the url of the first ready channel whose type equals the given one; null or
		// empty type gives null.
		if (downloadedStickers != null && downloadedStickers.size() > 0) {
			if (!TextUtils.isEmpty(type)) {
				for (StickerBean sticker : downloadedStickers) {
					if (!TextUtils.isEmpty(sticker.type) && sticker.type.equals(type)) {
						return sticker.url;
					}
				}
			}
		}
		return null;
	}

	// 下载贴纸封面
	private boolean downloadStickerImages(ArrayList<StickerBean> stickers) {
		// A one-element array so the listener callbacks can set the flag. Covers are stored under
		// the MD5 of their image URL and existing files are kept. Once a failure has set the flag,
		// later covers are not requested, and true is returned.
		final boolean[] error = {false};
		if (stickers.size() > 0) {
			// 目录存在，不下载
			// 目录不存在，下载后保存到该目录
			for (final StickerBean sticker : stickers) {
				String coverPath = MD5Util.getMd5(sticker.img);
				final File imageFile = new File(getCoverDir() + coverPath);
				// 如果封面已存在，就不重复下载了
				if (!imageFile.exists()) {
					final HttpMsg msg = new HttpMsg(sticker.img);
					msg.setType(HttpMsg.ResponseType.STREAM);
					msg.setListener(new HttpMsg.AbstractHttpMsgListener() {
						@Override
						public void onResponse(int statusCode, HashMap<String, String> headers, int length, InputStream stream) {
							try {
								FileOutputStream outputStream = new FileOutputStream(imageFile);
								try {
									byte[] buf = new byte[8 * 1024];
									while (true) {
										int read = stream.read(buf);
										if (read == -1) {
											break;
										}
										outputStream.write(buf, 0, read);
									}
								} finally {
									outputStream.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
								error[0] = true;
								// Removes a half-written file so the next fetch retries this cover
								// instead of treating it as present.
								imageFile.delete();
							}
						}

						@Override
						public void onError(Exception e) {
							error[0] = true;
						}

						@Override
						public void onHttpError(HttpException e) {
							error[0] = true;
						}
					});

					try {
						if (!error[0]) {
							HttpManager.getInstance().execute(msg);
						}
					} catch (HttpException e) {
						e.printStackTrace();
						error[0] = true;
					}
				}
			}
		}
		return error[0];
	}

	// 该贴纸是否正在下载
	public final boolean isDownloading(String id){
		if(!TextUtils.isEmpty(id) && downloadingIds !=null){
			try{
				// A non-numeric id is caught and treated as not downloading.
				int stickerId = Integer.valueOf(id);
				return downloadingIds.contains(stickerId);
			}catch (NumberFormatException e){
				e.printStackTrace();
			}
		}
		return false;
	}

	//添加一个贴纸下载监听
	public final void addListener(StickerDownloadListener listener) {
		if (listener == null) {
			return;
		}
		// The same listener is added at most once.
		synchronized (lock) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * 清除新贴纸标记
	 */
	public final void clearNewStickerFlags() {
		// Does nothing without a non-empty cache. It clears the new flag in both lists and writes
		// the server list, or the cache when there is none, only if some flag was actually set.
		if (cachedStickers != null) {
			if (cachedStickers.isEmpty()) {
				return;
			}
			boolean needSave = false;
			for (int i = 0; i < cachedStickers.size(); i++) {
				StickerBean bean = cachedStickers.get(i);
				if (bean != null) {
					if (bean.isNewSticker) {
						bean.isNewSticker = false;
						needSave = true;
					}
				}
			}
			if (serverStickers != null) {
				for (StickerBean bean : serverStickers) {
					if (bean != null && bean.isNewSticker) {
						bean.isNewSticker = false;
						needSave = true;
					}
				}
			}
			if (needSave) {
				saveStickerConfig(serverStickers != null ? serverStickers : cachedStickers);
			}
		}
	}

	/**
	 * 贴纸下载监听器
	 */
	public interface StickerDownloadListener {
		// 状态改变（0：下载完成；1：下载中；2：下载失败；3：解压失败；4:已下载）
		void onStateChanged(int state, int progress, String id);
	}

}
