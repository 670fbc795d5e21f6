/*
 * Horizontal vote bar that shows the current count within a band of stepProgress votes, with low,
 * mid and high labels. Initial values come from styled attributes. updateProgress moves the bar
 * and, once the count passes highProgress, recomputes the band and its labels. Each increase shows
 * a floating "+n" text in animContainer, animated by VoteCountAnimation. Finished texts are kept
 * through weak references in animViews and reused by getAnimView.
 */
package com.cmcm.game.voice.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.game.voice.util.VoteCountAnimation;
import com.cmcm.shorts.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VoteProgressView extends LinearLayout {

    private ProgressBar progressBar;

    private TextView lowProgressText;

    private TextView midProgressText;

    private TextView highProgressText;

    private FrameLayout animContainer;

    /**
     * 低进度值
     */
    private int lowProgress;

    /**
     * 中进度值
     */
    private int midProgress;

    /**
     * 高进度值
     */
    private int highProgress;

    /**
     * 进度条的起始值
     */
    private int progressStart;

    /**
     * 每段进度的跨度
     */
    private int stepProgress;

    /**
     * 当前进度值
     */
    private int curProgress;

    /**
     * Finished animation texts that can be reused; the references are weak so unused texts can be
     * collected.
     */
    private ArrayList<WeakReference<TextView>> animViews = new ArrayList<>();

    private LayoutInflater inflater;

    public VoteProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoteProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VoteProgressView);

            // Attributes are read by index in the styleable's order: 0 is high, 1 low, 2 mid, 3
            // current and 4 step.
            lowProgress = a.getInteger(1, 0);
            midProgress = a.getInteger(2, 0);
            highProgress = a.getInteger(0, 0);
            curProgress = a.getInteger(3, 0);
            stepProgress = a.getInteger(4, 0);

            // The initial band ends at highProgress, so it starts one step below it: high 300 with
            // step 100 starts at 200.
            progressStart = highProgress - stepProgress;

            a.recycle();
        }

        this.setOrientation(LinearLayout.HORIZONTAL);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.vote_progress_bar, null);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        lowProgressText = (TextView) v.findViewById(R.id.low_progress);
        midProgressText = (TextView) v.findViewById(R.id.mid_progress);
        highProgressText = (TextView) v.findViewById(R.id.high_progress);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;

        lowProgressText.setText(String.valueOf(lowProgress));
        midProgressText.setText(String.valueOf(midProgress));
        highProgressText.setText(String.valueOf(highProgress));
        progressBar.setProgress(curProgress);
        // The bar's max is one step, so the bar shows progress measured from progressStart within
        // a single band.
        progressBar.setMax(stepProgress);

        animContainer = (FrameLayout) v.findViewById(R.id.anim_container);
        addView(v, params);
        // Called with the same value as curProgress, so the increment is zero and no animation
        // runs; the call only positions the bar.
        updateProgress(curProgress);
    }

    /**
     * 更新当前进度
     *
     * @param currentProgress 进度
     */
    public final void updateProgress(int currentProgress) {
        int lastProgress = curProgress;
        // Only a rise past highProgress changes the band. Any other value keeps the band and moves
        // the bar relative to progressStart.
        if (currentProgress > highProgress) {
            curProgress = currentProgress;
            // The band uses currentProgress − 1 so an exact multiple stays in the band it
            // completes. With step 100, 250 gives start 200, low 210, mid 250, high 300 and a bar
            // at 50. 300 gives the same band with a full bar, and 301 moves to the 300–400 band.
            progressStart = ((currentProgress - 1) / stepProgress) * stepProgress;
            lowProgress = ((currentProgress - 1) / stepProgress) * stepProgress + stepProgress / 10;
            midProgress = ((currentProgress - 1) / stepProgress) * stepProgress + stepProgress / 2;
            highProgress = ((currentProgress - 1) / stepProgress) * stepProgress + stepProgress;

            progressBar.setProgress(curProgress - progressStart);
            lowProgressText.setText(String.valueOf(lowProgress));
            midProgressText.setText(String.valueOf(midProgress));
            highProgressText.setText(String.valueOf(highProgress));
        } else {
            curProgress = currentProgress;
            progressBar.setProgress(curProgress - progressStart);
        }

        // The difference from the previous value is animated; showIncrementAnim ignores changes
        // that are zero or negative.
        showIncrementAnim(inflater, curProgress - lastProgress);
    }

    public int getLowProgress() {
        return lowProgress;
    }

    public void setLowProgress(int lowProgress) {
        this.lowProgress = lowProgress;
        lowProgressText.setText(String.valueOf(lowProgress));
    }

    public int getMidProgress() {
        return midProgress;
    }

    public void setMidProgress(int midProgress) {
        this.midProgress = midProgress;
        midProgressText.setText(String.valueOf(midProgress));
    }

    public int getHighProgress() {
        return highProgress;
    }

    public void setHighProgress(int highProgress) {
        this.highProgress = highProgress;
        highProgressText.setText(String.valueOf(highProgress));
        progressBar.setMax(highProgress);
    }

    public int getCurProgress() {
        return curProgress;
    }

    public void setCurProgress(int currentProgress) {
        // curProgress is set before updateProgress runs, so the increment seen there is zero and
        // no "+n" animation plays.
        curProgress = currentProgress;
        updateProgress(currentProgress);
    }

    public int getProgressStart() {
        return progressStart;
    }

    /**
     * Only stored; it takes effect on the next updateProgress.
     */
    public void setProgressStart(int progressStart) {
        this.progressStart = progressStart;
    }

    public int getStepProgress() {
        return stepProgress;
    }

    /**
     * Only stored; it takes effect on the next updateProgress or increment animation.
     */
    public void setStepProgress(int stepProgress) {
        this.stepProgress = stepProgress;
    }

    /**
     * Returns the first recycled view that is still alive and removes its entry. Entries whose
     * view was collected stay in the list. A null result means the caller must inflate a new view.
     */
    private TextView getAnimView() {
        TextView view = null;
        for (int i = 0; i < animViews.size(); i++) {
            WeakReference<TextView> weakRef = animViews.get(i);
            if (weakRef != null) {
                view = weakRef.get();
                if (view != null) {
                    animViews.remove(weakRef);
                    break;
                }
            }
        }
        return view;
    }

    private void showIncrementAnim(LayoutInflater inflater, int increment) {
        if (increment <= 0) {
            return;
        }

        final TextView view = getAnimView();
        final TextView reuseView;
        if (view == null) {
            reuseView = (TextView) inflater.inflate(R.layout.vote_anim_text, null);
        } else {
            reuseView = view;
        }
        reuseView.setText("+ " + String.valueOf(increment));
        // Kept invisible until the animator starts; onAnimationStart then makes it opaque.
        reuseView.setAlpha(0);

        // Height matches the container, and the same container height is passed to the animator.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, animContainer.getHeight());
        layoutParams.gravity = Gravity.START;
        animContainer.addView(reuseView, layoutParams);

        // Despite the name, this is a pixel offset: the bar width times the filled fraction of one
        // step, e.g. 600 px × 50 / 100 = 300.
        float percentage = 1f * progressBar.getWidth() * progressBar.getProgress() / stepProgress;
        ValueAnimator animator = VoteCountAnimation.createVoteAnimator(reuseView, percentage, animContainer.getHeight());

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationStart(Animator animation) {
                reuseView.setAlpha(1);
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                // When the animation ends, the view leaves the container and is offered for reuse
                // through a weak reference.
                animContainer.removeView(reuseView);
                animViews.add(new WeakReference<TextView>(reuseView));
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
            }

            @Override
            public final void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }
}
