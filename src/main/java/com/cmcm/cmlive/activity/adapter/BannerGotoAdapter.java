/*
 * Turns a banner item into a GotoPage. typeOf maps its type string to a navigation type, and
 * pageIdOf parses url as an integer page id. OperationGotoAdapter reuses both helpers. A null item
 * gives ERROR and -1.
 */
package com.cmcm.cmlive.activity.adapter;

import com.cmcm.shorts.utils.GotoUtil;
import com.torrovex.tasksystem.banner.BannerItemData;

/**
 * A navigation target built from a banner: type "1" is an outer link, type "2" an inner page
 * whose id is in url; source BANNER.
 */
public class BannerGotoAdapter implements GotoPage {

    private final BannerItemData item;

    public BannerGotoAdapter(BannerItemData item) {
        this.item = item;
    }

    static GotoUtil.TYPE typeOf(String type) {
        // This is an exact string comparison with each constant's text, and equals is called on
        // that text. A null or unknown type therefore falls through to ERROR instead of throwing.
        if (String.valueOf(BannerItemData.TYPE_OUTER).equals(type)) {
            return GotoUtil.TYPE.OUTER;
        }
        if (String.valueOf(BannerItemData.TYPE_INNER).equals(type)) {
            return GotoUtil.TYPE.INNER;
        }
        return GotoUtil.TYPE.ERROR;
    }

    static int pageIdOf(String url) {
        try {
            // The url is trimmed before parsing, so " 12 " gives 12. A null url throws
            // NullPointerException and non-numeric text throws NumberFormatException; both are
            // caught and end as -1.
            return Integer.parseInt(url.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    @Override
    public GotoUtil.TYPE getType() {
        return item == null ? GotoUtil.TYPE.ERROR : typeOf(item.type);
    }

    @Override
    public int getPageId() {
        return item == null ? -1 : pageIdOf(item.url);
    }

    @Override
    public GotoUtil.SOURCE getSource() {
        return GotoUtil.SOURCE.BANNER;
    }
}
