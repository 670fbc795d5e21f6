/*
 * Spins the banner's title and avatar one full turn around the X axis over one second while the
 * card stays in place. It then shows the bean it was built with, advances the shared index and
 * schedules the next step. While the following entry has the same type, another RotateRunnable
 * follows 1.5 s later; otherwise ExitRunnable takes over. A pending stop instead resets the card
 * to hidden and restarts through showCurrent.
 */
package com.cmcm.battle.danmaku;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;

import com.cmcm.shorts.R;

final class RotateRunnable implements Runnable {
    final BattleHotManager manager;
    final BattleDanmakuBean bean;

    RotateRunnable(BattleHotManager manager, BattleDanmakuBean bean) {
        this.manager = manager;
        this.bean = bean;
    }

    @Override
    public final void run() {

        // A turn from 0 to 360 degrees ends at the starting angle, so the views are upright again
        // when their content is swapped at the end.
        ObjectAnimator textAnimator = ObjectAnimator.ofFloat(manager.titleView, "rotationX", 0.0F, 360.0F);
        ObjectAnimator imageAnimator = ObjectAnimator.ofFloat(manager.avatarView, "rotationX", 0.0F, 360.0F);

        manager.rotateAnimSet = new AnimatorSet();
        manager.rotateAnimSet.setDuration(1000L);
        manager.rotateAnimSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (manager.stopRequested) {
                    manager.itemView.setTranslationY(0.0F);
                    manager.itemView.setTranslationX(BattleHotManager.hiddenOffsetX);

                    manager.stopRequested = false;

                    manager.showCurrent();

                } else {
                    manager.avatarView.loadImage(bean.userImg, R.drawable.default_icon);
                    manager.titleView.setText(bean.message);

                    manager.currentIndex++;

                    // E.g. with types [9, 9, 9, 0], an index of 2 after the increment, and a
                    // type-9 bean, another rotation is chained; at index 3 the type mismatch, and
                    // at index 4 the size check, both lead to the exit.
                    if (manager.currentIndex < manager.dataList.size() && bean.type.equals(manager.dataList.get(manager.currentIndex).type)) {
                        manager.currentBean = manager.dataList.get(manager.currentIndex);
                        manager.rotateRunnable = new RotateRunnable(manager, manager.currentBean);
                        manager.postHandler.postDelayed(manager.rotateRunnable, 1500);
                    } else {
                        manager.exitRunnable = new ExitRunnable(manager);
                        manager.postHandler.postDelayed(manager.exitRunnable, 1500);
                    }
                }
            }
        });
        manager.rotateAnimSet.playTogether(textAnimator, imageAnimator);
        manager.rotateAnimSet.start();
    }
}
