/*
 * Swipe-to-refresh listener: a user swipe calls refresh(), which clears noMore, resets the page
 * index for "16" to 1 and loads that page.
 */
package com.cmcm.user.global.view;

import android.support.v4.widget.SwipeRefreshLayout;

final class GlobalVideoListActivity$2 implements SwipeRefreshLayout.OnRefreshListener {
    final GlobalVideoListActivity activity;

    GlobalVideoListActivity$2(GlobalVideoListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        this.activity.refresh();
    }
}
