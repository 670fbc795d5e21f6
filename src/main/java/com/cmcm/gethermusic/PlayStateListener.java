/*
 * Drives the preview player's icon and looping. When the player is ready it shows the playing
 * icon, and at the end of the track it rewinds and plays again. On an error it shows the retry
 * icon, stops playback and flags the source for reload on the next avatar tap.
 */
package com.cmcm.gethermusic;

import com.cmcm.shorts.R;
import com.meicam.nvcheez.cheezPlayer.CheezPlayListener;

final class PlayStateListener implements CheezPlayListener {
    final GatherMusicActivity activity;

    PlayStateListener(GatherMusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void prepare() {
        activity.playStateView.setBackgroundResource(R.drawable.music_suspend_icn);
    }

    @Override
    public void playEnd() {
        //循环播放
        activity.player.seekTo(0);
        activity.player.play();
    }

    @Override
    public void playError() {
        activity.playStateView.setBackgroundResource(R.drawable.live_retry_icon);
        activity.player.seekTo(0);
        activity.player.pause();
        activity.sourcePending = true;
        activity.playing = false;
    }
}
