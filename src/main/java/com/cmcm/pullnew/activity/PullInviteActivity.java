/*
 * Runs an invite-reward page that loads the user's invite data, shows a header with total, dates,
 * referral code, friend count and earned amount, and lays out the reward steps as a zigzag of
 * three-step rows. Network callbacks never touch views; they post message codes 0 to 4 to the
 * activity's handler, and all UI work happens there on the main thread. Tapping a claimable step
 * requests the prize and opens a prize dialog. When that dialog is dismissed, the claimed amount
 * is added to the shown total with a coin sound. Every share path goes through loadShareInfo,
 * whose reply always ends in message 4, which hides the loading layer and opens the share dialog
 * when a share URL and invite code exist. onDestroy clears and nulls the handler, and callbacks
 * check for that before posting.
 */
package com.cmcm.pullnew.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.dialog.PullNewGetPrizeDialog;
import com.cmcm.game.trivia.view.TriviaShareDialogFragment;
import com.cmcm.pullnew.bean.PullInviteInfo;
import com.cmcm.pullnew.message.PullNewGetPrizeMessage;
import com.cmcm.pullnew.message.PullNewGetShareMessage;
import com.cmcm.pullnew.message.PullNewInviteInfoMessage;
import com.cmcm.pullnew.util.NumUtils;
import com.cmcm.pullnew.util.ServerStatusUtils;
import com.cmcm.pullnew.view.MyScrollView;
import com.cmcm.pullnew.view.PullInviteStepView;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.NetworkUtil;
import com.cmcm.util.ToastUtils;

import java.util.Calendar;
import java.util.List;

/**
 * Acts as click listener for the invite button, the referral-code view and the retry button, and
 * as the scroll callback that fades the title bar.
 */
public class PullInviteActivity extends BaseActivity implements View.OnClickListener, MyScrollView.OnScrollCallback {

    private View titleLayer;
    private MyScrollView scrollView;
    private TextView titleView;
    private Button backButton;
    private Button loadingBackButton;
    private TextView earnTitle;
    private TextView activityTime;
    private TextView myReferral;
    private TextView referralCode;
    private TextView invitedNumber;
    /**
     * Earned-amount display: setCurrentText sets the value from the server without a switch, while
     * setText on a later coin credit swaps to the switcher's other view.
     */
    private TextSwitcher benefitNumber;

    private LinearLayout stepContainer;
    private RelativeLayout loadingLayer;
    private FrameLayout noNetLayer;
    private TextView retryButton;

    /**
     * Activity id from the server, assigned only after the steps are rendered; prize claims and
     * share requests need it, and an empty value skips the share request entirely.
     */
    private String actId;
    private String inviteCode; // 邀请码
    /**
     * "1" once a referral code has been entered and "0" when not; any other value, including null
     * before the first load, makes a tap on the referral view do nothing.
     */
    private String isInput;
    private String friendCount; // 邀请好友数量
    private String money; // 已获得金额
    /**
     * Per-invite amount from the server, passed to the code-entry screen when the user has not yet
     * entered a referral code.
     */
    private String moneyAvg; // 每次可获得的金额
    private TextView inviteButton;

    /**
     * Filled only by a share reply with status 200; a later failed request leaves the previous
     * values, so an earlier URL can still be shared.
     */
    private String shareUrl;
    private String sharePicUrl;
    /**
     * Kept and reused across shares; nulled when the home key is pressed or the screen turns off.
     */
    private TriviaShareDialogFragment shareDialog;

    /**
     * At most one prize dialog is tracked; its dismiss listener credits pendingAmount to the shown
     * total.
     */
    PullNewGetPrizeDialog prizeDialog;
    /**
     * Amount string that addPendingCoins parses; it is reset to "" after a credit so a second
     * credit attempt fails to parse and adds nothing.
     */
    private String pendingAmount; // 待增加的金币

    SoundPool coinSound; // 增币音效

    /**
     * Stays -1 when the server amount cannot be parsed, and addPendingCoins does nothing while the
     * total is negative.
     */
    private float coinTotal = -1; // 累加后的金币数

    /**
     * Index of the step last tapped for a claim; case 2 relabels clickedView only when the reply's
     * index equals this value, so a late reply for another step cannot relabel the newer tap's
     * view.
     */
    private int clickedIndex = -1;

    private TextView clickedView;

