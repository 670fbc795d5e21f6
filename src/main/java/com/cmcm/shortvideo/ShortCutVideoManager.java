/*
 * Loads pages of local videos from MediaStore on a new background thread and hands each page to a
 * ShortCutactionCall on the main thread. Rows are scanned newest first from the offset kept in
 * loadedCount. A row is kept only if its duration is within range and it has either an existing
 * thumbnail file or a frame that can be decoded. A page stops at LOAD_COUNT kept videos. The
 * cancelled flag is checked after each row and again before delivery. generateClient and
 * screenShotGenerator are shared with the recorder and screenshot callbacks, and cancel() stops
 * both.
 */
package com.cmcm.shortvideo;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.StringUtil;
import com.cmcm.cmlive.activity.fragment.ViewNewSelectBean;
import com.ralviria.recordlib.service.core.ShortVideoGenerateClient;
import com.ralviria.recordlib.service.model.processor.GenerateScreenShots;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 短视频数据加载管理器 调用loadVideoList方法分页加载本地视频,结果在回调中返回
 * 时长不足minDurationMs的视频不显示
 */
public class ShortCutVideoManager
{
	public static long recordLimitMs = 17 * 1000;
	public static long minDurationMs = 4 * 1000;  //最小可选的视频时长
	/**
	 * When true, the loader stops scanning and the posted result or error is skipped, so the
	 * callback is not called.
	 */
	public boolean cancelled = false;
	/**
	 * Page size: a page ends once this many videos qualify.
	 */
	private static final int LOAD_COUNT = 18;
	private String currentPath = null;
	private String currentName = null;
	/**
	 * Shared by successive loadVideoList calls on this instance; e.g. if page 1 scans 25 rows to
	 * fill 18 videos, page 2 queries with offset 25.
	 */
	private int loadedCount = 0;
	/**
	 * Read and cleared by ShortCutRecorderListener when file generation finishes, and stopped and
	 * cleared by cancel().
	 */
	public ShortVideoGenerateClient generateClient;
	public GenerateScreenShots screenShotGenerator;

	public interface ShortCutactionCall
	{
		/**
		 * Receives the list of ViewNewSelectBean from loadVideoList, the videos list from
		 * ShortCutGenerateCallback, or the edit video info from ShortCutRecorderListener.
		 */
		public void onResult(Object bean);

		public void onError();
	}

