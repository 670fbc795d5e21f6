/*
 * Holds the live show game's star and scale animators and its tip dialog, and closes that dialog
 * only when it is on screen.
 */
package com.cmcm.game.show.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;

public class LiveShowGameView {
    public AnimatorSet[] starAnimators;
    public ObjectAnimator scaleAnimator;
    private LiveShowGameTipDialog tipDialog;

    public final void dismissTipDialog() {
        if (this.tipDialog != null && this.tipDialog.isShowing()) {
            this.tipDialog.dismiss();
        }
    }
}
