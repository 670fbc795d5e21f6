/*
 * Dialog click listener that calls pauseForDialog and then resumeAfterDialog on the player
 * fragment, in that order, for whichever button it serves.
 */
package com.cmcm.cmlive.activity;

import android.content.DialogInterface;

final class CMVideoPlayerFragment$28 implements DialogInterface.OnClickListener {
    final CMVideoPlayerFragment playerFragment;

    CMVideoPlayerFragment$28(CMVideoPlayerFragment cMVideoPlayerFragment) {
        this.playerFragment = cMVideoPlayerFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CMVideoPlayerFragment.pauseForDialog(this.playerFragment);
        CMVideoPlayerFragment.resumeAfterDialog(this.playerFragment);
    }
}
