package com.cmcm.homepage.presenter.bo;

import com.cmcm.cmlive.activity.VideoDataInfo;

import java.util.ArrayList;

/**
 * 首页卡片BO
 */

public class CardDataBO {

    public ArrayList<VideoDataInfo> videos = new ArrayList<VideoDataInfo>();
    public Object data;
    public boolean flagged;
    public int spanKind;
    /**
     * The server's card type (1, 2, 1001, 1019...).
     */
    public int cardType;
    /**
     * A card made before its videos came: the list's last card, shown as its "load more" footer; the first video
     * that comes fills it.
     */
    public boolean isPlaceholder;
    public boolean isExpanded;
    public boolean isLandscape;
    public boolean needRefresh;
}
