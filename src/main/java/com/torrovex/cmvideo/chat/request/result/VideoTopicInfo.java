/*
 * Carries a video topic, made of an id, a name and a description, that can be passed through an
 * Android Parcel. The parcel constructor and writeToParcel use the same field order, and equality
 * and hashing both depend on topicId alone.
 */
package com.torrovex.cmvideo.chat.request.result;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoTopicInfo implements Parcelable {

    public int topicId;
    public String topicName;
    public String topicDesc;

    public VideoTopicInfo() {
    }

    /**
     * Reads in the order that writeToParcel writes: the int id, then the name, then the
     * description. Changing only one side garbles the values read back.
     */
    protected VideoTopicInfo(Parcel in) {
        topicId = in.readInt();
        topicName = in.readString();
        topicDesc = in.readString();
    }

    /**
     * Lets Android rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<VideoTopicInfo> CREATOR = new Creator<VideoTopicInfo>() {
        @Override
        public VideoTopicInfo createFromParcel(Parcel in) {
            return new VideoTopicInfo(in);
        }

        @Override
        public VideoTopicInfo[] newArray(int size) {
            return new VideoTopicInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(topicId);
        dest.writeString(topicName);
        dest.writeString(topicDesc);
    }

    /**
     * The hash comes from topicId, the same field that equals compares.
     */
    @Override
    public int hashCode() {
        return topicId;
    }

    @Override
    public boolean equals(Object obj) {
        // Two topics with the same id are equal even if their names differ; anything that is not a
        // VideoTopicInfo, including null, gives false.
        if (obj instanceof VideoTopicInfo) {
            return this.topicId == ((VideoTopicInfo) obj).topicId;
        }
        return false;
    }
}
