/*
 * Defines a parcelable activity record with a type code, an image URL and private content. It is
 * built either from a JSONObject through Gson, or from a Parcel that writeToParcel filled. FeedBO
 * keeps a list of these and picks one by matching type against TRIVIA or MILLION_DANCE.
 */
package com.cmcm.dynamic.presenter.bo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import org.json.JSONObject;

public class ActivityBO implements Parcelable {

    /**
     * FeedBO.getTriviaActivity returns the first activity whose type equals this value.
     */
    public static final int TRIVIA = 10;
    public static final int MILLION_DANCE = 7;
    /**
     * Package-private, so FeedBO in the same package can read it directly.
     */
    int type;// 活动类型
    public String img;
    private String content;

    /**
     * Returns null for a null object. Otherwise Gson maps JSON keys named type, img and content
     * onto the matching fields, and any other keys are ignored.
     */
    public static ActivityBO fromJson3(JSONObject object) {
        if (object == null) {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(object.toString(), ActivityBO.class);
    }


    protected ActivityBO() {
    }

    /**
     * Reads in the exact order writeToParcel writes: int, then two strings.
     */
    protected ActivityBO(Parcel in) {
        type = in.readInt();
        img = in.readString();
        content = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(img);
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ActivityBO> CREATOR = new Creator<ActivityBO>() {
        @Override
        public ActivityBO createFromParcel(Parcel in) {
            return new ActivityBO(in);
        }

        @Override
        public ActivityBO[] newArray(int size) {
            return new ActivityBO[size];
        }
    };
}
