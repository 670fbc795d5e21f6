/*
 * Shows the next trivia question on the controller it is given, but only while that controller is
 * still in its asking state. It first records the question as the controller's current question
 * and clears messages left over from the previous one. It then resets the answer fragment:
 * countdown, colours, state image, answer list and click listener, and title. Next it clears the
 * chosen answer and schedules the game view to hide. Finally it reports a tracking event. It reads
 * and writes the controller's package-private fields directly, so PublishQuestionTask later finds
 * the same currentQuestion and answerIndex that this task sets.
 */
package com.cmcm.game.trivia.controller;

import android.os.SystemClock;
import android.view.View;

import com.app.infoc.InfoCommonImpl;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.game.trivia.data.TriviaGameQuestionBean;
import com.cmcm.game.trivia.view.TriviaAnswerFra;
import com.cmcm.game.trivia.view.TriviaAnswerFra$2;
import com.cmcm.game.trivia.view.TriviaAnswerFra$3;
import com.cmcm.game.trivia.view.TriviaQuestionAdapter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.ralviria.recordlib.service.util.LogHelper;

final class AskQuestionTask implements Runnable {
    private static final Object HIDE_TOKEN = new Object();
    final TriviaGameQuestionBean question;
    final TriviaGameController game;

    AskQuestionTask(TriviaGameController controller, TriviaGameQuestionBean question) {
        this.game = controller;
        this.question = question;
    }

    public final void run() {
        // After endGame has set the controller idle, any question still queued is dropped here,
        // and no tracking event is sent for it either.
        if (!this.game.isAskingQuestion()) {
            return;
        }
        LogHelper.d("TriviaGameController", "askQuestion: ");
        // PublishQuestionTask reads currentQuestion without a null check, so it must be set before
        // the result for this question arrives.
        this.game.currentQuestion = this.question;
        // Drops the pending revive check (1), hide (2) and unanswered (6) messages that
        // PublishQuestionTask queued for the previous question, so they cannot fire over this one.
        this.game.messageHandler.removeMessages(1);
        this.game.messageHandler.removeMessages(2);
        this.game.messageHandler.removeMessages(6);
        // Cancels the hide runnable posted by an earlier question; it was posted with HIDE_TOKEN,
        // so it can be found and removed here.
        this.game.messageHandler.removeCallbacksAndMessages(HIDE_TOKEN);
        if (this.game.answerFragment != null) {
            this.game.gameContainer.setVisibility(View.VISIBLE);
            this.game.callback.setGameViewState(true, 1);
            TriviaAnswerFra fragment = this.game.answerFragment;
            TriviaGameQuestionBean current = this.game.currentQuestion;
            // current was just assigned from question, so this is null only when the task was
            // built with a null question.
            if (current != null) {
                // PublishQuestionTask sets this flag to true when it shows the result; it is
                // cleared here for the new question.
                fragment.resultShown = false;
                fragment.question = current;
                // This is the same list object as currentQuestion.answers, so the per-answer
                // counts that PublishQuestionTask writes later appear in the adapter without
                // copying.
                fragment.answers = fragment.question.answers;
                // The countdown starts at 10 seconds, and the text and ring both start in the cyan
                // colour.
                fragment.secondsLeft = 10L;
                fragment.countDownView.setVisibility(View.VISIBLE);
                fragment.countDownView.setPaintColor(TriviaAnswerFra.cyanColor);
                fragment.countDownView.setSecond(10L);
                fragment.countText.setVisibility(View.VISIBLE);
                fragment.countText.setTextColor(TriviaAnswerFra.cyanColor);
                fragment.createCountAnimation(fragment.countText).start();
                fragment.stateImage.setImageResource(R.drawable.trivia_answer_cyan_state_bg);
                fragment.stateText.setVisibility(View.INVISIBLE);
                TriviaAnswerFra.hideView(fragment.timeUpView);
                TriviaQuestionAdapter adapter;
                // Only a user who can still play and is logged in gets the TriviaAnswerFra$2
                // listener; watchers get TriviaAnswerFra$3 and have secondsLeft set to 10 again.
                if (fragment.gameController.canJoinGame && AccountManager.getInstance().isLoggedIn()) {
                    fragment.questionAdapter.answerClickListener = new TriviaAnswerFra$2(fragment);
                    fragment.questionAdapter.answers = fragment.answers;
                    adapter = fragment.questionAdapter;
                } else {
                    fragment.secondsLeft = 10L;
                    fragment.questionAdapter.answerClickListener = new TriviaAnswerFra$3(fragment);
                    fragment.questionAdapter.answers = fragment.answers;
                    adapter = fragment.questionAdapter;
                }
                adapter.notifyDataSetChanged();
                // The title is prefixed with the question number, e.g. index 3 with title
                // "Capital?" shows "3.Capital?".
                fragment.questionTitle.setText(current.index + "." + current.questionTitle);
            }
            // -1 means no answer picked yet; PublishQuestionTask compares this value with the
            // right index and treats -1 as unanswered.
            this.game.answerIndex = -1;
            // Hides the game 13 s after the question appears. It is posted with HIDE_TOKEN, so the
            // next question removes it above.
            this.game.messageHandler.postAtTime(new Runnable() {
                public final void run() {
                    game.hideGame();
                    game.callback.setGameViewState(false, 1);
                }
            }, HIDE_TOKEN, SystemClock.uptimeMillis() + 13000L);
        }
        // Reports that the question was shown; groupId must parse as an int, and kid is 1 for a
        // player and 2 for a watcher.
        new BaseTracerImpl("shorts_trivia_answer_pop").setString("data", InfoCommonImpl.getNetworkType() + "").setString("uptime2", System.currentTimeMillis() / 1000L + "")
                .setString("userid2", AccountManager.getInstance().getUid()).setString("userid3", this.game.userId).setString("liveid2", this.game.liveId)
                .setInt("question1", this.game.currentQuestion != null ? Integer.parseInt(this.game.currentQuestion.groupId) : 0)
                .setInt("question2", this.game.currentQuestion != null ? this.game.currentQuestion.index : 0)
                .setInt("kid", this.game.canJoinGame == false ? 2 : 1).report();
    }
}
