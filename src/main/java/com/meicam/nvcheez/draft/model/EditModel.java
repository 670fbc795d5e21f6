/*
 * Holds the editing-stage draft: the clip list, music, sticker and filter ids, an activity
 * resource and a duet path, on top of the BaseModel fields. Setters that take startNotify pass it
 * to BaseModel and, when it is true, call notifyData(), which hands this model to BaseModel's
 * notifyData(Object). setVideoList copies the clips, rewrites each file path to a draft location
 * built from id, and asks DataParController to copy the file there, so the id must be set before
 * the list. The whole state round-trips through a Parcel in one fixed field order.
 */
package com.meicam.nvcheez.draft.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cmcm.cmlive.activity.AddActRes;
import com.meicam.nvcheez.draft.DraftPathUtils;
import com.meicam.nvcheez.draft.dataparcelable.DataParController;
import com.meicam.nvcheez.edit.ClipInfo;
import com.meicam.nvcheez.music.MusicInfo;

import java.util.ArrayList;
import java.util.List;

public class EditModel extends BaseModel {

    private List<ClipInfo> videoList;
    private MusicInfo musicInfo;
    private String stickerId;
    private String filterId;
    private AddActRes mAddActRes;

    @Override
    public String toString() {
        return "EditModel{" +
                "videoList=" + videoList +
                ", musicInfo=" + musicInfo +
                ", stickerId='" + stickerId + '\'' +
                ", filterId='" + filterId + '\'' +
                ", duetPath='" + duetPath + '\'' +
                ", id='" + id + '\'' +
                ", modelPath='" + modelPath + '\'' +
                '}';
    }

    /**
     * Same pattern in every override below: BaseModel gets startNotify, then this class notifies
     * once more itself when the flag is true.
     */
    @Override
    public void setId(String id, boolean startNotify) {
        super.setId(id,startNotify);
        if (startNotify){
            notifyData();
        }
    }

    @Override
    public void setModelType(int modelType, boolean startNotify) {
        super.setModelType(modelType, startNotify);
        if (startNotify){
            notifyData();
        }
    }

    @Override
    public void setModelPath(String modelPath, boolean startNotify) {
        super.setModelPath(modelPath, startNotify);
        if (startNotify){
            notifyData();
        }
    }

    @Override
    public void setSourceFrom(int sourceFrom, boolean startNotify) {
        super.setSourceFrom(sourceFrom, startNotify);
        if (startNotify){
            notifyData();
        }
    }

    @Override
    public void setActionStep(int actionStep, boolean startNotify) {
        super.setActionStep(actionStep, startNotify);
        if (startNotify){
            notifyData();
        }
    }


    @Override
    public void setDuetUserInfo(DuetInfo duetUserInfo, boolean startNotify) {
        super.setDuetUserInfo(duetUserInfo,startNotify);
        if (startNotify){
            notifyData();
        }
    }

    /**
     * Set without notifying, yet still written to the Parcel and shown by toString.
     */
    private String duetPath;

    public String getDuetPath() {
        return duetPath;
    }

    public void setDuetPath(String duetPath) {
        this.duetPath = duetPath;
    }

    /**
     * With no explicit path, falls back to the edit-log path built from id; for example, an empty
     * modelPath and id "abc" give DraftPathUtils.getEditLogPath("abc"). It throws when both are
     * empty, so id must be set before anything asks for the path.
     */
    @Override
    public String getModelPath() {
        if (TextUtils.isEmpty(modelPath)) {
            if (TextUtils.isEmpty(id)) {
                throw new RuntimeException(" getModelPath 之前 id为null");
            }
            return DraftPathUtils.getEditLogPath(id);
        }
        return modelPath;
    }

    public List<ClipInfo> getVideoList() {
        return videoList;
    }

