/*
 * Pull-to-refresh listener for the selection list: a pull from the top calls loadVideos(true) to
 * restart at page one, and a pull from the bottom calls loadVideos(false) for the next page.
 */
package com.cmcm.user.global.view;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

final class GlobalSelectionActivity$4 implements PullToRefreshBase.OnRefreshListener2<ListView> {
    final GlobalSelectionActivity activity;

    GlobalSelectionActivity$4(GlobalSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        this.activity.loadVideos(true);
    }

    @Override
    public final void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        this.activity.loadVideos(false);
    }
}
