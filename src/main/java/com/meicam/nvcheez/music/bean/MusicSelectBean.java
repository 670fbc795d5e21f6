/*
 * A music bean for a chosen track, adding a source flag, a local file path and a music type
 * string. Two copy overloads and transform build one from a MusicBean or a MusicInfo, each filling
 * a different subset of fields. Parcels carry the parent's fields first, then dataType, locPath
 * and musicType.
 */
package com.meicam.nvcheez.music.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.meicam.nvcheez.music.MusicInfo;

public class MusicSelectBean extends MusicBean {

    public static final int TYPE_ONLINE = 0;
    public static final int TYPE_LOCAL = 1;

    /**
     * Starts at 0, which is TYPE_ONLINE; only transform sets TYPE_LOCAL.
     */
    private int dataType;
    private String locPath;

    /**
     * Defaults to "origin"; transform replaces it with MusicInfo's value, which may be null.
     */
    String musicType = "origin";
    public String getMusicType() {
        return musicType;
    }
    public void setMusicType(String musicType) {
        this.musicType = musicType;
    }

    public MusicSelectBean() {
    }

    public String getLocPath() {
        return locPath;
    }

    public void setLocPath(String locPath) {
        this.locPath = locPath;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int type) {
        this.dataType = type;
    }


    /**
     * Copies every parent field except category and is_create; the feed list object is shared with
     * the source, and locPath, musicType and dataType keep their defaults.
     */
    public static MusicSelectBean copy(MusicBean musicBean) {
        MusicSelectBean ms = new MusicSelectBean();
        ms.setAuthor(musicBean.getAuthor());
        ms.setDownState(musicBean.getDownState());
        ms.setImage(musicBean.getImage());
        ms.setLength(musicBean.getLength());
        ms.setList(musicBean.getList());
        ms.setMusicId(musicBean.getMusicId());
        ms.setName(musicBean.getName());
        ms.setUrl(musicBean.getUrl());
        return ms;
    }

    public static MusicSelectBean copy(MusicInfo musicInfo) {
        MusicSelectBean ms = new MusicSelectBean();
        ms.setAuthor(musicInfo.getArtist());
        ms.setDownState(2);
        ms.setImage(musicInfo.getImgUrl());
        // Integer division by 1000 drops the remainder, so 215800 becomes 215.
        ms.setLength((musicInfo.getDuration()/1000L));
        ms.setList(null);
        ms.setMusicId(musicInfo.getMusicId());
        ms.setName(musicInfo.getName());
        ms.setUrl(musicInfo.getFileUrl());
        return ms;
    }

    /**
     * Null in, null out. Unlike copy, the name comes from getTitle, and image, length and download
     * state stay unset.
     */
    public static MusicSelectBean transform(MusicInfo musicInfo) {
        if (musicInfo != null) {
            MusicSelectBean musicSelectBean = new MusicSelectBean();
            musicSelectBean.setMusicId(musicInfo.getMusicId());
            musicSelectBean.setUrl(musicInfo.getFileUrl());
            musicSelectBean.setName(musicInfo.getTitle());
            musicSelectBean.setAuthor(musicInfo.getArtist());
            musicSelectBean.setLocPath(musicInfo.getLocPath());
            musicSelectBean.setMusicType(musicInfo.getMusicType());
            // Only the exact string "local" marks the bean as local; any other value, null
            // included, leaves dataType at TYPE_ONLINE.
            if("local".equals(musicInfo.getMusicType())) {
                musicSelectBean.setDataType(TYPE_LOCAL);
            }
            return musicSelectBean;
        }
        return null;
    }

    @Override
    public int getType() {
        return TYPE_SELECT;
    }

    /**
     * Equal when musicId matches, whatever the other fields hold; this bean's musicId must be
     * non-null or the call throws.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof MusicSelectBean)){
            return false;
        }
        MusicSelectBean item= (MusicSelectBean) obj;

        return this.getMusicId().equals(item.getMusicId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields go first so the Parcel constructor can call super(in) before reading
        // dataType, locPath and musicType in this order.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.dataType);
        dest.writeString(this.locPath);
        dest.writeString(this.musicType);
    }

    protected MusicSelectBean(Parcel in) {
        super(in);
        this.dataType = in.readInt();
        this.locPath = in.readString();
        this.musicType = in.readString();
    }

    public static final Parcelable.Creator<MusicSelectBean> CREATOR = new Parcelable.Creator<MusicSelectBean>() {
        @Override
        public MusicSelectBean createFromParcel(Parcel source) {
            return new MusicSelectBean(source);
        }

        @Override
        public MusicSelectBean[] newArray(int size) {
            return new MusicSelectBean[size];
        }
    };
}
