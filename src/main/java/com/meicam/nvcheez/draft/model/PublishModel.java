/*
 * Holds the publish-stage draft: caption text, output video path, permission and compile status, a
 * save flag, an activity resource, cover paths and a list of tagged followed users. Its setters
 * route notification through notifyData(boolean), which calls notifyData(), and so BaseModel's
 * notifyData(this), only when the flag is true. The model path defaults to a publish-log path
 * built from id. Every field is written to and read back from a Parcel in matching order.
 */
package com.meicam.nvcheez.draft.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cmcm.cmlive.activity.AddActRes;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.meicam.nvcheez.draft.DraftPathUtils;

import java.util.List;

public class PublishModel extends BaseModel {
    private String editText;
    private String videoPath;
    private int permissionStatus;
    private int compileStatus;
    private boolean clickSave;
    private AddActRes addActRes;
    private List<String> coverPath;
    private List<FeedBO.FollowNameTag> followList;

    /**
     * followList is left out of this text.
     */
    @Override
    public String toString() {
        return "PublishModel{" +
                "editText='" + editText + '\'' +
                ", videoPath='" + videoPath + '\'' +
                ", permissionStatus=" + permissionStatus +
                ", compileStatus=" + compileStatus +
                ", clickSave=" + clickSave +
                ", addActRes=" + (addActRes != null ? addActRes.toString() : null) +
                ", coverPath=" + coverPath +
                '}';
    }

    /**
     * Unlike EditModel, this calls notifyData(boolean) whatever the flag, and that method checks
     * the flag itself.
     */
    @Override
    public void setModelPath(String modelPath, boolean startNotify) {
        super.setModelPath(modelPath, startNotify);
        notifyData(startNotify);
    }

    /**
     * Same fallback as EditModel but to DraftPathUtils.getPublishLogPath(id); it throws when both
     * modelPath and id are empty.
     */
    @Override
    public String getModelPath() {
        if (TextUtils.isEmpty(modelPath)) {
            if (TextUtils.isEmpty(id)) {
                throw new RuntimeException(" getModelPath 之前 id为null");
            }
            return DraftPathUtils.getPublishLogPath(id);
        }
        return modelPath;
    }

    /**
     * Adds no notification of its own; only BaseModel handles the flag here.
     */
    @Override
    public void setModelType(int modelType, boolean startNotify) {
        super.setModelType(modelType, startNotify);
    }

    @Override
    public void setId(String id, boolean startNotify) {
        super.setId(id, startNotify);
        notifyData(startNotify);
    }

    @Override
    public void setActionStep(int actionStep, boolean startNotify) {
        super.setActionStep(actionStep, startNotify);
        notifyData(startNotify);
    }

    /**
     * BaseModel always gets false here, so any notification for this setter comes only from
     * notifyData(startNotify) below.
     */
    @Override
    public void setSourceFrom(int sourceFrom, boolean startNotify) {
        super.setSourceFrom(sourceFrom, false);
        notifyData(startNotify);
    }


    public String getEditText() {
        return editText;
    }

    public void setEditText(String editText, boolean startNotify) {
        this.editText = editText;
        notifyData(startNotify);
    }

    public boolean isClickSave() {
        return clickSave;
    }

    /**
     * Sets the flag without notifying, though the value is still parceled.
     */
    public void setClickSave(boolean clickSave) {
        this.clickSave = clickSave;
    }


    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath, boolean startNotify) {
        this.videoPath = videoPath;
        notifyData(startNotify);
    }

    public AddActRes getAddActRes() {
        return addActRes;
    }

    public void setAddActRes(AddActRes addActRes, boolean startNotify) {
        this.addActRes = addActRes;
        notifyData(startNotify);
    }

    public List<String> getCoverPath() {
        return coverPath;
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to it show up in
     * this model.
     */
    public void setCoverPath(List<String> coverPath, boolean startNotify) {
        this.coverPath = coverPath;
        for (int i = 0; i < coverPath.size(); i++) {
        }
        notifyData(startNotify);
    }

    public List<FeedBO.FollowNameTag> getFollowList() {
        return followList;
    }

    public void setFollowList(List<FeedBO.FollowNameTag> followList, boolean startNotify) {
        this.followList = followList;
        notifyData(startNotify);
    }

    public int getCompileStatus() {
        return compileStatus;
    }

    public void setCompileStatus(int compileStatus, boolean startNotify) {
        this.compileStatus = compileStatus;
        notifyData(startNotify);
    }

    public int getPermissionStatus() {
        return permissionStatus;
    }

    public void setPermissionStatus(int permissionStatus, boolean startNotify) {
        this.permissionStatus = permissionStatus;
        notifyData(startNotify);
    }

    /**
     * Overrides BaseModel's flag version so that a true flag leads to notifyData(this) through
     * notifyData().
     */
    @Override
    public void notifyData(boolean startNotify) {
        if (startNotify) {
            notifyData();
        }
    }

    public void notifyData() {
        notifyData(this);
    }

    public PublishModel() {
    }

    /**
     * Order must match the Parcel constructor; clickSave is written as one byte, 1 for true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.editText);
        dest.writeString(this.videoPath);
        dest.writeInt(this.permissionStatus);
        dest.writeInt(this.compileStatus);
        dest.writeByte(this.clickSave ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.addActRes, flags);
        dest.writeStringList(this.coverPath);
        dest.writeTypedList(this.followList);
    }

    /**
     * Mirrors writeToParcel field for field; any non-zero byte reads back as clickSave true.
     */
    protected PublishModel(Parcel in) {
        super(in);
        this.editText = in.readString();
        this.videoPath = in.readString();
        this.permissionStatus = in.readInt();
        this.compileStatus = in.readInt();
        this.clickSave = in.readByte() != 0;
        this.addActRes = in.readParcelable(AddActRes.class.getClassLoader());
        this.coverPath = in.createStringArrayList();
        this.followList = in.createTypedArrayList(FeedBO.FollowNameTag.CREATOR);
    }

    public static final Parcelable.Creator<PublishModel> CREATOR = new Parcelable.Creator<PublishModel>() {
        @Override
        public PublishModel createFromParcel(Parcel source) {
            return new PublishModel(source);
        }

        @Override
        public PublishModel[] newArray(int size) {
            return new PublishModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
