/*
 * Handles a tap on an answer bar for a player who can only watch. It swaps the top area to a
 * yellow "watching" label and icon, hides the count and the time-up view, and plays a warning
 * sound. If time remains, it switches back to the countdown look 800 ms later; otherwise the
 * watching state stays.
 */
package com.cmcm.game.trivia.view;

import android.view.View;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.game.trivia.controller.TriviaSoundPlay;
import com.cmcm.shorts.R;
import com.ralviria.recordlib.service.util.ClickBlocker;

public final class TriviaAnswerFra$3 implements View.OnClickListener {
    final TriviaAnswerFra fra;

    public TriviaAnswerFra$3(TriviaAnswerFra triviaAnswerFra) {
        fra = triviaAnswerFra;
    }

    @Override
    public void onClick(View view) {
        // The tap is dropped whenever ClickBlocker.shouldBlock(1000L) returns true.
        if (ClickBlocker.shouldBlock(1000L)) {
            return;
        }

        switch (view.getId()) {
            case R.id.trivia_answer_question_progress:
                fra.stateText.setVisibility(View.VISIBLE);
                fra.stateText.setTextColor(0xFFF4BB00);
                fra.stateText.setText(R.string.trivia_dialog_watching);
                fra.stateImage.setImageResource(R.drawable.trivia_only_watch);
                fra.countText.setVisibility(View.GONE);
                TriviaAnswerFra.hideView(fra.timeUpView);
                fra.gameController.playSound(TriviaSoundPlay.Type.WARNING, true);
                if (fra.secondsLeft > 0) {
                    MainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The timer may have run out during the 800 ms wait, in which case the
                            // watching state is left on screen.
                            if (fra.secondsLeft <= 0) {
                                return;
                            }
                            // The icon colour follows the same threshold as the countdown: with 5
                            // seconds left it is cyan, with 3 or fewer it is red.
                            fra.stateImage.setImageResource(fra.secondsLeft > 3 ? R.drawable.trivia_answer_cyan_state_bg : R.drawable
                                    .trivia_answer_red_state_bg);
                            fra.stateText.setVisibility(View.INVISIBLE);
                            fra.countText.setVisibility(View.VISIBLE);
                        }
                    }, 800);
                } else {
                    // With no time left, the watching label and icon are set again and no restore
                    // is scheduled.
                    fra.stateImage.setImageResource(R.drawable.trivia_only_watch);
                    fra.stateText.setVisibility(View.VISIBLE);
                    fra.stateText.setTextColor(0xFFF4BB00);
                    fra.stateText.setText(R.string.trivia_dialog_watching);
                }
        }
    }
}
