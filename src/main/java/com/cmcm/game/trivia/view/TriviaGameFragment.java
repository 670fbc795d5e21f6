/*
 * Drives the trivia game screen: a question card with a tappable answer list, a countdown ring, a
 * horizontally auto-scrolling grid of winners and two end-of-game Lottie animations. onCreateView
 * builds and wires all views once and caches rootView, and it reads controller.config without a
 * check, so controller must be set before the view is first created. AnswerAdapter draws each
 * answer from the shared question and answers fields, including vote bars and colours once the
 * question is published. The close button, the share button and the last frame of the second
 * animation all end the game the same way. Each runs stopAnimations, drops all sHandler posts,
 * calls onGameEnd and then clears controller, so every later callback guarded by it does nothing.
 */
package com.cmcm.game.trivia.view;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.cmcm.BloodEyeApplication;
import com.cmcm.game.trivia.controller.TriviaGameController;
import com.cmcm.game.trivia.data.TriviaGameAnswerBean;
import com.cmcm.game.trivia.data.TriviaGameQuestionBean;
import com.cmcm.game.trivia.data.TriviaTopWinnersBo;
import com.cmcm.game.util.VideoDownloader;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.view.LowMemImageView;
import com.cmcm.view.RoundProgressBar;
import com.cmcm.view.XRoundRectImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TriviaGameFragment extends BaseFra {
    private TextView questionTitle = null;
    private XRoundRectImageView questionImage;
    public TextView heartNum = null;
    private TextView hintText = null;
    private TextView moneyText;
    private ListView answerList = null;
    private RoundProgressBar countProgress = null;
    private LowMemImageView headImage = null;
    private AnswerAdapter answerAdapter = null;
    private RelativeLayout card = null;
    /**
     * AnswerAdapter reads question and answers on every getView, so both must describe the same
     * question when the list is redrawn.
     */
    private TriviaGameQuestionBean question = new TriviaGameQuestionBean();
    private List<TriviaGameAnswerBean> answers = new ArrayList<>();
    private TextView rankNum = null;
    private TextView rankMoney = null;
    private TextView rankShare = null;
    private RecyclerView usersList = null;
    private LinearLayout rankLayout = null;
    private TriviaGameEndUsersAdapter usersAdapter;
    private View rootView;
    private TextView winnersTop = null;
    /**
     * Package-visible and assigned from outside; teardown sets it to null, which is what stops the
     * animation listeners and click handlers from reaching the callback again.
     */
    TriviaGameController controller;
    LottieAnimationView endAnimation;
    LottieAnimationView endAnimation2;
    /**
     * Set to true by the composition-loaded callbacks; they stay false when the low-memory check
     * or a missing JSON stream skips loading.
     */
    boolean animationLoaded = false;
    boolean animation2Loaded = false;
    /**
     * While true, the animation update listeners skip their onGameReset calls.
     */
    boolean ended = false;
    /**
     * Shown once, with a "$" prefix, when the view is first created.
     */
    private String money = "";
    // Scrolls the winners list a little and reschedules itself
    Runnable autoScrollRunnable = new Runnable() {
        @Override
        public final void run() {
            // 3 pixels every 10 ms is about 300 pixels per second. The loop continues until
            // sHandler's callbacks are removed, as every teardown path does.
            TriviaGameFragment.this.usersList.scrollBy(3, 0);
            sHandler.postDelayed(TriviaGameFragment.this.autoScrollRunnable, 10L);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are built only on the first call; later calls return the same cached tree without
        // inflating again or adding the listeners a second time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_trivia_game, container, false);
            questionTitle = (TextView) rootView.findViewById(R.id.trivia_fra_question_title);
            questionImage = (XRoundRectImageView) rootView.findViewById(R.id.trivia_fra_question_img);
            heartNum = (TextView) rootView.findViewById(R.id.trivia_fra_heartnum);
            hintText = (TextView) rootView.findViewById(R.id.trivia_fra_hint);
            moneyText = (TextView) rootView.findViewById(R.id.trivia_fra_money);
            answerList = (ListView) rootView.findViewById(R.id.trivia_fra_question_answerlist);
            countProgress = (RoundProgressBar) rootView.findViewById(R.id.trivia_fra_countpro);
            headImage = (LowMemImageView) rootView.findViewById(R.id.trivia_fra_head);
            card = (RelativeLayout) rootView.findViewById(R.id.trivia_card);
            rankLayout = (LinearLayout) rootView.findViewById(R.id.trivia_game_end_rank_lin);
            rankNum = (TextView) rootView.findViewById(R.id.trivia_rank_num);
            rankMoney = (TextView) rootView.findViewById(R.id.trivia_rank_money);
            rankShare = (TextView) rootView.findViewById(R.id.trivia_rank_share);
            winnersTop = (TextView) rootView.findViewById(R.id.trivia_end_winners_top);
            // Close tears down in order: stop the animations and notify the callback, drop every
            // pending handler post (including the auto-scroll), then call onGameEnd and clear
            // controller so later listeners do nothing.
            rootView.findViewById(R.id.trivia_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopAnimations();
                    TriviaGameFragment.this.sHandler.removeCallbacksAndMessages(null);
                    if (controller !=null) {
                        if (controller.callback != null) {
                            controller.callback.onGameEnd();
                        }
                        controller = null;
                    }
                }
            });
            // An empty click listener makes the card consume taps, so they don't fall through to
            // views behind it.
            rootView.findViewById(R.id.trivia_card).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // onShare(2) runs first, while controller is still set, and then the same teardown as
            // the close button follows.
            rankShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controller != null){
                        controller.onShare(2);
                    }
                    stopAnimations();
                    TriviaGameFragment.this.sHandler.removeCallbacksAndMessages(null);
                    if (controller !=null) {
                        if (controller.callback != null) {
                            controller.callback.onGameEnd();
                        }
                        controller = null;
                    }
                }
            });
            answerAdapter = new AnswerAdapter();
            answerList.setAdapter(answerAdapter);
            countProgress.setCircleColor(Color.WHITE);
            // Going through String.valueOf and parseInt works for any numeric answer_len whose
            // text is a plain integer. For example, 10 gives max 10 and progress 10, so the ring
            // starts full.
            countProgress.setMax(Integer.parseInt(String.valueOf(controller.config.answer_len)));
            countProgress.setProgress(Integer.parseInt(String.valueOf(controller.config.answer_len)));

            usersList = (android.support.v7.widget.RecyclerView) rootView.findViewById(R.id.trivia_fra_end_users);
            // Span count 2 with orientation 0 (horizontal) gives two rows of winners laid out side
            // by side and scrolling sideways.
            final GridLayoutManager v = new GridLayoutManager(getActivity(), 2, 0, false);
            usersList.setLayoutManager(v);
            // Returning true consumes touches that reach the list itself, so the user cannot drag
            // it; only the auto-scroll runnable moves it.
            usersList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
            // Mode 0 selects the adapter's compact money formatting.
            usersAdapter = new TriviaGameEndUsersAdapter(getActivity(),0,null);
            usersList.setAdapter(usersAdapter);
            // Tapping a winner forwards it to showTopWinners only while both controller and its
            // callback exist.
            usersAdapter.itemClickListener = new TriviaGameEndUsersAdapter.RecyclerViewOnclickListener() {
                @Override
                public void onItemClick(TriviaTopWinnersBo data) {
                    if (controller !=null){
                        if (controller.callback != null) {
                            controller.callback.showTopWinners(data);
                        }
                    }
                }
            };
            endAnimation = (LottieAnimationView) rootView.findViewById(R.id.animation_view);
            endAnimation2 = (LottieAnimationView) rootView.findViewById(R.id.animation_view2);

            moneyText.setText("$"+money);
            // On low-memory devices neither animation is loaded; both views stay without a
            // composition and both loaded flags stay false.
            if (!Commons.isLowMemory()){
                VideoDownloader.getInstance();
                // A null stream skips setup of both animations, because the second one is nested
                // inside this check.
                final InputStream stream = VideoDownloader.openVideoStream("trivia_end_json.json");
                if (stream !=null) {
                    // Loading is asynchronous. The stream is closed inside the callback, after the
                    // composition has been built from it.
                    LottieComposition.Factory.fromInputStream(stream, new OnCompositionLoadedListener() {
                        @Override
                        public void onCompositionLoaded(LottieComposition composition) {
                            endAnimation.setComposition(composition);
                            animationLoaded = true;
                            animation2Loaded = true;
                            if (stream !=null){
                                try {
                                    stream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    // This fires on every frame from 80% onward, so onGameReset may be called many
                    // times.
                    endAnimation.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // The animated fraction runs from 0 to 1, so every frame from 80% to
                            // the end qualifies. Each one calls onGameReset while controller is
                            // set and ended is false.
                            if (animation.getAnimatedFraction() >= 0.8 && !ended){
                                if (controller != null){
                                    controller.callback.onGameReset();
                                }
                            }
                        }
                    });

                    VideoDownloader.getInstance();
                    final InputStream stream1 = VideoDownloader.openVideoStream("trivia_end2_json.json");
                    if (stream1 !=null) {
                        // The second composition is loaded the same way, and its stream is also
                        // closed inside the loaded callback.
                        LottieComposition.Factory.fromInputStream(stream1, new OnCompositionLoadedListener() {
                            @Override
                            public void onCompositionLoaded(LottieComposition composition) {
                                endAnimation2.setComposition(composition);
                                animation2Loaded = true;
                                if (stream1 !=null){
                                    try {
                                        stream1.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        endAnimation2.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // Reaching fraction 1.0 runs the full teardown once; controller is
                                // then null, so later frames skip it. Because controller is
                                // cleared before the 0.6 check below, the final frame does not
                                // also call onGameReset.
                                if (animation.getAnimatedFraction() >= 1.0f && controller != null){
                                    stopAnimations();
                                    TriviaGameFragment.this.sHandler.removeCallbacksAndMessages(null);
                                    if (controller !=null) {
                                        if (controller.callback != null) {
                                            controller.callback.onGameEnd();
                                        }
                                        controller = null;
                                    }
                                }
                                // From 60% onward onGameReset repeats each frame until controller
                                // is cleared.
                                if (animation.getAnimatedFraction() >= 0.6 && !ended){
                                    if (controller != null){
                                        controller.callback.onGameReset();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
        return rootView;
    }

    /**
     * Tells the callback to reset and then hide while controller is set, then hides both animation
     * views and cancels any that are running. It leaves controller set; each caller clears it
     * afterwards.
     */
    final void stopAnimations(){
        if (controller != null){
            controller.callback.onGameReset();
        }
        if (controller != null ){
            controller.callback.onGameHide();
        }
        if (endAnimation != null){
            endAnimation.setVisibility(View.GONE);
            if (endAnimation.isAnimating()){
                endAnimation.cancelAnimation();
            }
        }
        if (endAnimation2 != null){
            endAnimation2.setVisibility(View.GONE);
            if (endAnimation2.isAnimating()){
                endAnimation2.cancelAnimation();
            }
        }
    }

    /**
     * Stops the animations and detaches the controller, so animation listeners that fire later
     * find no controller.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAnimations();
        controller = null;
    }

    /**
     * Renders one row per entry in the fragment's answers list, using the item position as the row
     * id.
     */
    final class AnswerAdapter extends BaseAdapter {
        AnswerAdapter() {
        }

        public final int getCount() {
            return answers.size();
        }

        public final Object getItem(int position) {
            return answers.get(position);
        }

        public final long getItemId(int position) {
            return (long) position;
        }

        /**
         * Rows are recycled through the tag-stored holder, so every visual property set in one
         * branch below is also set in the others or reset first.
         */
        public final View getView(final int position, View convertView, ViewGroup parent) {
            AnswerViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_trivia_game_answer, null);
                holder = new AnswerViewHolder();
                holder.bgImage = (LowMemImageView) convertView.findViewById(R.id.trivia_answer_item_back);
                holder.titleText = (TextView) convertView.findViewById(R.id.trivia_answer_item_title);
                holder.numText = (TextView) convertView.findViewById(R.id.trivia_answer_item_num);
                holder.itemBack = (RelativeLayout) convertView.findViewById(R.id.item_back);
                holder.avatar1 = (RoundImageView) convertView.findViewById(R.id.item_user_1);
                holder.avatar2 = (RoundImageView) convertView.findViewById(R.id.item_user_2);
                holder.avatar3 = (RoundImageView) convertView.findViewById(R.id.item_user_3);
                convertView.setTag(holder);
            } else {
                holder = (AnswerViewHolder) convertView.getTag();
            }
            // All three avatars are hidden first because a recycled row may still show avatars
            // from the correct answer it displayed before.
            holder.avatar1.setVisibility(View.GONE);
            holder.avatar2.setVisibility(View.GONE);
            holder.avatar3.setVisibility(View.GONE);

            // Published question: vote counts and proportional bars are shown, the correct answer
            // is green, a wrong selection is red and the rest are grey. Unpublished question: bars
            // and counts are hidden and only the user's selection is highlighted blue.
            if (question.isPublish) {
                holder.bgImage.setVisibility(View.VISIBLE);
                holder.numText.setVisibility(View.VISIBLE);
                holder.numText.setText(answers.get(position).count + "");
                holder.itemBack.setBackgroundResource(R.drawable.trivia_bg_question_selector);
                setBarWidth(holder.bgImage,answers.get(position).count);
                // realNum is compared with the list position, so it is a 0-based index into
                // answers.
                if (position == question.realNum) {
                    holder.bgImage.setBackground(tintBackground(holder.bgImage,Color.parseColor("#1AC640")));
                    if (question.leaveUsers !=null && !question.leaveUsers.isEmpty()){
                        // At most three avatar slots exist. Indexes 0 and 1 use their own slots
                        // and any later index uses the third, so five users show all three slots.
                        for (int i=0;i<question.leaveUsers.size();i++){
                            question.leaveUsers.get(i);
                            if (i == 0){
                                holder.avatar1.setVisibility(View.VISIBLE);
                            } else if (i == 1){
                                holder.avatar2.setVisibility(View.VISIBLE);
                            } else {
                                holder.avatar3.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else if (answers.get(position).selected && position != question.realNum){
                    //选错了,标红
                    holder.bgImage.setBackground(tintBackground(holder.bgImage,Color.parseColor("#FF2266")));
                } else {
                    holder.bgImage.setBackground(tintBackground(holder.bgImage,Color.parseColor("#E8E8E8")));
                }
            } else {
                holder.bgImage.setVisibility(View.INVISIBLE);
                holder.numText.setVisibility(View.INVISIBLE);
                if (answers.get(position).selected) {
                    holder.itemBack.setBackgroundResource(R.drawable.trivia_bg_question_answer_item_blue);
                } else {
                    holder.itemBack.setBackgroundResource(R.drawable.trivia_bg_question_selector);
                }
            }
            holder.titleText.setText(answers.get(position).title);

            return convertView;
        }

        /**
         * Recolours the view's own background in place and returns it. The background must be a
         * GradientDrawable, or the cast throws ClassCastException.
         */
        private GradientDrawable tintBackground(View view, int color) {
            GradientDrawable dra = (GradientDrawable) view.getBackground();
            dra.setColor(color);
            return dra;
        }

        /**
         * Bar width is (screen width - 60dp) * count / total votes. For example, on a 1080-pixel
         * screen at density 3 the available width is 1080 - 180 = 900; with counts 30, 50 and 20,
         * the answer with 30 gets 900 * 0.3 = 270 pixels. If every count is 0, 0f/0f is NaN and
         * the int cast turns it into a width of 0.
         */
        private void setBarWidth(LowMemImageView bg,int answer){
            // With no answers, the bar keeps its current width.
            if (answers ==null || answers.size() <=0){
                return;
            }
            float total = 0.0f;
            for (int j=0;j<answers.size();j++){
                total = total + answers.get(j).count;
            }

            float ratio = (float)answer / total;
            int allWidth = DimenUtils.getScreenWidth() - DimenUtils.dpToPx(60);

            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)bg.getLayoutParams();

            p.width = (int)((float)allWidth * ratio);

            bg.setLayoutParams(p);
        }

        /**
         * Caches one answer row's subviews, stored in the row's tag, so recycled rows skip
         * findViewById.
         */
        final class AnswerViewHolder {
            LowMemImageView bgImage;
            TextView titleText;
            TextView numText;
            RelativeLayout itemBack;
            RoundImageView avatar1;
            RoundImageView avatar2;
            RoundImageView avatar3;

            private AnswerViewHolder() {
            }
        }
    }

}
