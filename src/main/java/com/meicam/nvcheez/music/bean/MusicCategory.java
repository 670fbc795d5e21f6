/*
 * Holds one music category parsed from a JSON object and passes it between components as a
 * Parcelable. parse fills the three strings, and getType marks the bean as a category for code
 * that handles MusicBaseBean. The parcel constructor reads the strings back in the order
 * writeToParcel writes them.
 */
package com.meicam.nvcheez.music.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A music category of the music home: its id, name and cover image.
 */
public class MusicCategory extends MusicBaseBean implements Parcelable {
    private String id;
    private String name;
    private String image;

    public MusicCategory() {
    }

    /**
     * This must read id, name and image in the order writeToParcel writes them; changing only one
     * side mixes up the fields.
     */
    protected MusicCategory(Parcel in) {
        id = in.readString();
        name = in.readString();
        image = in.readString();
    }

    /**
     * Missing keys become empty strings.
     */
    public static MusicCategory parse(JSONObject jsonObject) {
        MusicCategory category = new MusicCategory();
        category.setId(jsonObject.optString("id"));
        category.setName(jsonObject.optString("name"));
        category.setImage(jsonObject.optString("image"));
        return category;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public int getType() {
        return TYPE_CATEGORY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(image);
    }

    /**
     * Android uses this Creator to rebuild categories, and arrays of them, from a Parcel.
     */
    public static final Creator<MusicCategory> CREATOR = new Creator<MusicCategory>() {
        @Override
        public MusicCategory createFromParcel(Parcel in) {
            return new MusicCategory(in);
        }

        @Override
        public MusicCategory[] newArray(int size) {
            return new MusicCategory[size];
        }
    };
}
