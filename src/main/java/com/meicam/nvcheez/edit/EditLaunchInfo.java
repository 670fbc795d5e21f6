/*
 * A Serializable value holder for the parameters used to launch the editor: source strings,
 * integer modes, a maximum time, a draft id, tags, music beans, an activity resource and
 * edited-video info. getEditLaunchInfo builds an instance by passing each of its thirteen
 * arguments to the matching setter, so every field is assigned. Plain getters and setters then
 * read or replace single fields, with no validation, so nulls and any numbers are stored as given.
 * Because the class is Serializable, Java serialization also walks the nested beans and video
 * info; any of those that is non-null must be serializable for the instance to be written out.
 */
package com.meicam.nvcheez.edit;

import com.cmcm.cmlive.activity.AddActRes;
import com.cmcm.gethermusic.msg.GatherMusicBean;
import com.ralviria.recordlib.service.util.BaseMediaHelper;

import java.io.Serializable;

public class EditLaunchInfo implements Serializable
{
    private String source;
    private int from;
    private int type;
    private BaseMediaHelper.EditVideoInfo editVideoInfo;
    private GatherMusicBean bean;
    private AddActRes addActRes;
    private GatherMusicBean musicBean;
    private long maxTime;
    private String draftId;
    private String shortVideoTag;
    private String battleTitle;
    private int sourceFrom;
    private boolean isLocalVideo;

    /**
     * The argument order differs from the field order. Several neighbouring arguments share a
     * type, such as the two GatherMusicBean values, the three int values and the String values, so
     * swapping two of them still compiles and silently fills the wrong field.
     */
    public static EditLaunchInfo getEditLaunchInfo(String source, int from, int type, long maxTime, int sourceFrom,
                                                   boolean isLocalVideo, String battleTitle, String draftId, String shortVideoTag,
                                                   AddActRes addActRes, GatherMusicBean musicBean, GatherMusicBean bean, BaseMediaHelper.EditVideoInfo editVideoInfo)
    {
        EditLaunchInfo launchInfo = new EditLaunchInfo();
        launchInfo.setSource(source);
        launchInfo.setFrom(from);
        launchInfo.setType(type);
        launchInfo.setBattleTitle(battleTitle);
        launchInfo.setEditVideoInfo(editVideoInfo);
        launchInfo.setShortVideoTag(shortVideoTag);
        launchInfo.setLocalVideo(isLocalVideo);
        launchInfo.setMusicBean(musicBean);
        launchInfo.setBean(bean);
        launchInfo.setAddActRes(addActRes);
        launchInfo.setMaxTime(maxTime);
        launchInfo.setDraftId(draftId);
        launchInfo.setSourceFrom(sourceFrom);
        return launchInfo;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public int getFrom()
    {
        return from;
    }

    public void setFrom(int from)
    {
        this.from = from;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public long getMaxTime()
    {
        return maxTime;
    }

    public void setMaxTime(long maxTime)
    {
        this.maxTime = maxTime;
    }

    public int getSourceFrom()
    {
        return sourceFrom;
    }

    public void setSourceFrom(int sourceFrom)
    {
        this.sourceFrom = sourceFrom;
    }

    /**
     * The boolean getter uses the is-prefix, and its setter is named setLocalVideo, following bean
     * naming for the isLocalVideo field.
     */
    public boolean isLocalVideo()
    {
        return isLocalVideo;
    }

    public void setLocalVideo(boolean localVideo)
    {
        isLocalVideo = localVideo;
    }

    public String getBattleTitle()
    {
        return battleTitle;
    }

    public void setBattleTitle(String battleTitle)
    {
        this.battleTitle = battleTitle;
    }

    public String getDraftId()
    {
        return draftId;
    }

    public void setDraftId(String draftId)
    {
        this.draftId = draftId;
    }

    public String getShortVideoTag()
    {
        return shortVideoTag;
    }

    public void setShortVideoTag(String shortVideoTag)
    {
        this.shortVideoTag = shortVideoTag;
    }

    public AddActRes getAddActRes()
    {
        return addActRes;
    }

    public void setAddActRes(AddActRes addActRes)
    {
        this.addActRes = addActRes;
    }

    public GatherMusicBean getMusicBean()
    {
        return musicBean;
    }

    public void setMusicBean(GatherMusicBean musicBean)
    {
        this.musicBean = musicBean;
    }

    /**
     * bean and musicBean are separate fields of the same type; each getter returns only the value
     * given to its own setter.
     */
    public GatherMusicBean getBean()
    {
        return bean;
    }

    public void setBean(GatherMusicBean bean)
    {
        this.bean = bean;
    }

    public BaseMediaHelper.EditVideoInfo getEditVideoInfo()
    {
        return editVideoInfo;
    }

    public void setEditVideoInfo(BaseMediaHelper.EditVideoInfo editVideoInfo)
    {
        this.editVideoInfo = editVideoInfo;
    }
}
