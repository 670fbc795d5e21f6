package com.cmcm.cmlive.activity.adapter;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.shorts.utils.GotoUtil;

/**
 * A navigation target built from an operation item in the video list: its flag tells an outer
 * link ("1") from an inner page ("2"), whose id is in addr; source OPERATION.
 */
public class OperationGotoAdapter implements GotoPage {

    private final VideoDataInfo info;

    public OperationGotoAdapter(VideoDataInfo info) {
        this.info = info;
    }

    @Override
    public GotoUtil.TYPE getType() {
        return info == null ? GotoUtil.TYPE.ERROR : BannerGotoAdapter.typeOf(info.flag);
    }

    @Override
    public int getPageId() {
        return info == null ? -1 : BannerGotoAdapter.pageIdOf(info.addr);
    }

    @Override
    public GotoUtil.SOURCE getSource() {
        return GotoUtil.SOURCE.OPERATION;
    }
}
