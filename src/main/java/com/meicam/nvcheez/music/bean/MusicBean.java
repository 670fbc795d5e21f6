/*
 * Holds one track's metadata, filled from a JSON object by parse and passed between Android
 * components as a Parcelable. downState and mCategory never come from JSON and are set through
 * their setters. writeToParcel and the Parcel constructor must handle the fields in the same
 * order.
 */
package com.meicam.nvcheez.music.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.cmcm.dynamic.model.MessageUtil;
import com.cmcm.dynamic.presenter.bo.FeedBO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicBean extends MusicBaseBean implements Parcelable {
    private String url;
    private String name;
    private String author;
    private String image;
    private long length;
    private String musicId;
    private List<FeedBO> list;
    /**
     * Kept as the raw string from JSON; isCreateOriginal counts only the exact value "1" as true,
     * so null, "0" or "true" all read as false.
     */
    private String is_create;

    /**
     * Not part of the JSON, so parse leaves it 0; callers such as the category fragment change it
     * by URL through setDownState.
     */
    private int downState;

    private String mCategory;

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        this.mCategory = category;
    }

    public int getDownState() {
        return downState;
    }

    public void setDownState(int downState) {
        this.downState = downState;
    }

    /**
     * Expects a non-null object. Each opt getter falls back instead of throwing: missing strings
     * become empty and a missing length becomes 0. The list is always a fresh ArrayList, left
     * empty when "list" is absent or not an array, so getList on a parsed bean is never null.
     */
    public static MusicBean parse(JSONObject jsonObject) {
        MusicBean musicBean = new MusicBean();
        musicBean.setUrl(jsonObject.optString("url"));
        musicBean.setName(jsonObject.optString("name"));
        musicBean.setAuthor(jsonObject.optString("author"));
        musicBean.setImage(jsonObject.optString("image"));
        musicBean.setLength(jsonObject.optLong("length"));
        musicBean.setMusicId(jsonObject.optString("musicId"));
        musicBean.setIs_create(jsonObject.optString("is_create"));
        JSONArray array = jsonObject.optJSONArray("list");
        List<FeedBO> list = new ArrayList<>();
        // Attached before it is filled; the bean holds this same list object, so the adds below
        // still show up in it.
        musicBean.setList(list);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(MessageUtil.parseFeedSimple(array.optJSONObject(i)));
            }
        }
        return musicBean;
    }

    /**
     * Leaves out downState, mCategory and is_create.
     */
    @Override
    public String toString() {
        return "MusicBean{" +
                "url='" + url + '\'' +
                ", name='" + name + '\'' +
                ", author='" + author + '\'' +
                ", image='" + image + '\'' +
                ", length=" + length +
                ", musicId='" + musicId + '\'' +
                ", list=" + list +
                '}';
    }

    public boolean isCreateOriginal() {
        return is_create != null && is_create.equals("1");
    }

    public String getIs_create() {
        return is_create;
    }

    public void setIs_create(String is_create) {
        this.is_create = is_create;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getMusicId() {
        return musicId;
    }

    public void setMusicId(String musicId) {
        this.musicId = musicId;
    }

    public List<FeedBO> getList() {
        return list;
    }

    public void setList(List<FeedBO> list) {
        this.list = list;
    }

    @Override
    public int getType() {
        return TYPE_MUSIC;
    }

    public MusicBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the parcel format: the Parcel constructor reads these ten values in the
     * same order and MusicSelectBean appends its own fields after them, so adding or moving a
     * field here means changing both readers.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.name);
        dest.writeString(this.author);
        dest.writeString(this.image);
        dest.writeLong(this.length);
        dest.writeString(this.musicId);
        // A null list is written as a null marker, and createTypedArrayList then gives null back,
        // unlike parse, which always sets a list.
        dest.writeTypedList(this.list);
        dest.writeInt(this.downState);
        dest.writeString(this.mCategory);
        dest.writeString(this.is_create);
    }

    /**
     * Protected so MusicSelectBean can read the parent fields first, before its own.
     */
    protected MusicBean(Parcel in) {
        this.url = in.readString();
        this.name = in.readString();
        this.author = in.readString();
        this.image = in.readString();
        this.length = in.readLong();
        this.musicId = in.readString();
        this.list = in.createTypedArrayList(FeedBO.CREATOR);
        this.downState = in.readInt();
        this.mCategory = in.readString();
        this.is_create = in.readString();
    }

    public static final Parcelable.Creator<MusicBean> CREATOR = new Parcelable.Creator<MusicBean>() {
        @Override
        public MusicBean createFromParcel(Parcel source) {
            return new MusicBean(source);
        }

        @Override
        public MusicBean[] newArray(int size) {
            return new MusicBean[size];
        }
    };
}
