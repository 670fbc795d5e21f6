/*
 * Runnable that, when run, passes its player fragment to CMVideoPlayerFragment.showGiftGuide and
 * does nothing else.
 */
package com.cmcm.cmlive.activity;

final class CMVideoPlayerFragment$15 implements Runnable {
    final CMVideoPlayerFragment playerFragment;

    CMVideoPlayerFragment$15(CMVideoPlayerFragment cMVideoPlayerFragment) {
        this.playerFragment = cMVideoPlayerFragment;
    }

    @Override
    public final void run() {
        CMVideoPlayerFragment.showGiftGuide(this.playerFragment);
    }
}
