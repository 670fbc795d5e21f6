/*
 * Dialog button listener whose only effect is to call CMVideoPlayerFragment.restoreVideoState for
 * its fragment, whichever button was pressed.
 */
package com.cmcm.cmlive.activity;

import android.content.DialogInterface;

final class CMVideoPlayerFragment$23 implements DialogInterface.OnClickListener {
    final CMVideoPlayerFragment playerFragment;

    CMVideoPlayerFragment$23(CMVideoPlayerFragment cMVideoPlayerFragment) {
        this.playerFragment = cMVideoPlayerFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CMVideoPlayerFragment.restoreVideoState(this.playerFragment);
    }
}
