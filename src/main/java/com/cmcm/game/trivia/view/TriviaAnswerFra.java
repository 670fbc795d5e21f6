/*
 * Shows one trivia question with its answer list and a per-second countdown. The countdown is a
 * chain of 800 ms shrink-and-fade animations on the count text. Each one decrements secondsLeft
 * and starts the next after a 200 ms delay, until time is up or a resurgence request stops it.
 * Click listeners and the question adapter read and write the public fields: answers, secondsLeft,
 * the state views and gameController. onDestroy detaches and cancels the running link of the
 * chain.
 */
package com.cmcm.game.trivia.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.cmcm.cmlive.activity.fragment.BaseFragment;
import com.cmcm.game.trivia.controller.TriviaGameController;
import com.cmcm.game.trivia.controller.TriviaSoundPlay;
import com.cmcm.game.trivia.data.TriviaGameAnswerBean;
import com.cmcm.game.trivia.data.TriviaGameQuestionBean;
import com.cmcm.game.util.VideoDownloader;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TriviaAnswerFra extends BaseFragment {
    /**
     * Question and answer data are public so the adapter and click listeners can read them; the
     * click handler marks the chosen TriviaGameAnswerBean as selected in answers.
     */
    public TriviaGameQuestionBean question = new TriviaGameQuestionBean();
    public List<TriviaGameAnswerBean> answers = new ArrayList<>();

    private View rootView;
    public ImageView stateImage;
    public TextView stateText;
    public TextView questionTitle;
    public TextView countText;
    public TriviaCountDownView countDownView;
    public View timeUpView;

    public View resurgenceView;
    public LottieAnimationView resurgenceAnim;

    public TriviaGameController gameController;
    /**
     * Seconds remaining on the current question; each count tick decrements it, and the answer
     * click handlers read it to refuse or delay actions once it is zero.
     */
    public long secondsLeft;
    /**
     * When set, the next tick end stops the countdown and hides its views instead of decrementing;
     * the flag is cleared at that point.
     */
    public boolean resurgencePending = false;
    /**
     * True from the reveal of the right answer until the next question is asked.
     */
    public boolean resultShown = false;
    /**
     * Holds the most recently created tick so onDestroy can stop the chain; each new tick
     * overwrites it.
     */
    private AnimatorSet countAnimation;


    private RecyclerView questionRecycler;
    public TriviaQuestionAdapter questionAdapter;
    public static final int cyanColor = Color.parseColor("#25C1FF");
    public static final int lightCyanColor = Color.parseColor("#D9F4FF");
    public static final int redColor = Color.parseColor("#FF2266");
    public static final int pinkColor = Color.parseColor("#FFD7E3");


    /**
     * The fragment is created with an empty argument bundle; its state comes from the public
     * fields set later.
     */
    public static TriviaAnswerFra newInstance() {
        TriviaAnswerFra fragment = new TriviaAnswerFra();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fra_trivia_answer, null);
        timeUpView = rootView.findViewById(R.id.trivia_answer_question_time_up);
        stateImage = (ImageView) rootView.findViewById(R.id.trivia_answer_top_state_iv);
        stateText = (TextView) rootView.findViewById(R.id.trivia_answer_top_state_tv);
        countText = (TextView) rootView.findViewById(R.id.trivia_answer_top_count_tv);
        countDownView = (TriviaCountDownView) rootView.findViewById(R.id.trivia_answer_top_count_down);
        questionTitle = (TextView) rootView.findViewById(R.id.trivia_answer_question_title);
        questionRecycler = (RecyclerView) rootView.findViewById(R.id.trivia_answer_question_recycler);
        resurgenceView = rootView.findViewById(R.id.trivia_answer_question_resurgence);
        resurgenceAnim = (LottieAnimationView) rootView.findViewById(R.id.trivia_answer_question_resurgence_anim);
        questionAdapter = new TriviaQuestionAdapter(getContext(), this);
        // The adapter gets the controller reference as it is at this moment, so gameController
        // must be assigned before the view is created.
        questionAdapter.controller = gameController;
        questionRecycler.setAdapter(questionAdapter);
        questionRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // On low memory the resurgence composition is never loaded, and resurgenceAnim stays
        // without one.
        if (!Commons.isLowMemory()) {
            VideoDownloader.getInstance();
            final InputStream stream = VideoDownloader.openVideoStream("trivia_resurgence_json.json");
            if (stream != null) {
                // The stream is closed only in the load callback, after the composition has been
                // built from it.
                LottieComposition.Factory.fromInputStream(stream, new OnCompositionLoadedListener() {
                    @Override
                    public void onCompositionLoaded(LottieComposition composition) {
                        resurgenceAnim.setComposition(composition);
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
        return rootView;
    }

    /**
     * Builds one countdown tick: the count text scales from 1 to 0 and fades out over 800 ms. The
     * caller must start the returned set. Each tick's end builds and starts the next with a 200 ms
     * delay, so one second shown takes about 1 s.
     */
    public final AnimatorSet createCountAnimation(final TextView countText) {
        // The ticking sound runs during the last 7 seconds.
        if (secondsLeft <= 7) {
            gameController.playSound(TriviaSoundPlay.Type.TIME, true);
        }
        ObjectAnimator animation = ObjectAnimator.ofFloat(countText, "scaleX", 1f, 0f);
        ObjectAnimator animation1 = ObjectAnimator.ofFloat(countText, "scaleY", 1f, 0f);
        ObjectAnimator animation2 = ObjectAnimator.ofFloat(countText, "alpha", 1f, 0f);
        final AnimatorSet animatorSet = new AnimatorSet();
        countAnimation = animatorSet;
        animatorSet.playTogether(animation, animation1, animation2);
        animatorSet.setDuration(800);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // The text shows the value at the start of each tick, before the end handler
                // decrements it.
                countText.setText(secondsLeft + "");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (resurgencePending) {
                    resurgencePending = false;
                    countDownView.setVisibility(View.INVISIBLE);
                    TriviaAnswerFra.this.countText.setVisibility(View.INVISIBLE);
                    hideView(timeUpView);
                } else {
                    // For example, secondsLeft 4 becomes 3 here, which switches the text, icon and
                    // ring to red below.
                    secondsLeft--;
                    if (secondsLeft <= 3) {
                        countText.setTextColor(redColor);
                        stateImage.setImageResource(R.drawable.trivia_answer_red_state_bg);
                        countDownView.setPaintColor(redColor);
                        // onGameReady is called on every tick that ends with 3 or fewer seconds
                        // left (at 3, 2, 1 and 0), as long as joining is allowed and a callback is
                        // set.
                        if (gameController.canJoinGame) {
                            if (gameController.callback != null) {
                                gameController.callback.onGameReady();
                            }
                        }
                    }
                    if (secondsLeft > 0) {
                        countText.setText(secondsLeft + "");
                        // The previous tick left the text at zero scale and alpha, so it has to be
                        // reset before the next tick runs.
                        countText.setScaleX(1f);
                        countText.setScaleY(1f);
                        countText.setAlpha(1f);
                        AnimatorSet animatorSet1 = createCountAnimation(countText);
                        animatorSet1.setStartDelay(200);
                        animatorSet1.start();
                    } else {
                        stateImage.setImageResource(R.drawable.trivia_watch_dialog_head_timeout);
                        stateText.setText(R.string.trivia_dialog_timeup);
                        stateText.setVisibility(View.VISIBLE);
                        stateText.setTextColor(0xFFF4BB00);
                        TriviaAnswerFra.this.countText.setVisibility(View.GONE);
                        countDownView.setVisibility(View.GONE);

                        timeUpView.setVisibility(View.VISIBLE);

                        // Shakes the time-up view about its centre between 0 and 15 degrees. With
                        // 100 ms per run, 3 repeats and reverse mode, it swings four times, about
                        // 400 ms in all.
                        RotateAnimation rotateAnimation = new RotateAnimation(0f, 15f, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        rotateAnimation.setInterpolator(new LinearInterpolator());
                        rotateAnimation.setDuration(100);
                        rotateAnimation.setFillAfter(true);
                        rotateAnimation.setRepeatCount(3);
                        rotateAnimation.setRepeatMode(Animation.REVERSE);
                        timeUpView.startAnimation(rotateAnimation);

                        // Stops the looping tick sound before playing the one-shot time-up sound.
                        gameController.playSound(TriviaSoundPlay.Type.TIME, false);
                        gameController.playSound(TriviaSoundPlay.Type.TIME_UP, true);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return animatorSet;
    }

    //隐藏控件的时候，一定要清除掉动画
    public static void hideView(View countText) {
        // The shake rotation uses fillAfter, so its final transform stays on the view until the
        // animation is cleared.
        countText.clearAnimation();
        countText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are removed before cancel because cancelling an Animator also fires
        // onAnimationEnd, which would otherwise start another tick after the fragment is
        // destroyed.
        if (countAnimation != null) {
            countAnimation.removeAllListeners();
            countAnimation.cancel();
            countAnimation = null;
        }
        if (resurgenceAnim != null) {
            resurgenceAnim.setVisibility(View.GONE);
            if (resurgenceAnim.isAnimating()) {
                resurgenceAnim.cancelAnimation();
            }
        }
    }
}
