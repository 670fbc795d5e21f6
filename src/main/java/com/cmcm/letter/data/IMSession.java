/*
 * Holds one chat session summary (the two participants, the session user, total COC, last message,
 * unread count and two times) and passes it between Android components as a Parcelable. Numeric
 * fields start at UN_INIT (-1) so that "not yet filled in" can be told apart from a real zero.
 * updateDataType records which derived values have been refreshed. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.cmcm.letter.data;

import android.os.Parcel;
import android.os.Parcelable;

public class IMSession implements Parcelable {

    /**
     * The message type values are 1, 2 and 4, which are distinct powers of two.
     */
    public static final int MSG_TYPE_TEXT = 1; // 文本
    public static final int MSG_TYPE_VIDEO = 2; //带视频
    public static final int MSG_TYPE_VIDEO_FORWARD = 4; //视频格式

    public static final int MSG_IM_RECEIVE = 1;//我接收到的
    public static final int MSG_IM_SEND = 2;//发给对方的

    public static final int MSG_STATUS_SEND = 0;//消息发送到服务器
    public static final int MSG_STATUS_UNREAD = 1;//消息服务器送到返回
    public static final int MSG_STATUS_READ = 2;//消息已读
    public static final int MSG_STATUS_SEND_FAIL = 3;  //消息发送失败

    public static final int MSG_COC_TYPE_SEND = 1;
    public static final int MSG_COC_VALID = 0; //可读取的费用
    public static final int MSG_COC_INVALID = 1; //不可读取的费用
    public static final int MSG_COC_TYPE_COMMON = 2; //消息普通费用
    public static final int MSG_COC_TYPE_RECEIVE = 3;//收入费用

    /**
     * UPDATE_DATA_ALL (3) is numerically UPDATE_DATA_TOTAL_COC | UPDATE_DATA_UNREAD_COUNT.
     */
    public static final int UPDATE_DATA_NONE = 0; // 数据尚未改动
    public static final int UPDATE_DATA_TOTAL_COC = 1; // 更新总COC
    public static final int UPDATE_DATA_UNREAD_COUNT = 2; // 更新未读数量
    public static final int UPDATE_DATA_ALL = 3; // 消息总COC, 未读数量 均已更新

    public static final int UN_INIT = -1; // 用于标示值未初始化

    public UserInfo fromUserInfo;
    public UserInfo toUserInfo;

    public UserInfo sessionUserInfo;

    public String totalCOC; //全部COC
    public String lastMsg; //最后一条消息
    /**
     * -1 marks a count that has not been filled in yet, which is different from an actual 0
     * unread.
     */
    public int unreadCount = UN_INIT; //未读消息数量
    public long localTime = UN_INIT; //系统本地时间
    public long onLineTime = UN_INIT; //消息在线时间
    public int updateDataType = UPDATE_DATA_NONE; // 消息更新的类型

    public int getUpdateDataType() {
        return this.updateDataType;
    }

    public void setUpdateDataType(int updateDataType) {
        this.updateDataType = updateDataType;
    }

    public IMSession() {
    }

    protected IMSession(Parcel in) {
        // Each nested UserInfo is read with UserInfo's class loader so the parcel can rebuild it;
        // a null written by writeParcelable comes back as null.
        this.fromUserInfo = in.readParcelable(UserInfo.class.getClassLoader());
        this.toUserInfo = in.readParcelable(UserInfo.class.getClassLoader());
        this.sessionUserInfo = in.readParcelable(UserInfo.class.getClassLoader());
        this.totalCOC = in.readString();
        this.lastMsg = in.readString();
        this.unreadCount = in.readInt();
        this.localTime = in.readLong();
        this.onLineTime = in.readLong();
        this.updateDataType = in.readInt();
    }

    public static final Creator<IMSession> CREATOR = new Creator<IMSession>() {
        @Override
        public IMSession createFromParcel(Parcel in) {
            return new IMSession(in);
        }

        @Override
        public IMSession[] newArray(int size) {
            return new IMSession[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with the Parcel constructor: three UserInfo objects, two
        // strings, an int, two longs, then an int. Reordering a field or inserting one on only one
        // side shifts every later read.
        dest.writeParcelable(this. fromUserInfo, flags);
        dest.writeParcelable(this.toUserInfo, flags);
        dest.writeParcelable(this.sessionUserInfo, flags);
        dest.writeString(this.totalCOC);
        dest.writeString(this.lastMsg);
        dest.writeInt(this.unreadCount);
        dest.writeLong(this.localTime);
        dest.writeLong(this.onLineTime);
        dest.writeInt(this.updateDataType);
    }

    @Override
    public String toString() {
        return "IMSession{" +
                "fromUserInfo=" + fromUserInfo +
                ", toUserInfo=" + toUserInfo +
                ", sessionUserInfo=" + sessionUserInfo +
                ", totalCOC='" + totalCOC + '\'' +
                ", lastMsg='" + lastMsg + '\'' +
                ", unreadCount=" + unreadCount +
                ", localTime=" + localTime +
                ", onLineTime=" + onLineTime +
                ", updateDataType=" + updateDataType +
                '}';
    }
}