    /**
     * Stores clones, not the caller's objects, so the path rewriting below leaves the caller's
     * ClipInfo untouched.
     */
    public void setVideoList(List<ClipInfo> videoList, boolean startNotify) {
        // When the caller passes this model's own list back, a new list is made; clearing it
        // instead would empty the source before the copy loop reads it.
        if (this.videoList == null || this.videoList == videoList) {
            this.videoList = new ArrayList<>();
        } else {
            this.videoList.clear();
        }

        // Null or empty input leaves an empty list.
        if (videoList != null && videoList.size() > 0) {

            for (ClipInfo info : videoList) {
                this.videoList.add(info.clone());
            }
        }
        // This notification fires before any file path is rewritten; one more notify follows for
        // each clip whose file is copied.
        if (startNotify)
            notifyData();
        if (this.videoList != null && this.videoList.size() > 0) {
            for (ClipInfo info : this.videoList) {
                String oldFilePath = info.getFilePath();
                // Example: a clip with id "c1" recorded elsewhere gets
                // DraftPathUtils.getCaptureVideoClipPath(id, "c1"), and its old file is copied
                // there. A clip loaded from a draft already has that path, so the check below
                // skips it. An empty old path is never skipped.
                info.setFilePath(DraftPathUtils.getCaptureVideoClipPath(id, info.getClipId()));
                // If a clip already sits at its draft path, it is skipped and the clips after it
                // are still handled.
                if (!TextUtils.isEmpty(oldFilePath) && TextUtils.equals(info.getFilePath(), oldFilePath)) {
                    continue;
                }
                notifyData();
                copyVideoClipFile(oldFilePath, info);

            }
        }
    }

    /**
     * Copies from the old path to the clip's new draft path through DataParController; a null clip
     * is ignored.
     */
    private void copyVideoClipFile(String oldPath, ClipInfo info) {
        if (info == null) {
            return;
        }
        DataParController.getInstance().saveDraftFile(oldPath, info.getFilePath(), null);
    }

    /**
     * Indexes at or past the end are ignored. The clip is removed and listeners are notified
     * before its draft file is deleted through DataParController.
     */
    public void removeClipInfo(int videoListIndex) {
        if (videoList == null) {
            return;
        }
        if (videoList.size() <= videoListIndex) {
            return;
        }
        ClipInfo info = videoList.get(videoListIndex);
        // ClipInfo does not override equals, so this removes that exact object.
        videoList.remove(info);
        notifyData();
        DataParController.getInstance().deleteDraftFile(info.getFilePath(), null);
    }

    public MusicInfo getMusicInfo() {
        return musicInfo;
    }

    public void setMusicInfo(MusicInfo musicInfo, boolean startNotify) {
        this.musicInfo = musicInfo;
        if (startNotify) {
            notifyData();
        }
    }

    public String getStickerId() {
        return stickerId;
    }

    /**
     * Neither this setter nor setFilterId notifies; the value only shows up on the next
     * notification or parcel write.
     */
    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
    }

    public String getFilterId() {
        return filterId;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }


    public void setAddActRes(AddActRes addActRes, boolean startNotify) {
        mAddActRes = addActRes;
        if (startNotify) {
            notifyData();
        }
    }

    public AddActRes getAddActRes() {
        return mAddActRes;
    }

    public void notifyData() {
        notifyData(this);
    }

    public EditModel() {
    }

    /**
     * Order must match the Parcel constructor: base fields, clips, music, sticker, filter,
     * activity resource, then duet path.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(this.videoList);
        dest.writeParcelable(this.musicInfo, flags);
        dest.writeString(this.stickerId);
        dest.writeString(this.filterId);
        dest.writeParcelable(this.mAddActRes, flags);
        dest.writeString(this.duetPath);
    }

    /**
     * Reads in the same order writeToParcel wrote; the clip list is rebuilt through
     * ClipInfo.CREATOR.
     */
    protected EditModel(Parcel in) {
        super(in);
        this.videoList = in.createTypedArrayList(ClipInfo.CREATOR);
        this.musicInfo = in.readParcelable(MusicInfo.class.getClassLoader());
        this.stickerId = in.readString();
        this.filterId = in.readString();
        this.mAddActRes = in.readParcelable(AddActRes.class.getClassLoader());
        this.duetPath = in.readString();
    }

    public static final Parcelable.Creator<EditModel> CREATOR = new Parcelable.Creator<EditModel>() {
        @Override
        public EditModel createFromParcel(Parcel source) {
            return new EditModel(source);
        }

        @Override
        public EditModel[] newArray(int size) {
            return new EditModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
