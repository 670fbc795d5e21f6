/*
 * A Parcelable track record that adds title, artist, paths, duration, trim range, download state,
 * mute, gain, category and image URL to the fields it inherits. Getters and setters only store and
 * return the values. writeToParcel writes the superclass state first and then these fields, and
 * the Parcel constructor reads them back in that same order. CREATOR is what rebuilds instances
 * from a Parcel.
 */
package com.meicam.nvcheez.music;

import android.os.Parcel;
import android.os.Parcelable;

import com.cmcm.cmlive.activity.fragment.SongSelectFra;

public class MusicInfo extends SongSelectFra.MusicInfo implements Parcelable {

    /**
     * The static CREATOR is how Android rebuilds a MusicInfo from a Parcel and sizes typed arrays
     * of it.
     */
    public static final Creator<MusicInfo> CREATOR = new Creator<MusicInfo>() {
        @Override
        public final MusicInfo createFromParcel(Parcel source) {
            return new MusicInfo(source);
        }

        @Override
        public final MusicInfo[] newArray(int size) {
            return new MusicInfo[size];
        }
    };

    /**
     * Values for m_typeDownload; the local track loader marks every track as TYPE_DOWNLOADED.
     */
    public static final int TYPE_UNDOWNLOAD = 0;    //未下载
    public static final int TYPE_DOWNLOADING = 1;   //下载中
    public static final int TYPE_DOWNLOADED = 2;    //已下载
    public static final int TYPE_DOWNLOADFAILED = 3;    //下载失败
    /**
     * Source codes; LocalMusicLayout sends the same numbers when reporting from the capture and
     * edit screens.
     */
    public static final int MUSIC_FROM_CAPTURE = 1; // 音乐来自于拍摄页面
    public static final int MUSIC_FROM_EDIT = 2;    // 音乐来自于编辑页面
    private String m_title = null;                  //标题
    private String m_artist = null;                 //艺术家
    private String m_imagePath = null;              //海报图片
    private String m_filePath = null;               //音乐文件
    private String m_fileUrl = null;                //音乐网络链接
    private long m_duration = 0;                    //音乐时长
    private long m_trimIn = 0;                      //开始时间
    /**
     * MusicListGetter sets this to the track duration, so by default the trim range covers the
     * whole track.
     */
    private long m_trimOut = 0;                     //终止时间
    private int m_typeDownload = 0;                 //下载状态
    private String mCategory;
    private boolean m_mute;
    /**
     * Starts at 0 for a new instance.
     */
    private float m_musicSoundGain = 0;
    private String mImgUrl;

    public MusicInfo() {
        super();
    }

