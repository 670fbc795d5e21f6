/*
 * Describes one dance music entry that is read from a JSON object and passed between Android
 * components as a Parcelable. parse fills the fields from JSON, and writeToParcel and the Parcel
 * constructor must handle the same fields in the same order. equals and hashCode use only name,
 * author, url, image, link, length and index, so beans that differ only in position, score, level,
 * lock or videoNum count as equal.
 */
package com.cmcm.bodydance.msg.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class DanceMusicBean implements
        Parcelable {
    private String name;
    private String author;
    private String url;
    private String image;
    /**
     * parse does not read this field, so it stays 0 until setPosition runs, and it is still
     * carried through the Parcel.
     */
    private int position;
    private String link;
    private long length;
    private String index;
    private String level;
    private int score;
    private int lock;
    private int videoNum;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int s) {
        this.score = s;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String le) {
        this.level = le;
    }

    /**
     * Returns null for a null object. Missing keys come out as empty strings or 0 under optString,
     * optLong and optInt. The JSON key is_lock feeds lock, and video_num feeds videoNum.
     */
    public static DanceMusicBean parse(JSONObject jo) {
        if (jo == null) {
            return null;
        }
        DanceMusicBean bean = new DanceMusicBean();
        bean.setName(jo.optString("name"));
        bean.setAuthor(jo.optString("author"));
        bean.setUrl(jo.optString("url"));
        bean.setImage(jo.optString("image"));
        bean.setLink(jo.optString("link"));
        bean.setLength(jo.optLong("length"));
        bean.setIndex(jo.optString("index"));
        bean.setLevel(jo.optString("level"));
        bean.setScore(jo.optInt("score"));
        bean.setLock(jo.optInt("is_lock"));
        bean.setVideoNum(jo.optInt("video_num"));
        return bean;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }

    public int getVideoNum() {
        return videoNum;
    }

    public void setVideoNum(int videoNum) {
        this.videoNum = videoNum;
    }

    public DanceMusicBean() {
    }

    /**
     * Compares length first, then the six strings with null-safe checks in which two nulls count
     * as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DanceMusicBean)) return false;

        DanceMusicBean that = (DanceMusicBean) o;

        if (length != that.length) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (author != null ? !author.equals(that.author) : that.author != null) return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;
        if (image != null ? !image.equals(that.image) : that.image != null) return false;
        if (link != null ? !link.equals(that.link) : that.link != null) return false;
        return index != null ? index.equals(that.index) : that.index == null;

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (author != null ? author.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (image != null ? image.hashCode() : 0);
        result = 31 * result + (link != null ? link.hashCode() : 0);
        result = 31 * result + (int) (length ^ (length >>> 32));
        result = 31 * result + (index != null ? index.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes all twelve fields in a fixed order, and the Parcel constructor reads them back in
        // exactly this sequence. Adding or reordering a field needs the same change there, or
        // values land in the wrong fields.
        dest.writeString(this.name);
        dest.writeString(this.author);
        dest.writeString(this.url);
        dest.writeString(this.image);
        dest.writeString(this.link);
        dest.writeLong(this.length);
        dest.writeString(this.index);
        dest.writeInt(this.score);
        dest.writeString(this.level);
        dest.writeInt(this.position);
        dest.writeInt(this.lock);
        dest.writeInt(this.videoNum);
    }


    protected DanceMusicBean(Parcel in) {
        this.name = in.readString();
        this.author = in.readString();
        this.url = in.readString();
        this.image = in.readString();
        this.link = in.readString();
        this.length = in.readLong();
        this.index = in.readString();
        this.score = in.readInt();
        this.level = in.readString();
        this.position = in.readInt();
        this.lock = in.readInt();
        this.videoNum = in.readInt();
    }

    /**
     * Lets Android rebuild beans from a Parcel through the protected constructor and create typed
     * arrays.
     */
    public static final Creator<DanceMusicBean> CREATOR = new Creator<DanceMusicBean>() {
        @Override
        public DanceMusicBean createFromParcel(Parcel source) {
            return new DanceMusicBean(source);
        }

        @Override
        public DanceMusicBean[] newArray(int size) {
            return new DanceMusicBean[size];
        }
    };
}
