/*
 * Holds one emoji grid entry: its display string, an emojiIcon int and an action type. It is
 * Parcelable so that arrays of entries can travel in fragment argument bundles.
 */
package com.torrovex.cmvideo.chat.emoji.data;

import android.os.Parcel;
import android.os.Parcelable;

public class EmojiItem implements Parcelable {
    /**
     * MsgGridAdapter sizes cells from these values: 0 gives 28x28 dp, 1 gives 33x28 and 2 gives
     * 50x50.
     */
    public static final int ACTION_TYPE_ADD = 0;
    public static final int ACTION_TYPE_DELETE = 1;
    public static final int ACTION_TYPE_GIF = 2;
    public static final Parcelable.Creator<EmojiItem> CREATOR = new Parcelable.Creator() {
        @Override // android.os.Parcelable.Creator
        public final Object createFromParcel(Parcel parcel) {
            return new EmojiItem(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public final EmojiItem[] newArray(int i) {
            return new EmojiItem[i];
        }
    };
    public int actionType;
    public int emojiIcon;
    public String emojiStr;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public EmojiItem() {
    }

    /**
     * The read order must match writeToParcel (emojiStr, emojiIcon, actionType); changing one
     * order without the other puts values into the wrong fields.
     */
    protected EmojiItem(Parcel parcel) {
        this.emojiStr = parcel.readString();
        this.emojiIcon = parcel.readInt();
        this.actionType = parcel.readInt();
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.emojiStr);
        parcel.writeInt(this.emojiIcon);
        parcel.writeInt(this.actionType);
    }
}
