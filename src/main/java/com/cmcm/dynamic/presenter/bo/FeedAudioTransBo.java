/*
 * Carries four timing and text strings through a Parcel. The parcel constructor and writeToParcel
 * keep the same order: startTime, endTime, text, trans_text.
 */
package com.cmcm.dynamic.presenter.bo;

import android.os.Parcel;
import android.os.Parcelable;

public class FeedAudioTransBo implements Parcelable {
    private String startTime;
    private String endTime;
    private String text;
    private String trans_text;

    public FeedAudioTransBo() {
    }

    /**
     * Reads in writeToParcel's order. Any of the four strings may come back null.
     */
    protected FeedAudioTransBo(Parcel in) {
        startTime = in.readString();
        endTime = in.readString();
        text = in.readString();
        trans_text = in.readString();
    }

    public static final Creator<FeedAudioTransBo> CREATOR = new Creator<FeedAudioTransBo>() {
        @Override
        public FeedAudioTransBo createFromParcel(Parcel in) {
            return new FeedAudioTransBo(in);
        }

        @Override
        public FeedAudioTransBo[] newArray(int size) {
            return new FeedAudioTransBo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(text);
        dest.writeString(trans_text);
    }
}
