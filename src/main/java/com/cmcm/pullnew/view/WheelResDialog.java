/*
 * Shows the result of a wheel spin in a dialog and lets the user collect it. The constructor picks
 * the picture, texts and visible buttons from the type code. onClick then maps each button and the
 * close frame to a report code sent to TurnplateActivity, a toast, or one of the withdraw helpers.
 * Those helpers queue a receive request through receiveReward, whose callback posts message 1000
 * to messageHandler so the outcome is shown on the dialog's thread. A non-free type-1 result has
 * no buttons and closes itself through message 1001 two seconds later.
 */
package com.cmcm.pullnew.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.cm.common.http.HttpManager;
import com.cm.common.util.StringUtil;
import com.cmcm.game.util.VideoDownloader;
import com.cmcm.pullnew.activity.TurnplateActivity;
import com.cmcm.pullnew.bean.StartResBean;
import com.cmcm.pullnew.message.WheelReceiveMsg;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.account.AsyncActionCallback;

import java.io.IOException;
import java.io.InputStream;

public class WheelResDialog extends Dialog implements View.OnClickListener {

    /**
     * The Context passed in. Every activity-specific call is guarded by an instanceof
     * TurnplateActivity check, so any other context gets at most the toasts.
     */
    private Context context;
    /**
     * Selects both the layout set up in the constructor and the actions in onClick and
     * messageHandler. The handled values are 1, 2, 3, 5, 6 and 7; any other value leaves the views
     * as the layout defines them.
     */
    private int dialogType;
    private ImageView topImage;
    private TextView firstButton;
    private TextView secondButton;
    private TextView titleView;
    private TextView contentView;
    private TextView doubleView;
    private FrameLayout closeButton;
    /**
     * Spin result. The constructor reads is_free for type 1 and cos_count for type 2, and
     * receiveReward reads gift_id, so it must be non-null on those paths.
     */
    private StartResBean startResBean;
    /**
     * Used only as the format argument of the title for types 5 and 6.
     */
    private String amountText;
    private LottieAnimationView animView;

