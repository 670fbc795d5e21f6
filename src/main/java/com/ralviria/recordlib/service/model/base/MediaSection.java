/*
 * Describes one recorded section: paths to its original and edited video and audio files, audio
 * and video start and end stamps, counts of written samples, overall start and end, and a trim
 * range for the video. The stamps are AtomicLong holders that getters hand out directly, so
 * callers update them in place. It can travel through an Android Parcel, and writeToParcel and the
 * Parcel constructor must keep the same field order. Builder fills the stamps, paths and config,
 * then copies them into a fresh instance.
 */
package com.ralviria.recordlib.service.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.cm.common.util.StringUtil;

import java.util.concurrent.atomic.AtomicLong;

public class MediaSection implements Parcelable {

	/**
	 * Marks a stamp or counter as not yet set. Every pts, ts and written-count field starts at it.
	 */
	public final static int INIT_TIME = -1;

	private final AtomicLong audioStartPts = new AtomicLong(INIT_TIME);
	private final AtomicLong audioEndPts = new AtomicLong(INIT_TIME);
	private final AtomicLong audioStartTs = new AtomicLong(INIT_TIME);
	private final AtomicLong audioEndTs = new AtomicLong(INIT_TIME);
	private final AtomicLong audioWrittenNum = new AtomicLong(INIT_TIME);
	private final AtomicLong videoStartPts = new AtomicLong(INIT_TIME);
	private final AtomicLong videoEndPts = new AtomicLong(INIT_TIME);
	private final AtomicLong videoStartTs = new AtomicLong(INIT_TIME);
	private final AtomicLong videoEndTs = new AtomicLong(INIT_TIME);
	private final AtomicLong videoWrittenNum = new AtomicLong(INIT_TIME);

	/**
	 * These start at INIT_TIME here, but Builder defaults them to 0.
	 */
	private AtomicLong startTs = new AtomicLong(INIT_TIME);
	private AtomicLong endTs = new AtomicLong(INIT_TIME);

	private String Originalmp4Path = "";
	private String OriginalaudioPath = "";
	private String OriginalaudioWavPath = "";
	private boolean muteVideo = false;// 标记是否是静音视频

	private SectionConfig recConfig = new SectionConfig(); // for video section config.

	private String editMp4Path = "";
	private String editWavPath = "";

	/**
	 * 保存裁剪后的视频时间
	 * */
	private AtomicLong videoSeekStartTime = new AtomicLong(0);
	/**
	 * A stored seek start of 0 or seek end of Integer.MAX_VALUE means unset. The getters replace
	 * that value with videoStartPts or videoEndPts the first time they are read.
	 */
	private AtomicLong videoSeekEndTime = new AtomicLong(Integer.MAX_VALUE);
	private AtomicLong videoMaxTime = new AtomicLong(-1);
	/** 标记本地视频是否被seek */
	public boolean videoIsSeek = false;
	/**是否是从外部导入的音视频**/
	private boolean videoIsExternal = false;

	public boolean isVideoIsExternal() {
		return videoIsExternal;
	}

	public void setVideoIsExternal(boolean videoIsExternal) {
		this.videoIsExternal = videoIsExternal;
	}

