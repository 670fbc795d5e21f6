/*
 * Plays the 200 ms exit of the banner card, fading it from 0.8 to 0 while it rises 25 dp and then
 * 50 dp. When the animation ends, the card goes back to its hidden start. Then a stop request
 * restarts playback, a remaining entry is shown next, or, after the last entry, the list is
 * emptied and the cycle is marked finished.
 */
package com.cmcm.battle.danmaku;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.cmcm.shorts.utils.DimenUtils;

final class ExitRunnable implements Runnable {

    final BattleHotManager manager;

    ExitRunnable(BattleHotManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        float moveMaxPixel = DimenUtils.dpToPx(50.0F);
        ObjectAnimator alphaAniamator = ObjectAnimator.ofFloat(manager.itemView, View.ALPHA, 0.8f, 0f, 0f);
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(manager.itemView, View.TRANSLATION_Y, 0.0F, -DimenUtils.dpToPx(25.0F), -moveMaxPixel);

        manager.exitAnimSet = new AnimatorSet();
        manager.exitAnimSet.setDuration(200);
        manager.exitAnimSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (manager.stopRequested) {
                    manager.itemView.setTranslationY(0.0F);
                    manager.itemView.setTranslationX(BattleHotManager.hiddenOffsetX);

                    manager.stopRequested = false;

                    manager.showCurrent();
                } else {

                    // Y must return to 0 here because the slide-in animates only X and alpha;
                    // otherwise the next card would appear 50 dp too high.
                    manager.itemView.setTranslationY(0.0F);
                    manager.itemView.setTranslationX(BattleHotManager.hiddenOffsetX);

                    if (manager.currentIndex < manager.dataList.size()) {
                        manager.currentBean = manager.dataList.get(manager.currentIndex);
                        manager.showDanmaku(manager.currentBean);
                    } else {
                        // This clears the very list given to setDanmakuList, since dataList holds
                        // that reference; cycleFinished lets a later setDanmakuList with needStop
                        // start at once.
                        manager.dataList.clear();
                        manager.currentIndex = 0;
                        manager.cycleFinished = true;
                    }
                }
            }
        });
        manager.exitAnimSet.playTogether(alphaAniamator, translationAnimator);
        manager.exitAnimSet.start();
    }
}
