/*
 * Load-more listener for the challenge search list. It advances CreateActActivity's page and runs
 * the search again, or closes the footer when no more can be loaded.
 */
package com.cmcm.cmlive.activity;

import com.cmcm.recyclelibrary.listener.OnLoadMoreListener;
import com.cmcm.util.NetworkUtil;

final class CreateActActivity$1 implements OnLoadMoreListener {
    final CreateActActivity activity;

    CreateActActivity$1(CreateActActivity createActActivity) {
        this.activity = createActActivity;
    }

    @Override
    public final void onLoadMore() {
        // Loads more only when the network is up, no load is running and the last successful
        // reply's hasnext was nonzero. Otherwise it just ends the footer.
        if (NetworkUtil.isNetworkAvailable(this.activity) && !this.activity.loadingMore && this.activity.hasNext != 0) {
            this.activity.setLoadingMore(true);
            // page is raised before searchActs so that the request asks for the next page; page 1
            // becomes 2.
            this.activity.page = this.activity.page + 1;
            this.activity.searchActs();
            return;
        }
        this.activity.finishLoadMore();
    }

    @Override
    public final boolean isLoadingMore() {
        return this.activity.loadingMore;
    }
}