	/**
	 * Android rebuilds instances through this CREATOR, which delegates to the Parcel constructor.
	 */
	public static final Creator<MediaSection> CREATOR = new Creator<MediaSection>() {
		@Override
		public MediaSection createFromParcel(Parcel in) {
			return new MediaSection(in);
		}

		@Override
		public MediaSection[] newArray(int size) {
			return new MediaSection[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the read order in MediaSection(Parcel) field for field. Booleans
	 * go out as a byte of 1 or 0. videoIsExternal is not written, so an instance read back has
	 * false there.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.Originalmp4Path);
		dest.writeString(this.OriginalaudioPath);
		dest.writeString(this.OriginalaudioWavPath);
		dest.writeLong(this.audioStartPts.get());
		dest.writeLong(this.audioEndPts.get());
		dest.writeLong(this.audioStartTs.get());
		dest.writeLong(this.audioEndTs.get());
		dest.writeLong(this.audioWrittenNum.get());
		dest.writeLong(this.videoStartPts.get());
		dest.writeLong(this.videoEndPts.get());
		dest.writeLong(this.videoStartTs.get());
		dest.writeLong(this.videoEndTs.get());
		dest.writeLong(this.videoWrittenNum.get());
		dest.writeLong(this.startTs.get());
		dest.writeLong(this.endTs.get());
		dest.writeByte((byte) (this.muteVideo ? 1 : 0));
		dest.writeString(this.editMp4Path);
		dest.writeString(this.editWavPath);
		dest.writeLong(this.videoSeekStartTime.get());
		dest.writeLong(this.videoSeekEndTime.get());
		dest.writeByte(videoIsSeek ? (byte) 1 : (byte) 0);
		dest.writeParcelable(this.recConfig, flags);
	}

	/**
	 * Computed from the seek getters, so a call can fill in unset seek bounds. With videoStartPts
	 * 2,000,000 and videoEndPts 9,000,000 and no seek set, the result is 7,000,000. After
	 * setVideoSeekStartTime(3) it is 9,000,000 − 3,000,000 = 6,000,000.
	 */
	public Long getVideoMaxTime() {
		
		return getVideoSeekEndTime() - getVideoSeekStartTime();
	}

	/**
	 * Returns the live counter, which starts at INIT_TIME, not 0, and is never set by Builder.
	 */
	public AtomicLong getVideoWrittenNum() {
		return videoWrittenNum;
	}

	public AtomicLong getAudioWrittenNum() {
		return audioWrittenNum;
	}

	/**
	 * If both stamps are unset the result is 0. If the start is 1,000 and the end is still -1, the
	 * result is -1,001.
	 */
	public long getAudioNanoSec() {
		return audioEndPts.get() - audioStartPts.get();
	}

	public long getVideoNanoSec() {
		return videoEndPts.get() - videoStartPts.get();
	}

	/**
	 * Uses the overall stamps, which are -1 on a default instance and 0 on one made by Builder.
	 */
	public long getDurationNanoSec() {
		return endTs.get() - startTs.get();
	}


	/**
	 * Reads in exactly the write order. recConfig is read with SectionConfig's class loader.
	 * videoIsExternal and videoMaxTime are not in the parcel, so they keep their field defaults.
	 */
	protected MediaSection(Parcel in) {
		this.Originalmp4Path = in.readString();
		this.OriginalaudioPath = in.readString();
		this.OriginalaudioWavPath = in.readString();
		this.audioStartPts.set(in.readLong());
		this.audioEndPts.set(in.readLong());
		this.audioStartTs.set(in.readLong());
		this.audioEndTs.set(in.readLong());
		this.audioWrittenNum.set(in.readLong());
		this.videoStartPts.set(in.readLong());
		this.videoEndPts.set(in.readLong());
		this.videoStartTs.set(in.readLong());
		this.videoEndTs.set(in.readLong());
		this.videoWrittenNum.set(in.readLong());
		this.startTs.set(in.readLong());
		this.endTs.set(in.readLong());
		this.muteVideo = in.readByte() != 0;
		this.editMp4Path = in.readString();
		this.editWavPath = in.readString();
		this.videoSeekStartTime.set(in.readLong());
		this.videoSeekEndTime.set(in.readLong());
		this.videoIsSeek = in.readByte() != 0;
		this.recConfig = in.readParcelable(SectionConfig.class.getClassLoader());
	}

	/**
	 * Holds values in its own AtomicLongs and copies them out in build, so later builder changes
	 * don't reach a built section. recConfig is the exception, because the same object is handed
	 * over. Written counts, edit paths and seek fields are left at the section's defaults.
	 */
	public static class Builder {
		private AtomicLong audioStartPts = new AtomicLong(INIT_TIME);
		private AtomicLong audioEndPts = new AtomicLong(INIT_TIME);
		private AtomicLong audioStartTs = new AtomicLong(INIT_TIME);
		private AtomicLong audioEndTs = new AtomicLong(INIT_TIME);
		private AtomicLong videoStartPts = new AtomicLong(INIT_TIME);
		private AtomicLong videoEndPts = new AtomicLong(INIT_TIME);
		private AtomicLong videoStartTs = new AtomicLong(INIT_TIME);
		private AtomicLong videoEndTs = new AtomicLong(INIT_TIME);

		private AtomicLong startTs = new AtomicLong(0);
		private AtomicLong endTs = new AtomicLong(0);

		private String mp4Path = "";
		private String audioPath = "";
		private String audioWavPath = "";

		private SectionConfig recConfig = new SectionConfig();

		public Builder setAudioStartPts(long audioStartPts) {
			this.audioStartPts.set(audioStartPts);
			return this;
		}

		public Builder setAudioEndPts(long audioEndPts) {
			this.audioEndPts.set(audioEndPts);
			return this;
		}

		public Builder setVideoStartPts(long videoStartPts) {
			this.videoStartPts.set(videoStartPts);
			return this;
		}

		/**
		 * Sets the video end pts despite the spelling.
		 */
		public Builder setVideoEndPtss(long videoEndPts) {
			this.videoEndPts.set(videoEndPts);
			return this;
		}

		/**
		 * This and the next two setters replace the builder's holder, return void and cannot be
		 * chained. build reads the holder's value only at build time, and a null holder makes
		 * build throw NullPointerException.
		 */
		public void setAudioStartTs(AtomicLong audioStartTs) {
			this.audioStartTs = audioStartTs;
		}

		public void setAudioEndTs(AtomicLong audioEndTs) {
			this.audioEndTs = audioEndTs;
		}

		public void setVideoStartTs(AtomicLong videoStartTs) {
			this.videoStartTs = videoStartTs;
		}

		public Builder setVideoEndTs(long videoEndTs) {
			this.videoEndTs.set(videoEndTs);
			return this;
		}

		public Builder setStartTs(long startTs) {
			this.startTs.set(startTs);
			return this;
		}

		public Builder setEndTs(long endTs) {
			this.endTs.set(endTs);
			return this;
		}

		public Builder setMp4Path(String mp4Path) {
			this.mp4Path = mp4Path;
			return this;
		}

		public Builder setAudioPath(String audioPath) {
			this.audioPath = audioPath;
			return this;
		}

		public Builder setWavAudioPath(String audioWavPath) {
			this.audioWavPath = audioWavPath;
			return this;
		}

		public Builder setRecConfig(SectionConfig recConfig) {
			this.recConfig = recConfig;
			return this;
		}

		/**
		 * Uses the no-argument constructor and then sets fields directly, so every field not
		 * copied here keeps its initializer value.
		 */
		public MediaSection build() {
			MediaSection content = new MediaSection();
			content.audioStartPts.set(this.audioStartPts.get());
			content.audioEndPts.set(this.audioEndPts.get());
			content.audioStartTs.set(this.audioStartTs.get());
			content.audioEndTs.set(this.audioEndTs.get());
			content.videoStartPts.set(this.videoStartPts.get());
			content.videoEndPts.set(this.videoEndPts.get());
			content.videoStartTs.set(this.videoStartTs.get());
			content.videoEndTs.set(this.videoEndTs.get());
			content.startTs.set(this.startTs.get());
			content.endTs.set(this.endTs.get());
			content.Originalmp4Path = this.mp4Path;
			content.OriginalaudioPath = this.audioPath;
			content.OriginalaudioWavPath = this.audioWavPath;
			content.recConfig = this.recConfig;
			return content;
		}
	}


	public MediaSection() {
	}

	public String getOriginalAudioWavPath() {
		return OriginalaudioWavPath;
	}

	/**
	 * This getter and the other stamp getters return the live AtomicLong, so set or increment
	 * calls change this section.
	 */
	public AtomicLong getAudioStartPts() {
		return audioStartPts;
	}

	public AtomicLong getAudioEndPts() {
		return audioEndPts;
	}

	public AtomicLong getVideoStartPts() {
		return videoStartPts;
	}

	public AtomicLong getVideoEndPts() {
		return videoEndPts;
	}

	public AtomicLong getAudioStartTs() {
		return audioStartTs;
	}

	public AtomicLong getAudioEndTs() {
		return audioEndTs;
	}

	public AtomicLong getVideoStartTs() {
		return videoStartTs;
	}

	public AtomicLong getVideoEndTs() {
		return videoEndTs;
	}

	public void setOriginalAudioWavPath(String originalAudioWavPath) {
		OriginalaudioWavPath = originalAudioWavPath;
	}

	/**
	 * Returns a snapshot of the value, unlike getEndTs, which returns the live holder.
	 */
	public Long getStartTs() {
		return startTs.get();
	}

	public AtomicLong getEndTs() {
		return endTs;
	}

	public String getOriginalMp4Path() {
		return Originalmp4Path;
	}

	public void setOriginalMp4Path(String originalMp4Path) {
		Originalmp4Path = originalMp4Path;
	}

	public String getOriginalAudioPath() {
		return OriginalaudioPath;
	}

	public void setOriginalAudioPath(String originalAudioPath) {
		OriginalaudioPath = originalAudioPath;
	}

	public SectionConfig getRecConfig() {
		return recConfig;
	}

	public void setRecConfig(SectionConfig config) {
		this.recConfig = config;
	}

	public boolean isMuteVideo() {
		return muteVideo;
	}

	public void setMuteVideo(boolean muteVideo) {
		this.muteVideo = muteVideo;
	}

	// 如果这个字段为空,说明没有被编辑过,使用原始的Mp4Path.
	public String getEditMp4Path() {
		if (StringUtil.isEmpty(editMp4Path)) {
			return Originalmp4Path;
		}
		return editMp4Path;
	}

	public void setEditMp4Path(String editMp4Path) {
		this.editMp4Path = editMp4Path;
	}

	// 如果这个字段为空,说明没有被编辑过，使用原始的AudioWavPath.
	public String getEditWavPath() {
		if (StringUtil.isEmpty(editWavPath)) {
			return OriginalaudioWavPath;
		}
		return editWavPath;
	}

	public void setEditWavPath(String editWavPath) {
		this.editWavPath = editWavPath;
	}

	/**
	 * Reading can change state: a stored 0 is replaced by videoStartPts. So a seek start
	 * deliberately set to 0 becomes videoStartPts on the next read, for example 2,000,000.
	 */
	public Long getVideoSeekStartTime() {

		if (videoSeekStartTime.get() == 0) {
			videoSeekStartTime.set(videoStartPts.get());
		}
		return videoSeekStartTime.get();
	}

	/**
	 * Stores the argument multiplied by 1,000,000, so 3 becomes 3,000,000. A null argument throws
	 * NullPointerException on unboxing.
	 */
	public void setVideoSeekStartTime(Long startSeconds) {
		long startNanos = 1000l * 1000l * startSeconds;
		videoSeekStartTime.set(startNanos);
	}

	/**
	 * Reading replaces the Integer.MAX_VALUE marker with videoEndPts and keeps that value from
	 * then on.
	 */
	public Long getVideoSeekEndTime() {
		if (videoSeekEndTime.get() == Integer.MAX_VALUE) {
			videoSeekEndTime.set(videoEndPts.get());
		}
		return videoSeekEndTime.get();
	}

	/**
	 * Scales like the start setter, so 10 becomes 10,000,000. A null argument throws
	 * NullPointerException.
	 */
	public void setVideoSeekEndTime(Long endTime) {
		long endNanos = 1000l * 1000l * endTime;
		videoSeekEndTime.set(endNanos);
	}
}
