/*
 * Pages the GlobalVideoListActivity list. When scrolling stops with the last item visible and
 * noMore is false, it sets adapter.lastCardState to 0 and asks loadPage for the page index
 * HomePageDataMgr holds under "16".
 */
package com.cmcm.user.global.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.cmcm.homepage.presenter.HomePageDataMgr;

final class GlobalVideoListActivity$5 extends RecyclerView.OnScrollListener {
    final GlobalVideoListActivity activity;

    GlobalVideoListActivity$5(GlobalVideoListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // 0 is RecyclerView.SCROLL_STATE_IDLE, so the check runs once each time scrolling stops,
        // not on every scroll step.
        if (newState == 0) {
            // The cast relies on the LinearLayoutManager set in onCreate. Example: with 10 items,
            // position 9 must be visible.
            if (((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() == recyclerView.getLayoutManager().getItemCount() - 1 && !this.activity.noMore) {
                this.activity.adapter.lastCardState = 0;
                this.activity.adapter.notifyDataSetChanged();
                // If a request is running, loadPage drops this call, but lastCardState has already
                // been changed.
                this.activity.loadPage(false, HomePageDataMgr.getInstance().getPageIndex("16"));
            }
        }
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
    }
}
