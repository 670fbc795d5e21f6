/*
 * Shows the refresh spinner and then reloads the list, when posted from onCreateView.
 */
package com.cmcm.user;

final class VideoNewFra$3 implements Runnable {

    VideoNewFra$3(VideoNewFra fra) {
        this.fra = fra;
    }

    private final VideoNewFra fra;

    @Override
    public final void run() {
        fra.refreshLayout.setRefreshing(true);
        fra.reload();
    }
}
