/*
 * Describes one live video room and carries it between Android components as a Parcelable: its
 * video path, viewer count, sharing details, host, chat system and trivia settings. isTrivia
 * counts the room as trivia only when trivia equals 1. A Parcel has no field names, so
 * writeToParcel and the Parcel constructor must list the fields in the same order with the same
 * types. A new field must go at the same spot in both.
 */
package com.cmcm.live.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.cmcm.game.trivia.data.TriviaConfigureBo;

public class LiveInfo implements Parcelable {

    //表示为答题直播间的业务
    private static final int TYPE_TRIVIA_VIDEO = 1;

    public int watchPeopleCount;

    public String videoPath;

    public int trivia = 0;

    public int triviaLife = 0;

    public boolean jumpDownTime = true;

    public String vid;

    public String share_url = null;

    public String code = null;

    public String hostUid;
    public String chatSystem;

    public final boolean isTrivia() {
        return trivia == TYPE_TRIVIA_VIDEO;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.videoPath);
        dest.writeInt(this.trivia);
        dest.writeInt(this.triviaLife);
        // A boolean is sent as one byte, 1 for true and 0 for false; the reader treats any
        // non-zero byte as true.
        dest.writeByte(this.jumpDownTime ? (byte) 1 : (byte) 0);
        dest.writeInt(this.watchPeopleCount);
        dest.writeString(this.vid);
        dest.writeString(this.share_url);
        dest.writeString(this.code);
        dest.writeString(this.hostUid);
        dest.writeString(this.chatSystem);
        dest.writeParcelable(this.triviaConfigureBo, flags);
    }

    public LiveInfo() {
    }

    protected LiveInfo(Parcel in) {
        this.videoPath = in.readString();
        this.trivia = in.readInt();
        this.triviaLife = in.readInt();
        this.jumpDownTime = in.readByte() != 0;
        this.watchPeopleCount = in.readInt();
        this.vid = in.readString();
        this.share_url = in.readString();
        this.code = in.readString();
        this.hostUid = in.readString();
        this.chatSystem = in.readString();
        // The class loader of TriviaConfigureBo lets the nested Parcelable be rebuilt, and a null
        // written by writeParcelable reads back as null.
        this.triviaConfigureBo = in.readParcelable(TriviaConfigureBo.class.getClassLoader());

    }

    public static final Creator<LiveInfo> CREATOR = new Creator<LiveInfo>() {
        @Override
        public LiveInfo createFromParcel(Parcel source) {
            return new LiveInfo(source);
        }

        @Override
        public LiveInfo[] newArray(int size) {
            return new LiveInfo[size];
        }
    };
    public TriviaConfigureBo triviaConfigureBo;
}
