/*
 * End listener for one flying item: it sets that item's slot flag back, removes the image from the
 * root layout and forwards the item's score to the animator's handler.
 */
package com.cmcm.game.christmas;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Message;
import android.widget.ImageView;

public final class TempletGameAnimator$7 extends AnimatorListenerAdapter {
    final int index;
    final ImageView image;
    final TempletGameAnimator gameAnimator;
    final int score;

    public TempletGameAnimator$7(TempletGameAnimator gameAnimator, int index, ImageView imageView, int score) {
        this.gameAnimator = gameAnimator;
        this.index = index;
        this.image = imageView;
        this.score = score;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        this.gameAnimator.snowflakeAnims[this.index].started = true;
        this.gameAnimator.rootLayout.removeView(this.image);
        Message msg = new Message();
        // What 0 is MyHandler.MSG_MOVE_START_FINISHED, whose case plays the star hit and passes
        // arg1 to onScoreAdded.
        msg.what = 0;
        msg.arg1 = this.score;
        this.gameAnimator.handler.sendMessage(msg);
        // Clears the listeners so this end step does not run again if the same animator is started
        // later.
        animation.removeAllListeners();
    }
}
