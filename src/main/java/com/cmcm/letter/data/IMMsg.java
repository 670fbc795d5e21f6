/*
 * IMMsg extends IMSession with the message type, content, status, coc fields, message id and a
 * receive flag, and it is a Parcelable. The parent's fields come first in the parcel, followed by
 * this class's fields in a fixed order. toString also prints the inherited session fields.
 */
package com.cmcm.letter.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * IM消息
 */
public class IMMsg extends IMSession implements Parcelable {


    public int msgType;
    public String content;
    /**
     * msgStatus, cocStatus and cocType start at -1 when built with the no-argument constructor.
     * The parcel constructor overwrites them with the values that were written.
     */
    public int msgStatus = -1;

    public String coc;
    public int cocStatus = -1;

    public String msgId;
    public int receive;
    public int cocType = -1;

    public IMMsg(){}

    protected IMMsg(Parcel in) {
        // The parent's fields come first so that reading keeps pace with writeToParcel, which also
        // calls super before writing its own fields.
        super(in);
        msgType = in.readInt();
        content = in.readString();
        msgStatus = in.readInt();
        coc = in.readString();
        cocStatus = in.readInt();
        msgId = in.readString();
        receive = in.readInt();
        cocType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // This order and these types must match the reading constructor one for one. Otherwise
        // every later field is read from the wrong bytes.
        dest.writeInt(msgType);
        dest.writeString(content);
        dest.writeInt(msgStatus);
        dest.writeString(coc);
        dest.writeInt(cocStatus);
        dest.writeString(msgId);
        dest.writeInt(receive);
        dest.writeInt(cocType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IMMsg> CREATOR = new Creator<IMMsg>() {
        @Override
        public IMMsg createFromParcel(Parcel in) {
            return new IMMsg(in);
        }

        @Override
        public IMMsg[] newArray(int size) {
            return new IMMsg[size];
        }
    };

    @Override
    public String toString() {
        // The output includes the inherited IMSession fields, such as the user infos, lastMsg,
        // unreadCount and times, alongside this class's own fields.
        return "IMMsg{" +
                "msgType=" + msgType +
                ", content='" + content + '\'' +
                ", msgStatus=" + msgStatus +
                ", coc='" + coc + '\'' +
                ", cocStatus=" + cocStatus +
                ", msgId='" + msgId + '\'' +
                ", receive=" + receive +
                ", cocType=" + cocType +
                ", fromUserInfo=" + fromUserInfo +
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
