/*
 * Shows a list of BattleDanmakuBean entries one at a time in a single banner card, on the main
 * thread. setDanmakuList loads a list and starts or queues playback, and showDanmaku slides an
 * entry in. When the slide-in ends, control passes either to RotateRunnable, which spins the card
 * to the next entry of the same type, or to ExitRunnable, which fades the card out and then shows
 * the next entry or ends the cycle. All three share the list, index, current bean and stop flag
 * kept here.
 */
package com.cmcm.battle.danmaku;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cmcm.battle.message.bean.BattleInfoBean;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.view.RoundImageView;
import com.ralviria.recordlib.service.util.ClickBlocker;

import java.util.ArrayList;
import java.util.List;

public class BattleHotManager implements View.OnClickListener {

    public View rootView;
    public View itemView;
    public RoundImageView avatarView;
    public TextView titleView;

    Context context;

    public List<BattleDanmakuBean> dataList = new ArrayList<>();
    AnimatorSet enterAnimSet, rotateAnimSet, exitAnimSet;
    /**
     * Index of the next entry to display; showDanmaku and RotateRunnable advance it as soon as an
     * entry is on screen, so it runs one ahead of currentBean.
     */
    public int currentIndex = 0;
    public BattleDanmakuBean currentBean;
    boolean isBlueTeam = true;

    public BattleInfoBean battleInfo;

    /**
     * Set by ExitRunnable after the last entry has left and the list was cleared; showCurrent
     * clears it again.
     */
    boolean cycleFinished = false;

    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Alias of mainHandler, so every step of the cycle, delayed or not, runs on the main looper.
     */
    Handler postHandler = mainHandler;

    Runnable exitRunnable, rotateRunnable;

    public BattleHotManager(View rootView, Context context) {
        this.rootView = rootView;
        this.context = context;
    }

    /**
     * Read only in the animation end handlers, so a stop takes effect at the next animation
     * boundary: the card is reset to hidden and playback restarts from currentIndex.
     */
    boolean stopRequested;

    /**
     * Hidden resting X offset, 205 dp left of the shown position; the slide-in starts here and
     * every reset returns here.
     */
    public static final int hiddenOffsetX = -DimenUtils.dpToPx(205.0F);

    /**
     * Keeps the caller's list itself, which ExitRunnable later clears, and rewinds to 0. With
     * needStop and a cycle still running, nothing starts here; the running chain sees
     * stopRequested at its next animation end and restarts on the new list.
     */
    public final void setDanmakuList(final List<BattleDanmakuBean> list, final boolean isBlue, final boolean needStop) {
        dataList = list;
        currentIndex = 0;
        isBlueTeam = isBlue;
        stopRequested = needStop;
        if (!needStop) {
            showCurrent();
        } else {
            if (cycleFinished) {
                showCurrent();
            }
        }
    }

    /**
     * dataList must hold an entry at currentIndex; get throws IndexOutOfBoundsException on an
     * empty list.
     */
    final void showCurrent() {
        stopRequested = false;
        cycleFinished = false;
        currentBean = dataList.get(currentIndex);
        showDanmaku(currentBean);
    }


    final void showDanmaku(final BattleDanmakuBean bean) {
        postHandler.post(new Runnable() {
            @Override
            public void run() {

                avatarView.loadImage(bean.userImg, R.drawable.default_icon);
                titleView.setText(bean.message);

                currentIndex++;

                // Type "9" gets a background colored by isBlueTeam; every other type gets the
                // normal one.
                if ("9".equals(bean.type)) {
                    if (isBlueTeam) {
                        rootView.setBackgroundResource(R.drawable.battle_danmaku_sp_blue_bg);
                    } else {
                        rootView.setBackgroundResource(R.drawable.battle_danmaku_sp_red_bg);
                    }
                } else {
                    rootView.setBackgroundResource(R.drawable.battle_danmaku_normal_bg);
                }

                DimenUtils.getScreenWidth();

                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(itemView, View.ALPHA, 0.2f, 1);
                ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(itemView, View.TRANSLATION_X, hiddenOffsetX, 0.0F);

                enterAnimSet = new AnimatorSet();
                enterAnimSet.setDuration(500);
                enterAnimSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // After the 500 ms slide-in, a pending stop resets and restarts. Otherwise
                        // a next entry of the same type leads to a rotation after 1.5 s, and
                        // anything else leads to an exit after 1.5 s. E.g. types [9, 9, 0]: entry
                        // 0 is followed by a rotation, while the last entry always exits because
                        // the index check fails.
                        if (stopRequested) {
                            itemView.setTranslationY(0.0F);
                            itemView.setTranslationX(hiddenOffsetX);

                            stopRequested = false;

                            showCurrent();

                        } else if (currentIndex < dataList.size() && bean.type.equals(dataList.get(currentIndex).type)) {
                            currentBean = bean;
                            rotateRunnable = new RotateRunnable(BattleHotManager.this, bean);
                            postHandler.postDelayed(rotateRunnable, 1500);
                        } else {
                            exitRunnable = new ExitRunnable(BattleHotManager.this);
                            postHandler.postDelayed(exitRunnable, 1500);
                        }
                    }
                });
                enterAnimSet.playTogether(alphaAnimator, translationAnimator);
                enterAnimSet.start();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (ClickBlocker.shouldBlock(200)) return;

        switch (v.getId()) {
            default:
                break;
        }
    }
}
