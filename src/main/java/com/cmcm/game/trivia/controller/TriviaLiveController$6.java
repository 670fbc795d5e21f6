/*
 * Dismiss listener that sets the controller's shared dialog field back to null whenever that
 * dialog closes, so later null checks see no open dialog.
 */
package com.cmcm.game.trivia.controller;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;

public final class TriviaLiveController$6 implements OnDismissListener {
    final TriviaLiveController controller;

    public TriviaLiveController$6(TriviaLiveController controller) {
        this.controller = controller;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        controller.dialog = null;
    }
}
