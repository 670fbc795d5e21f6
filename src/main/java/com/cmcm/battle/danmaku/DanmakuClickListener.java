/*
 * Opens the short video of the banner entry on screen when it is tapped, copying the entry's
 * video, user and activity option fields into a VideoDataInfo and starting the player through
 * CMVideoPlayerFragment. When battle details are set, it then reports the tap, taking the team and
 * finished state from BattleHotManager.
 */
package com.cmcm.battle.danmaku;

import android.content.Intent;
import android.view.View;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.user.VideoListDownloadWrapper;

public final class DanmakuClickListener implements View.OnClickListener {

    final BattleHotManager manager;

    public DanmakuClickListener(BattleHotManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClick(View v) {
        // currentBean is null until the first entry has been shown, and the tap is ignored until
        // then.
        if (manager.currentBean == null) return;

        //先查看
        VideoDataInfo dataInfo = new VideoDataInfo();
        dataInfo.videoId = manager.currentBean.feedId;
        dataInfo.userId = manager.currentBean.uid;
        dataInfo.activity_id = manager.currentBean.activityId;
        dataInfo.activity_type = manager.currentBean.activityType;
        dataInfo.activity_name = manager.currentBean.activityName;
        dataInfo.activity_option_name = manager.currentBean.optionName;
        dataInfo.activity_option_id = manager.currentBean.optionId;
        dataInfo.activity_option_select = manager.currentBean.optionSelect;

        Intent intent = new Intent();
        intent.putExtra("extra_dynamic_comment_like", 0);
        CMVideoPlayerFragment.startShortVideo(manager.context, intent, dataInfo, new VideoListDownloadWrapper(), null, 47, "");

        // The report needs battleInfo's id, uid and isOver, so it is skipped without them; the
        // video still opens.
        if (manager.battleInfo == null) return;

        // overdue is 1 for a finished battle and 2 otherwise; types is 1 for the blue team and 2
        // for red.
        new BaseTracerImpl("shorts_battle_donevideo")
                .put("battleid", manager.battleInfo.id)
                .put("buserid", manager.battleInfo.uid)
                .put("overdue", manager.battleInfo.isOver ? 1 : 2)
                .put("videoid", manager.currentBean.feedId)
                .put("action", 2)
                .put("source", 2)
                .put("types", manager.isBlueTeam ? 1 : 2)
                .put("source", 0)
                .report();
    }
}
