/*
 * Click handler that sends a logged-out user to the login screen with parameters 0 and 18 and
 * stops there; for a logged-in user it calls the outer callback's onClose, if set, then reports
 * action 4.
 */
package com.cmcm.game.trivia.controller;

import android.view.View;
import android.view.View.OnClickListener;

import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;

public final class TriviaLiveController$8 implements OnClickListener {
    final TriviaLiveController controller;

    public TriviaLiveController$8(TriviaLiveController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            LoginMainActivity.startWithParam(controller.activity, 0, 18);
            return;
        }
        if (controller.callback != null) {
            controller.callback.onClose();
        }
        controller.reportLate(4);
    }
}
