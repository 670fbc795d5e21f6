/*
 * Draft record for the capture step: the recorded clips, chosen music, sticker, filter and duet
 * playback state. Almost every mutation writes the draft log through notifyData, either
 * unconditionally or when the notify flag is true. Clip changes also move files through
 * DataParController: adding copies a clip into the draft's clip path, removing deletes that clip's
 * file, and clearing deletes the whole capture video directory. Set the id first, because clip
 * paths and the default model path are built from it.
 */
package com.meicam.nvcheez.draft.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.meicam.nvcheez.draft.DraftPathUtils;
import com.meicam.nvcheez.draft.dataparcelable.DataParController;
import com.meicam.nvcheez.edit.ClipInfo;
import com.meicam.nvcheez.music.MusicInfo;

import java.util.ArrayList;
import java.util.List;

public class CaptureModel extends BaseModel {
    private List<ClipInfo> videoList;

    private MusicInfo musicInfo;
    private String stickerId;
    private String filterName;
    private String duetPath;

    /**
     * 存草稿时保存的当前合拍播放到的位置
     */
    private long duetPosition;
    /**
     * Saved together with duetPosition so a resumed draft knows whether the duet track had already
     * finished.
     */
    private boolean isDuetPlayEnd;


    @Override
    public String toString() {
        return "CaptureModel{" +
                "videoList=" + videoList +
                ", musicInfo=" + musicInfo +
                ", stickerId='" + stickerId + '\'' +
                ", filterName='" + filterName + '\'' +
                ", duetPath='" + duetPath + '\'' +
                ", id='" + id + '\'' +
                ", modelPath='" + modelPath + '\'' +
                '}';
    }

    public CaptureModel() {
    }

    @Override
    public void setId(String id, boolean isNotify) {
        // Calls the base setter, then writes the log only when isNotify is true; the other flagged
        // overrides below follow the same pattern.
        super.setId(id, isNotify);
        notifyData(isNotify);
    }

    @Override
    public void setModelType(int modelType, boolean isNotify) {
        super.setModelType(modelType, isNotify);
        notifyData(isNotify);
    }

    @Override
    public void setModelPath(String modelPath, boolean isNotify) {
        super.setModelPath(modelPath, isNotify);
        notifyData(isNotify);
    }

    @Override
    public String getModelPath() {
        // With no stored path, derives the path from id, e.g.
        // DraftPathUtils.getCaptureLogPath(id). If id is also empty it throws a RuntimeException,
        // so one of the two must be set first.
        if (TextUtils.isEmpty(modelPath)) {
            if (TextUtils.isEmpty(id)) {
                String simpleName = BaseModel.class.getSimpleName();
                String stackTraceString = Log.getStackTraceString(new Throwable());

                throw new RuntimeException(" getModelPath 之前 id为null");
            }

            return DraftPathUtils.getCaptureLogPath(id);
        }

        return modelPath;
    }

    @Override
    public void setActionStep(int actionStep, boolean isNotify) {
        super.setActionStep(actionStep, isNotify);
        if (isNotify) {
            notifyData();
        }
    }

    @Override
    public void setSourceFrom(int sourceFrom, boolean isNotify) {
        super.setSourceFrom(sourceFrom, isNotify);
        if (isNotify) {
            notifyData();
        }
    }

    @Override
    public void setDuetUserInfo(DuetInfo duetInfo, boolean isNotify) {
        super.setDuetUserInfo(duetInfo, isNotify);
        if (isNotify) {
            notifyData();
        }
    }

    public String getDuetPath() {
        return duetPath;
    }

    public void setDuetPath(String duetPath, boolean isNotify) {
        this.duetPath = duetPath;
        if (isNotify) {
            notifyData();
        }
    }

    public List<ClipInfo> getVideoList() {
        return videoList;
    }


    /**
     * 获取一个 深copy的 copyVideoList 防止 getVideoList() 后的数据发生改变
     *
     * @return 深copy的 copyVideoList
     */
    public List<ClipInfo> getCopyVideoList() {
        // Returns null both when the list is null and when it is empty, never an empty list;
        // otherwise it builds a new list of each clip's clone().
        List<ClipInfo> copyList = null;
        if (videoList != null) {
            if (videoList.size() == 0) {
                return null;
            }
            copyList = new ArrayList<>();
            for (ClipInfo clipInfo : videoList) {
                copyList.add(clipInfo.clone());
            }
        }

        return copyList;
    }

