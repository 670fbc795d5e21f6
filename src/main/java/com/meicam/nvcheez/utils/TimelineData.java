/*
 * Holds the current editing project as one shared object: clips, captions, stickers, filter
 * effects, a timeline effect, music with its gain, a mute flag, output height and duet data.
 * Callers reach it through init() or instance(), fill it through the setters and add methods, and
 * read it back through the getters. Most getters hand out the live objects, while getClipInfoData
 * returns fresh copies, and clear() returns most fields to their defaults.
 */
package com.meicam.nvcheez.utils;

import com.meicam.nvcheez.edit.CaptionInfo;
import com.meicam.nvcheez.edit.ClipInfo;
import com.meicam.nvcheez.edit.StickerInfo;
import com.meicam.nvcheez.edit.TimeLineFxInfo;
import com.meicam.nvcheez.music.MusicInfo;

import java.util.ArrayList;
import java.util.List;

public class TimelineData {
    private static final String TAG = TimelineData.class.getName();

    private boolean m_mute = false;
    private TimeLineFxInfo m_timelineFxInfo = null;
    private float m_musicSoundGain = 0.5f;
    private MusicInfo m_music = null;
    private int m_compileHeight = 1280;
    private List<CaptionInfo> m_captionArray = new ArrayList<CaptionInfo>();
    private List<StickerInfo> m_stickerArray = new ArrayList<StickerInfo>();
    /**
     * setClipInfoData replaces this with the caller's own list, so later addClip and removeClip
     * calls change that list too.
     */
    private List<ClipInfo> m_clipInfoArray = new ArrayList<ClipInfo>();
    private List<TimeLineFxInfo> m_filterEffectFx = new ArrayList<TimeLineFxInfo>();
    private static TimelineData m_timelineData;

    private StringBuilder[] m_duetFx;
    private String mDuetPath;
    private TimelineData() {

    }

    public void setClipInfoData(List<ClipInfo> data) {
        m_clipInfoArray = data;
    }

    /**
     * Builds new ClipInfo objects that carry only the record flag, path, mute, speed and trim
     * points, so edits to the result leave the stored clips untouched and other fields of the
     * originals are not carried over.
     */
    public ArrayList<ClipInfo> getClipInfoData() {
        ArrayList<ClipInfo> clipInfoData = new ArrayList<ClipInfo>();
        for (ClipInfo clipInfo : m_clipInfoArray) {
            ClipInfo item = new ClipInfo();
            item.isRecFile = clipInfo.isRecFile;
            item.setFilePath(clipInfo.getFilePath());
            item.setMute(clipInfo.getMute());
            item.setSpeed(clipInfo.getSpeed());
            item.changeTrimIn(clipInfo.getTrimIn());
            item.changeTrimOut(clipInfo.getTrimOut());
            clipInfoData.add(item);
        }
        return clipInfoData;
    }


    public void resetTrimInfo() {
        for(int i=0;i<m_clipInfoArray.size();i++) {
            ClipInfo clipInfo = m_clipInfoArray.get(i);
            clipInfo.changeTrimIn(-1);
            clipInfo.changeTrimOut(-1);
        }
    }


    public void clear(){
        removeAllClip();
        clearCaption();
        clearSticker();
        // Filter effects and the duet path are left as they are here; clearFilterEffect() clears
        // the filter effects on its own.
        m_duetFx = null;
        m_music = null;
        m_mute = false;
        m_musicSoundGain = 0.5f;
        m_compileHeight = 1280;
        m_timelineFxInfo = null;

    }

    public void addClip(ClipInfo info){
        m_clipInfoArray.add(info);
    }

    public void removeClip(int index){
        // Only the upper bound is checked: an index at or past the end is ignored, while a
        // negative one reaches List.remove and throws IndexOutOfBoundsException.
        if(index < m_clipInfoArray.size())
             m_clipInfoArray.remove(index);
    }


    public void removeAllClip() {
        m_clipInfoArray.clear();
    }

    public ClipInfo getClipByIndex(int index) {

        ClipInfo clipInfo = null;
        // Returns null for an index at or past the end; a negative index throws from List.get.
        if(index < m_clipInfoArray.size()) {
            clipInfo = m_clipInfoArray.get(index);
        }
        return clipInfo;

    }

    public int getClipCount() {
        return m_clipInfoArray.size();
    }

    public void  setMusicInfo(MusicInfo musicInfo) {
        m_music = musicInfo;
    }

    public MusicInfo getMusicInfo() {
        return m_music;
    }

    public TimeLineFxInfo getTimeFxInfo() {
        return m_timelineFxInfo;
    }
    public void setTimeFxInfo(TimeLineFxInfo timeLineFxInfo) {
        m_timelineFxInfo=timeLineFxInfo;
    }

    public float getMusicSoundGain() {
        return m_musicSoundGain;
    }

    public void setMusicSoundGain(float curMusicSoundGain) {
        m_musicSoundGain = curMusicSoundGain;
    }


    public void addCaption(CaptionInfo captionInfo) {
        m_captionArray.add(captionInfo);
    }

    public void clearCaption() {
        m_captionArray.clear();
    }

    public void setCaptionArray(ArrayList<CaptionInfo> keyArray) {
        m_captionArray = keyArray;
    }

    /**
     * Returns the live list, so changes made through it change the stored captions.
     */
    public List<CaptionInfo> getCaptionArray() {
        return m_captionArray;
    }

    public void addSticker(StickerInfo info) {
        m_stickerArray.add(info);
    }

    public void clearSticker() {
        m_stickerArray.clear();
    }

    public void setStickerArray(ArrayList<StickerInfo> keyArray) {
        m_stickerArray = keyArray;
    }

    public List<StickerInfo> getStickerArray() {
        return m_stickerArray;
    }

    public void setFilterEffectFx(List<TimeLineFxInfo> filterEffectFx) {
        // The incoming items are copied into the existing list, so later changes to the argument
        // do not reach this object; a null or empty argument just leaves the list cleared.
        m_filterEffectFx.clear();
        if(filterEffectFx!=null&&filterEffectFx.size()>0) {
            m_filterEffectFx.addAll(filterEffectFx);
        }
    }



    public List<TimeLineFxInfo> getFilterEffectArray() {
        return m_filterEffectFx;
    }

    public void clearFilterEffect(){
        m_filterEffectFx.clear();
    }

    public void setMute(boolean mute) {
        m_mute = mute;
    }

    public boolean getMute() {
        return m_mute;
    }

    public int getCompileHeight() {
        return m_compileHeight;
    }

    public void setCompileHeight(int compileHeight) {
        m_compileHeight = compileHeight;
    }


    public static TimelineData init() {
        // Creates the object once, with a double check under the class lock; instance() below
        // creates the same shared object without locking, and both return whichever object was set
        // first.
        if (m_timelineData == null) {
            synchronized (TimelineData.class) {
                if (m_timelineData == null) {
                    m_timelineData = new TimelineData();
                }
            }
        }
        return m_timelineData;
    }

    public static TimelineData instance() {
        if (m_timelineData == null) {
            m_timelineData = new TimelineData();
        }
        return m_timelineData;
    }


    public void setDuet(StringBuilder[] fps) {
        m_duetFx = fps;
    }

    public StringBuilder[] getDuetFx() {
        return m_duetFx;
    }

    public void setDuetPath(String duetPath) {
        mDuetPath = duetPath;
    }

    public String getDuetPath() {
        return mDuetPath;
    }
}
