/*
 * Retry on the no-network view reruns loadInfo, which reloads the music details and then the video
 * list.
 */
package com.cmcm.gethermusic;

import android.view.View;

final class RetryClickListener implements View.OnClickListener {
    final GatherMusicActivity activity;

    RetryClickListener(GatherMusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.loadInfo();
    }
}
