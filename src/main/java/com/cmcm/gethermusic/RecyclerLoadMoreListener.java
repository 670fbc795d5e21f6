/*
 * Connects load-more on the grid to requestVideos, passing the page index stored for this list
 * tag. The loadingMore flag it reports is the one requestVideos sets and messageHandler clears.
 */
package com.cmcm.gethermusic;

import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.recyclelibrary.listener.OnLoadMoreListener;

final class RecyclerLoadMoreListener implements OnLoadMoreListener {
    final GatherMusicActivity activity;

    RecyclerLoadMoreListener(GatherMusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadMore() {
        final int index = HomePageDataMgr.getInstance().getPageIndex(activity.listTag);
        activity.requestVideos(index);
    }

    @Override
    public boolean isLoadingMore() {
        return activity.loadingMore;
    }
}