    /**
     * Created with the no-argument constructor, so it runs messages on the Looper of the thread
     * that built the dialog. The network callback in receiveReward and the delayed auto-dismiss
     * both reach the views and toasts through it. Message 1000 carries the receive result in arg1;
     * 1001 is the timed dismiss.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000: //领取奖励
                    String text;

                    // arg1 holds the callback's first argument. Only 1 counts as success; any
                    // other value shows the no-network message.
                    if (msg.arg1 == 1) {
                        // Report code 6 is sent for a successful receive, before the per-type
                        // toast.
                        if (context != null && context instanceof TurnplateActivity) {
                            ((TurnplateActivity) context).reportResult(6);
                        }
                        switch (dialogType) {
                            case 1:
                                break;

                            case 2:
                                //领取金币
                                if (context != null && context instanceof TurnplateActivity) {
                                    ((TurnplateActivity) context).addWinningBalance();
                                }
                                if (context != null && startResBean != null) {
                                    // The toast shows twice the coin count: cos_count "1.5" parses
                                    // to 1.5f, doubles to 3.0, and "3.0" is handed to
                                    // formatTrimmedDecimal. Float.parseFloat throws
                                    // NumberFormatException for a non-numeric value.
                                    text = String.valueOf(Float.parseFloat(startResBean.cos_count) * 2);
                                    Toast.makeText(context, String.format(context.getString(R.string.wheel_receive_cos), StringUtil.formatTrimmedDecimal(text)), Toast.LENGTH_SHORT).show();
                                }
                                break;

                            case 3:
                                if (context != null) {
                                    Toast.makeText(context, context.getString(R.string.wheel_receiver_serven), Toast.LENGTH_SHORT).show();
                                }
                                break;

                            case 5:
                                if (context != null && context instanceof TurnplateActivity) {
                                    Toast.makeText(context, context.getString(R.string.wheel_dialog_content_eth_toast), Toast.LENGTH_SHORT).show();
                                }
                                break;

                            case 6:
                                if (context != null && context instanceof TurnplateActivity) {
                                    Toast.makeText(context, context.getString(R.string.wheel_dialog_content_btc_toast), Toast.LENGTH_SHORT).show();
                                }
                                break;

                            case 7:
                                if (context != null && context instanceof TurnplateActivity) {
                                    Toast.makeText(context, context.getString(R.string.wheel_dialog_content_free_toast), Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.trivia_buy_life_no_net), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 1001://未中奖2秒消失
                    // Message 1001 is sent from the constructor for a non-free type 1. The dialog
                    // dismisses itself only if it is still on screen when the 2000 ms have passed.
                    if (isShowing()) {
                        dismiss();
                    }
                    break;
            }
        }
    };

    public WheelResDialog(@NonNull Context context, int type, StartResBean bean, String price) {
        // The style is applied through the superclass call. setContentView must run before the
        // findViewById lookups below, which would otherwise return null.
        super(context, R.style.pull_comment_dialog);
        setContentView(R.layout.wheel_res_dialog_layout);
        // Touches outside the dialog do not close it.
        setCanceledOnTouchOutside(false);
        this.context = context;
        this.dialogType = type;
        this.startResBean = bean;
        this.amountText = price;
        topImage = (ImageView) findViewById(R.id.top_img);
        firstButton = (TextView) findViewById(R.id.first_btn);
        secondButton = (TextView) findViewById(R.id.second_btn);
        titleView = (TextView) findViewById(R.id.dialog_title);
        contentView = (TextView) findViewById(R.id.dialog_content);
        doubleView = (TextView) findViewById(R.id.wheel_double);
        closeButton = (FrameLayout) findViewById(R.id.dialog_close);
        animView = (LottieAnimationView) findViewById(R.id.get_img_anim);
        firstButton.setOnClickListener(this);
        secondButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        switch (type) {
            case 1: //免费次数或未中奖
                // is_free equal to "1" turns a type-1 result into a free-spin win with one button;
                // any other value is a loss with no buttons. equals is called on is_free, so it
                // must be non-null.
                if (startResBean.is_free.equals("1")) {
                    showResult(true, animView, topImage);
                    firstButton.setVisibility(View.VISIBLE);
                    secondButton.setVisibility(View.GONE);
                    titleView.setTextColor(Color.parseColor("#FF4800"));
                    doubleView.setVisibility(View.GONE);
                    firstButton.setText(context.getString(R.string.wheel_dialog_btn_draw));
                    titleView.setText(context.getString(R.string.wheel_winserver_title));
                    contentView.setText(context.getString(R.string.wheel_free_content));
                } else {
                    showResult(false, animView, topImage);
                    firstButton.setText(context.getString(R.string.wheel_dialog_btn_play_agin));
                    firstButton.setVisibility(View.GONE);
                    secondButton.setVisibility(View.GONE);
                    titleView.setTextColor(Color.parseColor("#333333"));
                    titleView.setText(context.getString(R.string.wheel_nowin_title));
                    contentView.setText(context.getString(R.string.wheel_nowin_content));
                    doubleView.setVisibility(View.GONE);
                    // With both buttons gone, the loss view closes itself: message 1001 arrives
                    // after 2000 ms and dismisses it.
                    messageHandler.sendEmptyMessageDelayed(1001, 2000);
                }
                break;

            case 2: //领取金币，对应金币
                showResult(true, animView, topImage);
                firstButton.setVisibility(View.GONE);
                secondButton.setText(context.getString(R.string.wheel_dialog_btn_draw));
                secondButton.setVisibility(View.VISIBLE);
                titleView.setTextColor(Color.parseColor("#FF4800"));
                titleView.setText(context.getString(R.string.wheel_wincos_title));
                // cos_count is shown as given, passed through formatTrimmedDecimal, while the
                // receive toast in messageHandler shows twice that amount.
                contentView.setText(String.format(context.getString(R.string.wheel_wincos_content), StringUtil.formatTrimmedDecimal(startResBean.cos_count)));
                doubleView.setVisibility(View.GONE);
                break;

            case 3:
                showResult(true, animView, topImage);
                firstButton.setText(context.getString(R.string.wheel_dialog_btn_draw));
                firstButton.setVisibility(View.VISIBLE);
                secondButton.setVisibility(View.GONE);
                titleView.setTextColor(Color.parseColor("#FF4800"));
                titleView.setText(context.getString(R.string.wheel_winserver_title));
                contentView.setText(context.getString(R.string.wheel_winserver_content));
                doubleView.setVisibility(View.GONE);
                break;

            case 5: //对应ETH
                showResult(true, animView, topImage);
                firstButton.setVisibility(View.GONE);
                doubleView.setVisibility(View.GONE);
                secondButton.setVisibility(View.VISIBLE);
                titleView.setTextColor(Color.parseColor("#FF4800"));
                // amountText fills the title's format argument. Types 5 and 6 differ only in their
                // string resources and in which withdraw helper their buttons call.
                titleView.setText(String.format(context.getString(R.string.wheel_dialog_content_eth_title), amountText));
                contentView.setText(context.getString(R.string.wheel_dialog_content_eth));
                secondButton.setText(context.getString(R.string.wheel_dialog_btn_draw));
                break;

            case 6: //对应BTC
                showResult(true, animView, topImage);
                firstButton.setVisibility(View.GONE);
                doubleView.setVisibility(View.GONE);
                secondButton.setVisibility(View.VISIBLE);
                titleView.setTextColor(Color.parseColor("#FF4800"));
                titleView.setText(String.format(context.getString(R.string.wheel_dialog_content_btc_title), amountText));
                contentView.setText(context.getString(R.string.wheel_dialog_content_btc));
                secondButton.setText(context.getString(R.string.wheel_dialog_btn_draw));
                break;

            case 7: //对应Free times
                showResult(true, animView, topImage);
                firstButton.setVisibility(View.GONE);
                doubleView.setVisibility(View.GONE);
                secondButton.setVisibility(View.VISIBLE);
                titleView.setTextColor(Color.parseColor("#FF4800"));
                titleView.setText(context.getString(R.string.wheel_dialog_content_free_title));
                contentView.setText(context.getString(R.string.wheel_dialog_content_free));
                secondButton.setText(context.getString(R.string.wheel_dialog_btn_draw));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches first on the clicked view, then on dialogType. first_btn dismisses only for
        // types 1 to 3, while second_btn and the close frame dismiss for every type. reportResult
        // gets 5 for type 1, 3 from first_btn for types 2 and 3, and 4 from second_btn for type 2
        // and from the close frame for types 2 and 3.
        switch (v.getId()) {
            case R.id.first_btn:
                switch (dialogType) {

                    case 1:
                        if (context != null && context instanceof TurnplateActivity) {
                            ((TurnplateActivity) context).reportResult(5);
                        }
                        dismiss();
                        break;

                    case 2:
                        //领取金币
                        if (context != null && startResBean != null) {
                            if (context instanceof TurnplateActivity) {
                                ((TurnplateActivity) context).reportResult(3);
                            }
                            Toast.makeText(context, String.format(context.getString(R.string.wheel_receive_cos), startResBean.cos_count), Toast.LENGTH_SHORT).show();
                        }
                        dismiss();
                        break;

                    case 3:
                        if (context != null) {
                            if (context instanceof TurnplateActivity) {
                                ((TurnplateActivity) context).reportResult(3);
                            }
                            Toast.makeText(context, context.getString(R.string.wheel_receiver_serven), Toast.LENGTH_SHORT).show();
                        }
                        dismiss();
                        break;
                }
                break;

            case R.id.second_btn:
                switch (dialogType) {
                    case 2:
                        //领取金币
                        if (context != null && startResBean != null) {
                            if (context instanceof TurnplateActivity) {
                                ((TurnplateActivity) context).reportResult(4);
                            }
                            Toast.makeText(context, String.format(context.getString(R.string.wheel_receive_cos), startResBean.cos_count), Toast.LENGTH_SHORT).show();
                        }
                        break;

                    // The withdraw helpers send the receive request and dismiss the dialog
                    // themselves. The dismiss after this switch runs as well.
                    case 5: //领取ETH
                        withdrawEth();
                        break;

                    case 6: //领取BTC
                        withdrawBtc();
                        break;

                    case 7: //领取免费次数
                        withdrawFree();
                        break;
                }
                dismiss();
                break;

            // Closing a type 5, 6 or 7 result still collects the reward, exactly as second_btn
            // does. For type 1 it only reports code 5, and for types 2 and 3 it reports and shows
            // a toast.
            case R.id.dialog_close:

                switch (dialogType) {

                    case 1:
                        if (context != null && context instanceof TurnplateActivity) {
                            ((TurnplateActivity) context).reportResult(5);
                        }
                        break;

                    case 2:
                        //领取金币
                        if (context != null && startResBean != null) {
                            if (context instanceof TurnplateActivity) {
                                ((TurnplateActivity) context).reportResult(4);
                            }
                            Toast.makeText(context, String.format(context.getString(R.string.wheel_receive_cos), startResBean.cos_count), Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case 3:
                        if (context != null) {
                            if (context instanceof TurnplateActivity) {
                                ((TurnplateActivity) context).reportResult(4);
                            }
                            Toast.makeText(context, context.getString(R.string.wheel_receiver_serven), Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case 5: //领取ETH
                        withdrawEth();
                        break;

                    case 6: //领取BTC
                        withdrawBtc();
                        break;

                    case 7: //领取免费次数
                        withdrawFree();
                        break;
                }

                dismiss();
                break;
        }
    }

    /**
     * Queues a WheelReceiveMsg for startResBean.gift_id with HttpManager and returns at once. The
     * callback's first argument is forwarded as arg1 of message 1000, so the success check and
     * toasts in messageHandler run on the handler's thread. The withdraw helpers are its only
     * callers, and they have already checked startResBean for null.
     */
    private void receiveReward() {
        WheelReceiveMsg msg = new WheelReceiveMsg(startResBean.gift_id, new AsyncActionCallback() {

            @Override
            public final void onResult(int arg0, Object arg1) {
                // Message.obtain takes a message from the shared pool instead of allocating a new
                // one.
                Message message = Message.obtain();
                message.what = 1000;
                message.arg1 = arg0;
                messageHandler.sendMessage(message);
            }
        });
        HttpManager.getInstance().add(msg);
    }

