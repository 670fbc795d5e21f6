/*
 * Shows a centred dialog for becoming a host's guard: the current guard with a live countdown, up
 * to three earlier guards, a price stepper and a buy button, plus a flip-over page of extra
 * details. setData or the fetch started in onShow stores a GuardInfoBean, then updateViews redraws
 * everything from it. The fetch, a purchase and countdown expiry each change that bean on the main
 * thread, tell the listener through onGuardChanged, then call updateViews again. The countdown
 * timer is cancelled and replaced on every redraw and cancelled on dismiss.
 */
package com.cmcm.user.guardin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.RechargActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.guardin.GuardinInfoMessage.GuardBean;
import com.cmcm.user.guardin.GuardinInfoMessage.GuardInfoBean;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.MyCountDownTimer;
import com.cmcm.util.UserUtils;
import com.cmcm.util.YRotationAnimator;
import com.torrovex.cmvideo.chat.util.CustomToast;

import java.util.ArrayList;

/**
 * 守护信息窗
 */
public class GuardInfoDialog extends Dialog implements DialogInterface.OnDismissListener,
        DialogInterface.OnShowListener, View.OnClickListener {
    /**
     * Used for toasts and string resources, and to start the recharge screen, which happens only
     * when it is an Activity.
     */
    Context context;
    /**
     * Guard state shared by every path; null until setData or the fetch in onShow fills it, and
     * updateViews draws nothing guard-specific while it is null.
     */
    GuardInfoBean guardInfo;
    private View rootView;
    /**
     * Front-page views that are faded and hidden together when the dialog flips to the details
     * page, and restored on the way back.
     */
    View firstRoot;
    View headTop;
    View headLayout;
    private String hostId;
    private String videoId;
    /**
     * Offered price: reset to guardInfo.minPrice on each redraw, changed by the plus and minus
     * buttons, and compared with the account's gold before buying.
     */
    private int price = 1000;
    /**
     * Chooses how a shortfall of gold is handled: 2 passes it to the listener, any other value
     * opens the recharge screen.
     */
    private int fromType;
    private TextView moneyText;
    /**
     * Stub for the details page, inflated only on the first "learn more" click.
     */
    private ViewStub moreStub;
    private RoundImageView headImage;
    private TextView timeText;
    private TextView nameText;
    private ImageView timeIcon;
    private ImageView sexIcon;
    private RoundImageView historyIconThree;
    private RoundImageView historyIconTwo;
    private RoundImageView historyIconOne;
    private TextView historyNameThree;
    private TextView historyNameTwo;
    private TextView historyNameOne;
    private TextView okButton;
    /**
     * Time of the last recharge-screen launch, used to ignore repeat taps within 1000 ms.
     */
    private long lastClickTime = 0;

    /**
     * Flip animations, each built on first use and reused on later clicks.
     */
    private YRotationAnimator learnMoreAnimator;
    private YRotationAnimator backAnimator;

    /**
     * Inflated details page; stays null until the first "learn more" click.
     */
    View moreView;

    /**
     * Drives the remaining-time text; updateViews cancels it and creates a new one whenever a
     * guard is shown, and onDismiss cancels it.
     */
    private MyCountDownTimer countDownTimer;

    /**
     * Callbacks to the host: onGuardChanged after a fetch, a purchase or expiry; onBuyRequested
     * when gold is short and fromType is 2; onUserSelected with the uid of a tapped guard;
     * onDismissed when the dialog closes.
     */
    public interface GuardDialogInterface {
        void onGuardChanged(GuardInfoBean info);

        void onBuyRequested();

        void onUserSelected(String uid);

        void onDismissed();
    }

    /**
     * Optional; every call through it is null-checked, so leaving it unset only skips the
     * callbacks.
     */
    GuardDialogInterface listener;

    /**
     * Private, so instances come from createAndShow; the dialog registers itself for its own show
     * and dismiss events.
     */
    private GuardInfoDialog(Context context) {
        super(context, R.style.christmasResultDialog);
        this.setOnDismissListener(this);
        this.setOnShowListener(this);
        this.context = context;
    }

    /**
     * Cancelling the timer here stops ticks and the expiry handler from reaching views once the
     * dialog is gone.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
        if (listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * Android needs requestWindowFeature before the content view is set, and onCreate sets it
     * during show(), so the no-title request has to come first.
     */
    public static GuardInfoDialog createAndShow(Context context) {
        GuardInfoDialog dlg = new GuardInfoDialog(context);
        dlg.setCanceledOnTouchOutside(true);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.show();

        return dlg;
    }

    /**
     * Stores the data the buttons and the fetch rely on and redraws at once; the views must
     * already exist, so call this after createAndShow.
     */
    public final void setData(GuardInfoBean guardInfo, String hostId, String videoId, int fromType) {
        this.guardInfo = guardInfo;
        this.hostId = hostId;
        this.fromType = fromType;
        this.videoId = videoId;
        updateViews();
    }

    /**
     * Builds the front page, centres the window, wires the click handlers and fills the fixed
     * privilege rows; guard-specific text is left to updateViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_guard_info);
        this.rootView = findViewById(R.id.dialog_guardian_root);

        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setWindowAnimations(R.style.anchor_dialog_anim);
        window.setAttributes(params);

        this.rootView.findViewById(R.id.guardian_close).setOnClickListener(this);
        this.rootView.findViewById(R.id.guardian_learnmore).setOnClickListener(this);

        this.firstRoot = this.rootView.findViewById(R.id.first_root);
        this.headTop = this.rootView.findViewById(R.id.head_top);
        this.headLayout = this.rootView.findViewById(R.id.guardian_head_layout);
        this.headLayout.setOnClickListener(this);
        // Puts the front page back to visible in case the dialog is rebuilt after a flip.
        this.firstRoot.setVisibility(View.VISIBLE);
        this.headTop.setVisibility(View.VISIBLE);
        this.headLayout.setVisibility(View.VISIBLE);

        moreStub = rootView.findViewById(R.id.guardian_more);

        headImage = rootView.findViewById(R.id.guardian_head_iv);
        headImage.setOnClickListener(this);
        nameText = rootView.findViewById(R.id.guardian_name);
        timeText = rootView.findViewById(R.id.guardian_time);
        timeIcon = rootView.findViewById(R.id.guardian_timeicon);
        sexIcon = rootView.findViewById(R.id.guardian_sex);
        // The time and gender icons stay hidden until updateViews has a current guard to show.
        timeIcon.setVisibility(View.GONE);
        sexIcon.setVisibility(View.GONE);

        View tmpView = rootView.findViewById(R.id.guardian_history_three);
        tmpView.setOnClickListener(this);
        historyIconThree = tmpView.findViewById(R.id.history_icon);
        historyNameThree = tmpView.findViewById(R.id.history_name);

        tmpView = rootView.findViewById(R.id.guardian_history_two);
        tmpView.setOnClickListener(this);
        historyIconTwo = tmpView.findViewById(R.id.history_icon);
        historyNameTwo = tmpView.findViewById(R.id.history_name);

        tmpView = rootView.findViewById(R.id.guardian_history_one);
        tmpView.setOnClickListener(this);
        historyIconOne = tmpView.findViewById(R.id.history_icon);
        historyNameOne = tmpView.findViewById(R.id.history_name);

        // Privilege rows two and three share one layout, so their icon and text are set here by
        // hand.
        tmpView = rootView.findViewById(R.id.guardian_prerogative_two);
        ImageView iconImage = tmpView.findViewById(R.id.prerogative_icon);
        iconImage.setImageResource(R.drawable.guard_prerogative2);
        TextView textView = tmpView.findViewById(R.id.prerogative_tv);
        textView.setText(R.string.guard_prerogative_2);

        tmpView = rootView.findViewById(R.id.guardian_prerogative_three);
        iconImage = tmpView.findViewById(R.id.prerogative_icon);
        iconImage.setImageResource(R.drawable.guard_prerogative3);
        textView = tmpView.findViewById(R.id.prerogative_tv);
        textView.setText(R.string.guard_prerogative_3);

        moneyText = rootView.findViewById(R.id.guardian_money);
        rootView.findViewById(R.id.guardian_minus).setOnClickListener(this);
        rootView.findViewById(R.id.guardian_add).setOnClickListener(this);

        okButton = rootView.findViewById(R.id.guardian_ok);
        okButton.setOnClickListener(this);
        // Starts enabled; updateViews disables it when the current user is already the guard.
        okButton.setBackgroundResource(R.drawable.bg_edit_info_save);
        okButton.setEnabled(true);
    }

    /**
     * Redraws from guardInfo in three parts: the current-guard area with its countdown, the
     * history slots, and the price; the buy button is reset in every branch so it leaves the
     * loading state.
     */
    final void updateViews() {
        if (this.guardInfo != null) {
            if (guardInfo.hasGuard) {
                this.headImage.loadImage(guardInfo.myGuard.avatar, R.drawable.guardin_head_def);
                this.nameText.setText(guardInfo.myGuard.name);
                // Any running timer is dropped first so two timers never write to timeText.
                if (this.countDownTimer != null) {
                    this.countDownTimer.cancel();
                    this.countDownTimer = null;
                }

                // Remaining time is the duration minus the time since lastUpdateTime; for example
                // 60000 ms with 20000 ms gone gives 40000, while 70000 ms gone gives 0.
                long effectTime = guardInfo.guardDuration;
                if (guardInfo.lastUpdateTime > 0) {
                    long hasSpend = System.currentTimeMillis() - guardInfo.lastUpdateTime;
                    // If the clock has gone backwards the difference is negative, and the full
                    // duration is used.
                    if (hasSpend >= 0) {
                        if (guardInfo.guardDuration > hasSpend) {
                            effectTime = guardInfo.guardDuration - hasSpend;
                        } else {
                            effectTime = 0;
                        }
                    }
                }

                // Counts down the remaining time in 1000 ms steps, and each tick writes the
                // formatted time into timeText.
                this.countDownTimer = new MyCountDownTimer(effectTime, 1000L);
                this.countDownTimer.listener = new MyCountDownTimer.CountDownLitener() {

                    @Override
                    public void onCountdownTick(final long millisUntilFinished) {
                        timeText.setText(MyCountDownTimer.formatTime(millisUntilFinished));
                    }

                    @Override
                    public void onCountdownFinished() {
                        // Posted to the main thread because this handler changes guardInfo and
                        // redraws views.
                        MainThreadHandler.post(new Runnable() {
                            public void run() {
                                if (guardInfo != null) {
                                    guardInfo.guardDuration = 0;
                                    guardInfo.minPrice = 1000;
                                    guardInfo.lastUpdateTime = 0;

                                    // The expiring guard is put at the front of the history, which
                                    // makes it the first history slot on the next redraw.
                                    if (guardInfo.hasGuard) {
                                        // 把守护者本人放入历史守护者列表
                                        GuardBean guardBean = new GuardBean();
                                        guardBean.uid = guardInfo.myGuard.uid;
                                        guardBean.name = guardInfo.myGuard.name;
                                        guardBean.avatar = guardInfo.myGuard.avatar;
                                        guardBean.sex = guardInfo.myGuard.sex;
                                        if (guardInfo.guardList == null) {
                                            guardInfo.guardList = new ArrayList<>();
                                            guardInfo.guardList.add(guardBean);
                                        } else {
                                            guardInfo.guardList.add(0, guardBean);
                                        }
                                    }

                                    // With no guard the bean is back to its idle state, and the
                                    // price falls back to 1000 with no countdown.
                                    guardInfo.hasGuard = false;
                                    guardInfo.myGuard = null;
                                }
                                if (listener != null) {
                                    listener.onGuardChanged(guardInfo);
                                }
                                // Redraws through the no-guard branch, which cancels this timer.
                                updateViews();
                            }
                        });
                    }
                };
                timeIcon.setVisibility(View.VISIBLE);
                this.countDownTimer.start();

                // A result of -1 means there is no icon for this gender value, so the icon is
                // hidden.
                int genderId = AccountInfo.getGenderIcon(guardInfo.myGuard.sex, 4);
                if (genderId != -1) {
                    this.sexIcon.setVisibility(View.VISIBLE);
                    this.sexIcon.setImageResource(genderId);
                } else {
                    this.sexIcon.setVisibility(View.GONE);
                }

                // A user who is already the guard cannot buy again, so the button is disabled and
                // greyed.
                if (guardInfo.myGuard.uid.equals(AccountManager.getInstance().getUid())) {
                    this.okButton.setEnabled(false);
                    this.okButton.setBackgroundResource(R.drawable.bg_btn_shop_buy_disable);
                } else {
                    this.okButton.setBackgroundResource(R.drawable.bg_edit_info_save);
                    this.okButton.setEnabled(true);
                }
            } else {
                // 当前没有守护者
                if (this.countDownTimer != null) {
                    this.countDownTimer.cancel();
                    this.countDownTimer = null;
                }
                // Without a guard the head shows the default image and the name and time fields
                // show the invitation text.
                this.headImage.setImageResource(R.drawable.guardin_head_def);
                this.nameText.setText(R.string.guard_title);
                this.timeText.setText(R.string.guard_content);
                this.timeIcon.setVisibility(View.GONE);
                this.sexIcon.setVisibility(View.GONE);

                this.okButton.setBackgroundResource(R.drawable.bg_edit_info_save);
                this.okButton.setEnabled(true);
            }

            // Index 0 fills slot one, index 1 slot two and index 2 slot three; later entries are
            // not shown, and slots with no entry are not written here.
            if (guardInfo.guardList != null && !guardInfo.guardList.isEmpty()) {
                int historySize = guardInfo.guardList.size();
                RoundImageView iconView;

                // 最多显示3个
                if (historySize > 3) {
                    historySize = 3;
                }

                // Runs from the last shown entry down to the first; null entries leave their slot
                // as it was.
                for (int i = historySize - 1; i >= 0; i--) {
                    GuardBean guardBean = guardInfo.guardList.get(i);
                    if (guardBean != null) {
                        switch (i) {
                            case 0:
                                historyIconOne.loadImage(guardBean.avatar, R.drawable.guardin_dialog_head_def);
                                historyNameOne.setText(guardBean.name);
                                iconView = historyIconOne;
                                break;
                            case 1:
                                historyIconTwo.loadImage(guardBean.avatar, R.drawable.guardin_dialog_head_def);
                                historyNameTwo.setText(guardBean.name);
                                iconView = historyIconTwo;
                                break;
                            case 2:
                                historyIconThree.loadImage(guardBean.avatar, R.drawable.guardin_dialog_head_def);
                                historyNameThree.setText(guardBean.name);
                                iconView = historyIconThree;
                                break;
                            default:
                                iconView = null;
                                break;
                        }

                        // Filled slots are drawn fully opaque, while the empty placeholders below
                        // use 0.8.
                        if (iconView != null) {
                            iconView.setAlpha(1.0f);
                        }
                    }
                }
            } else {
                // 没有历史守护者
                historyIconThree.setImageResource(R.drawable.guardin_dialog_head_def);
                // With no history all three slots show the default head and name at alpha 0.8.
                historyIconThree.setAlpha(0.8f);
                historyNameThree.setText(R.string.guard_name);
                historyIconTwo.setImageResource(R.drawable.guardin_dialog_head_def);
                historyNameTwo.setText(R.string.guard_name);
                historyIconTwo.setAlpha(0.8f);
                historyIconOne.setImageResource(R.drawable.guardin_dialog_head_def);
                historyNameOne.setText(R.string.guard_name);
                historyIconOne.setAlpha(0.8f);
            }

            // Each redraw resets the stepper to the server's minimum, discarding any amount the
            // user had picked.
            if (moneyText != null) {
                moneyText.setText(UserUtils.formatCount(guardInfo.minPrice));
                price = guardInfo.minPrice;
            }

            okButton.setText(R.string.guard_fight);
        } else {
            // With no data the button is still enabled, but a tap returns early because guardInfo
            // is null.
            okButton.setText(R.string.guard_fight);
            okButton.setBackgroundResource(R.drawable.bg_edit_info_save);
            okButton.setEnabled(true);
        }
    }

    /**
     * One handler for every clickable view, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guardian_close:
                dismiss();
                break;
            // Raises the price by priceInterval, or by 1000 when the interval is not positive; for
            // example 1000 with an interval of 500 becomes 1500.
            case R.id.guardian_add:
                if (guardInfo != null) {
                    price = (guardInfo.priceInterval > 0) ? (price + guardInfo.priceInterval) : (price + 1000);
                } else {
                    price = 1000;
                }
                if (moneyText != null) {
                    moneyText.setText(UserUtils.formatCount(price));
                }
                break;
            // Lowers by the same step but never below minPrice; with minPrice 1000 and an interval
            // of 500, 1500 goes to 1000 and then stays at 1000.
            case R.id.guardian_minus:
                if (guardInfo != null) {
                    price = (guardInfo.priceInterval > 0) ? (price - guardInfo.priceInterval) : (price - 1000);
                    if (guardInfo.minPrice > price) {
                        price = guardInfo.minPrice;
                    }
                } else {
                    price = 1000;
                }
                if (moneyText != null) {
                    moneyText.setText(UserUtils.formatCount(price));
                }
                break;
            // Buys only when a host id and guard data are present; otherwise the tap does nothing.
            case R.id.guardian_ok:
                if (!TextUtils.isEmpty(hostId)) {
                    if (guardInfo == null) {
                        return;
                    }

                    // Short on gold: no request is sent, and the user is sent to top up instead.
                    if (AccountManager.getInstance().getCurrentAccount().gold < price) {
                        long thisClickTime = System.currentTimeMillis();
                        // lastClickTime changes only when the recharge screen is started, so only
                        // that branch is limited to one launch per 1000 ms.
                        if (thisClickTime - lastClickTime > 1000) {
                            if (fromType == 2) {
                                if (listener != null) {
                                    listener.onBuyRequested();
                                }
                            } else {
                                if (context instanceof Activity) {
                                    RechargActivity.startRechargeActivity((Activity) context, -1, 6);
                                    lastClickTime = thisClickTime;
                                }
                            }
                        }

                        return;
                    }

                    // Disabled with a loading label while the purchase runs, which blocks double
                    // purchases; updateViews restores the button when the reply arrives.
                    okButton.setBackgroundResource(R.drawable.bg_edit_info_save);
                    okButton.setEnabled(false);
                    okButton.setText(R.string.guard_loading);

                    // Sends the current price for this host and video; the reply comes through the
                    // callback.
                    final GuardinBuyMessage req = new GuardinBuyMessage(this.hostId, price, videoId,
                            new AsyncActionCallback(){
                                @Override
                                public void onResult(final int resultCode, final Object resultData) {
                                    MainThreadHandler.post(new Runnable() {
                                        public void run() {
                                            // Success needs both result code 1 and status 1;
                                            // anything else only shows the failure toast.
                                            if (resultCode == 1) {
                                                GuardinBuyMessage.Result resultInfo = (GuardinBuyMessage.Result) resultData;
                                                if (resultInfo != null) {
                                                    if (resultInfo.status == 1) {
                                                        // Takes the price, duration and history from the
                                                        // reply and stamps the time now, so the new
                                                        // countdown runs the full duration.
                                                        guardInfo.minPrice = resultInfo.guardInfo.minPrice;
                                                        guardInfo.guardDuration = resultInfo.guardInfo.guardDuration;
                                                        guardInfo.lastUpdateTime = System.currentTimeMillis();
                                                        guardInfo.guardList = resultInfo.guardInfo.guardList;

                                                        guardInfo.hasGuard = true;
                                                        if (guardInfo.myGuard == null) {
                                                            guardInfo.myGuard = new GuardBean();
                                                        }
                                                        // The buyer becomes the current guard, filled in
                                                        // from the signed-in account.
                                                        guardInfo.myGuard.name = AccountManager.getInstance().getCurrentAccount().nickName;
                                                        guardInfo.myGuard.uid = AccountManager.getInstance().getCurrentAccount().uid;
                                                        guardInfo.myGuard.avatar = AccountManager.getInstance().getCurrentAccount().headImgUrl;
                                                        guardInfo.myGuard.sex = AccountManager.getInstance().getCurrentAccount().gender;

                                                        // Keeps the account's gold in line with the balance
                                                        // the server reports after paying.
                                                        AccountManager.getInstance().setGold(resultInfo.leftCoin);

                                                        if (listener != null) {
                                                            listener.onGuardChanged(guardInfo);
                                                        }
                                                        CustomToast.show(context,
                                                                context.getResources().getString(R.string.guard_buy_succ),
                                                                1000);
                                                        // A successful purchase closes the dialog, and
                                                        // onDismiss then cancels the timer and notifies the
                                                        // listener.
                                                        dismiss();
                                                    } else {
                                                        CustomToast.show(context,
                                                                context.getResources().getString(R.string.guard_buy_fail),
                                                                1000);
                                                    }
                                                } else {
                                                    // show toast
                                                    CustomToast.show(context,
                                                            context.getResources().getString(R.string.guard_buy_fail),
                                                            1000);
                                                }
                                            } else {
                                                // show toast
                                                CustomToast.show(context,
                                                        context.getResources().getString(R.string.guard_buy_fail),
                                                        1000);
                                            }

                                            // Runs on every reply, so the button leaves its
                                            // loading state whether or not the purchase worked.
                                            updateViews();
                                        }
                                    });
                                }
                            });
                    HttpManager.getInstance().add(req);
                }
                break;
            // Flips to the details page: the root view spins while the front page fades out and
            // the details page fades in.
            case R.id.guardian_learnmore:
                if (moreStub == null) {
                    return;
                }

                // Inflating a ViewStub replaces it and works only once, so the inflated view is
                // kept and the back button is wired a single time.
                if (this.moreView == null) {
                    this.moreView = this.moreStub.inflate();
                    View backButton = this.moreView.findViewById(R.id.guardian_back);
                    backButton.setOnClickListener(this);
                }

                // Hidden first so it appears only after the front page has faded out.
                this.moreView.setVisibility(View.GONE);

                if (this.learnMoreAnimator == null) {
                    this.learnMoreAnimator = new YRotationAnimator();
                    this.learnMoreAnimator.setDuration(500);
                    this.learnMoreAnimator.setInterpolator(new LinearInterpolator());
                    this.learnMoreAnimator.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Fades the front page over 250 ms and keeps headLayout and headTop at
                            // the same alpha.
                            ObjectAnimator firstAlphaAnimator = ObjectAnimator.ofFloat(firstRoot, View.ALPHA, 1.0f, 0.0f);
                            firstAlphaAnimator.setDuration(250);
                            firstAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float alpha = (float) animation.getAnimatedValue();
                                    if (headLayout != null) {
                                        headLayout.setAlpha(alpha);
                                    }
                                    if (headTop != null) {
                                        headTop.setAlpha(alpha);
                                    }
                                    // The animator ends on exactly 0.0, so this swap runs once the
                                    // fade has finished, hiding the front page and showing the
                                    // details page.
                                    if (alpha == 0.0f) {
                                        if (firstRoot == null
                                                || moreView == null
                                                || headTop == null
                                                || headLayout == null) {
                                            return;
                                        }

                                        firstRoot.setVisibility(View.GONE);
                                        headTop.setVisibility(View.GONE);
                                        headLayout.setVisibility(View.GONE);
                                        moreView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            // Plays after the first fade, bringing the now visible details page
                            // from clear to opaque over 250 ms.
                            ObjectAnimator moreAlphaAnimator = ObjectAnimator.ofFloat(moreView, View.ALPHA, 0.0f, 1.0f);
                            moreAlphaAnimator.setDuration(250);

                            AnimatorSet localAnimatorSet = new AnimatorSet();
                            localAnimatorSet.playSequentially(firstAlphaAnimator, moreAlphaAnimator);
                            localAnimatorSet.start();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {}
                    });
                }
                // The 500 ms spin starts at once and its start callback runs the two 250 ms fades,
                // so the fades take the same total time as the spin.
                rootView.startAnimation(this.learnMoreAnimator);
                break;
            // Reverses the flip: the details page fades out first, the views swap, then the front
            // page fades back in.
            case R.id.guardian_back:
                if (this.backAnimator == null) {
                    this.backAnimator = new YRotationAnimator();
                    this.backAnimator.setDuration(500);
                    this.backAnimator.setInterpolator(new LinearInterpolator());
                    this.backAnimator.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Brings the front page from clear to opaque and carries the same
                            // alpha to headLayout and headTop.
                            ObjectAnimator firstAlphaAnimator = ObjectAnimator.ofFloat(firstRoot, View.ALPHA, 0.0f, 1.0f);
                            firstAlphaAnimator.setDuration(250);
                            firstAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float alpha = (float) animation.getAnimatedValue();
                                    if (headLayout != null) {
                                        headLayout.setAlpha(alpha);
                                    }
                                    if (headTop != null) {
                                        headTop.setAlpha(alpha);
                                    }
                                }
                            });
                            ObjectAnimator moreAlphaAnimator = ObjectAnimator.ofFloat(moreView, View.ALPHA, 1.0f, 0.0f);
                            moreAlphaAnimator.setDuration(250);
                            // The swap waits for the end of the details fade, so the front page
                            // becomes visible only after the details page has gone clear.
                            moreAlphaAnimator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (firstRoot == null
                                            || moreView == null
                                            || headTop == null
                                            || headLayout == null) {
                                        return;
                                    }

                                    firstRoot.setVisibility(View.VISIBLE);
                                    headTop.setVisibility(View.VISIBLE);
                                    headLayout.setVisibility(View.VISIBLE);
                                    moreView.setVisibility(View.GONE);
                                }
                            });

                            AnimatorSet localAnimatorSet = new AnimatorSet();
                            // Plays in reverse order to the forward flip: details out, then front
                            // in.
                            localAnimatorSet.playSequentially(moreAlphaAnimator, firstAlphaAnimator);
                            localAnimatorSet.start();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {}
                    });
                }
                rootView.startAnimation(this.backAnimator);
                break;
            // The head opens a profile only when there is a current guard.
            case R.id.guardian_head_iv:
            case R.id.guardian_head_layout:
                if (guardInfo != null && guardInfo.myGuard != null && guardInfo.hasGuard) {
                    if (this.listener != null) {
                        this.listener.onUserSelected(guardInfo.myGuard.uid);
                    }
                }
                break;
            // Each history slot maps to the list index it shows (0, 1 and 2) and reacts only when
            // the list is long enough to have that entry.
            case R.id.guardian_history_one:
                if (guardInfo != null && guardInfo.guardList != null && guardInfo.guardList.size() > 0) {
                    if (this.listener != null) {
                        this.listener.onUserSelected(guardInfo.guardList.get(0).uid);
                    }
                }
                break;
            case R.id.guardian_history_two:
                if (guardInfo != null && guardInfo.guardList != null && guardInfo.guardList.size() >= 2) {
                    if (this.listener != null) {
                        this.listener.onUserSelected(guardInfo.guardList.get(1).uid);
                    }
                }
                break;
            case R.id.guardian_history_three:
                if (guardInfo != null && guardInfo.guardList != null && guardInfo.guardList.size() >= 3) {
                    if (this.listener != null) {
                        this.listener.onUserSelected(guardInfo.guardList.get(2).uid);
                    }
                }
                break;
        }
    }

    /**
     * Fetches fresh guard data for the host each time the dialog is shown, but only when a host id
     * is already set.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        if (!TextUtils.isEmpty(this.hostId)) {
            final GuardinInfoMessage req = new GuardinInfoMessage(this.hostId, "",
                    new AsyncActionCallback() {
                        @Override
                        public void onResult(int resultCode, final Object resultData) {
                            // Only a successful result that really is a GuardInfoBean is used;
                            // other results are ignored without a message.
                            if (resultCode == 1
                                    && resultData != null && resultData instanceof GuardInfoBean) {
                                MainThreadHandler.post(new Runnable() {
                                    public void run() {
                                        // Without earlier data the reply is used as it is;
                                        // otherwise its fields are copied into the existing bean,
                                        // which keeps the object the listener may hold.
                                        if (guardInfo == null) {
                                            guardInfo = (GuardInfoBean) resultData;
                                        } else {
                                            guardInfo.minPrice = ((GuardInfoBean)resultData).minPrice;
                                            guardInfo.priceInterval = ((GuardInfoBean)resultData).priceInterval;
                                            guardInfo.guardDuration = ((GuardInfoBean)resultData).guardDuration;
                                            guardInfo.lastUpdateTime = System.currentTimeMillis();

                                            guardInfo.guardList = ((GuardInfoBean)resultData).guardList;
                                            guardInfo.hasGuard = ((GuardInfoBean)resultData).hasGuard;
                                            guardInfo.myGuard = ((GuardInfoBean)resultData).myGuard;
                                        }

                                        // Stamping the time now means updateViews counts the
                                        // fetched duration from this moment.
                                        guardInfo.lastUpdateTime = System.currentTimeMillis();

                                        if (listener != null) {
                                            listener.onGuardChanged(guardInfo);
                                        }

                                        updateViews();
                                    }
                                });
                            }
                        }
                    });

            // Queued through the main-thread handler, so the request is added after the show
            // callback has returned.
            MainThreadHandler.post(new Runnable() {
                public void run() {
                    HttpManager.getInstance().add(req);
                }
            });
        }
    }
}
