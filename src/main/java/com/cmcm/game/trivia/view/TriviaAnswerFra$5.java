/*
 * Hides the fragment's resurgence view once the animation it listens to passes 80% of its run, so
 * the view is gone before that animation ends.
 */
package com.cmcm.game.trivia.view;

import android.animation.ValueAnimator;
import android.view.View;

public final class TriviaAnswerFra$5 implements ValueAnimator.AnimatorUpdateListener {
    final TriviaAnswerFra fra;

    public TriviaAnswerFra$5(TriviaAnswerFra triviaAnswerFra) {
        fra = triviaAnswerFra;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (animation.getAnimatedFraction() >= 0.8) {
            fra.resurgenceView.setVisibility(View.GONE);
        }
    }
}
