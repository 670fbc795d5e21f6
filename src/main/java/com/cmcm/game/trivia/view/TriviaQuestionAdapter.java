/*
 * Binds a list of trivia answers to rows that each hold the answer text, a ProgressBar and a
 * count. setAnswers turns raw counts into whole percentages and refreshes the list. While
 * fragment.question is open, unselected rows take answerClickListener and show an empty gray bar.
 * Once it is finished, every row loses its listener, is coloured by whether it is the player's
 * pick or a flagged answer, animates up to its percentage and shows its count.
 */
package com.cmcm.game.trivia.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.game.trivia.controller.TriviaGameController;
import com.cmcm.game.trivia.data.TriviaGameAnswerBean;
import com.cmcm.shorts.R;
import com.cmcm.util.UserUtils;

import java.util.ArrayList;
import java.util.List;

public class TriviaQuestionAdapter extends RecyclerView.Adapter {
    private Context context;
    private TriviaAnswerFra fragment;
    public View.OnClickListener answerClickListener;
    public List<TriviaGameAnswerBean> answers = new ArrayList<>();
    /**
     * Read on every bind for canJoinGame, so it must be non-null before the first bind.
     */
    TriviaGameController controller;
    /**
     * Whole percentages parallel to answers, rebuilt by each setAnswers call.
     */
    int[] progressValues;

    public final void setAnswers(List<TriviaGameAnswerBean> answers) {
        this.answers = answers;
        float sum = 0;
        for (TriviaGameAnswerBean triviaGameAnswerBean : this.answers) {
            sum += triviaGameAnswerBean.count;
        }
        progressValues = new int[this.answers.size()];
        for (int i = 0; i < this.answers.size(); i++) {
            // Values are truncated: counts 1, 1, 1 give 33 each, which sums to 99. If every count
            // is 0, the sum is 0, the percent is NaN, and the int cast gives 0.
            float percent = (this.answers.get(i).count / sum) * 100f;
            progressValues[i] = (int) percent;
        }
        notifyDataSetChanged();
    }

    public TriviaQuestionAdapter(Context context, TriviaAnswerFra fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).
                inflate(R.layout.item_trivia_answer, parent, false);
        return new QuestionHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        QuestionHolder h = (QuestionHolder) holder;
        // A recycled holder may still be animating a different row, so that animation is cancelled
        // before this row is drawn.
        if (h.animator != null) {
            h.animator.cancel();
            h.animator = null;
        }
        h.contentView.setText(answers.get(position).content);
        // The position tag lets the shared answerClickListener tell which row was tapped.
        h.progressBar.setTag(position);
        // Text is gray when the player can't join. Otherwise it is white only for the selected
        // answer of a still-open question, and dark for all other rows.
        h.contentView.setTextColor(!controller.canJoinGame ? 0xff999999 :
                (!fragment.question.finished && answers.get(position).selected) ? Color.WHITE : 0xff333333);

        if (fragment.question.finished) {    //题目已经结束
            h.progressBar.setOnClickListener(null);
            // Compares against the answer index kept by the fragment's game controller. In this
            // branch the answer's selected flag marks the flagged answer instead of the player's
            // pick.
            boolean mySelect = position == fragment.gameController.answerIndex;
            boolean right = answers.get(position).selected;

            //设置ProgressBar颜色
            if (!controller.canJoinGame) {
                // A spectator sees only cyan for the recorded pick and gray for everything else; a
                // player also sees the flagged answer in red.
                h.progressBar.setProgressDrawable(getDrawable(mySelect ? R.drawable.trivia_answer_cyan_progress_bg :
                        R.drawable.trivia_answer_gray_progress_bg));
            } else {
                h.progressBar.setProgressDrawable(getDrawable(mySelect ? R.drawable.trivia_answer_cyan_progress_bg :
                        right ? R.drawable.trivia_answer_red_progress_bg : R.drawable.trivia_answer_gray_progress_bg));
            }
            //播放加载动画
            final ProgressBar progressBar = h.progressBar;
            // The bar fills from 0 to the row's percentage over one second. The animator is kept
            // on the holder so a rebind can cancel it.
            ValueAnimator animator = ValueAnimator.ofInt(0, progressValues[position]);
            animator.setDuration(1000L);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progressBar.setProgress((Integer) animation.getAnimatedValue());
                }
            });
            h.animator = animator;
            animator.start();
            //已选人数
            h.countView.setVisibility(View.VISIBLE);
            h.countView.setText(UserUtils.formatDouble((double) answers.get(position).count));
        } else {
            // A selected answer on an open question keeps its current drawable and progress, and
            // only its listener is removed.
            if (answers.get(position).selected) {    //已经选中，不能再点击
                h.progressBar.setOnClickListener(null);
            } else {
                h.progressBar.setOnClickListener(answerClickListener);
                h.progressBar.setProgressDrawable(getDrawable(R.drawable.trivia_answer_gray_progress_bg));
                h.progressBar.setProgress(0);
                h.countView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return answers.size();
    }

    /**
     * Loads from the application's resources, so it can be used without this adapter's context.
     */
    public static Drawable getDrawable(int drawableId) {
        Drawable drawable = BloodEyeApplication.getInstance().getResources().getDrawable(drawableId);
        return drawable;
    }

    public static class QuestionHolder extends RecyclerView.ViewHolder {
        TextView contentView;
        ProgressBar progressBar;
        TextView countView;
        ValueAnimator animator;

        public QuestionHolder(View itemView) {
            super(itemView);
            contentView = (TextView) itemView.findViewById(R.id.trivia_answer_question_content);
            progressBar = (ProgressBar) itemView.findViewById(R.id.trivia_answer_question_progress);
            countView = (TextView) itemView.findViewById(R.id.trivia_answer_question_count);
        }
    }
}
