/*
 * Schedules a view report each time the grid stops scrolling (idle state), so the visible cards
 * are reported after the list settles. Other scroll states and offsets only reach the superclass.
 */
package com.cmcm.gethermusic;

import android.support.v7.widget.RecyclerView;

final class RecyclerScrollListener extends RecyclerView.OnScrollListener {
    final GatherMusicActivity activity;

    RecyclerScrollListener(GatherMusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            activity.scheduleReport();
        }
    }

    @Override
    final public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
    }
}
