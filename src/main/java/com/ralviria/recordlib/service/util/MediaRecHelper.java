/*
 * Keeps the ordered list of recorded sections, oldest first, together with a screenshot list and
 * the chosen recording rate. addMediaSection pushes sections and removeMediaSection pops them from
 * the end, so undo acts on the newest take. The duration getters sum the per-section values and
 * the path getters collect each section's original file. Both reflect the list at the moment of
 * the call.
 */
package com.ralviria.recordlib.service.util;

import android.content.Context;
import android.text.TextUtils;

import com.ralviria.recordlib.service.model.base.MediaSection;
import com.ralviria.recordlib.service.model.base.SectionConfig;

import java.util.ArrayList;
import java.util.List;

public class MediaRecHelper extends BaseMediaHelper {

	private static final String TAG = MediaRecHelper.class.getCanonicalName();
	private SectionConfig.RecRate recRate;
	private ArrayList<String> mCutScreenShotList = new ArrayList<>();
	private ArrayList<MediaSection> mMediaSections = new ArrayList<>();

	public MediaRecHelper(Context context) {
		mContext = context;
	}

	public int getSectionSize() {
		return mMediaSections.size();
	}

	public ArrayList<MediaSection> getMediaSections() {
		return mMediaSections;
	}

	public boolean addMediaSection(MediaSection section) {
		return mMediaSections.add(section);
	}

	/**
	 * Does nothing on an empty list; otherwise discards only the most recent section.
	 */
	public void removeMediaSection() {
		if (mMediaSections.size() > 0) {
			mMediaSections.remove(mMediaSections.size() - 1);
		}
	}

	public MediaSection getLastSection() {
		if (mMediaSections.size() == 0) {
			return null;
		}
		return mMediaSections.get(mMediaSections.size() - 1);
	}

	public long getTouchDurationNanoSec() {
		if (mMediaSections.size() == 0) {
			return 0;
		}
		long l = 0;
		for (int i = 0; i < mMediaSections.size(); i++) {
			l += mMediaSections.get(i).getDurationNanoSec();
		}

		return l;
	}

	/**
	 * Null entries are skipped, and an empty list returns 0 before the loop.
	 */
	public long getVideoDurationNanoSec() {
		if (mMediaSections.size() == 0) {
			return 0;
		}
		long l = 0;
		for (int i = 0; i < mMediaSections.size(); i++) {
			if(mMediaSections.get(i)==null){
				continue;
			}
			l += mMediaSections.get(i).getVideoNanoSec();
		}

		return l;
	}

	public long getAudioDurationNanoSec() {
		if (mMediaSections.size() == 0) {
			return 0;
		}
		long l = 0;
		for (int i = 0; i < mMediaSections.size(); i++) {
			l += mMediaSections.get(i).getAudioNanoSec();
		}

		return l;
	}
	/**
	 * Keeps list order and leaves out sections whose original MP4 path is null or empty, so the
	 * result can be shorter than the section count.
	 */
	public List<String> getVideoSlicePath(){
		List<String> videoSlices = new ArrayList<>();
		for (int i = 0; i < mMediaSections.size(); i++) {
			MediaSection mediaSection = mMediaSections.get(i);
			String note = mediaSection.getOriginalMp4Path();
			if (!TextUtils.isEmpty(note)) {
				videoSlices.add(note);
			}
		}
		return videoSlices;
	}

	public List<String> getAudioSlicePath(){
		List<String> audioSlices = new ArrayList<>();
		for (int i = 0; i < mMediaSections.size(); i++) {
			MediaSection mediaSection = mMediaSections.get(i);
			String note = mediaSection.getOriginalAudioPath();
			if (!TextUtils.isEmpty(note)) {
				audioSlices.add(note);
			}
		}
		return audioSlices;
	}

	public ArrayList<String> getCutScreenShotList() {
		return mCutScreenShotList;
	}

	public void setCutScreenShotList(ArrayList<String> mCutScreenShotList) {
		this.mCutScreenShotList = mCutScreenShotList;
	}

	@Override
	public void saveToPref() {
	}

	/**
	 * Returns the RecRate stored by setVideoSpeed; it is null until that is called.
	 */
	public SectionConfig.RecRate getVideoSpeed() {
		return recRate;
	}

	public void setVideoSpeed(SectionConfig.RecRate recRate) {
		this.recRate = recRate;
	}
}
