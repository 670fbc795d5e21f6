/*
 * Chat message row that holds a sender name and text, plus a uid that only a Parcel can fill,
 * since neither constructor sets it. getType fixes its row type as chat. The Parcel order is uid,
 * name, content, and writeToParcel and the Parcel constructor must keep that order.
 */
package com.cmcm.live.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class TriviaChatBean extends BaseTriviaBean implements Parcelable {
    public String name;
    public String content;

    private String uid;


    @Override
    public final int getType() {
        return TYPE_CHAT;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uid);
        dest.writeString(this.name);
        dest.writeString(this.content);
    }

    /**
     * Leaves uid null; writeString accepts null, and the reader gets null back.
     */
    public TriviaChatBean(String name,String content) {
        this.name= name;
        this.content = content;
    }

    public TriviaChatBean(){}

    protected TriviaChatBean(Parcel in) {
        this.uid = in.readString();
        this.name = in.readString();
        this.content = in.readString();
    }

    public static final Creator<TriviaChatBean> CREATOR = new Creator<TriviaChatBean>() {
        @Override
        public TriviaChatBean createFromParcel(Parcel source) {
            return new TriviaChatBean(source);
        }

        @Override
        public TriviaChatBean[] newArray(int size) {
            return new TriviaChatBean[size];
        }
    };
}
