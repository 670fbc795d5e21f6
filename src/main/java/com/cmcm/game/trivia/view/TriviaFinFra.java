/*
 * Shows the end-of-game results for trivia: a winner count, a horizontal two-row grid of winners
 * and, when the current account is among them, a reward dialog. showResult drives the screen. It
 * plays a success or failure Lottie animation, notifies gameController's callback, and schedules a
 * 20-second teardown that hides the views, cancels the animations and calls reset. reset fires
 * onGameEnd and clears gameController. Because the host assigns gameController and reset clears
 * it, its null checks decide whether the reward path runs and whether tracking carries live and
 * question ids. Results and shares are reported under shorts_trivia_result.
 */
package com.cmcm.game.trivia.view;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.StringUtil;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.game.trivia.controller.TriviaGameController;
import com.cmcm.game.trivia.data.TriviaGameAnswerBean;
import com.cmcm.game.trivia.data.TriviaTopWinnersBo;
import com.cmcm.game.util.VideoDownloader;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.fra.BaseFra;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TriviaFinFra extends BaseFra implements View.OnClickListener {
    private View rootView;
    private View dialogView;
    private TextView winnersTopText;
    private TextView rewardText;
    private RecyclerView usersList;
    private TriviaGameEndUsersAdapter usersAdapter;
    private TextView watchButton;
    private TextView shareButton;
    private List<TriviaGameAnswerBean> answers = new ArrayList<>();
    LottieAnimationView endAnimView;
    LottieAnimationView endAnimView2;
    /**
     * The player's money times 100, truncated; kept with personCount so a later share report
     * repeats the figures of the last reward shown, or 0 and 0 if none was.
     */
    private int coinReward;
    private int personCount;
    /**
     * 0 selects compact formatting with the unit directly in front; any other value puts the unit,
     * a space and a trimmed decimal.
     */
    private int moneyType;
    private String moneyUnit;
    /**
     * Public and assigned by the host; reset sets it back to null, after which the
     * controller-dependent steps are skipped.
     */
    public TriviaGameController gameController;
    private String picUrl;

    /**
     * Passes the values through fragment arguments so they are still there when the system
     * recreates the fragment.
     */
    public static TriviaFinFra newInstance(int moneyType, String moneyUnit, String picUrl) {
        TriviaFinFra fragment = new TriviaFinFra();
        Bundle bundle = new Bundle();
        bundle.putInt("type_money", moneyType);
        bundle.putString("money_unit", moneyUnit);
        bundle.putString("pic_url", picUrl);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fra_trivia_fin, null);
        moneyType = getArguments().getInt("type_money");
        moneyUnit = getArguments().getString("money_unit");
        picUrl = getArguments().getString("pic_url");
        winnersTopText = (TextView) rootView.findViewById(R.id.trivia_end_winners_top);
        rewardText = (TextView) rootView.findViewById(R.id.trivia_end_reward);
        dialogView = rootView.findViewById(R.id.trivia_end_dialog);
        usersList = (RecyclerView)rootView.findViewById(R.id.trivia_end_users);
        endAnimView = (LottieAnimationView)rootView.findViewById(R.id.trivia_end_anim_view);
        endAnimView2 = (LottieAnimationView)rootView.findViewById(R.id.trivia_end_anim_view_2);
        watchButton = (TextView)rootView.findViewById(R.id.trivia_fin_watch);
        shareButton = (TextView) rootView.findViewById(R.id.trivia_fin_watch_share);
        // On screens narrower than 720 pixels, both buttons get plain LinearLayout params of
        // MATCH_PARENT in both directions, which replace whatever width, height and weight the
        // layout gave them.
        if (BloodEyeApplication.screenWidth < 720) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            watchButton.setLayoutParams(params);
            shareButton.setLayoutParams(params);
        }
        rootView.findViewById(R.id.trivia_fin_close).setOnClickListener(this);
        watchButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        // Two rows laid out horizontally, so winners fill columns of two and scroll sideways.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2,
                GridLayoutManager.HORIZONTAL, false);
        usersList.setLayoutManager(layoutManager);
        usersAdapter = new TriviaGameEndUsersAdapter(getActivity(), moneyType, moneyUnit);
        usersList.setAdapter(usersAdapter);
        answers.add(new TriviaGameAnswerBean("Raneg", 120, 0));
        answers.add(new TriviaGameAnswerBean("Raneg", 20, 1));
        answers.add(new TriviaGameAnswerBean("Raneg", 4670, 2));
        answers.add(new TriviaGameAnswerBean("Raneg", 120, 3));

        // Under low memory no composition is loaded, and the animation views are left without one.
        if (!Commons.isLowMemory()) {
            // Null when the file is not available from VideoDownloader; the second animation loads
            // only inside this branch, so a missing first file skips both.
            final InputStream stream = VideoDownloader.getInstance().openVideoStream("trivia_end_json.json");
            if (stream != null) {
                LottieComposition.Factory.fromInputStream(stream, new OnCompositionLoadedListener() {
                    @Override
                    public void onCompositionLoaded(LottieComposition lottieComposition) {
                        // The stream is closed only after the composition has been read from it.
                        endAnimView.setComposition(lottieComposition);
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                endAnimView.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("animation_view:").append(animation.getAnimatedFraction());
                        // The success animation hides itself at 80 percent progress, and the
                        // failure animation below at 60 percent, instead of running to the end.
                        if (animation.getAnimatedFraction() >= 0.8d) {
                            endAnimView.setVisibility(View.GONE);
                        }
                    }
                });

                final InputStream stream2 = VideoDownloader.getInstance().openVideoStream("trivia_end2_json.json");
                if (stream2 != null) {
                    LottieComposition.Factory.fromInputStream(stream2, new OnCompositionLoadedListener() {
                        @Override
                        public void onCompositionLoaded(LottieComposition lottieComposition) {
                            endAnimView2.setComposition(lottieComposition);
                            if (stream2 != null) {
                                try {
                                    stream2.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    endAnimView2.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            StringBuilder builder = new StringBuilder();
                            builder.append("animation_view:").append(animation.getAnimatedFraction());
                            if (animation.getAnimatedFraction() >= 0.6d) {
                                endAnimView2.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }

        return rootView;
    }

    /**
     * answerUserCount only fills the winner headline; winners feeds the grid and the search for
     * the current account.
     */
    public final void showResult(boolean success, final List<TriviaTopWinnersBo> winners, int answerUserCount) {
        if (winnersTopText != null) {
            winnersTopText.setText(act.getResources().getString(R.string.trivia_winner_num, StringUtil.formatInteger(String.valueOf(answerUserCount))));
        }
        // The animation starts before the teardown is scheduled; on failure it may already call
        // reset, and a null gameController then skips the onGameStart call below.
        playAnimation(success);
        if (gameController != null) {
            gameController.callback.onGameStart();
        }
        // Teardown runs 20000 ms (20 s) after every result, success or not. It hides the dialog,
        // headline and grid, stops both animations and calls reset.
        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialogView.setVisibility(View.GONE);
                winnersTopText.setVisibility(View.GONE);
                usersList.setVisibility(View.GONE);
                if (endAnimView != null) {
                    endAnimView.setVisibility(View.GONE);
                    if (endAnimView.isAnimating()) {
                        endAnimView.cancelAnimation();
                    }
                }
                if (endAnimView2 != null) {
                    endAnimView2.setVisibility(View.GONE);
                    if (endAnimView2.isAnimating()) {
                        endAnimView2.cancelAnimation();
                    }
                }
                reset();
            }
        }, 20000L);

        // Failure tracks action 1 with coin 0 and person 0 and leaves the grid's visibility
        // unchanged.
        if (!success) {
            trackResult(1, 0, 0);
            return;
        }
        usersList.setVisibility(View.VISIBLE);
        usersAdapter.setWinners(winners);
        // Without a controller that can join, winners are listed but no reward is shown, and the
        // result is tracked as 2 with the winner count.
        if (gameController == null || !gameController.canJoinGame) {
            dialogView.setVisibility(View.GONE);
            trackResult(1, 0, winners.size());
            return;
        }
        // Winner uids carry a "2_" prefix, so the account uid is prefixed the same way and matched
        // case-insensitively; the first match wins.
        String uid = "2_" + AccountManager.getInstance().getUid();
        TriviaTopWinnersBo myself = null;
        for (int i = 0; i < winners.size(); i++) {
            if (winners.get(i).uid.equalsIgnoreCase(uid)) {
                myself = winners.get(i);
                break;
            }
        }
        // When the account is not among the winners, nothing further is shown or tracked.
        if (myself != null) {
            // For example, money "1.25" gives 125.0 and coinReward 125, while personCount takes
            // the winner count.
            float coinVlue = Float.parseFloat(myself.money) * 100;
            coinReward = (int) coinVlue;
            personCount = winners.size();
            if (moneyType == 0) {

                rewardText.setText(moneyUnit + StringUtil.formatCompact(myself.money, 0));
            } else {
                rewardText.setText(moneyUnit + " " + StringUtil.formatTrimmedDecimal(myself.money));
            }

            dialogView.setVisibility(View.VISIBLE);
            trackResult(1, coinReward, winners.size());
        }
    }

    /**
     * Success restarts endAnimView from 0 unless it is already running and sets loading visible to
     * true. Failure does the same with endAnimView2 and false. On failure, an already running or
     * missing view calls reset at once, ending the game before the 20-second teardown.
     */
    private void playAnimation(boolean success) {
        if (success) {
            if (endAnimView != null) {
                endAnimView.setVisibility(View.VISIBLE);
                if (!endAnimView.isAnimating()) {
                    endAnimView.setProgress(0);
                    endAnimView.playAnimation();
                    if (gameController != null) {
                        gameController.callback.setLoadingVisible(true);
                    }
                }
            }
        } else {
            if (endAnimView2 != null) {
                endAnimView2.setVisibility(View.VISIBLE);
                if (!endAnimView2.isAnimating()) {
                    endAnimView2.setProgress(0);
                    endAnimView2.playAnimation();
                    if (gameController != null) {
                        gameController.callback.setLoadingVisible(false);
                    }
                } else {
                    reset();
                }
            } else {
                reset();
            }
        }
    }

    /**
     * Clearing gameController after onGameEnd means a second call, such as from the delayed
     * teardown after an early reset, does nothing, so onGameEnd fires at most once per controller.
     */
    private void reset() {
        if (gameController != null) {
            gameController.callback.onGameEnd();
            gameController = null;
        }
    }

    /**
     * action 1 marks a shown result and 2 a share. result is 1 only with a controller that can
     * join, else 2. vid and questionid are empty strings without a controller.
     */
    private void trackResult(int action, int coin, int person) {
        new BaseTracerImpl("shorts_trivia_result")
                .put("vid", gameController == null ? "" : gameController.liveId)
                .put("questionid", gameController == null ? "" : gameController.getQuestionId())
                .put("result", gameController == null || !gameController.canJoinGame ? 2 : 1)
                .put("coin", coin)
                .put("person", person)
                .put("action", action)
                .prepare().report();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.trivia_fin_close:
            // Close and watch both only hide the reward dialog; the rest of the screen stays until
            // the teardown.
            case R.id.trivia_fin_watch:
                dialogView.setVisibility(View.GONE);
                break;
            case R.id.trivia_fin_watch_share:
                // Shares with -1 and tracks coinReward and personCount from the most recent
                // winning showResult.
                gameController.onShare(-1);
                trackResult(2, coinReward, personCount);
                break;
        }
    }
}
