/*
 * Base data for a discovery entry: public fields set by callers, with coverUrl and description
 * defaulting to empty strings, plus a linked feed.
 */
package com.cmcm.discovery.bo;

import com.cmcm.dynamic.presenter.bo.FeedBO;

public class DiscoveryBO {
    /**
     * 类型
     */
    public int type;

    /**
     * 大图链接
     */
    public String coverUrl = "";

    /**
     * 标题
     */
    public String title;

    /**
     * 描述
     */
    public String description= "";

    /**
     * tag或者活动ID
     */
    public String id;
    public FeedBO feed;
}
