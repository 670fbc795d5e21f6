/*
 * Tag record with an id, a name, an image URL and a selection flag, parcelled as an int, two
 * strings and a byte, in the same order in both directions. fromJson reads only "tagid" and
 * "tagname", defaulting them to -1 and "", so imgUrl stays null and isSelected stays false.
 * GroupDetailBo.fromJson builds its tags itself, also copies "avatar", and lets a missing id
 * become 0.
 */
package com.cmcm.letter.view.BO;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class GroupTagInfo implements Parcelable {
    public static final Creator<GroupTagInfo> CREATOR = new Creator<GroupTagInfo>() {
        public final GroupTagInfo createFromParcel(Parcel source) {
            return new GroupTagInfo(source);
        }

        public final GroupTagInfo[] newArray(int size) {
            return new GroupTagInfo[size];
        }
    };
    public int id;
    public String name;
    public String imgUrl;
    public boolean isSelected;

    public GroupTagInfo() {
    }

    /**
     * Must read the fields in the same order as writeToParcel; isSelected is true for any non-zero
     * byte.
     */
    protected GroupTagInfo(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.imgUrl = in.readString();
        this.isSelected = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.imgUrl);
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
    }

    public static GroupTagInfo fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        GroupTagInfo item = new GroupTagInfo();
        item.id = obj.optInt("tagid", -1);
        item.name = obj.optString("tagname", "");
        return item;
    }
}
