/*
 * Handles the server reply to an answer submission: any result code other than 1 is logged and
 * turned into message 5 on the controller's handler, which clears the answer and makes the user a
 * watcher.
 */
package com.cmcm.game.trivia.controller;

import com.cmcm.user.account.AsyncActionCallback;
import com.ralviria.recordlib.service.util.LogHelper;

public final class SubmitAnswerCallback implements AsyncActionCallback {
    final TriviaGameController game;

    public SubmitAnswerCallback(TriviaGameController controller) {
        this.game = controller;
    }

    public final void onResult(int resultCode, Object object) {
        if (resultCode != 1) {
            LogHelper.d("TriviaGameController", "SubmitAnswer Faild: " + resultCode);
            // 5: submit error message
            this.game.messageHandler.sendEmptyMessage(5);
        }
    }
}
