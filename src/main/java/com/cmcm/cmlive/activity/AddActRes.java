/*
 * Carries one activity's id, title, description and count, both as the "activity_obj" intent extra
 * for the add screen and as the result that screen posts on EventBus. Parcelable support lets it
 * travel inside an Intent.
 */
package com.cmcm.cmlive.activity;

import android.os.Parcel;
import android.os.Parcelable;

public class AddActRes implements Parcelable {

    public String id;
    public String title;
    public String desc;
    public int num;

    @Override
    public String toString() {
        return "AddActRes{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", desc='" + desc + '\'' +
                ", num=" + num +
                '}';
    }

    public AddActRes() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other mixes up the fields.
     */
    protected AddActRes(Parcel in) {
        id = in.readString();
        title = in.readString();
        desc = in.readString();
        num = in.readInt();
    }

    /**
     * Required by Parcelable so getParcelableExtra can rebuild instances.
     */
    public static final Creator<AddActRes> CREATOR = new Creator<AddActRes>() {
        @Override
        public AddActRes createFromParcel(Parcel in) {
            return new AddActRes(in);
        }

        @Override
        public AddActRes[] newArray(int size) {
            return new AddActRes[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Strings may be null; writeString and readString carry null through.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(desc);
        dest.writeInt(num);
    }
}
