/*
 * Screen for the seven-day check-in streak. onCreate requests the status and the per-day reward
 * ranges from CheckInPresenter. Each callback, including the later check-in result, becomes a
 * Message and is handled in handleMessage: what 11, 13 or 12, with arg1 1 for success, 2 for
 * failure and 3 for loading. refreshView draws only once both the status and the ranges have
 * arrived. It then derives the target day and updates the texts, the seven CheckCard states and
 * the check-in button. A successful check-in updates the local status, redraws, and shows a coin
 * reward dialog unless the daily limit was hit with no coins.
 */
package com.cmcm.user.checkin.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.LevelActivity;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.checkin.presenter.CheckInPresenter;
import com.cmcm.user.checkin.presenter.bo.CheckInBO;
import com.cmcm.user.checkin.presenter.bo.StatusBO;
import com.cmcm.user.checkin.view.CheckCard;
import com.cmcm.user.checkin.view.dialog.CoinExpDialog;

public class CheckInActivity extends BaseActivity implements View.OnClickListener {
    public static String tag = "CheckInActivity";
    private ImageView backButton;
    private TextView checkInButton;
    private Dialog rewardDialog;
    private CheckCard[] dayCards = new CheckCard[7];
    /**
     * One-based day that the next or latest check-in belongs to: continuousDays + 1 - checkedIn.
     * For example, 2 days with today checked in gives 2, and without it gives 3.
     */
    private int targetDay;
    /**
     * Keyed by day 1 to 7 and filled from the reward-range callback (message 13).
     */
    private SparseArray<String> rewardRangeMap;
    private StatusBO status;
    private int[] cardIds = new int[]{R.id.check_card_1, R.id.check_card_2, R.id.check_card_3,
            R.id.check_card_4, R.id.check_card_5, R.id.check_card_6,
            R.id.check_card_7};
    private TextView signDayText;
    private TextView signContText;
    private LinearLayout hasCheckInLayout;
    /**
     * Taken from the params_source extra, default 15; 12 selects dialog variant 2, and source - 10
     * is reported as kid.
     */
    private int source;
    private String currentRange;
    /**
     * Both flags gate refreshView, so nothing renders until both requests succeed, in whichever
     * order they arrive.
     */
    private boolean statusLoaded = false;
    private boolean rewardsLoaded = false;
    private TextView goLevelText;
    private View cardGroup;

