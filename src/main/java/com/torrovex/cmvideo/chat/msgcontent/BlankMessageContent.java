/*
 * Defines an empty chat message, tagged blankmessagecontent, with no fields of its own. It writes
 * nothing to a Parcel and its Parcel constructor reads nothing, which keeps the two in step.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;

@MessageTag(value = "blankmessagecontent", flag = 3)
public class BlankMessageContent extends BaseContent {

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public BlankMessageContent(Parcel in) {
    }

    public BlankMessageContent() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this creator to rebuild the message from a Parcel, through the constructor that
     * reads nothing.
     */
    public static final Parcelable.Creator<BlankMessageContent> CREATOR = new Creator<BlankMessageContent>() {
        public BlankMessageContent[] newArray(int size) {
            return new BlankMessageContent[size];
        }

        @Override
        public BlankMessageContent createFromParcel(Parcel source) {
            return new BlankMessageContent(source);
        }
    };

    @Override
    public double probabilityOfSend(int networkWeight) {
        return 1.0;
    }

    @Override
    public double probabilityOfShow(int networkWeight) {
        return 1.0;
    }
}
