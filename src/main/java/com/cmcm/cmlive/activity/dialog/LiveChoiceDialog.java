/*
 * Bottom-anchored choice sheet that sends the user to one of three flows: picking a local video to
 * cut, recording a short video, or body dance. Each choice first dismisses the sheet and copies
 * the battle fields into RecordBattleManager. It then launches the flow with the public fields the
 * caller filled in (activityTag, musicName, gatherMusic, actRes) and reports the click. When
 * PrerogativeTimePresenter is enabled, the sheet also stacks two card faces in rotateLayout, one
 * showing remaining time and one with a buy button. PrerogativeCountDown refreshes the time text
 * and flips the faces when time runs out, and a purchase flips them back. hasPrerogative and
 * isSwapped record which face is in front, and both the timer and the purchase callback read and
 * change them.
 */
package com.cmcm.cmlive.activity.dialog;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.battle.RecordBattleManager;
import com.cmcm.bodydance.activity.DanceMusicActivity;
import com.cmcm.bodydance.activity.DanceMusicGuideActivity;
import com.cmcm.cmlive.activity.AddActRes;
import com.cmcm.cmlive.activity.ShortVideoCutActivity;
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity;
import com.cmcm.gethermusic.msg.GatherMusicBean;
import com.cmcm.prerogative.PrerogativeBuyDialog;
import com.cmcm.prerogative.PrerogativeBuySuccessDialog;
import com.cmcm.prerogative.bean.PrerogativeState;
import com.cmcm.prerogative.message.PrerogativeBuyMsg;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shortvideo.presenter.ShortVidReporter;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.util.MemoryUtil;
import com.cmcm.util.ToastUtils;
import com.cmcm.view.PressAlphaImageView;
import com.meicam.nvcheez.model.VideoInfoBean;

import java.text.DecimalFormat;

/**
 * Listens for clicks on every choice view, but for touches only on shortIcon, the one view given
 * setOnTouchListener.
 */
public class LiveChoiceDialog extends Dialog implements View.OnClickListener, View.OnTouchListener {
    /**
     * Buy button inside whichever face was inflated from un_prerogalive; its visibility is toggled
     * on each flip.
     */
    View prerogativeGoButton;

    /**
     * mSource is the number sent as "source" in the body dance tracer; TAG and TAG_DANCE both send
     * 6. Only TAG_DANCE changes behaviour: a body dance click then finishes the host activity
     * instead of launching anything.
     */
    public enum Source {
        HOME(1), BATTLE(4), TAG(6), TAG_DANCE(6), GATHER_MUSIC(8), ACTIVITY(9), USER_MUSIC(10);

        Source(int source) {
            this.mSource = source;
        }

        int mSource;
    }

    private Context context;
    private ImageView closeButton;
    private TextView shortText;
    public TextView shortVideoText;
    public TextView newLabel;
    public PressAlphaImageView shortIcon;
    public PressAlphaImageView shortVideoIcon;
    public View shortLayout;
    public View shortVideoLayout;
    public View bodyDanceLayout;
    public GatherMusicBean gatherMusic;
    public PressAlphaImageView bodyDanceIcon;
    private TextView bodyDanceNewLabel;
    public String musicName;
    public String battleName;
    public String battleId;
    public AddActRes actRes;
    LinearLayout choiceRoot;
    private View prerogativeIcon1;
    private View prerogativeIcon2;
    RelativeLayout firstPrerogativeLayout;
    RelativeLayout secondPrerogativeLayout;
    /**
     * Passed unchanged to whichever activity a click launches; stays null unless the caller sets
     * it after create.
     */
    public String activityTag = null;
    public Source source = Source.HOME;
    private TextView prerogativeTimeText;
    private TextView prerogativeBuyDesc;

    /**
     * Counts down the remaining prerogative time, ticking every second.
     */
    final class PrerogativeCountDown extends CountDownTimer {

        /**
         * count down timer.
         *
         * @param millisInFuture    the remaining time in milliseconds.
         */
        public PrerogativeCountDown(long millisInFuture) {
            // Ticks once per 1000 ms, so onTick rewrites the text about every second until
            // millisInFuture runs out.
            super(millisInFuture, 1000);
        }

