/*
 * Pages the list while scrolling. Each scroll movement checks whether the view is near its bottom,
 * and if no request and no load-more block is active, it asks for the next page.
 */
package com.cmcm.user;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.util.LoaderMoreHelper;

final class VideoNewFra$4 extends RecyclerView.OnScrollListener {

    VideoNewFra$4(VideoNewFra fra) {
        this.fra = fra;
    }

    private final VideoNewFra fra;

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == recyclerView.SCROLL_STATE_IDLE) {
            int lastVisibleItem = ((LinearLayoutManager) recyclerView
                    .getLayoutManager()).findLastVisibleItemPosition();
            int totalItemCount = recyclerView.getLayoutManager()
                    .getItemCount();
        }
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // requestList sets loading, so the scroll events that follow skip this branch until the
        // handler's reply clears it.
        if (!fra.loading && !fra.loadingMore && LoaderMoreHelper.isNearBottom(fra.recyclerView)) {
            // Mode 0 is shown while the page loads; the reply sets it to 1 on success or 2 on
            // failure.
            fra.adapter.lastCardMode = 0;
            fra.adapter.notifyDataSetChanged();
            // Uses the stored page index without the cache check, passing 4 as showNetWorkError.
            fra.requestList(false, HomePageDataMgr.getInstance().getPageIndex("9"), 4);
        }
    }
}
