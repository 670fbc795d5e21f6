/*
 * Keeps one shared, mutable record of attributes for a video, held in plain string and int fields
 * with getters and setters, and reached through instance() instead of a constructor. The object is
 * created when the class loads. release() clears the static reference under the lock, and the next
 * instance() call builds a new object whose fields all start as null or 0. Values set through a
 * reference obtained before release() are therefore not seen through later instance() calls.
 */
package com.meicam.nvcheez.model;

public class VideoInfoBean {
    private String vid;
    private String source;
    private int bitrate;
    private String resolution;
    private String audioduration;
    private String compiletime;
    private String bgmId;
    private String dongkId;
    private String filterName;
    private String speed;
    private int bgmfilter;
    private int section;
    private int text;
    private String jingkid;//转场
    private String musiceffect;//音乐效果
    private int effect;//特效
    private String challenge;
    private String isCreate;//是否是创作类型



    /**
     * Created eagerly, so until release() is called instance() returns this object without taking
     * the lock.
     */
    private static VideoInfoBean instance = new VideoInfoBean();
    /**
     * Guards both the re-creation in instance() and the clearing in release().
     */
    private static final Object lock = new Object();

    /**
     * Private, so instance() is the only way to obtain an object.
     */
    private VideoInfoBean() {
    }

    /**
     * The second null check inside the lock stops two threads that both saw null outside it from
     * each creating their own object.
     */
    public static VideoInfoBean instance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new VideoInfoBean();
            }
        }
        return instance;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }


    public String getAudioduration() {
        return audioduration;
    }

    public void setAudioduration(String audioduration) {
        this.audioduration = audioduration;
    }


    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getCompiletime() {
        return compiletime;
    }

    public void setCompiletime(String compiletime) {
        this.compiletime = compiletime;
    }

    public String getBgmId() {
        return bgmId;
    }

    public void setBgmId(String bgmId) {
        this.bgmId = bgmId;
    }

    public String getDongkId() {
        return dongkId;
    }

    public void setDongkId(String dongkId) {
        this.dongkId = dongkId;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public int getBgmfilter() {
        return bgmfilter;
    }

    public void setBgmfilter(int bgmfilter) {
        this.bgmfilter = bgmfilter;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public int getText() {
        return text;
    }

    public void setText(int text) {
        this.text = text;
    }

    public String getJingkid() {
        return jingkid;
    }

    public void setJingkid(String jingkid) {
        this.jingkid = jingkid;
    }

    public String getMusiceffect() {
        return musiceffect;
    }

    public void setMusiceffect(String musiceffect) {
        this.musiceffect = musiceffect;
    }

    public int getEffect() {
        return effect;
    }

    public void setEffect(int effect) {
        this.effect = effect;
    }

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getIsCreate() {
        return isCreate;
    }

    public void setIsCreate(String isCreate) {
        this.isCreate = isCreate;
    }

    /**
     * Only the static reference is cleared; the old object's field values are left as they were
     * for anyone still holding it.
     */
    public void release(){
        synchronized (lock){
            instance=null;
        }

    }

}