        @Override
        public final void onTick(long millisUntilFinished) {
            prerogativeTimeText.setText(formatRemainingTime(millisUntilFinished));
        }

        @Override
        public final void onFinish() {
            // Flips only when the time face was in front. isSwapped decides which face animates
            // out and which animates in, so repeated flips alternate the two targets.
            if (hasPrerogative) {
                if (!isSwapped) {
                    rightOutAnim.setTarget(secondPrerogativeLayout);
                    leftInAnim.setTarget(firstPrerogativeLayout);
                    rightOutAnim.start();
                    leftInAnim.start();
                    prerogativeGoButton.setVisibility(View.VISIBLE);

                    isSwapped = true;

                } else {
                    rightOutAnim.setTarget(firstPrerogativeLayout);
                    leftInAnim.setTarget(secondPrerogativeLayout);
                    rightOutAnim.start();
                    leftInAnim.start();
                    prerogativeGoButton.setVisibility(View.VISIBLE);

                    isSwapped = false;
                }
            }
            // After the flip the timer is dropped and presenter time is zeroed.
            // updatePrerogativeIcons then reads the presenter again to hide or show the icons.
            hasPrerogative = false;
            cancelCountDown();
            PrerogativeTimePresenter.INSTANCE.setRemainingTime(0);

            updatePrerogativeIcons();
        }
    }

    /**
     * Null whenever no timer is running; startCountDown creates one only from null.
     */
    private PrerogativeCountDown countDown;
    /**
     * Pads each hour, minute and second field to two digits, so 5 becomes "05".
     */
    private DecimalFormat timeFormat = new DecimalFormat("00");

    /**
     * Snapshot of presenter time taken in onCreate; afterwards changed only by onFinish and by the
     * purchase dismiss listener.
     */
    boolean hasPrerogative;

    private TextView unPrerogativeText;
    /**
     * Both sets are loaded only when the card feature is enabled and stay null otherwise, which is
     * why dismiss checks them for null.
     */
    AnimatorSet rightOutAnim;
    AnimatorSet leftInAnim;
    RelativeLayout rotateLayout;

    /**
     * False while secondPrerogativeLayout, the face added last and drawn on top, is in front;
     * every flip inverts it.
     */
    boolean isSwapped = false;

    /**
     * Private, so instances come only from create.
     */
    private LiveChoiceDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * requestWindowFeature must run before show(). show() runs onCreate synchronously, and
     * onCreate's setContentView fixes the window features. Callers set the public fields and call
     * updateLayoutForType on the returned, already visible dialog.
     */
    public static LiveChoiceDialog create(final Context context) {
        final LiveChoiceDialog dialog = new LiveChoiceDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_choice);

        final Window win = getWindow();
        // Sheet settings: slides with live_choice_dialog_anim, sits at the bottom edge, spans full
        // width, wraps its content height and has no default window background.
        win.setWindowAnimations(R.style.live_choice_dialog_anim);

        WindowManager.LayoutParams params = win.getAttributes();
        win.setGravity(Gravity.BOTTOM);
        win.setBackgroundDrawableResource(R.drawable.transparent_drawable);
        params.x = 0;
        params.y = 0;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        win.setAttributes(params);

        choiceRoot = (LinearLayout) findViewById(R.id.ll_choice_root);
        shortLayout = findViewById(R.id.rl_short_layout);
        shortLayout.setOnClickListener(this);
        shortVideoLayout = findViewById(R.id.rl_short_video_layout);
        shortVideoLayout.setOnClickListener(this);
        shortIcon = (PressAlphaImageView) findViewById(R.id.iv_short_icon);
        shortIcon.setOnClickListener(this);
        shortIcon.setOnTouchListener(this);
        shortVideoIcon = (PressAlphaImageView) findViewById(R.id.iv_short_video_icon);
        shortVideoIcon.setOnClickListener(this);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        shortText = (TextView) findViewById(R.id.tv_short);
        shortVideoText = (TextView) findViewById(R.id.tv_short_video);
        newLabel = (TextView) findViewById(R.id.tv_new_label);

