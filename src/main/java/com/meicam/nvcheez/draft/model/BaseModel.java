/*
 * Base parcelable draft record holding the id, model type, storage path, workflow step, source and
 * duet details; it also derives the draft's resource and log directories from the id. Each field
 * has a plain setter and one with a notify flag. The flag is ignored here, and subclasses override
 * the flagged setters to call notifyData, which hands the whole object to DataParController to
 * write the draft log. The Parcel writer and the Parcel constructor share one field order, and
 * subclasses append their fields after it.
 */
package com.meicam.nvcheez.draft.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.meicam.nvcheez.draft.DraftPathUtils;
import com.meicam.nvcheez.draft.dataparcelable.DataParController;

public class BaseModel implements Parcelable {

    /**
     * Compile status values, numbered from 1.
     */
    public final static int COMPILEING = 1;
    public final static int COMPILE_FAILED = 2;
    public final static int COMPILE_SUCCESS = 3;

    /**
     * Values for sourceFrom; some share numbers with the UPLOAD and ACTION constants, so a value's
     * meaning depends on the field that holds it.
     */
    public final static int SOURCE_CAPTURE = 0x1001;
    public final static int SOURCE_LIBRARY = 0x1002;
    public static final int SOURCE_DANCEOFF = 0x1003;
    public final static int SOURCE_DUET = 0x1004;
    /**
     * Negative, so it cannot collide with the 0x1001-based source values.
     */
    public static final int SOURCE_DRAFT = -1;


    /**
     * Upload statuses reuse 0x1001 to 0x1003, the same values as SOURCE_CAPTURE to
     * SOURCE_DANCEOFF, so don't compare them across fields.
     */
    public final static int UPLOADING = 0x1001;
    public final static int UPLOAD_SUCCESS = 0x1002;
    public final static int UPLOAD_FAILED = 0x1003;

    public static final int ACTION_CAPTURE = 0x1001;
    public static final int ACTION_EDIT = 0x2001;
    public static final int ACTION_PUBLISH = 0x3001;


    /**
     * Must be non-empty before the directory getters are called.
     */
    protected String id;
    private int modelType;
    protected String modelPath;

    /**
     * 操作步骤
     * 0x1001:动作--拍摄步骤
     * 0x2001:动作--编辑步骤
     * 0x3001:动作--发布步骤
     */
    private int actionStep;

    /**
     * 0x1001:视频来源--拍摄页面
     * 0x1002:视频来源--视频库
     */
    private int sourceFrom;

    /**
     * 合拍相关信息
     * 包括 音乐id, 音乐名称，用戶id 等
     */
    private DuetInfo duetInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The notify flag has no effect at this level; only subclass overrides act on it, and the same
     * holds for the flagged setters below.
     */
    public void setId(String id, boolean notify) {
        this.id = id;
    }

    public int getModelType() {
        return modelType;
    }

    public void setModelType(int modelType) {
        this.modelType = modelType;
    }

    public void setModelType(int modelType, boolean notify) {
        this.modelType = modelType;
    }

