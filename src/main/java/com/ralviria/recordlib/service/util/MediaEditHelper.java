/*
 * Holds the editing state for one recording. This includes the preview rectangle and its size,
 * original and background-music volumes, a pitch shift, cut and seek times, watermark bitmaps,
 * per-second overlay bitmaps and a list of sound-effect sections. The two volumes start from
 * PrefUtil and are written back through it on every set. Sound sections are guarded by mSoundLock,
 * overlay bitmaps by mEffectTouchLock, and listeners by a read-write lock. Each add or remove of a
 * sound section calls every listener synchronously on the mutating thread, while mSoundLock is
 * still held, and passes the live list.
 */
package com.ralviria.recordlib.service.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.ralviria.recordlib.service.model.base.SoundEffectSec;
import com.ralviria.recordlib.service.model.base.WrapBitmap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MediaEditHelper extends BaseMediaHelper {

	/**
	 * Receives each sound-section change: the flag is true for an add and false for a remove,
	 * followed by the section involved and the list as it stands after the change.
	 */
	public interface OnSoundEffectsChangedCallback {
		public void onSoundEffectChanged(boolean bAddNotRemove, SoundEffectSec effectSec,
										 ArrayList<SoundEffectSec> currentSec);
	}

	private float mCutTime;
	private boolean mNeedCreateCover;
	private int mSeekTime;
	private int mPreVideoHeight;
	private int mPreVideoWidth;
	private Rect preVideoRect;
	private float originalVolume = 1;
	private float bgmVolume = 0.5f;
	private float semiTones = 0;
	/**
	 * Kept oldest first; entries flagged isGlobalBgm are handled apart from ordinary effects by
	 * the remove methods.
	 */
	private ArrayList<SoundEffectSec> mSoundEffectSecs = new ArrayList<>();
	private final Object mSoundLock = new Object();
	private final Object mEffectTouchLock = new Object();
	private ArrayList<String> mSoundScreenShotList = new ArrayList<>();
	//要合成到视频中的水印的bitmap
	private ArrayList<WrapBitmap> mChartletBitmap = new ArrayList<>();
	//大图片路径
	private ArrayList<String> mCoverAnimationPaths = new ArrayList<>();
	//特效的数据，key是时间，value是相对应的叠加图片
	private SparseArray<List<Bitmap>> mEffectBitmaps = new SparseArray<>();

	private HashSet<OnSoundEffectsChangedCallback> mSoundEffectChangedCallbacks = new HashSet<>();
	//锁住callback
	private ReentrantReadWriteLock mEffectChangedCallbacksLock = new ReentrantReadWriteLock();


	@Override
	public void saveToPref() {

	}


	/**
	 * The values stored through PrefUtil replace the field defaults of 1 and 0.5 before the object
	 * is used.
	 */
	public MediaEditHelper(Context context) {
		super();
		mContext = context;
		bgmVolume = PrefUtil.getBgmlVolume(mContext);
		originalVolume = PrefUtil.getOriginalVolume(mContext);
	}

	/**
	 * Size is derived from the rectangle's edges, so the rect must not be null; left 0, top 100,
	 * right 720, bottom 1380 gives width 720 and height 1280.
	 */
	public void setPreVideoRect(Rect videoRect) {
		this.mPreVideoHeight = videoRect.bottom - videoRect.top;
		this.mPreVideoWidth = videoRect.right - videoRect.left;
		this.preVideoRect = videoRect;
	}

	public Rect getPreVideoRect() {
		return preVideoRect;
	}

	public int getPreVideoHeight() {
		return mPreVideoHeight;
	}

	public ArrayList<String> getCoverAnimationPaths() {
		return mCoverAnimationPaths;
	}

	public void setCoverAnimationPaths(ArrayList<String> mCoverAnimationPaths) {
		this.mCoverAnimationPaths = mCoverAnimationPaths;
	}

	public int getPreVideoWidth() {
		return mPreVideoWidth;
	}

	public float getOriginalVolume() {
		return originalVolume;
	}

	public void setOriginalVolume(float originalVolume) {
		this.originalVolume = originalVolume;
		PrefUtil.setOriginalVolume(mContext, originalVolume);
	}

	public float getBgmVolume() {
		return bgmVolume;
	}

	public void setBgmVolume(float bgmVolume) {
		this.bgmVolume = bgmVolume;
		PrefUtil.setBgmlVolume(mContext, bgmVolume);
	}

	public float getSemiTones() {
		return semiTones;
	}

	/**
	 * Unlike the two volumes, the pitch is not persisted.
	 */
	public void setSemiTones(float semiTones) {
		this.semiTones = semiTones;
	}

	public ArrayList<String> getSoundScreenShotList() {
		return mSoundScreenShotList;
	}

	public void setSoundScreenShotList(ArrayList<String> mSoundScreenShotList) {
		this.mSoundScreenShotList = mSoundScreenShotList;
	}

	public ArrayList<SoundEffectSec> getSoundEffectSecs() {
		synchronized (mSoundLock) {
			return mSoundEffectSecs;
		}
	}

	public void setChartletBitmap(ArrayList<WrapBitmap> bitmap) {
		mChartletBitmap = bitmap;
	}

	/**
	 * Appends one bitmap to the current watermark list, whereas setChartletBitmap replaces the
	 * whole list.
	 */
	public void setChartetBitmap(WrapBitmap bitmap) {
		mChartletBitmap.add(bitmap);
	}

	public ArrayList<WrapBitmap> getChartletBitmap() {
		return mChartletBitmap;
	}

	public SparseArray<List<Bitmap>> getEffectBitmaps() {
		synchronized (mEffectTouchLock) {
			return mEffectBitmaps;
		}
	}

	/**
	 * Null or empty lists are ignored; a non-empty list replaces whatever was stored for that
	 * second rather than merging with it.
	 */
	public void addEffectBitmapList(int sec, List<Bitmap> list) {
		if (list == null || list.size() == 0) {
			return;
		}

		synchronized (mEffectTouchLock) {
			mEffectBitmaps.put(sec, list);
		}
	}

	/**
	 * Appends to the list for that second and creates the list on first use, so repeated calls
	 * stack overlays at one time key.
	 */
	public void addEffectBitmap(int sec, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}

		synchronized (mEffectTouchLock) {
			List<Bitmap> bitmapList = mEffectBitmaps.get(sec);
			if (bitmapList == null) {
				bitmapList = new ArrayList<>();
				bitmapList.add(bitmap);
				mEffectBitmaps.put(sec, bitmapList);
			} else {
				bitmapList.add(bitmap);
			}
		}
	}

	/**
	 * Pops the newest bitmap at that second and drops the key once its list is empty, so these
	 * methods leave no empty list behind.
	 */
	private void removeLastEffectBitmap(int sec) {
		synchronized (mEffectTouchLock) {
			List<Bitmap> bitmapsList = mEffectBitmaps.get(sec);
			if (bitmapsList != null && bitmapsList.size() > 0) {
				bitmapsList.remove(bitmapsList.size() - 1);
				if (bitmapsList.size() == 0) {
					mEffectBitmaps.remove(sec);
				}
			}
		}
	}


	/**
	 * Bounds are inclusive: 3 to 5 pops one bitmap from each of seconds 3, 4 and 5. A negative
	 * start, or an end before the start, does nothing. Holding the monitor across the loop makes
	 * the whole range a single step for other threads.
	 */
	public void removeRangeLastEffectBitmap(int startPos, int endPos) {
		if (endPos < startPos || startPos < 0) {
			return;
		}

		synchronized (mEffectTouchLock) {
			for (int sec = startPos; sec <= endPos; sec++) {
				removeLastEffectBitmap(sec);
			}
		}
	}

	/**
	 * Null sections are ignored and trigger no notification.
	 */
	public void addSoundEffectSec(SoundEffectSec soundEffectSec) {

		synchronized (mSoundLock) {
			if (soundEffectSec != null) {
				mSoundEffectSecs.add(soundEffectSec);
				notifySoundEffectChanged(true, soundEffectSec, mSoundEffectSecs);
			}
		}
	}

	/**
	 * Removes the last non-global-BGM entry in list order, which is the most recently added, and
	 * reports it. Returns false when only global BGM or nothing remains.
	 */
	public boolean removeLastSoundEffectSec() {
		synchronized (mSoundLock) {
			if (mSoundEffectSecs.size() != 0) {
				ListIterator<SoundEffectSec> iterator = mSoundEffectSecs.listIterator(mSoundEffectSecs.size());
				while (iterator.hasPrevious()) {
					SoundEffectSec sec = iterator.previous();
					if (sec != null && !sec.isGlobalBgm) {
						iterator.remove();
						notifySoundEffectChanged(false, sec, mSoundEffectSecs);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Clears every global BGM entry first, with one remove notification each, then appends the new
	 * one. The nested synchronized blocks reenter the same monitor, so the swap is one step for
	 * other users of mSoundLock.
	 */
	public void addGlobalBgm(SoundEffectSec sec) {
		synchronized (mSoundLock) {
			removeGlobalBgm();
			addSoundEffectSec(sec);
		}
	}

	/**
	 * Scans the whole list and removes every global BGM entry, not just the first, notifying once
	 * per removal.
	 */
	public void removeGlobalBgm() {
		synchronized (mSoundLock) {
			Iterator<SoundEffectSec> iterator = mSoundEffectSecs.iterator();
			while (iterator.hasNext()) {
				SoundEffectSec sec = iterator.next();
				if (sec != null && sec.isGlobalBgm) {
					iterator.remove();
					notifySoundEffectChanged(false, sec, mSoundEffectSecs);
				}
			}
		}
	}

	/**
	 * A HashSet holds the listeners, so adding one twice has no effect and call order is
	 * unspecified. A listener must not add or remove listeners inside its callback, because the
	 * write lock cannot be taken while that thread holds the read lock.
	 */
	public void addOnSoundEffectsChangedCallback(OnSoundEffectsChangedCallback callback) {
		if (callback != null) {
			mEffectChangedCallbacksLock.writeLock().lock();
			mSoundEffectChangedCallbacks.add(callback);
			mEffectChangedCallbacksLock.writeLock().unlock();
		}
	}

	public void removeOnSoundEffectsChangedCallback(OnSoundEffectsChangedCallback callback) {
		if (callback != null) {
			mEffectChangedCallbacksLock.writeLock().lock();
			mSoundEffectChangedCallbacks.remove(callback);
			mEffectChangedCallbacksLock.writeLock().unlock();
		}
	}


	public void removeAllOnSoundEffectsChangedCallbacks(){
		mEffectChangedCallbacksLock.writeLock().lock();
		mSoundEffectChangedCallbacks.clear();
		mEffectChangedCallbacksLock.writeLock().unlock();
	}


	/**
	 * Takes only the read lock; since every caller already holds mSoundLock, changes to the
	 * registration wait until a notification round ends.
	 */
	private void notifySoundEffectChanged(boolean bAddNotRemove,
										  SoundEffectSec currentSoundEffect,
										  ArrayList<SoundEffectSec> list) {
		mEffectChangedCallbacksLock.readLock().lock();

		for (OnSoundEffectsChangedCallback callbacks : mSoundEffectChangedCallbacks) {
			if (callbacks != null) {
				callbacks.onSoundEffectChanged(bAddNotRemove, currentSoundEffect, list);
			}
		}
		mEffectChangedCallbacksLock.readLock().unlock();
	}

	public boolean isNeedCreateCover() {
		return mNeedCreateCover;
	}

	public void setNeedCreateCover(boolean needCreateCover) {
		this.mNeedCreateCover = needCreateCover;
	}


	public float getCutTime() {
		return mCutTime;
	}

	public void setCutTime(float cutTime) {
		this.mCutTime = cutTime;
	}


	public int getSeekTime() {
		return mSeekTime;
	}

	public void setSeekTime(int mSeekTime) {
		this.mSeekTime = mSeekTime;
	}
}
