/*
 * Holds one stored message as public fields and lets it cross Android component boundaries as a
 * Parcelable. writeToParcel and the Parcel constructor handle the fields in one fixed order, which
 * differs from the order of the declarations. CREATOR rebuilds instances from that stream.
 */
package com.cmcm.letter.data;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseMessage implements Parcelable{

    public int version;
    public int miniVersion;
    public int sendOrReceive;
    public int type; //发送的消息类型

    /**
     * DataUtil.logMessage passes this value to Date, which reads it as milliseconds.
     */
    public long msgLocalTime; // 本地时间
    public long msgOnlineTime; // 服务器时间
    public int msgStatus;
    public int sendStatus;      // 发送状态
    public int needDisplayTime;

    public String groupId;
    public String friendId;//好友的id
    public String msgText;//  消息内容
    public String extra;
    public String id;
    public String msgId;
    public String extra1;
    public String reserved;

    public BaseMessage() {
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sequence is four strings, then the ints and longs, then extra1, reserved, id and
        // msgId. The reading constructor must mirror this exactly. If one read or write is moved
        // or left out, every later field receives the wrong value.
        dest.writeString(this.groupId);
        dest.writeString(this.friendId);
        dest.writeString(this.msgText);
        dest.writeString(this.extra);
        dest.writeInt(this.sendOrReceive);
        dest.writeInt(this.type);
        dest.writeInt(this.msgStatus);
        dest.writeLong(this.msgLocalTime);
        dest.writeLong(this.msgOnlineTime);
        dest.writeInt(this.sendStatus);
        dest.writeInt(this.needDisplayTime);
        dest.writeInt(this.version);
        dest.writeInt(this.miniVersion);
        dest.writeString(this.extra1);
        dest.writeString(this.reserved);
        dest.writeString(this.id);
        dest.writeString(this.msgId);
    }

    /**
     * Reads in the same order and with the same types that writeToParcel writes. A new field must
     * go at the same position in both methods.
     */
    protected BaseMessage(Parcel in) {
        this.groupId = in.readString();
        this.friendId = in.readString();
        this.msgText = in.readString();
        this.extra = in.readString();
        this.sendOrReceive = in.readInt();
        this.type = in.readInt();
        this.msgStatus = in.readInt();
        this.msgLocalTime = in.readLong();
        this.msgOnlineTime = in.readLong();
        this.sendStatus = in.readInt();
        this.needDisplayTime = in.readInt();
        this.version = in.readInt();
        this.miniVersion = in.readInt();
        this.extra1 = in.readString();
        this.reserved = in.readString();
        this.id = in.readString();
        this.msgId = in.readString();
    }

    /**
     * Parcel uses createFromParcel to rebuild a single message and newArray for typed arrays.
     */
    public static final Creator<BaseMessage> CREATOR = new Creator() {
        @Override
        public BaseMessage createFromParcel(Parcel source) {
            return new BaseMessage(source);
        }

        @Override
        public BaseMessage[] newArray(int size) {
            return new BaseMessage[size];
        }
    };
}
