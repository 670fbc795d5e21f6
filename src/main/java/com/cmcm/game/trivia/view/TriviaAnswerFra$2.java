/*
 * Handles a tap on an answer bar while the player is still in the game. If time remains and no
 * answer in the fragment's list is marked yet, it marks the tapped one, fills the bar blue, plays
 * the select sound and detaches itself from that bar. When the controller allows joining, it
 * stores the index on the controller and queues a submit-answer HTTP message built from the
 * current question and the config's vid. It then redraws the question list so the choice shows.
 */
package com.cmcm.game.trivia.view;

import android.view.View;
import android.widget.ProgressBar;

import com.cm.common.http.HttpManager;
import com.cmcm.game.trivia.controller.TriviaGameController;
import com.cmcm.game.trivia.controller.SubmitAnswerCallback;
import com.cmcm.game.trivia.controller.TriviaSoundPlay;
import com.cmcm.game.trivia.data.TriviaGameAnswerBean;
import com.cmcm.game.trivia.message.TriviaGameSubmitAnswerMessage;
import com.cmcm.shorts.R;

import java.util.Iterator;

public final class TriviaAnswerFra$2 implements View.OnClickListener {
    final TriviaAnswerFra fra;

    public TriviaAnswerFra$2(TriviaAnswerFra triviaAnswerFra) {
        fra = triviaAnswerFra;
    }

    @Override
    public void onClick(View view) {
        ProgressBar progressBar;
        switch (view.getId()) {
            case R.id.trivia_answer_question_progress:
                // The tag must hold an Integer answer index; it is used to index fra.answers, so
                // it has to be within that list's range.
                int answerIndex = (int) view.getTag();
                // Once the countdown has reached zero, taps on answers do nothing.
                if (fra.secondsLeft <= 0) {
                    return;
                }
                // only one answer may be chosen per question
                synchronized (TriviaGameFragment.class) {
                    // The scan for an existing selection and the marking happen under the same
                    // class-wide lock, so two quick taps cannot both find nothing selected.
                    Iterator iterator = fra.answers.iterator();

                    while (iterator.hasNext()) {
                        TriviaGameAnswerBean answer = (TriviaGameAnswerBean) iterator.next();
                        if (answer.selected) {
                            return;
                        }
                    }
                    fra.answers.get(answerIndex).selected = true;
                }

                progressBar = (ProgressBar) view;
                progressBar.setProgressDrawable(TriviaQuestionAdapter.getDrawable(R.drawable.trivia_answer_blue_progress_bg));
                progressBar.setProgress(100);
                fra.gameController.playSound(TriviaSoundPlay.Type.SELECT, true);
                // Detaching the listener stops later taps on this bar from running the selection
                // again.
                view.setOnClickListener((View.OnClickListener) null);
                TriviaGameController controller = fra.gameController;
                // The choice is marked and shown locally even when canJoinGame is false;
                // only the submission is skipped.
                if (controller.canJoinGame) {
                    controller.answerIndex = answerIndex;
                    // The question index and answer index are sent as decimal strings, e.g. answer
                    // index 2 becomes "2".
                    TriviaGameSubmitAnswerMessage message = new TriviaGameSubmitAnswerMessage(
                            new SubmitAnswerCallback(controller), controller.currentQuestion.groupId,
                            "" + controller.currentQuestion.index, "" + controller.answerIndex,
                            controller.config.vid);
                    HttpManager.getInstance().add(message);
                }
                // The adapter rebind picks up the new selected flag on the answer beans.
                fra.questionAdapter.notifyDataSetChanged();
        }
    }
}