    @Override
    public String toString() {
        // Lists this class's fields followed by the inherited fields locPath, musicId, musicType,
        // isCreate, cover, index, type, selectInRecord and selectMusic.
        return "MusicInfo{" +
                "m_title='" + m_title + '\'' +
                ", m_artist='" + m_artist + '\'' +
                ", m_imagePath='" + m_imagePath + '\'' +
                ", m_filePath='" + m_filePath + '\'' +
                ", m_fileUrl='" + m_fileUrl + '\'' +
                ", m_duration=" + m_duration +
                ", m_trimIn=" + m_trimIn +
                ", m_trimOut=" + m_trimOut +
                ", m_typeDownload=" + m_typeDownload +
                ", m_mute=" + m_mute +
                ", m_musicSoundGain=" + m_musicSoundGain +
                ", mCategory='" + mCategory + '\'' +
                ", mImgUrl='" + mImgUrl + '\'' +
                ", locPath='" + locPath + '\'' +
                ", musicId='" + musicId + '\'' +
                ", musicType='" + musicType + '\'' +
                ", isCreate='" + isCreate + '\'' +
                ", cover='" + cover + '\'' +
                ", index=" + index +
                ", type=" + type +
                ", selectInRecord=" + selectInRecord +
                ", selectMusic=" + selectMusic +
                '}';
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    public void setImgUrl(String mImgUrl) {
        this.mImgUrl = mImgUrl;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String mCategory) {
        this.mCategory = mCategory;
    }

    /**
     * 设置标题
     *
     * @param title 文件标题
     */
    public void setTitle(String title) {
        this.m_title = title;
    }

    /**
     * 获取标题
     *
     * @return 文件标题
     */
    public String getTitle() {
        return m_title;
    }

    /**
     * 设置艺术家
     *
     * @param artist 艺术家
     */
    public void setArtist(String artist) {
        this.m_artist = artist;
    }

    /**
     * 获取艺术家
     *
     * @return 艺术家
     */
    public String getArtist() {
        return m_artist;
    }

    /**
     * 设置封面路径
     *
     * @param imagePath 封面路径
     */
    public void setImagePath(String imagePath) {
        this.m_imagePath = imagePath;
    }

    /**
     * 获取封面路径
     *
     * @return 封面路径
     */
    public String getImagePath() {
        return m_imagePath;
    }

    /**
     * 设置文件路径
     *
     * @param filePath 文件路径
     */
    public void setFilePath(String filePath) {
        this.m_filePath = filePath;
    }

    /**
     * 获取文件路径
     *
     * @return 文件路径
     */
    public String getFilePath() {

        return m_filePath;
    }

    /**
     * 设置文件网络链接
     *
     * @param filePath 文件网络链接
     */
    public void setFileUrl(String filePath) {
        this.m_fileUrl = filePath;
    }

    /**
     * 获取文件网络链接
     *
     * @return 文件网络链接
     */
    public String getFileUrl() {

        return m_fileUrl;
    }

    /**
     * 设置时长
     *
     * @param duration 时长
     */
    public void setDuration(long duration) {
        this.m_duration = duration;
    }

    /**
     * 获取时长
     *
     * @return 时长
     */
    public long getDuration() {
        return m_duration;
    }

    /**
     * 设置开始时间
     *
     * @param trimIn 开始时间
     */
    public void setTrimIn(long trimIn) {
        this.m_trimIn = trimIn;
    }

    /**
     * 获取开始时间
     *
     * @return 开始时间
     */
    public long getTrimIn() {
        return m_trimIn;
    }

    /**
     * 设置终止时间
     *
     * @param trimOut 终止时间
     */
    public void setTrimOut(long trimOut) {
        this.m_trimOut = trimOut;
    }

    /**
     * 获取终止时间
     *
     * @return 终止时间
     */
    public long getTrimOut() {
        return m_trimOut;
    }

    public boolean isMute() {
        return m_mute;
    }

    public void setMute(boolean mute) {
        this.m_mute = mute;
    }

    /**
     * 获取下载状态
     *
     * @return 下载状态
     */
    public int getDownloadType() {
        return m_typeDownload;
    }

    /**
     * 设置下载状态
     */
    public void setDownloadType(int type) {
        this.m_typeDownload = type;
    }

    public float getMusicSoundGain() {
        return m_musicSoundGain;
    }

    public void setMusicSoundGain(float musicSoundGain) {
        this.m_musicSoundGain = musicSoundGain;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.m_title);
        dest.writeString(this.m_artist);
        dest.writeString(this.m_imagePath);
        dest.writeString(this.m_filePath);
        dest.writeString(this.m_fileUrl);
        dest.writeLong(this.m_duration);
        dest.writeLong(this.m_trimIn);
        dest.writeLong(this.m_trimOut);
        dest.writeInt(this.m_typeDownload);
        // The boolean is written as one byte, 1 or 0, and any non-zero byte reads back as true.
        dest.writeByte(this.m_mute ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.m_musicSoundGain);
        dest.writeString(mCategory);
        dest.writeString(mImgUrl);
    }

    protected MusicInfo(Parcel in) {
        // The superclass constructor must consume its own part of the Parcel first so this class's
        // reads start at the right position.
        super(in);
        this.m_title = in.readString();
        this.m_artist = in.readString();
        this.m_imagePath = in.readString();
        this.m_filePath = in.readString();
        this.m_fileUrl = in.readString();
        this.m_duration = in.readLong();
        this.m_trimIn = in.readLong();
        this.m_trimOut = in.readLong();
        this.m_typeDownload = in.readInt();
        this.m_mute = in.readByte() != 0;
        this.m_musicSoundGain = in.readFloat();
        this.mCategory = in.readString();
        this.mImgUrl = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the written data carries no file descriptors.
        return 0;
    }

}
