/*
 * Holds one guide entry (a title, its text and an image URL) and writes it to a Parcel so it can
 * travel inside TriviaConfigureBo's guide list.
 */
package com.cmcm.game.trivia.data;

import android.os.Parcel;
import android.os.Parcelable;

public class GuideTriviaBean implements Parcelable {
    public static final Creator<GuideTriviaBean> CREATOR = new Creator<GuideTriviaBean>() {
        public final GuideTriviaBean[] newArray(int i) {
            return new GuideTriviaBean[i];
        }

        public final GuideTriviaBean createFromParcel(Parcel parcel) {
            return new GuideTriviaBean(parcel);
        }
    };
    public String content;
    public String imgurl;
    public String tittle;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tittle);
        dest.writeString(this.content);
        dest.writeString(this.imgurl);
    }

    public GuideTriviaBean() {
    }

    /**
     * Reads the strings in the order writeToParcel writes them: tittle, content, imgurl. Changing
     * the order on one side alone would shift every field.
     */
    protected GuideTriviaBean(Parcel in) {
        this.tittle = in.readString();
        this.content = in.readString();
        this.imgurl = in.readString();
    }
}