	public final void loadVideoList(final Activity activity, final int page, final ShortCutactionCall callback)
	{
		// Filled on the worker thread and passed to the main thread only after the scan ends, so
		// the callback sees a finished page.
		final ArrayList<ViewNewSelectBean> videos = new ArrayList<>();
		(new Thread(new Runnable()
		{

			public void run()
			{
				ContentResolver cr = activity.getContentResolver();
				String[] projection =
					{ MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, MediaStore.Video.Media.WIDTH,
							MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.DURATION, };
				Cursor countCursor = null;
				Cursor cursor = null;
				try
				{
					// This query only supplies the total row count, used as the limit of the paged
					// query, so one page can scan all remaining rows when filtering rejects many.
					countCursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
					if (countCursor != null)
					{
						int count = countCursor.getCount();
						// Limit and offset are appended to the sort order string, so rows arrive
						// newest _ID first. Page 1 starts at the first row, and a later page after
						// the rows the pages before it scanned.
						if (page == 1)
							loadedCount = 0;
						cursor =
								cr.query(
										MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
										projection,
										null,
										null,
										MediaStore.Video.Media._ID + " COLLATE LOCALIZED DESC" + " " + "limit"
												+ " " + count + " " + "offset" + " "
												+ loadedCount);
					}
				} catch (SecurityException e)
				{
					// A SecurityException from either query ends the load with onError on the main
					// thread, unless cancelled by then.
					if (countCursor != null && !countCursor.isClosed())
						countCursor.close();
					MainThreadHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (cancelled)
							{
								return;
							}
							callback.onError();
						}
					});
					return;
				}
				if (cursor != null && cursor.moveToFirst())
				{
					do
					{
						// Counts every row scanned, including rows filtered out below: the next
						// page's offset.
						loadedCount++;
						ViewNewSelectBean videoNewBean = new ViewNewSelectBean();
						videoNewBean.path = cursor.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
						videoNewBean.duration = cursor.getLong(cursor
								.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
						videoNewBean.width = cursor.getInt(cursor
								.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
						videoNewBean.height = cursor.getInt(cursor
								.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
						int vid =
								cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
						Cursor thumbCursor = null;
						try
						{
							// Looks up a system thumbnail by this video's _ID; only the first
							// matching row is read, and the cursor is closed in every case.
							thumbCursor =
									cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
											new String[]
											{ MediaStore.Video.Thumbnails._ID,
													MediaStore.Video.Thumbnails.DATA },
											MediaStore.Video.Thumbnails.VIDEO_ID + "=" + vid, null, null);
							if (thumbCursor != null && thumbCursor.moveToFirst() && !thumbCursor.isClosed())
							{
								videoNewBean.ThumbPath =
										thumbCursor.getString(thumbCursor
												.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
							}
						} finally
						{
							if (thumbCursor != null)
								thumbCursor.close();
						}

						// Keeps videos from minDurationMs to 600000 ms inclusive; with the default
						// 4000, a 3999 ms clip is skipped and a 4000 ms one is kept.
						if (videoNewBean.duration >= minDurationMs && videoNewBean.duration <= 600000)
						{
							// 如果没有缩略图，内置一个缩略图
							if (!fileExists(videoNewBean.ThumbPath))
							{
								// Without a thumbnail file, a video is kept only if a frame can be
								// decoded; the bitmap then serves as its thumbnail and ThumbPath
								// is cleared.
								if (captureFrame(videoNewBean.path, videoNewBean))
								{
									videoNewBean.ThumbPath = null;
									videos.add(videoNewBean);
								}
							} else
							{
								videos.add(videoNewBean);
							}
						}
						if (cancelled)
						{
							cursor.close();
							if (countCursor != null && !countCursor.isClosed())
								countCursor.close();
							return;
						}
						// Checked after each row, so a page holds at most LOAD_COUNT videos and
						// loadedCount stops at the row that filled it.
						if (videos.size() >= LOAD_COUNT)
						{
							break;
						}
					} while (cursor.moveToNext());
				}
				if (cursor != null && !cursor.isClosed())
					cursor.close();
				if (countCursor != null && !countCursor.isClosed())
					countCursor.close();
				MainThreadHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (cancelled)
						{
							return;
						}
						// An empty page, such as when every remaining row is filtered out, is
						// reported as onError rather than as an empty result.
						if (videos != null && videos.size() > 0)
						{
							callback.onResult(videos);
						} else
						{
							callback.onError();
						}
					}
				});
			}
		})).start();
	}

	/**
	 * 文件是否存在
	 */
	private static boolean fileExists(String filePath)
	{
		// Returns false for an empty path, a directory, a missing file, or a RuntimeException
		// during the check.
		if (!StringUtil.isEmpty(filePath))
		{
			try
			{
				File file = new File(filePath);
				if (file.exists() && !file.isDirectory())
				{
					return true;
				}
			} catch (RuntimeException e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Decodes only existing files whose path ends in .mp4, using getFrameAtTime with no time
	 * argument, and releases the retriever on every path. Any failure returns false, which drops
	 * the video from the page.
	 */
	private static boolean captureFrame(String path, ViewNewSelectBean item)
	{
		try
		{

			File file = new File(path);
			if (file.exists() && path.endsWith(".mp4"))
			{
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try
				{
					retriever.setDataSource(path);
					Bitmap bitmap = retriever.getFrameAtTime();
					if (bitmap != null)
					{
						item.bitmap = bitmap;
						return true;
					}
					return false;
				} finally
				{
					retriever.release();
				}
			} else
			{
				return false;
			}
		} catch (RuntimeException | IOException e)
		{
			return false;
		}
	}

	/**
	 * Stopping and nulling generateClient makes ShortCutRecorderListener skip its result; the
	 * screenshot generator is released, but its field keeps the reference.
	 */
	public final void cancel()
	{
		if (generateClient != null)
		{
			generateClient.stopVideoClient(false);  
			generateClient = null;
		}
		if (screenShotGenerator != null)
		{
			screenShotGenerator.release();
		}
	}

}
