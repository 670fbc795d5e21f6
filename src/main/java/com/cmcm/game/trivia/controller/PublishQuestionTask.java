/*
 * Shows the result of the current question once the answer is published. It records the right
 * answer's index and copies the per-answer counts into the question's answers. It switches the
 * answer fragment into its result state and shows a right, wrong or watching status with a sound.
 * For players it traces the outcome and queues the next step on the controller's handler: a revive
 * check, an elimination or unanswered dialog, and a hide after 6 s in every case where the
 * fragment exists. It depends on AskQuestionTask having set currentQuestion, and it shares that
 * object with the fragment.
 */
package com.cmcm.game.trivia.controller;

import android.view.View;

import com.cmcm.game.trivia.data.TriviaGameQuestionBean;
import com.cmcm.game.trivia.message.TriviaGameQuestionPublishContent;
import com.cmcm.game.trivia.view.TriviaAnswerFra;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.ralviria.recordlib.service.util.LogHelper;

import org.json.JSONArray;
import org.json.JSONException;

final class PublishQuestionTask implements Runnable {
    final TriviaGameQuestionPublishContent content;
    final TriviaGameController game;

    PublishQuestionTask(TriviaGameController controller, TriviaGameQuestionPublishContent content) {
        this.game = controller;
        this.content = content;
    }

    public final void run() {
        this.game.gameContainer.setVisibility(View.VISIBLE);
        this.game.callback.setGameViewState(true, 2);

        // rightIndex is a position in the answers list; the controller later uses realNum to look
        // up the correct answer's text and count for the elimination dialog.
        int rightIndex = Integer.parseInt(this.content.getRightIndex());
        this.game.currentQuestion.realNum = rightIndex;
        TriviaGameQuestionBean question = this.game.currentQuestion;
        String answerlist = this.content.getAnswerlist();
        // per-answer counts, in answer order
        try {
            // Each entry is the count for the answer at the same position, e.g. "[120,45,3]" sets
            // 120, 45 and 3 on answers 0, 1 and 2. The array must not be longer than the answer
            // list. Only a JSON error is caught, so counts set before a failing entry stay in
            // place.
            JSONArray array = new JSONArray(answerlist);
            for (int index = 0; index < array.length(); index++) {
                int count = array.getInt(index);
                question.answers.get(index).count = count;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (this.game.answerFragment != null) {
            TriviaAnswerFra fragment = this.game.answerFragment;
            // Marks the fragment and its question as finished; the adapter is refreshed next so it
            // can redraw with the new counts and right index.
            fragment.resultShown = true;
            fragment.question.finished = true;
            fragment.question.realNum = rightIndex;
            fragment.questionAdapter.notifyDataSetChanged();
            fragment.countDownView.setVisibility(View.INVISIBLE);
            fragment.countText.setVisibility(View.INVISIBLE);
            TriviaAnswerFra.hideView(fragment.timeUpView);
            // The status follows the same player test that AskQuestionTask used when it picked the
            // click listener.
            if (fragment.gameController.canJoinGame && AccountManager.getInstance().isLoggedIn()) {
                TriviaGameController controller;
                TriviaSoundPlay.Type type;
                // Any answerIndex other than rightIndex counts as wrong, including -1 when nothing
                // was chosen.
                if (fragment.gameController.answerIndex == rightIndex) {
                    fragment.stateImage.setImageResource(R.drawable.trivia_watch_dialog_head_true);
                    fragment.stateText.setText(R.string.trivia_dialog_right);
                    fragment.stateText.setTextColor(-12065570);
                    controller = fragment.gameController;
                    type = TriviaSoundPlay.Type.CORRECT;
                } else {
                    fragment.stateImage.setImageResource(R.drawable.trivia_watch_dialog_head_flase);
                    fragment.stateText.setText(R.string.trivia_dialog_flase);
                    fragment.stateText.setTextColor(-56730);
                    controller = fragment.gameController;
                    type = TriviaSoundPlay.Type.WRONG;
                }
                controller.playSound(type, true);
            } else {
                fragment.stateText.setText(R.string.trivia_dialog_watching);
                fragment.stateText.setTextColor(-738560);
                fragment.stateImage.setImageResource(R.drawable.trivia_only_watch);
            }
            fragment.stateText.setVisibility(View.VISIBLE);
            fragment.questionAdapter.setAnswers(fragment.answers);
            LogHelper.d("TriviaGameController", "publishQuestion   getCanJoinGame() : " + this.game.canJoinGame + "   mRealAnswerIndex:" + rightIndex + "  currentAnswer: " + this.game.answerIndex + " isCanResurge: " + this.game.currentQuestion.canResurge);
            // Only players are traced and get follow-up steps; watchers get just the hide message
            // below.
            if (this.game.canJoinGame) {
                if (rightIndex == this.game.answerIndex) {
                    this.game.traceQuestion(1);
                    this.game.traceAnswer(1);
                } else {
                    // The published index is compared with the question total, e.g. index 12 of
                    // totalNum 12 is the last question, and no revive is offered there.
                    boolean currentQuestionIsLast = Integer.parseInt(this.content.getIndex()) == this.game.currentQuestion.totalNum;
                    // A wrong answer with no revive, or on the last question, ends the game for
                    // this user after 9 s: message 6 shows the unanswered dialog and message 4
                    // shows the elimination dialog.
                    if ((!this.game.currentQuestion.canResurge) || (currentQuestionIsLast)) {
                        if (this.game.answerIndex == -1) {
                            this.game.messageHandler.sendEmptyMessageDelayed(6, 9000L);
                        } else {
                            this.game.messageHandler.sendEmptyMessageDelayed(4, 9000L);
                        }
                    } else {
                        // Otherwise the revive check runs after 1 s. For example, question 5 of 12
                        // with canResurge true and a wrong answer gets here.
                        this.game.messageHandler.sendEmptyMessageDelayed(1, 1000L);
                    }
                }
            }
            // The result view is hidden 6 s later; the next AskQuestionTask removes this message
            // if it arrives first.
            this.game.messageHandler.sendEmptyMessageDelayed(2, 6000L);
        }
    }
}
