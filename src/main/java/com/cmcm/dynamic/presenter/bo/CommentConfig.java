/*
 * Holds the paging state of a comment list: a total count, two CommentBO lists, a status int and
 * the id of the last loaded comment. writeToParcel and the parcel constructor move these five
 * values in one fixed order. The lists use CommentBO.CREATOR, so each element is parceled by
 * CommentBO's own layout.
 */
package com.cmcm.dynamic.presenter.bo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CommentConfig implements Parcelable {
    public long count; // 评论总数
    /**
     * Starts empty, but after a parcel round trip it can be null if null was written.
     */
    public List<CommentBO> commentBOs = new ArrayList<>(); // 评论列表
    public List<CommentBO> godCommentBOs = new ArrayList<>(); //置顶评论列表
    /**
     * Starts at 2. The code here gives the value no further meaning.
     */
    public int mCommentStatus = 2; //评论页面分页状态
    /**
     * Starts as the string "0", not null or empty.
     */
    public String lastCommentId = "0"; //最后一条评论id

    public CommentConfig() {
    }

    protected CommentConfig(Parcel in) {
        count = in.readLong();
        // createTypedArrayList returns null when writeTypedList was given a null list.
        commentBOs = in.createTypedArrayList(CommentBO.CREATOR);
        godCommentBOs = in.createTypedArrayList(CommentBO.CREATOR);
        mCommentStatus = in.readInt();
        lastCommentId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(count);
        dest.writeTypedList(commentBOs);
        dest.writeTypedList(godCommentBOs);
        dest.writeInt(mCommentStatus);
        dest.writeString(lastCommentId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CommentConfig> CREATOR = new Creator<CommentConfig>() {
        @Override
        public CommentConfig createFromParcel(Parcel in) {
            return new CommentConfig(in);
        }

        @Override
        public CommentConfig[] newArray(int size) {
            return new CommentConfig[size];
        }
    };
}
