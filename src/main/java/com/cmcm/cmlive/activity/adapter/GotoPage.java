/*
 * Describes a navigation target by its type, its page id and the source that opened it.
 */
package com.cmcm.cmlive.activity.adapter;

import com.cmcm.shorts.utils.GotoUtil;

public interface GotoPage {

    GotoUtil.TYPE getType();

    int getPageId();

    GotoUtil.SOURCE getSource();
}
