/*
 * Positive button of the exit dialog. It reports IM statistics, releases the player, closes the
 * dialog and restores video state. It then finishes the activity with result -1, which is
 * Activity.RESULT_OK.
 */
package com.cmcm.cmlive.activity;

import android.content.DialogInterface;

final class CMVideoPlayerFragment$21 implements DialogInterface.OnClickListener {
    final CMVideoPlayerFragment playerFragment;

    CMVideoPlayerFragment$21(CMVideoPlayerFragment cMVideoPlayerFragment) {
        this.playerFragment = cMVideoPlayerFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.playerFragment.reportImStat();
        CMVideoPlayerFragment.releasePlayer(this.playerFragment);
        this.playerFragment.exitDialog.dismiss();
        CMVideoPlayerFragment.restoreVideoState(this.playerFragment);
        this.playerFragment.act.setResult(-1);
        this.playerFragment.act.finish();
        this.playerFragment.act.overridePendingTransitionOnFinish();
    }
}
