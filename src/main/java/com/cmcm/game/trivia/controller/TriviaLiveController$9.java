/*
 * Click handler that acts only while a dialog is open: it reports the shorts_trivia_late event
 * with action 3, then dismisses the dialog and clears the field.
 */
package com.cmcm.game.trivia.controller;

import android.view.View;
import android.view.View.OnClickListener;

public final class TriviaLiveController$9 implements OnClickListener {
    final TriviaLiveController controller;

    public TriviaLiveController$9(TriviaLiveController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        if (controller.dialog != null) {
            controller.reportLate(3);
            controller.dialog.dismiss();
            controller.dialog = null;
        }
    }
}
