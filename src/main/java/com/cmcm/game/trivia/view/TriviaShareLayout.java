/*
 * A FrameLayout that registers itself as a click listener; its click switch has only a default
 * branch, so every click falls through.
 */
package com.cmcm.game.trivia.view;

import android.view.View;
import android.widget.FrameLayout;

public class TriviaShareLayout extends FrameLayout implements View.OnClickListener {

    public interface TriviaShareFrCallBack{

    }

    protected TriviaShareLayout() {
        super(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            default:
                break;
        }
    }


}