    /**
     * Fallback ranges indexed by targetDay - 1, used when the map has no entry for that day.
     */
    private String[] defaultRanges = new String[]{"5-10", "5-15", "10-20",
            "15-30", "20-40", "20-45", "50-150"};

    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 11: { // 签到状态
                    if (message.arg1 == 1 && message.obj != null
                            && message.obj instanceof StatusBO) {
                        hideLoading();
                        statusLoaded = true;
                        status = (StatusBO) message.obj;

                        // 未签到且已连续7天时从头开始
                        if (status.checkedIn == 0 && status.continuousDays == 7) {
                            // A full streak of 7 not yet checked in today restarts at 0, so
                            // targetDay becomes 1 instead of 8, which refreshView would reject.
                            status.continuousDays = 0;

                        }

                        targetDay = status.continuousDays + 1
                                - status.checkedIn;

                        refreshView();
                    } else if (message.arg1 == 2) {
                        hideLoading();

                        showToast(R.string.server_not_respond);
                    } else if (message.arg1 == 3) {
                        // arg1 3 only shows the loading indicator; it carries no result.
                        showLoading();
                    }
                }
                break;
                case 12: { // 签到结果
                    if (message.arg1 == 1 && message.obj != null
                            && message.obj instanceof CheckInBO) {
                        hideLoading();
                        CheckInBO result = (CheckInBO) message.obj;

                        //更新LOCAL状态
                        status.continuousDays = result.continuousDays;
                        // Relies on status already set by message 11; the check-in button is
                        // enabled only by refreshView after that.
                        status.checkedIn = result.checkedIn;
                        targetDay = status.continuousDays + 1
                                - status.checkedIn;


                        refreshView();

                        // A reached limit with zero coins shows only a toast. If coins were still
                        // granted, the dialog appears as usual.
                        if (result.limitReached == 1
                                && result.coinReward == 0) {
                            showToast(R.string.task_star_done_limit);
                            return;
                        }

                        // 签到成功
                        if (source == 12){
                            // Dialog variant 2 for source 12 and 3 otherwise; both receive the
                            // updated targetDay and the coin count.
                            rewardDialog = CoinExpDialog.createDialog(CheckInActivity.this, targetDay, result.coinReward, 2);
                            if (!isFinish2()) {
                                rewardDialog.show();
                            }
                        } else {
                            rewardDialog = CoinExpDialog.createDialog(CheckInActivity.this, targetDay, result.coinReward, 3);
                            if (!isFinish2()) {
                                rewardDialog.show();
                            }
                        }



                    } else if (message.arg1 == 2) {
                        hideLoading();

                        showToast(R.string.server_not_respond);
                    } else if (message.arg1 == 3) {
                        showLoading();
                    }
                }
                break;
                case 13: { // 每天的奖励范围
                    // A failure here leaves rewardsLoaded false, so refreshView never draws even
                    // after the status arrives.
                    if (message.arg1 == 1 && message.obj != null) {
                        rewardRangeMap = (SparseArray<String>) message.obj;
                        rewardsLoaded = true;
                        refreshView();
                    } else if (message.arg1 == 2) {
                        showToast(R.string.server_not_respond);
                    }
                }
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);

        // The default 15 matches what start() puts in the intent.
        source = getIntent().getIntExtra("params_source", 15);

        // kid is source minus 10, e.g. 5 for the default source 15.
        new BaseTracerImpl("shorts_task_show")
                .putString("userid2", AccountManager.getInstance().getUid())
                .putInt("kid", source - 10)
                .report();




        backButton = (ImageView) findViewById(R.id.back_button);
        checkInButton =  (TextView) findViewById(R.id.check_in);
        signDayText= (TextView) findViewById(R.id.sign_day_txt);
        signContText = (TextView) findViewById(R.id.sign_cont_txt);
        hasCheckInLayout =  (LinearLayout) findViewById(R.id.has_check_in);
        goLevelText = (TextView) findViewById(R.id.checkin_go_level);
        goLevelText.setOnClickListener(this);

        cardGroup = findViewById(R.id.check_card_group);

        // The order of cardIds fixes dayCards[i] as day i + 1, which updateCards relies on.
        for (int i = 0; i < 7; i++) {
            dayCards[i] = (CheckCard) findViewById(cardIds[i]);
        }
        backButton.setOnClickListener(this);
        checkInButton.setOnClickListener(this);
        // Stays disabled until refreshView has both results and sees that today is not checked in.
        checkInButton.setEnabled(false);

        // Placeholder hint of 3 days until refreshView computes the real count.
        signContText.setText(getString(R.string.next_days_to_gift, "3"));

        // Without network no request is sent and both flags stay false, so the error text remains.
        if (!checkNetwork()) {
            checkInButton.setVisibility(View.GONE);
            cardGroup.setVisibility(View.GONE);
            signContText.setVisibility(View.GONE);
            signDayText.setText(R.string.server_not_respond);
        } else {
            // The two requests are independent; their messages can arrive in either order.
            CheckInPresenter.getInstance().requestStatus(
                    new AsyncActionCallback() {
                        @Override
                        public final void onResult(int errorCode, Object result) {
                            Message message = new Message();
                            message.obj = result;
                            message.arg1 = errorCode;
                            message.what = 11;
                            handler.sendMessage(message);
                        }
                    });
            CheckInPresenter.getInstance().requestExp(
                    new AsyncActionCallback() {
                        @Override
                        public final void onResult(int errorCode, Object result) {
                            Message message = new Message();
                            message.obj = result;
                            message.arg1 = errorCode;
                            message.what = 13;
                            handler.sendMessage(message);
                        }
                    });
        }
    }

    /**
     * 结束当前activity，并设置result的值为-1
     */
    @Override
    public void finish() {
        // -1 is Activity.RESULT_OK, set on every exit, including the back button.
        setResult(-1);
        super.finish();
    }

    /**
     * 刷新UI
     */
    public final void refreshView() {
        if (rewardsLoaded && statusLoaded) {
            // Rejects targetDay outside 1 to 7, which would index past defaultRanges; a missing
            // map also stops rendering.
            if (targetDay > 7 || targetDay <= 0 || rewardRangeMap == null) {
                showToast(R.string.server_not_respond);
                return;
            }

            if (status.continuousDays != 0) {
                String allString = getString(R.string.check_in_day, ("" + status.continuousDays));
                // Finds the highlighted key phrase inside the full sentence. If it is not found,
                // the sentence is shown without colour.
                int startPosition = allString.indexOf( getString(R.string.check_in_day_key, ("" + status.continuousDays)));
                if (startPosition != -1){
                    int endPosition = startPosition + getString(R.string.check_in_day_key, ("" + status.continuousDays)).length();
                    String dayText = getString(R.string.check_in_day, ("" + status.continuousDays));
                    SpannableString spanText=new  SpannableString(dayText);
                    ForegroundColorSpan colorSpan=new ForegroundColorSpan(getResources().getColor(R.color.color_checkin_day));
                    spanText.setSpan(colorSpan, startPosition,endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    signDayText.setText(spanText);
                } else {
                    signDayText.setText(getString(R.string.check_in_day, ("" + status.continuousDays)));
                }
            } else {
                signDayText.setText(R.string.Check_0_days);
            }
            // Counts down to the next gift day: below 3 toward day 3, from 3 to 6 toward day 7.
            // For example, 1 day gives 2 and 4 days give 3.
            if (status.continuousDays == 7) {
                signContText.setText(R.string.finish_seven_day);
            }else if(status.continuousDays < 7 && status.continuousDays >= 3) {
                signContText.setText(getString(R.string.next_days_to_gift,String.valueOf(7 - status.continuousDays)));
            }else {
                signContText.setText(getString(R.string.next_days_to_gift,String.valueOf(3 - status.continuousDays)));
            }
            // A missing map entry falls back to defaultRanges; for example, targetDay 3 gives
            // "10-20".
            currentRange = rewardRangeMap.get(targetDay,
                    defaultRanges[targetDay - 1]);
            updateCards();

            if (status.checkedIn == 1) {
                checkInButton.setVisibility(View.GONE);
                hasCheckInLayout.setVisibility(View.VISIBLE);
            } else {

                checkInButton.setVisibility(View.VISIBLE);
                hasCheckInLayout.setVisibility(View.GONE);

                checkInButton.setEnabled(true);
            }
        }
    }

    private void updateCards() {
        int dayTarget;
        for (dayTarget = 0; dayTarget <= 6; dayTarget++) {
            // No default here, so a day missing from the map passes null and the card shows empty
            // text.
            dayCards[dayTarget].setExpNumber(rewardRangeMap.get(dayTarget + 1));


            // Days before the streak end are done (1). The card at index continuousDays is today
            // (2 if checked in, 3 if not), and later days are future (4). For example,
            // continuousDays 2 unchecked gives 1,1,3,4,4,4,4.
            if (dayTarget < status.continuousDays) {

                dayCards[dayTarget].setState(1);

            } else if (dayTarget == status.continuousDays) {

                if (status.checkedIn == 1) {

                    dayCards[dayTarget].setState(2);

                } else {

                    dayCards[dayTarget].setState(3);

                }
            } else {

                dayCards[dayTarget].setState(4);

            }
        }

        // After checking in on day 3 or 7, setState(1) only hides the lights on those cards, so
        // their still-running animator sets are cancelled here.
        if (status.checkedIn == 1 && targetDay == 3) {
            dayCards[2].cancelAnimation();
        } else if (status.checkedIn == 1 && targetDay == 7) {
            dayCards[2].cancelAnimation();
            dayCards[6].cancelAnimation();
        }

    }



    /**
     * Always reports source 15 for screens opened this way.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context,
                CheckInActivity.class);
        intent.putExtra("params_source", 15);
        context.startActivity(intent);

    }


    /**
     * 监听事件
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.check_in:
                // The result goes through the handler as message 12, like the status callbacks.
                CheckInPresenter.getInstance().checkIn(new AsyncActionCallback() {
                    public final void onResult(int errorCode, Object result) {
                        Message message = new Message();
                        message.obj = result;
                        message.arg1 = errorCode;
                        message.what = 12;
                        handler.sendMessage(message);
                    }
                });
                break;
            case R.id.checkin_go_level:
                LevelActivity.start(this, (byte) 7);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any open reward dialog and stops the looping lights on the day 3 and day 7 cards,
        // the only ones setState can animate.
        if (rewardDialog != null){
            rewardDialog.dismiss();
            rewardDialog = null;
        }
        if (dayCards[2] != null) {
            dayCards[2].cancelAnimation();
        }
        if (dayCards[6] != null) {
            dayCards[6].cancelAnimation();
        }
    }
}
