/*
 * Bundles a chat history into one Parcelable: users keyed by string id and a list of messages. The
 * default constructor presizes both collections to 100. The Parcel constructor reads the map and
 * then the list, matching writeToParcel.
 */
package com.cmcm.letter.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 私信记录
 */

public class MessageRecord implements Parcelable {

    public HashMap<String, UserInfo> userMaps;
    public ArrayList<BaseMessage> msgList;

    public MessageRecord() {
        this.userMaps = new HashMap<>(100);
        this.msgList = new ArrayList<>(100);
    }

    protected MessageRecord(Parcel in) {
        // Both collections are read with the element type's class loader so nested UserInfo and
        // BaseMessage values can be rebuilt.
        this.userMaps = in.readHashMap(UserInfo.class.getClassLoader());
        this.msgList = in.readArrayList(BaseMessage.class.getClassLoader());
    }

    public static final Creator<MessageRecord> CREATOR = new Creator<MessageRecord>() {
        @Override
        public MessageRecord createFromParcel(Parcel in) {
            return new MessageRecord(in);
        }

        @Override
        public MessageRecord[] newArray(int size) {
            return new MessageRecord[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(this.userMaps);
        dest.writeList(this.msgList);
    }
}
