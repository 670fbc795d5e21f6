/*
 * Plain mutable bean: each private field has a getter and a setter that stores the value without
 * checks, so unset ints read 0 and unset references read null.
 */
package com.meicam.nvcheez.capture;

import com.cmcm.cmlive.activity.AddActRes;
import com.cmcm.gethermusic.msg.GatherMusicBean;

/**
 * 记录打开拍摄页面的参数
 */

public class CaptureLaunchInfo {

    private int type;
    private int from;
    private int sourceFrom;
    private String draftId;
    private String battleTitle;
    private String shortVideoTag;
    private AddActRes addActRes;
    /**
     * Like the other reference fields, this stays null until its setter is called.
     */
    private GatherMusicBean bean;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getSourceFrom() {
        return sourceFrom;
    }

    /**
     * The parameter is named mSourceFrom, but it writes the same sourceFrom field that
     * getSourceFrom reads.
     */
    public void setSourceFrom(int mSourceFrom) {
        this.sourceFrom = mSourceFrom;
    }

    public String getDraftId() {
        return draftId;
    }

    public void setDraftId(String draftId) {
        this.draftId = draftId;
    }

    public String getBattleTitle() {
        return battleTitle;
    }

    public void setBattleTitle(String battleTitle) {
        this.battleTitle = battleTitle;
    }

    public String getShortVideoTag() {
        return shortVideoTag;
    }

    public void setShortVideoTag(String shortVideoTag) {
        this.shortVideoTag = shortVideoTag;
    }

    public AddActRes getAddActRes() {
        return addActRes;
    }

    /**
     * The reference is stored as given, so later changes the caller makes to that object show
     * through getAddActRes.
     */
    public void setAddActRes(AddActRes actRes) {
        addActRes = actRes;
    }

    public GatherMusicBean getBean() {
        return bean;
    }

    public void setBean(GatherMusicBean bean) {
        this.bean = bean;
    }

}