    public String getModelPath() {
        return modelPath;
    }

    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }

    public void setModelPath(String modelPath, boolean notify) {
        this.modelPath = modelPath;
    }

    public int getActionStep() {
        return actionStep;
    }

    public void setActionStep(int actionStep) {
        this.actionStep = actionStep;
    }

    public void setActionStep(int actionStep, boolean notify) {
        this.actionStep = actionStep;
    }


    public int getSourceFrom() {
        return sourceFrom;
    }

    public void setSourceFrom(int sourceFrom) {
        this.sourceFrom = sourceFrom;
    }

    public void setSourceFrom(int sourceFrom, boolean notify) {
        this.sourceFrom = sourceFrom;
    }

    public DuetInfo getDuetInfo() {
        return duetInfo;
    }

    /**
     * The only setter for duetInfo; its flag is ignored here, as in the other setters.
     */
    public void setDuetUserInfo(DuetInfo duetInfo, boolean notify) {
        this.duetInfo = duetInfo;
    }


    /**
     * Throws a RuntimeException when id is null or empty; otherwise asks DraftPathUtils for this
     * draft's resource directory.
     */
    public String getDraftResDirPath() {
        if (TextUtils.isEmpty(id)) {
            throw new RuntimeException(" getDraftResDirPath()调用前必须先给 id 赋值");
        }
        return DraftPathUtils.getDraftResDir(id);
    }

    /**
     * Has the same id precondition as getDraftResDirPath, but returns the log directory.
     */
    public String getDraftLogDirPath() {
        if (TextUtils.isEmpty(id)) {
            throw new RuntimeException(" getDraftLogDirPath()调用前必须先给 id 赋值");
        }

        return DraftPathUtils.getDraftLogDir(id);
    }


    public BaseModel() {
    }

    /**
     * 通知更新数据
     *
     * @param baseModel 当前类的对象
     */
    protected void notifyData(BaseModel baseModel) {
        // Passes the whole object, so the log write reflects every field at call time, not only
        // the one that changed.
        DataParController.getInstance().writeDraftLog(baseModel);
    }

    /**
     * 根据参数判断是否需要通知数据更新
     *
     * @param isNotify 是否通知数据更新
     */
    public void notifyData(boolean isNotify) {
        // Gate used by subclass setters; false does nothing.
        if (isNotify) {
            notifyData(this);
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format: the Parcel constructor reads id, modelType, modelPath,
        // actionStep, sourceFrom and duetInfo in the same order, and subclass fields follow.
        dest.writeString(this.id);
        dest.writeInt(this.modelType);
        dest.writeString(this.modelPath);
        dest.writeInt(this.actionStep);
        dest.writeInt(this.sourceFrom);
        dest.writeParcelable(this.duetInfo, flags);
    }

    protected BaseModel(Parcel in) {
        this.id = in.readString();
        this.modelType = in.readInt();
        this.modelPath = in.readString();
        this.actionStep = in.readInt();
        this.sourceFrom = in.readInt();
        // Uses DuetInfo's class loader so the nested parcelable resolves; a null duetInfo comes
        // back as null.
        this.duetInfo = in.readParcelable(DuetInfo.class.getClassLoader());
    }

    /**
     * Always builds a plain BaseModel, so subclasses declare their own CREATOR to read their extra
     * fields.
     */
    public static final Creator<BaseModel> CREATOR = new Creator<BaseModel>() {
        @Override
        public BaseModel createFromParcel(Parcel source) {
            return new BaseModel(source);
        }

        @Override
        public BaseModel[] newArray(int size) {
            return new BaseModel[size];
        }
    };


    /**
     * Holds duet partner and music details; the constructor sets only uid and userName, and the
     * music fields come from setters.
     */
    public static class DuetInfo implements Parcelable {

        private String uid;
        private String userName;

        private String musicId;//音乐 id
        private String musicTitle; //音乐名称
        private String musicArtist; //音乐歌 原始歌手
        private String musicType; //音乐 类型
        private String musicCover;//音乐图片

        public String getMusicCover() {
            return musicCover;
        }

        public void setMusicCover(String musicCover) {
            this.musicCover = musicCover;
        }

        public String getMusicId() {
            return musicId;
        }

        public void setMusicId(String musicId) {
            this.musicId = musicId;
        }

        public String getMusicTitle() {
            return musicTitle;
        }

        public void setMusicTitle(String musicTitle) {
            this.musicTitle = musicTitle;
        }

        public String getMusicArtist() {
            return musicArtist;
        }

        public void setMusicArtist(String musicArtist) {
            this.musicArtist = musicArtist;
        }

        public String getMusicType() {
            return musicType;
        }

        public void setMusicType(String musicType) {
            this.musicType = musicType;
        }

        public DuetInfo(String uid, String userName) {
            this.uid = uid;
            this.userName = userName;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes seven strings in a fixed order that the Parcel constructor below mirrors;
            // adding a field means changing both.
            dest.writeString(this.uid);
            dest.writeString(this.userName);
            dest.writeString(this.musicId);
            dest.writeString(this.musicTitle);
            dest.writeString(this.musicArtist);
            dest.writeString(this.musicType);
            dest.writeString(this.musicCover);
        }

        protected DuetInfo(Parcel in) {
            this.uid = in.readString();
            this.userName = in.readString();
            this.musicId = in.readString();
            this.musicTitle = in.readString();
            this.musicArtist = in.readString();
            this.musicType = in.readString();
            this.musicCover = in.readString();

        }

        public static final Creator<DuetInfo> CREATOR = new Creator<DuetInfo>() {
            @Override
            public DuetInfo createFromParcel(Parcel source) {
                return new DuetInfo(source);
            }

            @Override
            public DuetInfo[] newArray(int size) {
                return new DuetInfo[size];
            }
        };

    }
}
