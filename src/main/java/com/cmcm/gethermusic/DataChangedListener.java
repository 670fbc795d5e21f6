/*
 * Schedules a visible-card report whenever the adapter signals a category change, the same report
 * that scroll-idle triggers.
 */
package com.cmcm.gethermusic;

import com.cmcm.battle.BattleVideoAdapter;

final class DataChangedListener implements BattleVideoAdapter.OnDataChangedListener {
    final GatherMusicActivity activity;

    DataChangedListener(GatherMusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCategoryChanged(String categoryName) {
        activity.scheduleReport();
    }
}
