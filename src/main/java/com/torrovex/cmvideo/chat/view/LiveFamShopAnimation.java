/*
 * Chains four animations in a loop as an AnimationListener: each time an animation ends,
 * onAnimationEnd starts the one for the current phase and then advances phase, wrapping from 4
 * back to 1. Phases 1 and 2 run fadeInAnimation and then fadeOutAnimation on secondaryView. Phase
 * 3 makes secondaryView visible and runs showAnimation on primaryView, and phase 4 runs
 * hideAnimation on it. The public view and animation fields must be set before the first end
 * callback, and the single instance holds phase for every caller.
 */
package com.torrovex.cmvideo.chat.view;

import android.view.View;
import android.view.animation.Animation;

/**
 * Description : 依次循环播放四个阶段的动画
 */
public class LiveFamShopAnimation implements Animation.AnimationListener {

    private final String tag = "LiveFamShopAnimation";
    public Animation hideAnimation;// 隐藏主布局动画
    public Animation showAnimation;// 显示主布局动画

    public Animation fadeOutAnimation;// 隐藏透明动画
    public Animation fadeInAnimation;// 显示透明动画

    public View primaryView;// 主布局
    public View secondaryView;// 透明布局

    private boolean enabled = true;
    private long durationMillis = 1000 * 10;
    public FamShopCallBcak callback; // 回调

    private final int stateOne = 1;// 第一阶段
    private final int stateTwo = 2;// 第二阶段
    private final int stateThree = 3;// 第三阶段
    private final int stateFour = 4;// 第四阶段

    /**
     * Always 1 to 4 between callbacks, and it picks which animation the next end callback starts.
     */
    private int phase = stateOne;// 当前阶段


    /**************************
     * 动画回调
     **************************/
    @Override
    public void onAnimationRepeat(Animation arg0) {

    }

    @Override
    public void onAnimationStart(Animation arg0) {

    }

    @Override
    public void onAnimationEnd(Animation arg0) {

        switch (phase) {

            case stateOne:// 第一阶段，透明布局开始动画
                secondaryView.setAnimation(fadeInAnimation);
                fadeInAnimation.start();
                break;

            case stateTwo:// 第二阶段，透明布局开始下一个动画
                secondaryView.setAnimation(fadeOutAnimation);
                fadeOutAnimation.start();
                break;
            case stateThree:// 第三阶段，显示透明布局，主布局开始显示动画
                secondaryView.setVisibility(View.VISIBLE);
                primaryView.setAnimation(showAnimation);
                showAnimation.start();
                break;
            case stateFour:// 第四阶段，隐藏主布局
                primaryView.setAnimation(hideAnimation);
                hideAnimation.start();
                break;
            default:
                break;
        }
        phase++;
        // Example: after phase 4 starts hideAnimation, phase becomes 5 and wraps to 1, so the next
        // end restarts the fade-in.
        if (phase > stateFour) {
            phase = stateOne;
        }

    }

    /**************************
     * 单例
     **************************/
    public static LiveFamShopAnimation getInstance() {
        return LiveFamShopAnimation.SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first loads this class, and JVM class
     * initialization runs that only once.
     */
    private static final class SingletonHolder {
        private static final LiveFamShopAnimation INSTANCE = new LiveFamShopAnimation();
    }

    private LiveFamShopAnimation() {
    }


    public interface FamShopCallBcak {
    }


}
