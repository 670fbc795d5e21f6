/*
 * Holds one comment on a feed and moves it across a Parcel. The parcel constructor and
 * writeToParcel must read and write the same fields in the same order. The enum is stored as its
 * ordinal, and each boolean as one byte. CommentConfig and FeedBO carry lists of these records
 * through the shared CREATOR.
 */
package com.cmcm.dynamic.presenter.bo;

import android.os.Parcel;
import android.os.Parcelable;

public class CommentBO implements Parcelable {
    /**
     * Must be non-null before writeToParcel, because that method calls ordinal() on it.
     */
    public CommentType type;
    /**
     * Private with no accessor here, so only the parcel round trip carries it.
     */
    private String feedId;
    public String commentId; // 评论id
    public long publishTime;// 评论发表时间
    public long localTime;// 本地发表时间
    public String userId = ""; // 发评论用户id
    public String userAvatarUrl = ""; // 发评论用户头像地址
    public String userName = ""; // 发评论用户昵称
    public int userLevel; // 评论用户等级
    public int userVerifyInfo; // 用户认证相关信息

    public String atUserId = ""; // 被评论用户id
    public String atUserName = ""; // 被评论用户昵称
    public int atUserLevel; // 被@用户等级
    public String atCommentId = ""; // 被评论id

    public String content = ""; // 评论内容

    /**
     * Starts true, so a freshly built comment counts as sent until code clears the flag.
     */
    public boolean isSendSuccess = true; // 发表评论是否发送成功
    public boolean isResending; // 是否在重发中
    public boolean isDeleting;
    public boolean isTitle;
    private boolean isGod;
    private boolean isHot;

    public boolean hasLike;
    private boolean isTag;

    public long likeCount;

    public CommentBO() {
    }

    /**
     * Reads fields in writeToParcel's order. Moving or adding a field on only one side shifts
     * every later read and corrupts the object.
     */
    protected CommentBO(Parcel in) {
        // The stored int indexes CommentType.values(), so 2 becomes AT_CONTENT. A value outside
        // 0..2 throws ArrayIndexOutOfBoundsException.
        type = CommentType.values()[in.readInt()];
        feedId = in.readString();
        commentId = in.readString();
        publishTime = in.readLong();
        localTime = in.readLong();
        userId = in.readString();
        userAvatarUrl = in.readString();
        userName = in.readString();
        userLevel = in.readInt();
        userVerifyInfo = in.readInt();
        atUserId = in.readString();
        atUserName = in.readString();
        atUserLevel = in.readInt();
        atCommentId = in.readString();
        content = in.readString();
        // Each boolean arrives as one byte, and any nonzero byte reads as true.
        isSendSuccess = in.readByte() != 0;
        isResending = in.readByte() != 0;
        isDeleting = in.readByte() != 0;
        isTitle = in.readByte() != 0;
        isGod = in.readByte() != 0;
        isHot = in.readByte() != 0;
        hasLike = in.readByte() != 0;
        isTag = in.readByte() != 0;
        likeCount = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Stores the enum position, not its name. Reordering the constants changes which type an
        // int maps back to.
        dest.writeInt(type.ordinal());
        dest.writeString(feedId);
        dest.writeString(commentId);
        dest.writeLong(publishTime);
        dest.writeLong(localTime);
        dest.writeString(userId);
        dest.writeString(userAvatarUrl);
        dest.writeString(userName);
        dest.writeInt(userLevel);
        dest.writeInt(userVerifyInfo);
        dest.writeString(atUserId);
        dest.writeString(atUserName);
        dest.writeInt(atUserLevel);
        dest.writeString(atCommentId);
        dest.writeString(content);
        // Each flag takes one byte, 1 or 0, in the same order the constructor reads them.
        dest.writeByte((byte) (isSendSuccess ? 1 : 0));
        dest.writeByte((byte) (isResending ? 1 : 0));
        dest.writeByte((byte) (isDeleting ? 1 : 0));
        dest.writeByte((byte) (isTitle ? 1 : 0));
        dest.writeByte((byte) (isGod ? 1 : 0));
        dest.writeByte((byte) (isHot ? 1 : 0));
        dest.writeByte((byte) (hasLike ? 1 : 0));
        dest.writeByte((byte) (isTag ? 1 : 0));
        dest.writeLong(likeCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CommentBO> CREATOR = new Creator<CommentBO>() {
        @Override
        public CommentBO createFromParcel(Parcel in) {
            return new CommentBO(in);
        }

        @Override
        public CommentBO[] newArray(int size) {
            return new CommentBO[size];
        }
    };

    /**
     * Parceled by ordinal: ERROR=0, AT_SOMEONE=1, AT_CONTENT=2. New constants belong at the end so
     * existing numbers stay the same.
     */
    public enum CommentType {
        ERROR, // 错误的type
        AT_SOMEONE, // <at someone>评论
        AT_CONTENT // <at 评论>评论
    }
}
