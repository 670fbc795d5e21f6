package com.cmcm.cmlive.activity.adapter;

import com.cmcm.letter.view.chat.LetterChatInfo;
import com.cmcm.shorts.utils.GotoUtil;
import com.torrovex.tasksystem.banner.BannerItemData;

/**
 * A navigation target built from a system letter's link: its type is the inner page id; a type
 * this version does not know is an error. Source LETTER.
 */
public class LetterSysGotoAdapter implements GotoPage {

    private final LetterChatInfo.SysSkipInfo skipInfo;

    public LetterSysGotoAdapter(LetterChatInfo.SysSkipInfo skipInfo) {
        this.skipInfo = skipInfo;
    }

    @Override
    public GotoUtil.TYPE getType() {
        return skipInfo != null && BannerItemData.isSupport(skipInfo.type) ? GotoUtil.TYPE.INNER : GotoUtil.TYPE.ERROR;
    }

    @Override
    public int getPageId() {
        return skipInfo == null ? -1 : skipInfo.type;
    }

    @Override
    public GotoUtil.SOURCE getSource() {
        return GotoUtil.SOURCE.LETTER;
    }
}
