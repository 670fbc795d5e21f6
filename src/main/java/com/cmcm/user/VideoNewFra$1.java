/*
 * Forwards a swipe-to-refresh gesture to the fragment's reload, which reports the counted ids and
 * reloads page one.
 */
package com.cmcm.user;

import android.support.v4.widget.SwipeRefreshLayout;

final class VideoNewFra$1 implements SwipeRefreshLayout.OnRefreshListener {

    VideoNewFra$1(VideoNewFra fra) {
        this.fra = fra;
    }

    private final VideoNewFra fra;

    @Override
    public final void onRefresh() {
        fra.reload();
    }
}
