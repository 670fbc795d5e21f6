/*
 * Animates a counter going up. The difference appears as "+N", fades in, rises 40dp and fades out,
 * while the total text switches from the old value to the new one. The delegate is marked busy for
 * the run and is asked for the latest total at the end; if that total has grown in the meantime,
 * the animation chains itself for the remainder. All view work is posted through
 * MainThreadHandler.
 */
package com.torrovex.cmvideo.chat.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.utils.DimenUtils;

import java.text.DecimalFormat;

public class ShareUVAnimation {

    /**
     * setBusy(true) is called at the start, and setBusy(false) on finish or cancel; getTotal is
     * read after each run to decide whether to chain another.
     */
    public interface Delegate {

        public int getTotal();
        public void setBusy(boolean busy);

    }

    View baseView;
    TextView totalText;
    View extraView;
    TextView deltaText;
    Delegate delegate;

    public ShareUVAnimation(View baseView, TextView totalText, View extraView, TextView deltaText, Delegate delegate) {
        this.baseView = baseView;
        this.totalText = totalText;
        this.extraView = extraView;
        this.deltaText = deltaText;
        this.delegate = delegate;
    }

    /**
     * The work is posted, so it runs later rather than inside this call. The delegate must not be
     * null, because only the views are checked.
     */
    public final void animateIncrease(final int curTotal, final int newTotal) {

        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // When any view is missing, nothing runs and setBusy is never called.
                if (baseView == null || totalText == null || extraView == null || deltaText == null) return;

                delegate.setBusy(true);

                // Resets alpha and offset, since an earlier run may have left the delta raised or
                // faded.
                baseView.setAlpha(1.0f);
                extraView.setAlpha(0.0f);
                deltaText.setTranslationY(0);
                deltaText.setAlpha(0);

                // Example: going from 950 to 1200 shows "+250", the total reads "950", and it
                // later reads "1.2K".
                deltaText.setText("+" + formatCount(newTotal - curTotal));
                totalText.setText(formatCount(curTotal));

                // Fade-in takes 400ms, then the rise takes 800ms, and both form set1; the 800ms
                // fade-out plays after set1, so a full run lasts about 2000ms.
                ObjectAnimator animator1 = ObjectAnimator.ofFloat(deltaText, View.ALPHA, 0.0f, 1.0f).setDuration(400);
                ObjectAnimator animator2 = ObjectAnimator.ofFloat(deltaText, View.ALPHA, 1.0f, 0.0f).setDuration(800);
                ObjectAnimator animator3 = ObjectAnimator.ofFloat(deltaText, View.TRANSLATION_Y, 0f, -DimenUtils.dpToPx(40.0F)).setDuration(800);

                AnimatorSet set1 = new AnimatorSet();
                set1.play(animator1).before(animator3);
                set1.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {}

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The total switches to the new value once the delta has risen, before the
                        // fade-out starts.
                        totalText.setText(formatCount(newTotal));
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        delegate.setBusy(false);

                        extraView.setAlpha(0.0f);
                        deltaText.setAlpha(0.0f);
                        baseView.setAlpha(1.0f);

                        totalText.setText(formatCount(newTotal));

                        int total = delegate.getTotal();
                        if (total > newTotal) {
                            animateIncrease(newTotal, total);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                });

                AnimatorSet set2 = new AnimatorSet();
                // set2 depends on set1, so starting set2 plays set1 first, and set1's own listener
                // still fires.
                set2.play(animator2).after(set1);
                set2.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {}

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        delegate.setBusy(false);

                        extraView.setAlpha(0.0f);
                        deltaText.setAlpha(0.0f);
                        baseView.setAlpha(1.0f);

                        totalText.setText(formatCount(newTotal));

                        // Example: if the total reached 1300 while animating to 1200, this chains
                        // animateIncrease(1200, 1300), which shows "+100".
                        int total = delegate.getTotal();
                        if (total > newTotal) {
                            animateIncrease(newTotal, total);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        delegate.setBusy(false);

                        extraView.setAlpha(0.0f);
                        deltaText.setAlpha(0.0f);
                        baseView.setAlpha(1.0f);

                        totalText.setText(formatCount(newTotal));

                        int total = delegate.getTotal();
                        if (total > newTotal) {
                            animateIncrease(newTotal, total);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                });

                set2.start();
            }
        });
    }

    /**
     * Values of 10000 and up are capped at "10K+". Values from 1000 to 9999 get one decimal and a
     * K, so 1234 becomes 1.234 and then "1.2K". Smaller values, negatives included, are printed as
     * they are; DecimalFormat uses the default locale's decimal separator.
     */
    public static String formatCount(int num) {
        if (num >= 10000) {
            return "10K+";
        }

        if (num >= 1000) {
            double f = num / 1000.0;
            return new DecimalFormat("#.0").format(f) + "K";
        }

        return String.valueOf(num);
    }
}
