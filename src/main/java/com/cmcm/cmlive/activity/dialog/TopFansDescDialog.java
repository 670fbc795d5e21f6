/*
 * Shows a centered card about top fans that flips around its Y axis from a first page to a "learn
 * more" page and back. createAndShow builds the dialog, allows outside-touch cancel and shows it.
 * onCreate inflates the layout, sets the window animation and wires the close and learn-more
 * buttons. The "learn more" page sits in a ViewStub that is inflated on first use, and two lazily
 * built rotation animations are kept for reuse. Each rotation lasts 500 ms and, at its start, runs
 * two 250 ms alpha fades in sequence, so the pages swap halfway through the turn.
 */
package com.cmcm.cmlive.activity.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.util.YRotationAnimator;

public class TopFansDescDialog extends Dialog implements DialogInterface.OnDismissListener,
        DialogInterface.OnShowListener, View.OnClickListener {
    private View rootView;
    private ViewStub moreStub;

    /**
     * The two pages; moreView stays null until the stub is inflated.
     */
    View firstView, moreView;
    private YRotationAnimator learnMoreAnimator, backAnimator;

    private Context context;

    /**
     * Public so callers can set the description after createAndShow; it is null before onCreate.
     */
    public TextView descText;

    private TopFansDescDialog(Context context) {
        super(context, R.style.christmasResultDialog);
        this.setOnDismissListener(this);
        this.setOnShowListener(this);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_top_fans_desc);
        this.rootView = this.findViewById(R.id.dialog_top_fans_root);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setWindowAnimations(R.style.anchor_dialog_anim);
        dialogWindow.setAttributes(lp);
        rootView.findViewById(R.id.top_fans_close).setOnClickListener(this);
        rootView.findViewById(R.id.top_fans_learnmore).setOnClickListener(this);

        firstView = rootView.findViewById(R.id.first_root);
        firstView.setVisibility(View.VISIBLE);
        moreStub = (ViewStub) rootView.findViewById(R.id.top_fans_more);
        descText = (TextView) rootView.findViewById(R.id.tv_top_fans_desc);
    }

    public static TopFansDescDialog createAndShow(Context context) {
        TopFansDescDialog dialog = new TopFansDescDialog(context);
        // A touch outside the card cancels this dialog.
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_fans_close:
                this.dismiss();
                break;
            case R.id.top_fans_learnmore:
                // moreStub keeps its reference after inflation, but inflate runs only while
                // moreView is null, because a ViewStub can be inflated just once.
                if (moreStub != null) {
                    if (moreView == null) {
                        moreView = moreStub.inflate();
                        moreView.findViewById(R.id.iv_topfans_back).setOnClickListener(this);
                    }
                    // The second page is kept gone until the first page has faded out, so the two
                    // never show at once.
                    moreView.setVisibility(View.GONE);
                    // Built once and reused; its start listener creates fresh fade animators on
                    // every flip.
                    if (learnMoreAnimator == null) {
                        learnMoreAnimator = new YRotationAnimator();
                        learnMoreAnimator.setDuration(500);
                        learnMoreAnimator.setInterpolator(new LinearInterpolator());
                        learnMoreAnimator.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Fades the first page from 1 to 0 over 250 ms, the first half of
                                // the 500 ms turn.
                                ObjectAnimator hideFirst = ObjectAnimator.ofFloat(firstView, View.ALPHA, 1, 0);
                                hideFirst.setDuration(250);
                                hideFirst.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        float alpha = (float) animation.getAnimatedValue();
                                        // The final frame of the fade lands on exactly 0. Only
                                        // then are the pages swapped, just before the second page
                                        // fades in from 0 to 1.
                                        if (alpha == 0 && firstView != null && moreView != null) {
                                            firstView.setVisibility(View.GONE);
                                            moreView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                                ObjectAnimator showNext = ObjectAnimator.ofFloat(moreView, View.ALPHA, 0, 1);
                                showNext.setDuration(250);

                                AnimatorSet animatorSet = new AnimatorSet();
                                animatorSet.playSequentially(hideFirst, showNext);
                                animatorSet.start();
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }
                    // Rotates the whole root view, so both pages turn together while the fades
                    // swap them.
                    rootView.startAnimation(learnMoreAnimator);
                }
                break;
            case R.id.iv_topfans_back:
                // Built on the first back tap and reused. Like the forward turn, it lasts 500 ms
                // and starts two 250 ms fades at its beginning.
                if (backAnimator == null) {
                    backAnimator = new YRotationAnimator();
                    backAnimator.setDuration(500);
                    backAnimator.setInterpolator(new LinearInterpolator());
                    backAnimator.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The forward flip left the first page at alpha 0, so here it fades
                            // back in from 0 to 1.
                            ObjectAnimator moreAnimator = ObjectAnimator.ofFloat(firstView, View.ALPHA, 0, 1);
                            moreAnimator.setDuration(250);
                            moreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float alpha = (float) animation.getAnimatedValue();
                                    if (alpha == 1 && firstView != null && moreView != null) {
                                        firstView.setVisibility(View.VISIBLE);
                                        moreView.setVisibility(View.GONE);
                                    }
                                }
                            });
                            // The second page fades out first; the set plays this animator before
                            // the first page fades in.
                            ObjectAnimator firstAnimator = ObjectAnimator.ofFloat(moreView, View.ALPHA, 1, 0);
                            firstAnimator.setDuration(250);
                            firstAnimator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Swaps the pages once the second page has fully faded out, so
                                    // the first page is visible while its own fade-in runs. The
                                    // update listener above repeats the same swap at alpha 1.
                                    if (firstView != null && moreView != null) {
                                        firstView.setVisibility(View.VISIBLE);
                                        moreView.setVisibility(View.GONE);
                                    }
                                }
                            });

                            AnimatorSet animatorSet = new AnimatorSet();
                            animatorSet.playSequentially(firstAnimator, moreAnimator);
                            animatorSet.start();
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
                rootView.startAnimation(backAnimator);
                break;
        }
    }

}
