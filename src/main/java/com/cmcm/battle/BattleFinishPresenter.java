/*
 * Runs the end-of-battle overlay inside rootView for a BattleDetailActivity. When info marks a
 * reward as receivable, showWinIfNeeded inflates the win layout, wires its buttons here and starts
 * the animations. Tapping the win area requests the reward, and the reply replaces the win dialog
 * with a reward or no-reward result panel. Close and OK buttons only hide rootView. reportTrack
 * logs each step.
 */
package com.cmcm.battle;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.battle.message.BattleRewardMsg;
import com.cmcm.battle.message.bean.BattleInfoBean;
import com.cmcm.battle.message.bean.BattleRewardBean;
import com.cmcm.letter.util.DateUtil;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.UserUtils;

import java.util.Date;

public class BattleFinishPresenter implements View.OnClickListener {
    /**
     * Battle being shown. It is read for the receivable flag, the request id and tracking, and it
     * is checked for null only in reportTrack.
     */
    BattleInfoBean info;

    BattleDetailActivity activity;
    View rootView;

    View winCloseView;
    TextView titleView;
    TextView subtitleView;
    ImageView iconView;
    TextView detailView;
    View dialogView;
    View rewardResultView;
    View successRewardTopView;
    TextView failRewardTitleView;
    TextView rewardContentView;
    TextView rewardCountView;

    private View animGroupView;
    private View animStarView;
    View animCircleView;
    AnimationDrawable winAnimDrawable;

    public BattleFinishPresenter(View rootView, BattleDetailActivity activity) {
        this.rootView = rootView;
        this.activity = activity;
    }

