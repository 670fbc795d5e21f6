/*
 * Posted to swipeRefresh from onCreate; it runs later from the view's message queue, starts the
 * spinner and loads the first page.
 */
package com.cmcm.user.global.view;

final class GlobalVideoListActivity$4 implements Runnable {
    final GlobalVideoListActivity activity;

    GlobalVideoListActivity$4(GlobalVideoListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.swipeRefresh.setRefreshing(true);
        this.activity.refresh();
    }
}
