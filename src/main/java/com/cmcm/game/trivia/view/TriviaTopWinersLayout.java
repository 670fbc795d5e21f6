/*
 * A FrameLayout subclass with only a protected constructor.
 */
package com.cmcm.game.trivia.view;

import android.widget.FrameLayout;

public class TriviaTopWinersLayout extends FrameLayout {

    protected TriviaTopWinersLayout() {
        super(null);
    }
}
