package com.cmcm.homepage.presenter.bo;

import com.cmcm.cmlive.activity.VideoDataInfo;

import java.util.ArrayList;

/**
 * 首页卡片BO
 */

public class CardDataBO {

    /**
     * Special cards are shown as the load-more footer in TalentVideoAdapter.
     */
    public boolean isSpecial = false;
    public ArrayList<VideoDataInfo> videos = new ArrayList<VideoDataInfo>();
    public Object payload;
    public boolean flagged;
    public int spanKind;
}
