package com.cmcm.battle;

import com.cmcm.homepage.view.card.HomeVideoShortCard;

/**
 * Given to each video page: a tapped video is reported to the activity as action 2.
 */
final class BattleDetailActivity$MyPagerAdapter$2 implements HomeVideoShortCard.ReportBattleVideoListener {
    final BattleDetailActivity.MyPagerAdapter adapter;

    BattleDetailActivity$MyPagerAdapter$2(BattleDetailActivity.MyPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onBattleVideoReport(boolean battleList, String videoId) {
        adapter.activity().reportVideo(videoId, 2);
    }
}