    /**
     * 向当前草稿添加一个视频片段
     * 注意是拷贝 把 clipInfo.getFilePath() 文件拷贝到 DraftPathUtils.getCaptureVideoClipPath(id, clipId)
     *
     * @param clipInfo info
     */
    public void addClipInfo(ClipInfo clipInfo) {
        // Null input is ignored; the list and the log are left untouched.
        if (clipInfo == null) {
            return;
        }
        if (videoList == null) {
            videoList = new ArrayList<>();
        }
        // The stored entry is a clone pointing at this draft's path for its clip id; the caller's
        // object keeps its own path.
        ClipInfo clone = clipInfo.clone();
        clone.setFilePath(DraftPathUtils.getCaptureVideoClipPath(id, clone.getClipId()));
        videoList.add(clone);
        // The log is written before the file copy is requested.
        notifyData();
        // Requests a copy from the caller's path to the draft path unless the two already match,
        // and an empty source path still triggers a request. A clip from a temporary location is
        // copied; a clip already at its draft path is not.
        if (TextUtils.isEmpty(clipInfo.getFilePath()) || !TextUtils.equals(clone.getFilePath(), clipInfo.getFilePath())) {
            DataParController.getInstance().saveDraftFile(clipInfo.getFilePath(), clone.getFilePath(), null);
        }
    }

    /**
     * 移除当前集合中的一个
     *
     * @param index 下标
     */
    public void removeClipInfo(int index) {
        if (videoList == null) {
            return;
        }
        // Only indices at or past the end are screened. A valid index removes the entry, writes
        // the log, then deletes that clip's file.
        if (videoList.size() <= index) {
            return;
        }
        ClipInfo removeClip = videoList.get(index);
        videoList.remove(removeClip);
        notifyData();
        DataParController.getInstance().deleteDraftFile(removeClip.getFilePath(), null);
    }

    /**
     * 清空当前草稿的视频片段列表
     */
    public void clearVideoClipList() {
        if (videoList == null) {
            return;
        }
        // A null or empty list returns early, so there is no log write and no directory delete.
        if (videoList.size() <= 0) {
            return;
        }

        videoList.clear();
        notifyData();
        // Deletes the capture video directory for id as a whole, not clip by clip.
        DataParController.getInstance().deleteDraftDir(DraftPathUtils.getCaptureVideoDir(id), null);
    }

    public MusicInfo getMusicInfo() {
        return musicInfo;
    }

    /**
     * This setter and the plain setters after it always write the log; there is no flag to
     * suppress it.
     */
    public void setMusicInfo(MusicInfo musicInfo) {
        this.musicInfo = musicInfo;
        notifyData();
    }

    public String getStickerId() {
        return stickerId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
        notifyData();
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
        notifyData();
    }


    /**
     * The no-argument form used by the setters here; it writes the log unconditionally.
     */
    public void notifyData() {
        notifyData(this);
    }


    public void setDuetPosition(long duetPosition) {
        this.duetPosition = duetPosition;
        notifyData();
    }

    public long getDuetPosition() {
        return this.duetPosition;
    }

    public boolean isDuetPlayEnd() {
        return isDuetPlayEnd;
    }

    public void setDuetPlayEnd(boolean duetPlayEnd) {
        isDuetPlayEnd = duetPlayEnd;
        notifyData();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the base fields first, then these in the order the Parcel constructor reads them;
        // the boolean travels as one byte, 1 for true.
        super.writeToParcel(dest, flags);
        dest.writeTypedList(this.videoList);
        dest.writeParcelable(this.musicInfo, flags);
        dest.writeString(this.stickerId);
        dest.writeString(this.filterName);
        dest.writeString(this.duetPath);
        dest.writeLong(this.duetPosition);
        dest.writeByte(this.isDuetPlayEnd ? (byte) 1 : (byte) 0);
    }

    protected CaptureModel(Parcel in) {
        super(in);
        this.videoList = in.createTypedArrayList(ClipInfo.CREATOR);
        this.musicInfo = in.readParcelable(MusicInfo.class.getClassLoader());
        this.stickerId = in.readString();
        this.filterName = in.readString();
        this.duetPath = in.readString();
        this.duetPosition = in.readLong();
        this.isDuetPlayEnd = in.readByte() != 0;
    }

    /**
     * Needed so unparcelling yields a CaptureModel with its clip and duet fields, not a plain
     * BaseModel.
     */
    public static final Creator<CaptureModel> CREATOR = new Creator<CaptureModel>() {
        @Override
        public CaptureModel createFromParcel(Parcel source) {
            return new CaptureModel(source);
        }

        @Override
        public CaptureModel[] newArray(int size) {
            return new CaptureModel[size];
        }
    };
}