    public final void show() {
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Fills battle_dialog_finish_fail_content with a date, the score and the name, then colors the
     * name 0xffffd500. remainMs is multiplied by 1000 before it becomes a Date, so a value of 90
     * gives 90000 ms.
     */
    final SpannableString buildFailMessage(long remainMs, String me, String scoreStr) {
        String winner = activity.getString(R.string.battle_dialog_finish_fail_content,
                DateUtil.monthDayFormat.format(new Date(remainMs * 1000)), scoreStr, me);
        SpannableString beforeMyName = new SpannableString(winner);
        // If the name text appears more than once in the sentence, only its last occurrence is
        // colored.
        int myNameIndex = winner.lastIndexOf(me);
        beforeMyName.setSpan(new ForegroundColorSpan(0xffffd500),
                myNameIndex, myNameIndex + me.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return beforeMyName;
    }

    /**
     * Returns true, with nothing shown, when no reward is receivable. Otherwise it inflates,
     * binds, animates, shows rootView and returns false. The ViewStub is replaced on inflate, so a
     * second call on the same rootView finds no stub.
     */
    final boolean showWinIfNeeded() {
        if (!info.rewardReceivable) {
            return true;
        }

        ((ViewStub) rootView.findViewById(R.id.battle_finish_win)).inflate();
        winCloseView = rootView.findViewById(R.id.battle_finish_win_close);
        winCloseView.setOnClickListener(this);

        dialogView = rootView.findViewById(R.id.battle_finish_dialog);
        animCircleView = rootView.findViewById(R.id.battle_finish_win_anim_circle);
        animGroupView = rootView.findViewById(R.id.battle_finish_win_anim_group);
        animStarView = rootView.findViewById(R.id.battle_finish_win_anim_star);

        rootView.findViewById(R.id.battle_finish_win_click).setOnClickListener(this);

        // 奖励结果展示
        rewardResultView = rootView.findViewById(R.id.battle_finish_reward_result);
        // These result-panel views are filled in and made visible only when a successful reward
        // reply arrives.
        successRewardTopView = rootView.findViewById(R.id.battle_finish_success_reward_top);
        failRewardTitleView = (TextView) rootView.findViewById(R.id.battle_finish_fail_reward_title);
        rewardContentView = (TextView) rootView.findViewById(R.id.battle_finish_reward_content);
        rewardCountView = (TextView) rootView.findViewById(R.id.battle_finish_reward_count);

        rootView.findViewById(R.id.battle_finish_reward_ok).setOnClickListener(this);
        rootView.findViewById(R.id.battle_finish_reward_close).setOnClickListener(this);

        startWinAnimations();
        show();
        return false;
    }

    private void startWinAnimations() {
        winCloseView.setVisibility(View.VISIBLE);
        dialogView.setVisibility(View.VISIBLE);

        winAnimDrawable = (AnimationDrawable) activity.getResources().getDrawable(
                R.drawable.battle_finish_win_anim);
        animStarView.setBackgroundDrawable(winAnimDrawable);
        winAnimDrawable.start();

        // Wobble of 0 to 15 degrees in 100 ms, repeated 3 more times in reverse. It swings 0, 15,
        // 0, 15, 0 over 400 ms, and fillAfter leaves it resting at 0.
        RotateAnimation rotateAnimationX = new RotateAnimation(0, 15,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimationX.setInterpolator(new LinearInterpolator());
        rotateAnimationX.setDuration(100);
        rotateAnimationX.setFillAfter(true);
        rotateAnimationX.setRepeatCount(3);
        rotateAnimationX.setRepeatMode(Animation.REVERSE);
        animGroupView.startAnimation(rotateAnimationX);

        // The ring turns once every 3000 ms without end; clearAnimation in a successful reply is
        // what stops it.
        RotateAnimation rotateAnimationZ = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimationZ.setInterpolator(new LinearInterpolator());
        rotateAnimationZ.setDuration(3000);
        rotateAnimationZ.setRepeatCount(Animation.INFINITE);
        rotateAnimationZ.setRepeatMode(Animation.RESTART);
        animCircleView.startAnimation(rotateAnimationZ);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.battle_finish_close:
            case R.id.battle_finish_win_close:
                rootView.setVisibility(View.GONE);
                break;
            case R.id.battle_finish_win_click:
                // hideLoading runs first in the posted runnable, so the indicator goes away on
                // every reply, success or failure.
                activity.showLoading();
                BattleRewardMsg msg = new BattleRewardMsg(info.id, new AsyncActionCallback() {
                    @Override public void onResult(final int resultCode, final Object obj) {
                        // The reply is handled in a runnable posted to MainThreadHandler, so the
                        // view changes run on the main thread.
                        MainThreadHandler.post(new Runnable() {
                            @Override public void run() {
                                activity.hideLoading();
                                // Any result code other than 1 counts as failure. A toast is
                                // shown, and the win dialog and its animations stay, so the user
                                // can tap again.
                                if (resultCode != 1) {
                                    Toast.makeText(activity, R.string.battle_network_error,
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                BattleRewardBean bean = (BattleRewardBean) obj;
                                winAnimDrawable.stop();
                                animCircleView.clearAnimation();

                                winCloseView.setVisibility(View.GONE);
                                dialogView.setVisibility(View.GONE);

                                rewardResultView.setVisibility(View.VISIBLE);
                                // A reward of exactly 0 shows the fail title, the fail icon and
                                // empty count text, and logs action 6. Any other value shows a
                                // plus sign with the formatted amount and the coin icon, and logs
                                // action 5 with the amount.
                                if (bean.reward == 0) {
                                    successRewardTopView.setVisibility(View.GONE);
                                    failRewardTitleView.setVisibility(View.VISIBLE);
                                    rewardContentView.setText(bean.msg);

                                    Drawable topDrawable = rootView.getResources().getDrawable(
                                            R.drawable.battle_finish_fail_reward_ic);
                                    // setCompoundDrawables draws only within explicit bounds, so
                                    // the drawable is sized to its minimum width and height first.
                                    topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
                                    rewardCountView.setCompoundDrawables(topDrawable, null, null, null);
                                    rewardCountView.setText("");

                                    reportTrack("6", "0");
                                } else {
                                    successRewardTopView.setVisibility(View.VISIBLE);
                                    failRewardTitleView.setVisibility(View.GONE);
                                    rewardContentView.setText(bean.msg);
                                    rewardCountView.setText("+" + UserUtils.formatDouble(bean.reward));

                                    Drawable leftDrawable = rootView.getResources().getDrawable(
                                            R.drawable.cheez_coin_big_img);
                                    leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
                                    rewardCountView.setCompoundDrawables(leftDrawable, null, null, null);

                                    reportTrack("5", bean.reward + "");
                                }
                            }
                        });
                    }
                });
                HttpManager.getInstance().add(msg);
                // Action 4 is logged as soon as the request is queued, before any reply, so it is
                // recorded even when the request fails.
                reportTrack("4", "0");
                break;
            case R.id.battle_finish_reward_ok:
            case R.id.battle_finish_reward_close:
                rootView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Reports a shorts_battle_over event with info's id and uid plus the given action and gold;
     * does nothing while info is null.
     */
    final void reportTrack(String action, String gold) {
        if (null == info) {
            return;
        }
        new BaseTracerImpl("shorts_battle_over")
                .put("battleid", info.id)
                .put("buserid", info.uid)
                .put("action", action)
                .put("gold", gold)
                .report();
    }
}