    /**
     * 刷新视图
     */
    private void showResult(boolean isWin, LottieAnimationView animationView, ImageView iv) {

        // A win shows the shine image under the Lottie view and starts playResultAnimation. A loss
        // hides the Lottie view and swaps in the no-win image with no animation.
        if (isWin) {
            animationView.setVisibility(View.VISIBLE);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(context.getResources().getDrawable(R.drawable.shine));
            playResultAnimation(animationView, iv);
        } else {
            animationView.setVisibility(View.GONE);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(context.getResources().getDrawable(R.drawable.wheel_popup_img_win_nothing));
        }
    }

    /**
     * 展示结果动画
     */
    private void playResultAnimation(final LottieAnimationView animationView, final ImageView iv) {
        // Under low memory, or when the JSON asset cannot be opened, the method returns before any
        // animation is set up. The shine image then stays still, because its rotation is only
        // started by the update listener below.
        if (Commons.isLowMemory()) {
            return;
        }
        InputStream stream = VideoDownloader.getInstance().openVideoStream("pick_up_result_anim_json.json");
        if (stream == null) {
            return;
        }
        // The stream stays open until the composition has been built and is closed in the load
        // callback. setImageAssetsFolder makes Lottie look up the composition's images under
        // resultimg/.
        LottieComposition.Factory.fromInputStream(stream, new OnCompositionLoadedListener() {

            @Override
            public final void onCompositionLoaded(LottieComposition composition) {
                animationView.setComposition(composition);
                animationView.setImageAssetsFolder("resultimg/");
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        });
        animationView.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Once the Lottie animation reaches its end (fraction 1), the shine image spins
                // around its own centre. It turns once per 3000 ms and repeats 10000 times after
                // the first turn, so 10001 turns or about 30003 seconds, at constant speed because
                // of the linear interpolator.
                if (animation.getAnimatedFraction() >= 1) {
                    RotateAnimation animation1 = new RotateAnimation(0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    animation1.setDuration(3 * 1000);
                    animation1.setRepeatCount(10000);
                    animation1.setInterpolator(new LinearInterpolator());
                    iv.startAnimation(animation1);
                }
            }
        });
        // Rewinds to the first frame before animationView.playAnimation() is called.
        animationView.setProgress(0);
        animationView.playAnimation();
    }

    private void withdrawEth() {
        // Sends the receive request, updates the activity and shows the toast straight away,
        // without waiting for the request's result. messageHandler shows the same toast again when
        // the result arrives with code 1. withdrawBtc and withdrawFree follow the same steps with
        // their own activity call and string.
        if (context != null && startResBean != null) {
            receiveReward();
            if (context != null && context instanceof TurnplateActivity) {
                ((TurnplateActivity) context).addEthGift();
            }
            Toast.makeText(context, context.getString(R.string.wheel_dialog_content_eth_toast), Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

    private void withdrawBtc() {
        if (context != null && startResBean != null) {
            receiveReward();
            // addBtcGift is applied to the activity before the server's answer; a failed answer
            // only leads to the no-network toast from messageHandler.
            if (context != null && context instanceof TurnplateActivity) {
                ((TurnplateActivity) context).addBtcGift();
            }
            Toast.makeText(context, context.getString(R.string.wheel_dialog_content_btc_toast), Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

    private void withdrawFree() {
        if (context != null && startResBean != null) {
            receiveReward();
            // setFreeTimesLabel runs before the request result is known, in the same order as the
            // other two helpers.
            if (context != null && context instanceof TurnplateActivity) {
                ((TurnplateActivity) context).setFreeTimesLabel();
            }
            Toast.makeText(context, context.getString(R.string.wheel_dialog_content_free_toast), Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

}