        //body dance
        bodyDanceLayout = findViewById(R.id.rl_body_dance_layout);
        bodyDanceIcon = (PressAlphaImageView) findViewById(R.id.body_dance_dialog_iv);
        bodyDanceNewLabel = (TextView) findViewById(R.id.body_dance_dialog_new);
        // the "new" label shows until body dance has been opened once
        bodyDanceNewLabel.setVisibility(context.getSharedPreferences("preference_dialog_key", Context.MODE_PRIVATE)
                .getInt("body_dance_new", 0) == 0 ? View.VISIBLE : View.GONE);
        bodyDanceIcon.setOnClickListener(this);
        bodyDanceLayout.setOnClickListener(this);

        // choiceRoot is made visible 200 ms later, through the view's own message queue rather
        // than at once.
        choiceRoot.postDelayed(new Runnable() {
            @Override
            public void run() {
                choiceRoot.setVisibility(View.VISIBLE);
            }
        }, 200);


        prerogativeIcon1 = findViewById(R.id.prerogative_icon_1);
        prerogativeIcon2 = findViewById(R.id.prerogative_icon_2);
        // Runs before the enabled check, so the icons follow presenter time even when the card
        // itself is never built.
        updatePrerogativeIcons();
        hasPrerogative = PrerogativeTimePresenter.INSTANCE.hasRemainingTime();
        // With the feature off, onCreate stops here. rotateLayout, both faces, prerogativeGoButton
        // and the animators stay null, and no timer is started.
        if (!PrerogativeTimePresenter.INSTANCE.isEnabled()) {
            return;
        }
        //show prerogative component
        rotateLayout = (RelativeLayout) findViewById(R.id.rotateLayout);
        // Face roles depend on the time snapshot. With time left, first is the buy face (button
        // hidden) and second is the time face. Without time, first is the time face and second is
        // the buy face (button visible). Either way the face added second starts in front.
        if (hasPrerogative) {
            firstPrerogativeLayout = (RelativeLayout) View.inflate(getContext(), R.layout.un_prerogalive, null);
            secondPrerogativeLayout = (RelativeLayout) View.inflate(getContext(), R.layout.buy_prerogalive, null);
            prerogativeGoButton = firstPrerogativeLayout.findViewById(R.id.btnPrerogativeGo);
            prerogativeGoButton.setVisibility(View.GONE);
            prerogativeTimeText = (TextView) secondPrerogativeLayout.findViewById(R.id.prerogative_time);
            prerogativeBuyDesc = (TextView) secondPrerogativeLayout.findViewById(R.id.prerogative_buy_des);
            unPrerogativeText = (TextView) firstPrerogativeLayout.findViewById(R.id.un_prerogative_text);
            updateCountDown(true);

        } else {
            secondPrerogativeLayout = (RelativeLayout) View.inflate(getContext(), R.layout.un_prerogalive, null);
            firstPrerogativeLayout = (RelativeLayout) View.inflate(getContext(), R.layout.buy_prerogalive, null);
            prerogativeGoButton = secondPrerogativeLayout.findViewById(R.id.btnPrerogativeGo);
            prerogativeGoButton.setVisibility(View.VISIBLE);
            prerogativeTimeText = (TextView) firstPrerogativeLayout.findViewById(R.id.prerogative_time);
            prerogativeBuyDesc = (TextView) firstPrerogativeLayout.findViewById(R.id.prerogative_buy_des);
            unPrerogativeText = (TextView) secondPrerogativeLayout.findViewById(R.id.un_prerogative_text);
        }
        // Both faces fill rotateLayout and overlap. RelativeLayout draws children in insertion
        // order, so the second addView decides the initial front face.
        rotateLayout.addView(firstPrerogativeLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ));
        rotateLayout.addView(secondPrerogativeLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ));
        // Sets the time text at once, so the card never shows a stale value before the first
        // onTick.
        prerogativeTimeText.setText(formatRemainingTime(PrerogativeTimePresenter.INSTANCE.getRemainingTime()));
        refreshPrerogativeText();
        // Opens PrerogativeBuyDialog; only its onBuyConfirmed sends PrerogativeBuyMsg through
        // HttpManager. Every outcome of the request becomes a Runnable posted to
        // MainThreadHandler, so all view changes happen there.
        prerogativeGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrerogativeBuyDialog.Callback callback = new PrerogativeBuyDialog.Callback() {
                    @Override
                    public void onBuyConfirmed() {
                        // 开始去买特权啦
                        HttpManager.getInstance().add(new PrerogativeBuyMsg(
                                new AsyncActionCallback() {
                                    @Override
                                    public void onResult(int errorCode, final Object result) {
                                        Runnable runnable;
                                        // Any errorCode other than 1, or a result that is not a
                                        // PrerogativeState, ends in the network-error toast.
                                        if (errorCode != 1 || result == null
                                                || !(result instanceof PrerogativeState)) {
                                            //show err
                                            runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getContext(),
                                                            getContext().getString(R.string.net_err), Toast.LENGTH_SHORT).show();
                                                }
                                            };
                                        } else {
                                            // Status 603 shows the buy_coc_less toast. Status 608
                                            // only applies the returned state and refreshes the
                                            // texts, with no flip and no success dialog.
                                            if (((PrerogativeState) result).getStatus() == 603) {
                                                //show because of coin err
                                                runnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getContext(),
                                                                getContext().getString(R.string.buy_coc_less), Toast.LENGTH_SHORT).show();
                                                    }
                                                };
                                            } else if (((PrerogativeState) result).getStatus() == 608) {
                                                //apply state
                                                runnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        PrerogativeTimePresenter.INSTANCE.applyState((PrerogativeState) result);
                                                        refreshPrerogativeText();
                                                    }
                                                };
                                            } else {
                                                //buy true and update state
                                                PrerogativeTimePresenter.INSTANCE.saveState((PrerogativeState) result);
                                                runnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        PrerogativeBuySuccessDialog successDialog = PrerogativeBuySuccessDialog
                                                                .create(getContext());
                                                        successDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                // Runs when the user closes the success dialog,
                                                                // after applyState, so the icons and the new timer
                                                                // read the bought state. startCountDown reuses a
                                                                // timer that is still running, which keeps the
                                                                // duration that timer was built with.
                                                                updatePrerogativeIcons();
                                                                startCountDown();
                                                                // Flips only if the buy face was in front.
                                                                // hasPrerogative then becomes true, so a second
                                                                // purchase in the same session does not flip again.
                                                                if (!hasPrerogative) {
                                                                    if (!isSwapped) {
                                                                        rightOutAnim.setTarget(secondPrerogativeLayout);
                                                                        leftInAnim.setTarget(firstPrerogativeLayout);
                                                                        rightOutAnim.start();
                                                                        leftInAnim.start();
                                                                        prerogativeGoButton.setVisibility(View.GONE);
                                                                        isSwapped = true;
                                                                    } else {
                                                                        rightOutAnim.setTarget(firstPrerogativeLayout);
                                                                        leftInAnim.setTarget(secondPrerogativeLayout);
                                                                        rightOutAnim.start();
                                                                        leftInAnim.start();
                                                                        prerogativeGoButton.setVisibility(View.VISIBLE);
                                                                        isSwapped = false;
                                                                    }
                                                                    hasPrerogative = true;
                                                                }
                                                            }
                                                        });
                                                        // Called after the listener is attached. Both run in
                                                        // this one main-thread Runnable, so the state is
                                                        // applied before any dismiss can fire.
                                                        PrerogativeTimePresenter.INSTANCE.applyState((PrerogativeState) result);
                                                    }
                                                };

                                            }
                                        }
                                        // Exactly one runnable reaches this post, because each
                                        // branch above assigns it.
                                        MainThreadHandler.post(runnable);
                                    }
                                }
                        ));
                    }
                };
                // The callback is assigned to the dialog only after create returns.
                PrerogativeBuyDialog dialog = PrerogativeBuyDialog.create(getContext());
                dialog.callback = callback;
            }
        });
        // Loaded after the go-button listener is attached but before the timer is started again
        // below; they are first used when onFinish or a purchase flips the card.
        rightOutAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.anim_right_out);
        leftInAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.anim_left_in);

        // rotateLayout is non-clickable from the start of the outgoing animation until the
        // incoming one ends.
        rightOutAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                rotateLayout.setClickable(false);
            }
        });
        leftInAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rotateLayout.setClickable(true);
            }
        });
        // setCameraDistance takes pixels, so 16000 is scaled by density; at density 3 each face
        // gets 48000.
        float distance = 16000;
        float scale = getContext().getResources().getDisplayMetrics().density;
        secondPrerogativeLayout.setCameraDistance(distance * scale);
        firstPrerogativeLayout.setCameraDistance(distance * scale);

        // Also runs on the time path, where the timer started earlier. startCountDown then finds
        // countDown non-null and restarts that same instance.
        updateCountDown(hasPrerogative);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The null guard covers the disabled path, where the text views were never looked up. Both
     * texts embed the presenter's total days; the no-prerogative text also embeds the formatted
     * coin amount.
     */
    final void refreshPrerogativeText() {
        if (unPrerogativeText != null && prerogativeBuyDesc != null) {
            unPrerogativeText.setText(getContext().getString(R.string.prerogative_none_text,
                    PrerogativeTimePresenter.INSTANCE.getTotalDays(), PrerogativeTimePresenter.INSTANCE.getFormattedCoc()));
            prerogativeBuyDesc.setText(getContext().getString(R.string.prerogative_text, PrerogativeTimePresenter.INSTANCE.getTotalDays()));
        }
    }

    private void updateCountDown(boolean hasRemainingTime) {
        if (hasRemainingTime) {
            startCountDown();
        } else {
            cancelCountDown();
        }
    }

    /**
     * Reads presenter time directly rather than hasPrerogative, so it reflects any state applied
     * since onCreate.
     */
    final void updatePrerogativeIcons() {
        if (PrerogativeTimePresenter.INSTANCE.hasRemainingTime()) {
            prerogativeIcon1.setVisibility(View.VISIBLE);
            prerogativeIcon2.setVisibility(View.VISIBLE);
        } else {
            prerogativeIcon1.setVisibility(View.GONE);
            prerogativeIcon2.setVisibility(View.GONE);
        }
    }

    /**
     * The duration is read from the presenter only when a new timer is built. Restarting an
     * existing instance counts down its original length again.
     */
    final void startCountDown() {
        if (countDown == null) {
            countDown = new PrerogativeCountDown(PrerogativeTimePresenter.INSTANCE.getRemainingTime());
        }
        countDown.start();
    }

    /**
     * Clearing the field after cancel makes the next startCountDown read fresh remaining time.
     */
    private void cancelCountDown() {
        if (countDown != null) {
            countDown.cancel();
            countDown = null;
        }
    }

    /**
     * One day or more shows whole days rounded up: 90,000,000 ms (25 h) is 1 day plus a remainder,
     * so it shows 2; exactly 86,400,000 ms shows 1. Less than a day shows hh:mm:ss: 3,725,000 ms
     * gives 1 h, then 125,000 ms left gives 2 min, then 5,000 ms gives 5 s, so "01:02:05".
     */
    private String formatRemainingTime(long remainingTime) {
        int days = 0;
        int hours;
        int mins;
        int seconds;
        if (remainingTime >= 24 * 60 * 60 * 1000) {
            days = (int) (remainingTime % (24 * 60 * 60 * 1000) > 0
                    ? remainingTime / (24 * 60 * 60 * 1000) + 1 : remainingTime / (24 * 60 * 60 * 1000));
        }
        if (days > 0) {
            return getContext().getResources().getString(R.string.prerogative_time_text, String.valueOf(days));
        } else {
            hours = (int) (remainingTime / (60 * 60 * 1000));
            String hoursStr = timeFormat.format(hours);
            mins = (int) ((remainingTime % (60 * 60 * 1000)) / (60 * 1000));
            String minsStr = timeFormat.format(mins);
            seconds = (int) ((remainingTime % (60 * 1000)) / 1000);
            String secondsStr = timeFormat.format(seconds);
            return getContext().getResources().getString(R.string.prerogative_time_text2, hoursStr + ":" + minsStr + ":" + secondsStr);
        }
    }

    /**
     * Besides closing the window, stops any running flip animation and the timer, so no tick or
     * flip touches the card after the sheet is gone. Every choice click passes through here first.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        if (leftInAnim != null && leftInAnim.isRunning()) {
            leftInAnim.cancel();
        }
        if (rightOutAnim != null && rightOutAnim.isRunning()) {
            rightOutAnim.cancel();
        }
        cancelCountDown();
    }

    /**
     * The switch on the action changes nothing. Any touch event on one of the three icons sets its
     * paired text to standard_black. Returning false lets the click still reach onClick.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        TextView textView = null;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;

        }
        if (view == shortIcon) {
            textView = shortText;
        } else if (view == bodyDanceIcon) {
            textView = bodyDanceNewLabel;
        } else if (view == shortVideoIcon) {
            textView = shortVideoText;
        } else {
            return false;
        }
        textView.setTextColor(context.getResources().getColor(R.color.standard_black));
        return false;
    }

    /**
     * bodyDanceLayout is hidden for every type. Types 5 and 6 also set shortVideoText's margins to
     * 3 dp top and 20 dp bottom on its existing params object. Type 1 hides the record choice.
     * Views come from onCreate, so this must follow create.
     */
    public final void updateLayoutForType(int mType) {
        bodyDanceLayout.setVisibility(View.GONE);
        switch (mType) {
            case 5:
            case 6:
                bodyDanceLayout.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) shortVideoText.getLayoutParams();
                layoutParams.setMargins(0, DimenUtils.dpToPx(3.0F), 0, DimenUtils.dpToPx(20.0F));
                break;

            case 1:
                shortVideoLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    public final void setSource(Source source) {
        this.source = source;
    }

    public final void setGatherMusic(GatherMusicBean gatherMusic) {
        this.gatherMusic = gatherMusic;
    }

    /**
     * Dismisses before branching, and writes battleName and battleId into RecordBattleManager for
     * every clicked view, including ones that match no branch. The record and TAG_DANCE branches
     * cast context to Activity, so they need an Activity context.
     */
    @Override
    public void onClick(View view) {
        dismiss();
        RecordBattleManager.getInstance().battleTitle = this.battleName;
        RecordBattleManager.getInstance().battleId = this.battleId;
        if (view == shortLayout || view == shortIcon) {
            // Low storage only shows a warning; the cut screen still opens.
            if (!MemoryUtil.isDataSpaceEnough()) {
                ToastUtils.showToast(context.getString(R.string.memory_enough));
            }
            ShortVideoCutActivity.startLocalVideo("library", context, activityTag, musicName, gatherMusic, actRes);
            // The click report code depends on battleId: 2 when it is null or empty, 5 otherwise.
            if (!(battleId != null && !battleId.isEmpty())) {
                ShortVidReporter.reportClick(2);
            } else {
                ShortVidReporter.reportClick(5);
            }
            // Released after the launch call, on both video paths.
            VideoInfoBean.instance().release();
        } else if (view == shortVideoLayout || view == shortVideoIcon) {
            // Clears "short_video_new" on each record click. The report code is 4 when a battle id
            // is present and 1 otherwise.
            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref("short_video_new", false);
            if (battleId != null && !battleId.isEmpty()) {
                ShortVidReporter.reportClick(4);
            } else {
                ShortVidReporter.reportClick(1);
            }
            ShortVideoRecorderActivity.launchWithMusic((Activity) context, 0, activityTag, musicName, gatherMusic, actRes);
            new BaseTracerImpl("shorts_video_click").report();
            VideoInfoBean.instance().release();
        } else if (view == closeButton) {
            dismiss();
        } else if ((view == bodyDanceLayout) || (view == bodyDanceIcon)) {
            if (source == Source.TAG_DANCE) {
                ((Activity) context).finish();
                ((Activity) context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            } else {
                // Shows the guide activity while the config flag is false, the default. The flag
                // is only read here.
                if (!ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false)) {
                    DanceMusicGuideActivity.launchWithBattle(context, activityTag, musicName, actRes);
                } else {
                    DanceMusicActivity.launchWithBattle(context, activityTag, musicName, actRes);
                }
                SharedPreferences sharedPreferences = context.getSharedPreferences("preference_dialog_key", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Storing 1 hides the body dance "new" label the next time onCreate runs.
                editor.putInt("body_dance_new", 1);
                editor.apply();
                new BaseTracerImpl("shorts_bodydance_click").set("source", source.mSource).report();
            }

        }
    }
}