    /**
     * Binds the views, installs the switcher factory and listeners, then starts the first info
     * request; the page stays on the loading layer until the reply arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pull_invite);
        scrollView = findViewById(R.id.mScrollView);

        titleView = findViewById(R.id.tv_title);
        backButton = findViewById(R.id.btn_back);
        loadingBackButton = findViewById(R.id.btn_back_loading);
        earnTitle = findViewById(R.id.tv_earn_title);
        activityTime = findViewById(R.id.tv_activity_time);

        myReferral = findViewById(R.id.tv_my_referral);
        referralCode = findViewById(R.id.tv_referral_code);
        invitedNumber = findViewById(R.id.tv_invited_number);

        benefitNumber = findViewById(R.id.tv_benefit_number);
        inviteButton = findViewById(R.id.tv_invite);

        stepContainer = findViewById(R.id.ll_step_container);

        loadingLayer = findViewById(R.id.rl_loading);
        noNetLayer = findViewById(R.id.fl_no_net);
        retryButton = findViewById(R.id.tv_retry);

        titleLayer = findViewById(R.id.title_layer);

        // The invite button stays hidden until a reply carries a non-empty invite code.
        inviteButton.setVisibility(View.GONE);

        // The switcher alternates between two views made here, so both must be styled the same or
        // a coin credit would change the look of the amount.
        benefitNumber.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                TextView textView = new TextView(PullInviteActivity.this);
                textView.setTextSize(27);
                textView.setTextColor(Color.parseColor("#FFFFFFFF"));
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setSingleLine();
                return textView;
            }
        });

        // Listeners are attached before loading so a retry tap works even if the first load fails
        // at once.
        inviteButton.setOnClickListener(this);
        referralCode.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        scrollView.setOnScrollCallback(this);
        loadInviteInfo(); // 加载邀请基础数据

    }
    /**
     * Checks connectivity first; with no network it shows only the no-network layer, whose retry
     * button calls this method again.
     */
    private void loadInviteInfo() {
        boolean isNetworkAvilable = NetworkUtil.isNetworkAvailable(this);
        if (!isNetworkAvilable) {
            // 隐藏Loading页面,显示无网页面
            loadingLayer.setVisibility(View.GONE);
            noNetLayer.setVisibility(View.VISIBLE);
            return;
        }

        // The loading layer covers the page while the request is in flight and is hidden again by
        // handler message 0 or 1.
        loadingLayer.setVisibility(View.VISIBLE);
        noNetLayer.setVisibility(View.GONE);
        PullNewInviteInfoMessage message = new PullNewInviteInfoMessage(new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object data) {
                // The reply can arrive after the activity is gone; onDestroy nulls the handler, so
                // this check keeps a dead activity from being updated.
                if (handler == null || isDestroyed()) {
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                // A success carrying the expected result type posts message 0 with the info
                // object; every other outcome, including a success with unexpected data, posts
                // message 1 and shows the no-network layer.
                if (result == 1 && data instanceof PullNewInviteInfoMessage.PullInviteInfoResult) {
                    PullNewInviteInfoMessage.PullInviteInfoResult messageResult = (PullNewInviteInfoMessage.PullInviteInfoResult) data;
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = messageResult.info;
                    handler.sendMessage(msg);
                    return;
                }
                handler.sendEmptyMessage(1);
            }
        });
        HttpManager.getInstance().add(message);
    }

    /**
     * Created on the thread that constructs the activity, so handleMessage runs on the UI thread;
     * codes are 0 render info, 1 load failure, 2 prize claimed, 3 toast, 4 share info ready. The
     * lint warning is suppressed because this anonymous handler holds the activity, and onDestroy
     * removes its pending messages.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: // 渲染基础数据,可获得总额度,时间 ,邀请码,每次获得金额,邀请人数,获得金额,进度
                    loadingLayer.setVisibility(View.GONE);
                    // A success without an info object is treated as a failure by reposting
                    // message 1.
                    PullInviteInfo inviteInfo = (PullInviteInfo)msg.obj;
                    if (inviteInfo == null) {
                        handler.sendEmptyMessage(1);
                        return;
                    }
                    isInput = inviteInfo.is_input; // 记录是否输入邀请码
                    // totalMoney
                    earnTitle.setText(getResources().getString(R.string.pull_new_invite_title,NumUtils.formatNumber(inviteInfo.money_total)));
                    // activity time
                    StringBuilder timeBuilder = new StringBuilder();
                    // Start and end times are seconds since the epoch, so they are multiplied by
                    // 1000 for Calendar; the month gets +1 because Calendar months start at 0, so
                    // a date in the month Calendar reports as 0 prints as month 1. Text is
                    // appended only after both values parse, so a bad value leaves the date line
                    // empty and never half-filled.
                    try {
                        Calendar startCalendar = Calendar.getInstance();
                        startCalendar.setTimeInMillis(Long.parseLong(inviteInfo.start_time) * 1000);
                        Calendar endCalendar = Calendar.getInstance();
                        endCalendar.setTimeInMillis(Long.parseLong(inviteInfo.end_time) * 1000);
                        String startTimeStr = startCalendar.get(Calendar.YEAR) + "." + (startCalendar.get(Calendar.MONTH) + 1) + "." +
                                startCalendar.get(Calendar.DAY_OF_MONTH) + " ~ ";
                        String endTimeStr = endCalendar.get(Calendar.YEAR) + "." + (endCalendar.get(Calendar.MONTH) + 1) + "." + endCalendar.get(Calendar.DAY_OF_MONTH);
                        timeBuilder.append(getResources().getString(R.string.pull_new_invite_active_time));
                        timeBuilder.append(startTimeStr);
                        timeBuilder.append(endTimeStr);


                    } catch (Exception e) {
                        // ignore
                        e.printStackTrace();
                    }
                    activityTime.setText(timeBuilder.toString());

                    // The invite button is shown only when the server sent a code, since sharing
                    // needs one.
                    inviteCode = inviteInfo.invitecode;
                    if (TextUtils.isEmpty(inviteCode)) {
                        inviteButton.setVisibility(View.GONE); // 我要邀请
                    } else {
                        inviteButton.setVisibility(View.VISIBLE); // 我要邀请
                    }
                    moneyAvg = inviteInfo.money_avg;  //每次获得的平均可获得的金额
                    // With a code already entered, the view shows the user's own code in bold
                    // black on grey; otherwise the label gives the code and per-invite amount, and
                    // the view becomes a yellow prompt to enter a code.
                    if ("1".equals(inviteInfo.is_input)) {
                        myReferral.setText(getResources().getString(R.string.pull_new_invite_referral_code)); // 我的邀请码
                        referralCode.setText(inviteCode);
                        referralCode.setTextColor(getResources().getColor(R.color.standard_black));
                        referralCode.setTextSize(18);
                        referralCode.getPaint().setFakeBoldText(true);
                        referralCode.setBackgroundResource(R.drawable.shape_gray_rect_cornor_33dp);
                    } else {
                        myReferral.setText(getResources().getString(R.string.pull_new_invite_referral_code2,inviteCode,NumUtils.formatNumber(inviteInfo.money_avg))); // 我的邀请码
                        referralCode.setText(getResources().getString(R.string.pull_new_invite_enter_invite));
                        referralCode.setTextColor(getResources().getColor(R.color.enter_invite_code));
                        referralCode.setTextSize(12);
                        referralCode.getPaint().setFakeBoldText(false);
                        referralCode.setBackgroundResource(R.drawable.shape_yellow_range_cornor_33dp);
                    }
                    friendCount = inviteInfo.friend_count;
                    money = inviteInfo.money;
                    //记录总金币数,加空指针保护
                    try {
                        coinTotal = Float.parseFloat(money);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                   invitedNumber.setText(NumUtils.formatNumber(inviteInfo.friend_count));
                    benefitNumber.setCurrentText(NumUtils.formatNumber(inviteInfo.money));
                    // Reports the page-shown event, type 3, with the friend count and earned
                    // amount.
                    trackInvite(3,friendCount,money);

                    // step container
                    if (inviteInfo.process != null && inviteInfo.process.size() > 0) {
                        int currentStep = -1;
                        try {
                            currentStep = Integer.parseInt(inviteInfo.currentStep); // 当前进展到第几步
                        } catch(Exception e) {
                            //ignore
                            e.printStackTrace();
                        }

                        // The actid passed here is what the step click callbacks capture, because
                        // the method's actId parameter shadows the field assigned just after.
                        renderProcessSteps(inviteInfo.process,inviteInfo.actid,currentStep); // 渲染数据
                    }
                    actId = inviteInfo.actid;
                    break;
                // Reached on a failed or empty info load; the retry button on this layer starts
                // the load again.
                case 1: // 隐藏Loading页面,显示无网页面
                    loadingLayer.setVisibility(View.GONE);
                    noNetLayer.setVisibility(View.VISIBLE);
                    break;
                // A claim succeeded: obj is the claimed step and arg1 its index.
                case 2:
                    if (msg.obj != null && msg.obj instanceof PullInviteInfo.InviteBean) {
                        PullInviteInfo.InviteBean step = (PullInviteInfo.InviteBean)msg.obj;
                        // Relabels the tapped step as received and sets its status to "2", so a
                        // second tap no longer passes the status "1" claim check.
                        if (msg.arg1 == clickedIndex && clickedView != null) {
                            clickedView.clearAnimation();
                            clickedView.setText(getResources().getString(R.string.pull_new_invite_status_received));
                            step.status = "2";
                        }
                        // A new dialog opens only when none is showing; if one is still open, this
                        // claim's amount is not stored in pendingAmount.
                        if (prizeDialog == null || !prizeDialog.isShowing()) {

                            if (prizeDialog != null) {
                                prizeDialog = null;
                            }

                            pendingAmount = step.money;

                            prizeDialog = PullNewGetPrizeDialog.createAndShow(PullInviteActivity.this);

                            prizeDialog.prizeText.setText("$" + NumUtils.formatNumber(step.money));
                            prizeDialog.callback = new PullNewGetPrizeDialog.Callback() {

                                // Sharing from the prize dialog needs a network; the dialog
                                // content shown here is hidden again when message 4 ends the share
                                // request.
                                @Override
                                public void onInvite() {
                                    boolean isNetworkAvilable = NetworkUtil.isNetworkAvailable(PullInviteActivity.this);
                                    if (!isNetworkAvilable) {
                                        ToastUtils.showToast(getResources().getString(R.string.net_err));
                                        return;
                                    }

                                    if (prizeDialog != null) {
                                        prizeDialog.setContentVisibility(View.VISIBLE);
                                    }
                                    loadShareInfo();
                                }

                                @Override
                                public void onClose() {
                                    dismissPrizeDialog();
                                }
                            };
                            // Any dismissal, whether by the close button, the home key or
                            // screen-off, credits the pending amount to the shown total.
                            prizeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    addPendingCoins();
                                }
                            });
                        }
                    }
                    break;
                // Shows a server or network error text from a claim; empty or non-string payloads
                // are ignored.
                case 3:  // Message 显示 ToastUtils
                    if (msg.obj instanceof String && !TextUtils.isEmpty((String) msg.obj)) {
                        ToastUtils.showToast((String) msg.obj);
                    }
                    break;
                // Ends the loading state and undoes showLoading5: the back button comes back and
                // the layer gets its white background again.
                case 4: // 结束loading
                    loadingLayer.setVisibility(View.GONE);
                    loadingBackButton.setVisibility(View.VISIBLE);
                    loadingLayer.setBackgroundColor(getResources().getColor(R.color.white));

                    if (prizeDialog != null) {
                        prizeDialog.setContentVisibility(View.GONE);
                    }

                    // Without a share URL or invite code only the loading state is cleared and no
                    // share dialog opens.
                    if (TextUtils.isEmpty(shareUrl) || TextUtils.isEmpty(inviteCode)) {
                        return;
                    }

                    VideoDataInfo videoInfo = new VideoDataInfo();

                    videoInfo.shareUrl = shareUrl;
                    videoInfo.hasTwoText = true;

                    // The share title comes from the URL's "title" query parameter and is null
                    // when the URL has none.
                    Uri uri = Uri.parse(videoInfo.shareUrl);
                    String title = uri.getQueryParameter("title");
                    videoInfo.title = title;
                    videoInfo.captureUrl = sharePicUrl;

                    // An existing fragment that is not currently added is removed in a new
                    // transaction and shown again, so one instance is reused; 545 is used both at
                    // creation and as the share type.
                    if (shareDialog == null || !shareDialog.isAdded()) {
                        if (shareDialog == null) {
                            shareDialog = TriviaShareDialogFragment.newInstance(545);
                        } else {
                            getSupportFragmentManager().beginTransaction().remove(shareDialog).commitAllowingStateLoss();
                        }
                        shareDialog.shareType = 545;
                        shareDialog.shareSource = 0;
                        shareDialog.videoInfo = videoInfo;
                        shareDialog.show(getSupportFragmentManager(), "ShareDialog");
                        shareDialog.inviteCode = inviteCode;
                        shareDialog.shareMode = 2;
                    }

                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Places steps three per row, with rows alternating direction so the path zigzags: even rows
     * run left to right and odd rows right to left. Example: index 3 is on row 1, which is odd,
     * and since 3 % 3 == 0 it goes to the right slot; index 4 goes to the middle and index 5, with
     * (5+1) % 3 == 0, to the left.
     */
    private void renderProcessSteps(List<PullInviteInfo.InviteBean> process, String actId, int currentStep) {

        PullInviteStepView pullInviteStepView = null;

        // A new row view is made whenever i/3 moves to a new row, so indices 0, 3, 6 and so on
        // each start one.
        int lastLayer = -1;
        for (int i = 0; i < process.size(); i++) {

            int currentLayer = i/3;

            if (currentLayer != lastLayer) { // 新的layer创建,同时lastLayer需要改变
                pullInviteStepView = new PullInviteStepView(this);
            }

            PullInviteInfo.InviteBean inviteBean = process.get(i);
            // True for even rows, which run left to right; it picks the slot order and the
            // connector rotation below.
            boolean appearOrder = currentLayer%2 == 0;
            int childPosition;
            if (appearOrder) {
                if (i%3 == 0) {
                    childPosition = 0;
                } else if ((i+1)%3 == 0) {
                    childPosition = 2;
                } else {
                    childPosition = 1;
                }
            } else {
                if ((i+1)%3 == 0) {
                    childPosition = 0;
                } else if (i%3 == 0) {
                    childPosition = 2;
                } else {
                    childPosition = 1;
                }
            }

            // The row view is always set on the first pass because lastLayer starts at -1, so this
            // skip is only a guard.
            if (pullInviteStepView == null) {
                continue;
            }
            RelativeLayout childLayout;
            // Only slots that receive a step are made visible, so a short last row shows just its
            // filled slots.
            switch (childPosition) {
                case 0:
                    childLayout = pullInviteStepView.leftStepLayout;
                    childLayout.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    childLayout = pullInviteStepView.middleStepLayout;
                    childLayout.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    childLayout = pullInviteStepView.rightStepLayout;
                    childLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // money
            String money = inviteBean.money;
            switch (childPosition) {
                case 0:
                    pullInviteStepView.leftDollarText.setText("$"+money);
                    break;
                case 1:
                    pullInviteStepView.middleDollarText.setText("$"+money);
                    break;
                case 2:
                    pullInviteStepView.rightDollarText.setText("$"+money);
                    break;
                default:
                    break;
            }
            // friend_count
            String friend_count = inviteBean.request_count;
            switch (childPosition) {
                case 0:
                    if (i == 0) {
                        pullInviteStepView.leftInvitedCountText.setText(pullInviteStepView.context.getResources().getString(R.string.pull_new_invited_friend, NumUtils.formatNumber(friend_count)));
                    } else {
                        pullInviteStepView.leftInvitedCountText.setText(pullInviteStepView.context.getResources().getString(R.string.pull_new_invited_friends, NumUtils.formatNumber(friend_count)));
                    }
                    break;
                case 1:
                    pullInviteStepView.middleInvitedCountText.setText(pullInviteStepView.context.getResources().getString(R.string.pull_new_invited_friends, NumUtils.formatNumber(friend_count)));
                    break;
                case 2:
                    pullInviteStepView.rightInvitedCountText.setText(pullInviteStepView.context.getResources().getString(R.string.pull_new_invited_friends, NumUtils.formatNumber(friend_count)));
                    break;
                default:
                    break;
            }

            // status
            String status = inviteBean.status;
            switch (childPosition) {
                case 0:
                    pullInviteStepView.setLeftStatus(status);
                    break;
                case 1:
                    pullInviteStepView.setMiddleStatus(status);
                    break;
                case 2:
                    pullInviteStepView.setRightStatus(status);
                    break;
                default:
                    break;
            }

            // step number
            String stepStr = Integer.toString(i + 1);
            switch (childPosition) {
                case 0:
                    pullInviteStepView.leftStepNumberText.setText(stepStr);
                    break;
                case 1:
                    pullInviteStepView.middleStepNumberText.setText(stepStr);
                    break;
                case 2:
                    pullInviteStepView.rightStepNumberText.setText(stepStr);
                    break;
                default:
                    break;
            }

            // rotation  和 path1,2,3的转换
            int totalSteps = process.size() - 1;
            // Steps before currentStep count as done: no head marker, not dimmed, with path1
            // connectors. The left slot's vertical connector is shown only on left-to-right rows,
            // where the path enters the row from above, and never for step 0.
            if (i < currentStep) { // process
                if (childPosition == 0) { // order需要判断
                    if (i == 0) {
                        pullInviteStepView.setLeftStepImage(View.INVISIBLE,0,0);
                    } else {
                        pullInviteStepView.setLeftStepImage(appearOrder ? View.VISIBLE: View.INVISIBLE,90,R.drawable.invite_path1_img);
                    }
                    pullInviteStepView.setLeftHeadVisibility(View.INVISIBLE);
                    pullInviteStepView.setLeftContainerDimmed(false);
                } else if (childPosition == 1) {
                    // The middle connector spans middle and left; rotation 0 on left-to-right rows
                    // and 180 on right-to-left rows follows the direction of travel.
                    pullInviteStepView.setMiddleStepImage(View.VISIBLE,appearOrder? 0: 180,R.drawable.invite_path1_img);
                    pullInviteStepView.setMiddleHeadVisibility(View.INVISIBLE);
                    pullInviteStepView.setMiddleContainerDimmed(false);
                } else {
                    // The right slot's vertical connector is used only on right-to-left rows,
                    // where the path enters from above, and never in the first row.
                    if (i <= 2) {
                        pullInviteStepView.setRightTopStepImage(View.INVISIBLE,0,0);
                    } else {
                        pullInviteStepView.setRightTopStepImage(appearOrder ? View.INVISIBLE: View.VISIBLE,90,R.drawable.invite_path1_img);
                    }
                    pullInviteStepView.setRightLeftStepImage(View.VISIBLE,appearOrder ? 0: 180,R.drawable.invite_path1_img);
                    pullInviteStepView.setRightHeadVisibility(View.INVISIBLE);
                    pullInviteStepView.setRightContainerDimmed(false);
                }

            } else if (i > currentStep) { // next
                // Steps after currentStep are dimmed without a head marker; the step right after
                // the current one gets path2 connectors and later steps path3.
                if (childPosition == 0) {
                    pullInviteStepView.setLeftHeadVisibility(View.INVISIBLE);
                    // tip
                    pullInviteStepView.setLeftContainerDimmed(true);
                    if (i == currentStep + 1){
                        if (appearOrder) {
                            pullInviteStepView.setLeftStepImage(View.VISIBLE,90,R.drawable.invite_path2_img);
                        } else {
                            pullInviteStepView.setLeftStepImage(View.INVISIBLE,0,0);
                        }
                    } else {
                        if (!appearOrder) {
                            pullInviteStepView.setLeftStepImage(View.INVISIBLE,0,0);
                        } else {
                            pullInviteStepView.setLeftStepImage(View.VISIBLE,90,R.drawable.invite_path3_img);
                        }
                    }
                } else  if (childPosition == 1) {
                    pullInviteStepView.setMiddleHeadVisibility(View.INVISIBLE);
                    // tip
                    pullInviteStepView.setMiddleContainerDimmed(true);
                    // For the final step, the middle-to-left connector is shown only on
                    // left-to-right rows, where it is the incoming segment; on right-to-left rows
                    // it would lead to a step that does not exist.
                    if (i == totalSteps) {
                        if (i == currentStep + 1){
                            pullInviteStepView.setMiddleStepImage(appearOrder ? View.VISIBLE: View.INVISIBLE,0,appearOrder? R.drawable.invite_path2_img: 0);
                        } else {
                            pullInviteStepView.setMiddleStepImage(appearOrder ? View.VISIBLE: View.INVISIBLE,0,appearOrder? R.drawable.invite_path3_img: 0);
                        }
                    } else {
                        // On right-to-left rows this connector leads on to the following step, so
                        // even the step after the current one uses path3 there.
                        if (i == currentStep + 1){
                            pullInviteStepView.setMiddleStepImage(View.VISIBLE,appearOrder ? 0: 180,appearOrder? R.drawable.invite_path2_img: R.drawable.invite_path3_img);
                        } else {
                            if (!appearOrder) {
                                pullInviteStepView.setMiddleStepImage(View.VISIBLE,180,R.drawable.invite_path3_img);
                            } else {
                                pullInviteStepView.setMiddleStepImage(View.VISIBLE,0,R.drawable.invite_path3_img);
                            }
                        }
                    }
                } else {
                    // tip
                    if (i == totalSteps) { // 最后一个
                        if (i == currentStep + 1){
                            pullInviteStepView.setRightLeftStepImage(appearOrder? View.VISIBLE: View.INVISIBLE,0,appearOrder ? R.drawable.invite_path2_img: 0);
                        } else {
                            pullInviteStepView.setRightLeftStepImage(appearOrder? View.VISIBLE: View.INVISIBLE,0,appearOrder ? R.drawable.invite_path3_img: 0);
                        }
                    } else {
                        if (i == currentStep + 1) {
                            pullInviteStepView.setRightLeftStepImage(View.VISIBLE,appearOrder? 0:180,appearOrder ? R.drawable.invite_path2_img: R.drawable.invite_path3_img);
                        } else {
                            pullInviteStepView.setRightLeftStepImage(View.VISIBLE,appearOrder? 0:180,R.drawable.invite_path3_img);
                        }
                    }

                    // The vertical entry connector is shown only on right-to-left rows, with path2
                    // when it comes straight from the current step.
                    if (i == currentStep + 1){
                        pullInviteStepView.setRightTopStepImage(appearOrder ? View.INVISIBLE: View.VISIBLE,90,R.drawable.invite_path2_img);
                    } else {
                        pullInviteStepView.setRightTopStepImage(appearOrder ? View.INVISIBLE: View.VISIBLE,90,R.drawable.invite_path3_img);
                    }
                    pullInviteStepView.setRightHeadVisibility(View.INVISIBLE);
                    pullInviteStepView.setRightContainerDimmed(true);
                }

            } else { // self
                // The current step shows the head marker and is not dimmed; its connector toward
                // the previous step uses path1 and its connector toward the next step uses path2.
                if (childPosition == 0) {
                    pullInviteStepView.setLeftHeadVisibility(View.VISIBLE);
                    pullInviteStepView.setLeftContainerDimmed(false);
                    // path change
                    if (i <= 2) {
                        pullInviteStepView.setLeftStepImage(View.INVISIBLE,0,0);
                    } else {
                        pullInviteStepView.setLeftStepImage(appearOrder ? View.VISIBLE: View.INVISIBLE,90,R.drawable.invite_path1_img);
                    }
                } else if (childPosition == 1) {
                    pullInviteStepView.setMiddleHeadVisibility(View.VISIBLE);
                    pullInviteStepView.setMiddleContainerDimmed(false);
                    // path change
                    if (appearOrder) {
                        pullInviteStepView.setMiddleStepImage(View.VISIBLE,0,R.drawable.invite_path1_img);
                    } else {
                        // On a right-to-left row the middle connector points to the next step, so
                        // it is hidden when this is the last step.
                        if (i == totalSteps) {
                            pullInviteStepView.setMiddleStepImage(View.INVISIBLE,0,0);
                        } else {
                            pullInviteStepView.setMiddleStepImage(View.VISIBLE,180,R.drawable.invite_path2_img);
                        }
                    }
                } else {
                    pullInviteStepView.setRightHeadVisibility(View.VISIBLE);
                    pullInviteStepView.setRightContainerDimmed(false);
                    if (appearOrder) {
                        pullInviteStepView.setRightLeftStepImage(View.VISIBLE,0,R.drawable.invite_path1_img);
                    } else {
                        // Same rule for the right slot: on a right-to-left row its horizontal
                        // connector leads on to the next step and is hidden for the final step.
                        if (i == totalSteps) {
                            pullInviteStepView.setRightLeftStepImage(View.INVISIBLE,0,0);
                        } else {
                            pullInviteStepView.setRightLeftStepImage(View.VISIBLE,180,R.drawable.invite_path2_img);
                        }
                    }

                    if (i <= 2) {
                        pullInviteStepView.setRightTopStepImage(View.INVISIBLE,0,0);
                    } else {
                        pullInviteStepView.setRightTopStepImage(appearOrder ? View.INVISIBLE: View.VISIBLE,90,R.drawable.invite_path1_img);
                    }
                }
            }



            // 点击事件,self,past,next 3种点击情况
            switch (childPosition) {
                case 0:
                    pullInviteStepView.leftIndex = i;
                    break;
                case 1:
                    pullInviteStepView.middleIndex = i;
                    break;
                case 2:
                    pullInviteStepView.rightIndex = i;
                    break;
                default:
                    break;
            }

            // 到第三个为止,添加一次View
            if ((i+1)%3 == 0) {
                stepContainer.addView(pullInviteStepView);
            } else if(i == process.size() - 1){
                // 到了最后不够3个直接放进去
                stepContainer.addView(pullInviteStepView);
            }

            // 首行crossAxisSpace 为-10dp
            if (i <= 2) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)pullInviteStepView.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.setMargins(0,-DimenUtils.dpToPx(10),0,0);
                    pullInviteStepView.setLayoutParams(layoutParams);
                }
            }
            // The callback is replaced on every step, so a row keeps the one set for its last
            // step; all of them capture the same list, actId and currentStep, so they behave the
            // same.
            final List<PullInviteInfo.InviteBean> finalProcess = process;
            pullInviteStepView.setOnClickCallback(new PullInviteStepView.OnClickCallback() {
                @Override
                public void onLeftStepClick(int index, TextView textView) {
                    // Rejects indices outside the process list, such as an unset slot index.
                    if (index < 0) return;
                    if (index >= finalProcess.size()) {
                        return;
                    }
                    PullInviteInfo.InviteBean inviteBean = finalProcess.get(index);

                    // 领钱事件
                    if ("1".equals(inviteBean.status)) {
                        if (TextUtils.isEmpty(actId)) {
                            return;
                        }
                        clickedView = textView;
                        clickedIndex = index;
                        PullNewGetPrizeMessage messsage = new PullNewGetPrizeMessage(actId,Integer.toString(index), new AsyncActionCallback() {
                            @Override
                            public void onResult(int result, Object data) {
                                if (handler == null || isDestroyed()) {
                                    return;
                                }
                                if (isFinishing()) {
                                    return;
                                }
                                Message msg = handler.obtainMessage();
                                // Status 200 posts message 2 with the step and index; any other
                                // status posts message 3 with the server's error text, falling
                                // back to the network error; a failed request posts the network
                                // error.
                                if (result == 1 && data instanceof PullNewGetPrizeMessage.PullGetPrizeResult) {
                                    PullNewGetPrizeMessage.PullGetPrizeResult messageResult = (PullNewGetPrizeMessage.PullGetPrizeResult) data;
                                    if (messageResult.status == 200) {
                                        msg.obj = inviteBean;
                                        msg.arg1 = index;
                                        msg.what = 2;
                                    } else {
                                        msg.obj = ServerStatusUtils.getErrorMessage(PullInviteActivity.this, messageResult.status, getResources().getString(R.string.net_err));
                                        msg.what = 3;
                                    }
                                } else {
                                    msg.obj = getResources().getString(R.string.net_err);
                                    msg.what = 3;
                                }
                                handler.sendMessage(msg);
                            }
                        });
                        HttpManager.getInstance().add(messsage);
                    } else {
                        if (index == currentStep) { // loading show
                            showLoading5();
                        }
                    }
                }

                // Same claim-or-share flow as the left slot, for the middle slot.
                @Override
                public void onMiddleStepClick(int position,TextView textView) {
                    if (position < 0) return;
                    if (position >= finalProcess.size()) {
                        return;
                    }
                    final PullInviteInfo.InviteBean inviteBean = finalProcess.get(position);

                    // 领钱事件
                    if ("1".equals(inviteBean.status)) {
                        if (TextUtils.isEmpty(actId)) {
                            return;
                        }
                        clickedView = textView;
                        clickedIndex = position;
                        PullNewGetPrizeMessage messsage = new PullNewGetPrizeMessage(actId,Integer.toString(position), new AsyncActionCallback() {
                            @Override
                            public void onResult(int result, Object data) {
                                if (handler == null || isDestroyed()) {
                                    return;
                                }
                                if (isFinishing()) {
                                    return;
                                }
                                Message msg = handler.obtainMessage();
                                if (result == 1 && data instanceof PullNewGetPrizeMessage.PullGetPrizeResult) {
                                    PullNewGetPrizeMessage.PullGetPrizeResult messageResult = (PullNewGetPrizeMessage.PullGetPrizeResult) data;
                                    if (messageResult.status == 200) {
                                        msg.obj = inviteBean;
                                        msg.arg1 = position;
                                        msg.what = 2;
                                    } else {
                                        msg.obj = ServerStatusUtils.getErrorMessage(PullInviteActivity.this, messageResult.status, getResources().getString(R.string.net_err));
                                        msg.what = 3;
                                    }
                                } else {
                                    msg.obj = getResources().getString(R.string.net_err);
                                    msg.what = 3;
                                }
                                handler.sendMessage(msg);
                            }
                        });
                        HttpManager.getInstance().add(messsage);
                    } else {
                        if (position == currentStep) { // loading show
                            showLoading5();
                        }
                    }
                }

                // Same claim-or-share flow as the left slot, for the right slot.
                @Override
                public void onRightStepClick(int position,TextView textView) {
                    if (position < 0) return;
                    if (position >= finalProcess.size()) {
                        return;
                    }
                    final PullInviteInfo.InviteBean inviteBean = finalProcess.get(position);

                    // 领钱事件
                    if ("1".equals(inviteBean.status)) {
                        if (TextUtils.isEmpty(actId)) {
                            return;
                        }
                        clickedView = textView;
                        clickedIndex = position;
                        PullNewGetPrizeMessage messsage = new PullNewGetPrizeMessage(actId,Integer.toString(position), new AsyncActionCallback() {
                            @Override
                            public void onResult(int result, Object data) {
                                if (handler == null || isDestroyed()) {
                                    return;
                                }
                                if (isFinishing()) {
                                    return;
                                }
                                Message msg = handler.obtainMessage();
                                if (result == 1 && data instanceof PullNewGetPrizeMessage.PullGetPrizeResult) {
                                    PullNewGetPrizeMessage.PullGetPrizeResult messageResult = (PullNewGetPrizeMessage.PullGetPrizeResult) data;
                                    if (messageResult.status == 200) {
                                        msg.obj = inviteBean;
                                        msg.arg1 = position;
                                        msg.what = 2;
                                    } else {
                                        msg.obj = ServerStatusUtils.getErrorMessage(PullInviteActivity.this, messageResult.status, getResources().getString(R.string.net_err));
                                        msg.what = 3;
                                    }
                                } else {
                                    msg.obj = getResources().getString(R.string.net_err);
                                    msg.what = 3;
                                }
                                handler.sendMessage(msg);
                            }
                        });
                        HttpManager.getInstance().add(messsage);
                    } else {
                        if (position == currentStep) { // loading show
                            showLoading5();
                        }
                    }
                }
            });
            lastLayer = currentLayer;
        }
    }

    /**
     * With no activity id, message 4 is posted at once, which only ends loading unless an earlier
     * share URL is still held.
     */
    private void loadShareInfo() {
        if (TextUtils.isEmpty(actId)) {
            handler.sendEmptyMessage(4);
            return;
        }
        PullNewGetShareMessage message = new PullNewGetShareMessage(actId, new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object data) {
                // The reply always posts message 4, success or not, so the loading state started
                // by showLoading5 or the prize dialog always ends.
                if (handler == null) {
                    return;
                }
                if (result == 1 && data instanceof PullNewGetShareMessage.PullShareResult) {
                    PullNewGetShareMessage.PullShareResult messageResult = (PullNewGetShareMessage.PullShareResult) data;
                    if (messageResult.status == 200 && messageResult.data != null) {
                        shareUrl = messageResult.data.shareUrl;
                        sharePicUrl = messageResult.data.pic;
                    }
                }
                handler.sendEmptyMessage(4);
            }
        });
        HttpManager.getInstance().add(message);

    }

    /**
     * Adds pendingAmount to coinTotal, plays the coin sound and shows the new total. Example:
     * total 12.5 with pending "2" shows 14.5. An empty or unparseable amount throws inside the
     * try, so nothing changes; that is why the amount is reset after a credit.
     */
    final void addPendingCoins() {
        try {
            if (coinTotal >= 0) {
                coinTotal += Float.parseFloat(pendingAmount);
                // 播放音效
                if (coinSound == null) {
                    // The sound pool is created on first use with a single stream; its first play
                    // waits for the load to finish, and later calls play at once.
                    coinSound = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                    coinSound.load(this, R.raw.coin, 1);
                    coinSound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            coinSound.play(1, 1.0f, 1.0f, 1, 0, 1.0f);
                        }
                    });
                } else {
                    coinSound.play(1, 1.0f, 1.0f, 1, 0, 1.0f);
                }

                // 刷新coins
                benefitNumber.setText(NumUtils.formatNumber(coinTotal+""));
                pendingAmount = ""; // 复位
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fades the big title and back button out over the first 20dp of scroll and the small title
     * back in over the next 20dp. Example with 20dp = 40px: scrollY 10 gives back-button alpha
     * 0.75; scrollY 60 gives title and button alpha 0.5; from 80 on they stay at 1.
     */
    @Override
    public final void onScroll(int scrollY) {
        // 标题逐渐显示,earnTitle渐变消失
        float calculateValue;
        if (scrollY < DimenUtils.dpToPx(20)) {
            calculateValue = 1.0f * scrollY / DimenUtils.dpToPx(20);
            calculateValue = calculateValue > 1.0f ? 1.0f: calculateValue;
            titleView.setAlpha(0.0f); // 透明
            //渐变消失
            backButton.setAlpha(1 - calculateValue);
            earnTitle.setAlpha(1 - calculateValue);
        } else {
            calculateValue = 1.0f * scrollY / DimenUtils.dpToPx(20) - 1;

            calculateValue = calculateValue > 1.0f ? 1.0f: calculateValue;

            titleView.setAlpha(calculateValue);
            // 显示
            backButton.setAlpha(calculateValue);
            earnTitle.setAlpha(0.0f);

        }

        // Past 20dp the back icon switches from white to black; the title color is black either
        // way.
        if (scrollY > DimenUtils.dpToPx(20)) {
            titleView.setTextColor(getResources().getColor(R.color.black));
            backButton.setBackgroundResource(R.drawable.icon_back_black);
        } else {
            titleView.setTextColor(getResources().getColor(R.color.black));
            backButton.setBackgroundResource(R.drawable.icon_back_white);
        }

        // title layer active 画渐出
        float alphaCalculateValue = 1.0f * scrollY/ DimenUtils.dpToPx(40);

        // The title bar background reaches full opacity at 40dp of scroll; with 40dp = 80px,
        // scrollY 40 gives 0.5.
        alphaCalculateValue = alphaCalculateValue > 1.0f ? 1.0f : alphaCalculateValue;
        titleLayer.setAlpha(alphaCalculateValue);

    }

    /**
     * Result code 1 marks the referral code as entered for any request code; a non-empty "data"
     * extra is credited to the shown total at once, and the referral view takes the same entered
     * style as in handler case 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1 == resultCode) {
            isInput = "1"; // 记录已输入邀请码
            // 增币动画
            if (data != null) {
                String invite = data.getStringExtra("data");
                if (!TextUtils.isEmpty(invite)) {
                    pendingAmount = invite;
                    addPendingCoins();
                }
            }
            myReferral.setText(getResources().getString(R.string.pull_new_invite_referral_code)); // 我的邀请码
            referralCode.setText(inviteCode);
            referralCode.setTextColor(getResources().getColor(R.color.standard_black));
            referralCode.setTextSize(18);
            referralCode.getPaint().setFakeBoldText(true);
            referralCode.setBackgroundResource(R.drawable.shape_gray_rect_cornor_33dp);
        }
    }

    /**
     * Closing the prize dialog here still fires its dismiss listener, so a pending prize is
     * credited before the screen turns off.
     */
    @Override
    public void dealScreenOff() {
        super.dealScreenOff();
        dismissShareDialog();
        dismissPrizeDialog();
    }

    /**
     * Same cleanup as screen-off: both dialogs close and any pending prize is credited.
     */
    @Override
    public void dealHomeKey() {
        super.dealHomeKey();
        dismissShareDialog();
        dismissPrizeDialog();
    }

    /**
     * Nulling the field lets handler case 2 create a fresh dialog on the next claim.
     */
    final void dismissPrizeDialog() {
        if (prizeDialog != null) {
            prizeDialog.dismiss();
            prizeDialog = null;
        }
    }

    /**
     * Fragment dismissal can throw when the activity state is already saved; the error is logged
     * and the reference cleared anyway.
     */
    private void dismissShareDialog() {
        if (shareDialog != null) {
            try {
                shareDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            shareDialog = null;
        }
    }

    /**
     * Has the public void method(View) signature that an android:onClick attribute requires.
     */
    public void onBack(View view) {
        finish();
    }

    /**
     * A referral-view tap with no code entered opens code entry for a result handled in
     * onActivityResult (tracked as 1); with a code entered it opens sharing (tracked as 2).
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_invite: // 我要邀请
                showLoading5();
                break;
            case R.id.tv_referral_code:
                if ("0".equals(isInput)) {
                    InviteCodeActivity.Companion.startForResult(moneyAvg,this,InviteCodeActivity.Companion.getMODE_SECOND(), 0,
                            InviteCodeActivity.Companion.getINPUT_TYPE_TEXT());
                    trackInvite(1,friendCount,money);
                } else if ("1".equals(isInput)) {
                    showLoading5();
                    trackInvite(2,friendCount,money);
                }
                break;
            case R.id.tv_retry:
                loadInviteInfo();
                break;
        }

    }

    /**
     * Shows a transparent loading overlay without its back button while share info loads; message
     * 4 restores both.
     */
    private void showLoading5() {
        // loading 显示
        loadingLayer.setVisibility(View.VISIBLE);
        loadingBackButton.setVisibility(View.GONE);
        loadingLayer.setBackgroundColor(getResources().getColor(R.color.transparent));
        loadShareInfo();
    }

    // type 1,点击我的邀请码 2,点击my invite all 3,show in page
    private static void trackInvite(int type,String inviteFriends,String myTotalBenefit) {
        try {

            // Friend count and benefit must parse as integers; a decimal amount such as "12.5"
            // throws, and the whole event is dropped without reporting.
            BaseTracerImpl baseTracerImpl = new BaseTracerImpl("shorts_friend_invite");
            baseTracerImpl.set("action", type);
            // 邀请好友数
            baseTracerImpl.set("friends", Integer.parseInt(inviteFriends));
            // 已获得收益
            baseTracerImpl.set("benefit", Integer.parseInt(myTotalBenefit));
            baseTracerImpl.report();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pending messages are removed and the handler is nulled so late network callbacks return
     * early; the sound pool is released if one was created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        handler = null; // 避免消息内存泄露
        if (coinSound != null) {
            coinSound.release();
            coinSound = null;
        }
    }
}
