/*
 * Navigation target that always reports type INNER and source WEB_LINK, with the page id fixed at
 * construction; GotoPage callers read these three values.
 */
package com.cmcm.cmlive.activity.adapter;

import com.cmcm.shorts.utils.GotoUtil;

public class WebLinkAdapter implements GotoPage {

    private int pageId;

    public WebLinkAdapter(int pageId) {
        this.pageId = pageId;
    }

    @Override
    public GotoUtil.TYPE getType() {
        return GotoUtil.TYPE.INNER;
    }

    @Override
    public int getPageId() {
        return pageId;
    }

    @Override
    public GotoUtil.SOURCE getSource() {
        return GotoUtil.SOURCE.WEB_LINK;
    }
}
