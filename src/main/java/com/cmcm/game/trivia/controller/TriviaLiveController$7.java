/*
 * Click handler that dismisses the controller's open dialog and clears the shared field; when no
 * dialog is open, the click does nothing, so repeated clicks change nothing.
 */
package com.cmcm.game.trivia.controller;

import android.view.View;
import android.view.View.OnClickListener;

public final class TriviaLiveController$7 implements OnClickListener {
    final TriviaLiveController controller;

    public TriviaLiveController$7(TriviaLiveController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        if (controller.dialog != null) {
            controller.dialog.dismiss();
            controller.dialog = null;
        }
    }
}
