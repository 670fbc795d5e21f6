/*
 * Loads the next page through loadVideos(false) whenever the list reports its last item visible;
 * loadVideos drops the call while a request is running.
 */
package com.cmcm.user.global.view;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

final class GlobalSelectionActivity$5 implements PullToRefreshBase.OnLastItemVisibleListener {
    final GlobalSelectionActivity activity;

    GlobalSelectionActivity$5(GlobalSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLastItemVisible() {
        this.activity.loadVideos(false);
    }
}
