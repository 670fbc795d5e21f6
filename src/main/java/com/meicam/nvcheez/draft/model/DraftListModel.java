/*
 * Holds the saved-draft list as one parcelable record, with a fixed model type and a storage path
 * from DraftPathUtils.getDraftListPath(). Setting the list writes the draft log through the
 * inherited notifyData. Each entry is a DraftListBean summarising one draft: id, source, media
 * paths, titles, workflow step and compile status. A bean's resource and log directories are
 * derived from its id on each read, not taken from its stored fields.
 */
package com.meicam.nvcheez.draft.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.meicam.nvcheez.draft.DraftPathUtils;

import java.util.List;

/**
 * 草稿箱列表的数据类
 */
public class DraftListModel extends BaseModel {

    /**
     * Null until set or read from a parcel; hasDraft treats null and empty the same way.
     */
    private List<DraftListBean> list;

    /**
     * 空参构造，固定 ModelType 和 ModelPath
     */
    public DraftListModel() {
        // Calls the base setters with notify false, so constructing a list model writes nothing;
        // 4097 is the value stored as modelType.
        super.setModelType(4097, false);
        super.setModelPath(DraftPathUtils.getDraftListPath(), false);
    }


    public List<DraftListBean> getList() {
        return list;
    }

    /**
     * Stores the caller's list reference and writes the log every time, even for null.
     */
    public void setList(List<DraftListBean> list) {
        this.list = list;
        notifyData(this);
    }

    public boolean hasDraft() {
        return list != null && list.size() > 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(this.list);
    }

    protected DraftListModel(Parcel in) {
        super(in);
        this.list = in.createTypedArrayList(DraftListBean.CREATOR);
    }

    public static final Creator<DraftListModel> CREATOR = new Creator<DraftListModel>() {
        @Override
        public DraftListModel createFromParcel(Parcel source) {
            return new DraftListModel(source);
        }

        @Override
        public DraftListModel[] newArray(int size) {
            return new DraftListModel[size];
        }
    };


    /**
     * Gives "DraftListModel{list=null}" when there are no drafts. Otherwise it wraps the entries
     * in a JSON-style {"list":[...]}, so two entries give DraftListModel{{"list":[{...},{...}]}}.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (!hasDraft()) {
            sb.append("list=").append((Object)null);
        } else {
            sb.append("{\"list\":[");
            for (int i = 0; i < list.size(); i++) {
                sb.append(list.get(i).toString());
                // Skips the comma after the last entry so no trailing separator appears.
                if (i != list.size() - 1) {
                    sb.append(",");
                }
            }
            sb.append("]}");
        }
        StringBuilder builder = new StringBuilder("DraftListModel{");
        builder.append(sb.toString());
        builder.append('}');
        return builder.toString();
    }

    /**
     * Summary row for one draft; resDirPath and logDirPath have no setters.
     */
    public static class DraftListBean implements Parcelable {


        private String id; //草稿 id
        private int sourceFrom;

        private String videoPath;     //视频的路径
        private String coverPath;     //草稿的封面地址

        private String title;         //视频的名称
        private String activityTitle;  //活动名称
        private int actionStep;       //BaseModel中的 actionStep, 标记进行到哪个环节, 是进入编辑页，还是发布页
        private int compileStatus;    //编译或上传的状态

        /**
         * These two fields are only filled from a parcel and written back to one; their getters
         * ignore them and derive paths from id.
         */
        private String resDirPath;      //资源列表的存储路径
        private String logDirPath;      //草稿记录的存储路径
        private String publishLogPath;  //发布记录的存储路径


        @Override
        public String toString() {
            return "{" +
                    "id='" + id + '\'' +
                    ", sourceFrom='" + sourceFrom + '\'' +
                    ", videoPath='" + videoPath + '\'' +
                    ", coverPath='" + coverPath + '\'' +
                    ", title='" + title + '\'' +
                    ", activityTitle='" + activityTitle + '\'' +
                    ", actionStep='" + actionStep + '\'' +
                    ", compileStatus=" + compileStatus +
                    ", resDirPath='" + resDirPath + '\'' +
                    ", logDirPath='" + logDirPath + '\'' +
                    ", publishLogPath='" + publishLogPath + '\'' +
                    '}';
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getSourceFrom() {
            return sourceFrom;
        }

        public void setSourceFrom(int sourceFrom) {
            this.sourceFrom = sourceFrom;
        }

        public String getVideoPath() {
            return videoPath;
        }

        public void setVideoPath(String videoPath) {
            this.videoPath = videoPath;
        }

        public String getCoverPath() {
            return coverPath;
        }

        public void setCoverPath(String coverPath) {
            this.coverPath = coverPath;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getActivityTitle() {
            return activityTitle;
        }

        public void setActivityTitle(String activityTitle) {
            this.activityTitle = activityTitle;
        }

        public int getActionStep() {
            return actionStep;
        }

        public void setActionStep(int actionStep) {
            this.actionStep = actionStep;
        }

        public int getCompileStatus() {
            return compileStatus;
        }

        public void setCompileStatus(int compileStatus) {
            this.compileStatus = compileStatus;
        }

        /**
         * Computed from id on each call, so it follows a later setId; unlike BaseModel's getter,
         * it does no empty-id check.
         */
        public String getResDirPath() {
            return DraftPathUtils.getDraftResDir(id);
        }


        public String getLogDirPath() {
            return DraftPathUtils.getDraftLogDir(id);
        }

        public String getPublishLogPath() {
            return publishLogPath;
        }

        public void setPublishLogPath(String publishLogPath) {
            this.publishLogPath = publishLogPath;
        }

        public DraftListBean() {

        }


        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes eleven values in a fixed order that the Parcel constructor below matches; change
         * both together.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeInt(this.sourceFrom);
            dest.writeString(this.videoPath);
            dest.writeString(this.coverPath);
            dest.writeString(this.title);
            dest.writeString(this.activityTitle);
            dest.writeInt(this.actionStep);
            dest.writeInt(this.compileStatus);
            dest.writeString(this.resDirPath);
            dest.writeString(this.logDirPath);
            dest.writeString(this.publishLogPath);
        }

        protected DraftListBean(Parcel in) {
            this.id = in.readString();
            this.sourceFrom = in.readInt();
            this.videoPath = in.readString();
            this.coverPath = in.readString();
            this.title = in.readString();
            this.activityTitle = in.readString();
            this.actionStep = in.readInt();
            this.compileStatus = in.readInt();
            this.resDirPath = in.readString();
            this.logDirPath = in.readString();
            this.publishLogPath = in.readString();
        }

        /**
         * Used when a parent model's list is read through createTypedArrayList.
         */
        public static final Creator<DraftListBean> CREATOR = new Creator<DraftListBean>() {
            @Override
            public DraftListBean createFromParcel(Parcel source) {
                return new DraftListBean(source);
            }

            @Override
            public DraftListBean[] newArray(int size) {
                return new DraftListBean[size];
            }
        };
    }
}
