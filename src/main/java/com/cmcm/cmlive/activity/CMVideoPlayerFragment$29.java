/*
 * Dismiss listener that calls CMVideoPlayerFragment.pauseForDialog for its fragment each time the
 * dialog is dismissed, however that happens.
 */
package com.cmcm.cmlive.activity;

import android.content.DialogInterface;

final class CMVideoPlayerFragment$29 implements DialogInterface.OnDismissListener {
    final CMVideoPlayerFragment playerFragment;

    CMVideoPlayerFragment$29(CMVideoPlayerFragment cMVideoPlayerFragment) {
        this.playerFragment = cMVideoPlayerFragment;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        CMVideoPlayerFragment.pauseForDialog(this.playerFragment);
    }
}
