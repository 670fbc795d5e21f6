/*
 * Dismiss listener that calls CMVideoPlayerFragment.restoreVideoState for its fragment each time
 * its dialog closes, by any route.
 */
package com.cmcm.cmlive.activity;

import android.content.DialogInterface;

final class CMVideoPlayerFragment$24 implements DialogInterface.OnDismissListener {
    final CMVideoPlayerFragment playerFragment;

    CMVideoPlayerFragment$24(CMVideoPlayerFragment cMVideoPlayerFragment) {
        this.playerFragment = cMVideoPlayerFragment;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        CMVideoPlayerFragment.restoreVideoState(this.playerFragment);
    }
}
