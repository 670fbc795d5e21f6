/*
 * Runs a prize-wheel screen. It loads the wheel's slots, currency balances and spin counts from
 * the server, spins the wheel on a pointer tap, settles on the slot the server picked, shows a
 * result dialog, and lets the user open treasure boxes. Each network callback becomes a Message
 * with a code (2000 wheel data, 3000 winner broadcast, 4000 play result, 6000 box opened), handled
 * on the main thread by the static TurnplateHandler. The same handler drives the timed loops: 1000
 * flashes the wheel background every 100 ms, 7000/8000 pulse the pointer, and 9000 scrolls the
 * balance list every 5 s. Balances are decimal strings summed with BigDecimal and returned to the
 * caller on back. setInteractive locks back, pointer and box taps while a spin or box opening is
 * in flight.
 */
package com.cmcm.pullnew.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterViewFlipper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.game.util.VideoDownloader;
import com.cmcm.pullnew.WheelRotateAnimation;
import com.cmcm.pullnew.adapter.BalanceLayoutManager;
import com.cmcm.pullnew.adapter.TurnplateInformAdapter;
import com.cmcm.pullnew.adapter.WheelBalanceAdapter;
import com.cmcm.pullnew.bean.PickUpBean;
import com.cmcm.pullnew.bean.RewordListBean;
import com.cmcm.pullnew.bean.StartResBean;
import com.cmcm.pullnew.bean.WheelListBean;
import com.cmcm.pullnew.message.GetPIcMsg;
import com.cmcm.pullnew.message.WheelBroadListMsg;
import com.cmcm.pullnew.message.WheelListMsg;
import com.cmcm.pullnew.message.WheelPlayMsg;
import com.cmcm.pullnew.view.PickUpBoxDialog;
import com.cmcm.pullnew.view.PickUpTreasureLayout;
import com.cmcm.pullnew.view.WheelResDialog;
import com.cmcm.pullnew.view.WheelView;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.NetworkUtil;
import com.cmcm.util.UIUtil;
import com.cmcm.view.LowMemImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.List;

/**
 * The activity is its own click listener for back, retry and pointer. It also serves as the
 * balance adapter's callback (onItemTouched) and the treasure layout's pick callback (onPick).
 */
public class TurnplateActivity extends BaseActivity implements View.OnClickListener,WheelBalanceAdapter.Callback,
        PickUpTreasureLayout.GetPick{
    /**
     * Spin modes are stored in timesType and sent as "types" in the tracking reports. Mode 1
     * applies while free spins remain or the server marks the spin free; mode 2 applies when a
     * spin costs COS.
     */
    private static final int TYPE_FREE = 1;
    private static final int TYPE_NEED_COST = 2;
    private int timesType;

    private TextView timesText;
    private TextView playText;
    private FrameLayout wheelContainer;
    private RelativeLayout loadingLayout;
    private ScrollView contentContainer;
    private LinearLayout errorLayout;
    private TextView retryText;
    private FrameLayout pointFrame;
    private RecyclerView propertyList;
    private LowMemImageView pointerImage;
    private PickUpTreasureLayout pickUpLayout;
    public LottieAnimationView chestAnimation;
    LottieAnimationView boxAnimation;
    String pickId;
    private String pickType;
    LottieAnimationView ethBoxAnimation;
    WheelView wheelView;
    View wheelBackground;
    private FrameLayout backButton;
    private WheelResDialog resultDialog;
    private AdapterViewFlipper msgFlipper;
    public View animMask;
    /**
     * Set to null in onDestroy; every request callback checks it before posting, so late answers
     * are dropped.
     */
    TurnplateHandler handler;
    private TurnplateInformAdapter informAdapter;
    private WheelBalanceAdapter balanceAdapter;
    /**
     * wheelData holds the last wheel response and startResult the last play response.
     * onSpinFinished and the gift helpers read them after the spin.
     */
    public WheelListBean wheelData;
    public StartResBean startResult;
    private String dayCount;
    private String giftId;
    /**
     * Counts background flashes; its parity picks which of the two backgrounds a 1000 tick shows.
     * It is reset to 0 once above 10000, so it stays bounded however long the flashing runs.
     */
    private int rotateTick = 0;
    private ScaleAnimation blinkAnimation;
    /**
     * Per-currency balances as decimal strings, empty until wheel data or a win fills them. They
     * are summed with BigDecimal and handed back in onBackPressed.
     */
    private String cosBalance = "";
    private String ethBalance = "";
    private String btcBalance = "";
    /**
     * False while a spin or box opening is in flight. setInteractive keeps it in step with the
     * clickable state of back, pointer and boxes, and onBackPressed does nothing while it is
     * false.
     */
    private boolean interactive = true;
    /**
     * Index of the last won slot in wheelData.list, or -1 when no slot matched the server's
     * gift_id. onSpinFinished and addWinningBalance read it.
     */
    public int winIndex = -1;
    private String winValue = "0";

    /**
     * Reaches the activity only through a WeakReference, so queued or delayed messages do not keep
     * a finished activity alive.
     */
    public static class TurnplateHandler extends Handler {


        WeakReference<TurnplateActivity> activityRef;

        public TurnplateHandler(TurnplateActivity activity) {
            activityRef = new WeakReference<TurnplateActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TurnplateActivity activity = activityRef.get();

            // Every message is dropped once the activity is collected, finishing or destroyed, so
            // no branch below touches views of a dead screen.
            if (activity == null || activity.isFinishing()|| activity.isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case 1000: {
                    // Tick of the background flash loop started by scheduleRotation. Each tick
                    // swaps the background and queues the next one 100 ms later, until
                    // removeRotateMessages or onDestroy removes code 1000. Example: ticks 0, 1, 2
                    // show two, one, two.
                    if (activity.rotateTick > 10000) {
                        activity.rotateTick = 0;
                    }
                    if (activity.rotateTick % 2 == 0) {
                        activity.wheelBackground.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.turntable_img_bg_two_out));
                    } else {
                        activity.wheelBackground.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.turntable_img_bg_one_out));
                    }
                    activity.rotateTick++;
                    activity.scheduleRotation();
                }
                break;
                case 2000: {
                    // Wheel data from requestWheelList. Only arg1 1 with a WheelListBean counts as
                    // success; anything else falls to the error layout.
                    if (msg.arg1 == 1 && msg.obj != null && msg.obj instanceof WheelListBean) {
                        activity.loadingLayout.setVisibility(View.INVISIBLE);
                        activity.errorLayout.setVisibility(View.INVISIBLE);
                        activity.contentContainer.setVisibility(View.VISIBLE);
                        activity.wheelData = (WheelListBean) msg.obj;
                        activity.dayCount = activity.wheelData.day_count;
                        // The treasure row is shown only when the server sends exactly four boxes,
                        // matching the four fixed text/image pairs of PickUpTreasureLayout.
                        if (activity.wheelData.pickList != null && activity.wheelData.pickList.size() == 4) {
                            activity.pickUpLayout.setVisibility(View.VISIBLE);
                            PickUpTreasureLayout layout = activity.pickUpLayout;
                            List<PickUpBean> pickList = activity.wheelData.pickList;
                            String boxCount = activity.wheelData.box_count;
                            if (pickList != null && pickList.size() > 0 && pickList.size() <= 4) {
                                layout.pickUpBeans = pickList;
                                layout.setProgress(boxCount);
                                // bind each box's threshold and status to its own views
                                for (int i = 0; i < pickList.size(); i++) {
                                    String status = pickList.get(i).status;
                                    String threshold = pickList.get(i).threshold;
                                    TextView boxText;
                                    ImageView boxImage;
                                    switch (i) {
                                        case 0:
                                            boxText = layout.txt1;
                                            boxImage = layout.img1;
                                            break;
                                        case 1:
                                            boxText = layout.txt2;
                                            boxImage = layout.img2;
                                            break;
                                        case 2:
                                            boxText = layout.txt3;
                                            boxImage = layout.img3;
                                            break;
                                        case 3:
                                            boxText = layout.txt4;
                                            boxImage = layout.img4;
                                            break;
                                        default:
                                            continue;
                                    }
                                    layout.bindItem(threshold, boxText, status, boxImage);
                                }
                                layout.updateBoxImage(3, layout.img4);
                            }
                        } else {
                            activity.pickUpLayout.setVisibility(View.GONE);
                        }
                        // day_count is parsed as a float. Zero or below switches to paid mode with
                        // the COS price; otherwise the remaining count is shown as
                        // "count/day_max", e.g. "2/3". An empty day_count leaves the labels and
                        // timesType unchanged.
                        if (!TextUtils.isEmpty(activity.wheelData.day_count)) {
                            if (Float.parseFloat(activity.wheelData.day_count) <= 0f) {
                                activity.timesText.setText(String.format(activity.getString(R.string.wheel_cost_one_cos), activity.wheelData.cos_need));
                                activity.playText.setText(activity.wheelData.cos_need + " COS");
                                activity.timesType = TYPE_NEED_COST;
                            } else {
                                activity.timesText.setText(String.format(activity.getString(R.string.wheel_three_times), activity.wheelData.day_count));
                                activity.playText.setVisibility(View.VISIBLE);
                                activity.playText.setText(activity.wheelData.day_count + "/" + activity.wheelData.day_max);
                                activity.timesType = TYPE_FREE;
                            }
                        }
                        // A free flag of "1" overrides both cases above and forces free mode
                        // whatever day_count says.
                        if(activity.wheelData.isFree.equals("1")){
                            activity.timesText.setText(activity.getString(R.string.wheel_free_pagercontent));
                            activity.playText.setText(activity.getString(R.string.wheel_free_button));
                            activity.timesType = TYPE_FREE;
                        }
                        // The wheel takes exactly eight slots, the 45 degrees per slot used in the
                        // 4000 branch; any other count hides the wheel.
                        if (activity.wheelData.list != null && activity.wheelData.list.size() == 8) {
                            activity.wheelView.setBitInfos(activity.wheelData.list);
                        } else {
                            activity.wheelContainer.setVisibility(View.INVISIBLE);
                        }
                        // Takes the COS, BTC and ETH balances from finaInfoList by unit text.
                        // Other units are ignored, and a unit listed twice keeps its last value.
                        if(activity.wheelData.finaInfoList != null && activity.wheelData.finaInfoList.size() > 0) {
                            for(int i = 0;i < activity.wheelData.finaInfoList.size();i++){
                                if("COS".equals(activity.wheelData.finaInfoList.get(i).money_unit_text)){
                                    activity.cosBalance = activity.wheelData.finaInfoList.get(i).money;
                                }else if("BTC".equals(activity.wheelData.finaInfoList.get(i).money_unit_text)){
                                    activity.btcBalance = activity.wheelData.finaInfoList.get(i).money;
                                }else if("ETH".equals(activity.wheelData.finaInfoList.get(i).money_unit_text)){
                                    activity.ethBalance = activity.wheelData.finaInfoList.get(i).money;
                                }
                            }
                            activity.propertyList.setVisibility(View.VISIBLE);
                            activity.propertyList.setNestedScrollingEnabled(false);
                            activity.balanceAdapter = new WheelBalanceAdapter(activity, activity);
                            BalanceLayoutManager layoutManager = new BalanceLayoutManager(activity);
                            // The auto-scroll speed setting is scaled by the screen density.
                            layoutManager.millisecondsPerInch = layoutManager.context.getResources().getDisplayMetrics().density * 1.0F;
                            layoutManager.setOrientation(BalanceLayoutManager.VERTICAL);
                            activity.propertyList.setLayoutManager(layoutManager);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activity.propertyList.getLayoutParams();
                            // A single balance row gets a 30 dp strip with a 20 dp top margin. Two
                            // or more rows get a 62 dp strip pulled up by 10 dp, and autoScroll
                            // steps through them 32 dp at a time.
                            if(activity.wheelData.finaInfoList.size()==1){
                                layoutParams.setMargins(0, DimenUtils.dpToPx(20.0F), 0, 0);
                                layoutParams.height = DimenUtils.dpToPx(30.0F);
                            } else if (activity.wheelData.finaInfoList.size()>1) {
                                layoutParams.setMargins(0, DimenUtils.dpToPx(-10.0F), 0, 0);
                                layoutParams.height = DimenUtils.dpToPx(62.0F);
                            }
                            activity.propertyList.setLayoutParams(layoutParams);
                            activity.balanceAdapter.finaInfos = activity.wheelData.finaInfoList;
                            activity.balanceAdapter.notifyDataSetChanged();
                            activity.propertyList.setAdapter(activity.balanceAdapter);
                            // Only arms the 5 s auto-scroll timer; the first scroll happens on the
                            // next 9000 message.
                            activity.autoScroll(true);

                        }else{
                            activity.propertyList.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // A failed response or wrong object type shows the error layout, whose
                        // retry text reloads both requests.
                        activity.loadingLayout.setVisibility(View.INVISIBLE);
                        activity.errorLayout.setVisibility(View.VISIBLE);
                        activity.contentContainer.setVisibility(View.INVISIBLE);
                    }
                }
                break;
                case 3000: {
                    // Winner broadcast list from requestBroadList; a failed response changes
                    // nothing. With fewer than three entries the flipper is hidden; otherwise it
                    // cycles through the entries with the in and out animators.
                    if (msg.arg1 == 1 && msg.obj != null && msg.obj instanceof RewordListBean) {
                        RewordListBean bean = (RewordListBean) msg.obj;
                        if (bean.list != null && bean.list.size() < 3) {
                            activity.msgFlipper.setVisibility(View.INVISIBLE);
                        } else {
                            activity.msgFlipper.setVisibility(View.VISIBLE);
                            activity.informAdapter = new TurnplateInformAdapter();
                            activity.msgFlipper.setInAnimation(BloodEyeApplication.getInstance(), R.animator.turnplate_vote_in);
                            activity.msgFlipper.setOutAnimation(BloodEyeApplication.getInstance(), R.animator.turnplate_vote_out);

                            activity.msgFlipper.setAdapter(activity.informAdapter);
                            activity.informAdapter.items = bean.list;
                            activity.informAdapter.notifyDataSetChanged();
                            activity.msgFlipper.startFlipping();
                        }
                    }
                }
                break;
                case 4000: {
                    // Play result, posted 2500 ms after the server answers, so the wheel spins at
                    // least that long. Loading is hidden before any branch runs.
                    activity.hideLoading();
                    // Every rollback path below unlocks input with this true value.
                    Boolean interactive = true;
                    if (msg.arg1 == 1 && msg.obj != null && msg.obj instanceof StartResBean) {
                        activity.startResult = (StartResBean) msg.obj;
                        // Status 200 is a successful draw; 4007 and every other status take the
                        // failure path.
                        switch (activity.startResult.status) {
                            case 200:
                                activity.reportResult(1);
                                activity.cosBalance = activity.startResult.fina;//成功后刷新更新投票余额
                                // The returned fina becomes the COS balance in cosBalance and in
                                // the COS row of finaInfoList, so the list shows the server's
                                // figure.
                                activity.wheelData.fina = activity.startResult.fina;
                                String finaString = activity.startResult.fina;
                                if(activity.wheelData != null && activity.wheelData.finaInfoList != null && activity.wheelData.finaInfoList.size() != 0 && !TextUtils.isEmpty("COS")){
                                    for(int i = 0;i < activity.wheelData.finaInfoList.size();i++){
                                        if("COS".equals(activity.wheelData.finaInfoList.get(i).money_unit_text)){
                                            activity.wheelData.finaInfoList.get(i).money = finaString;
                                            break;
                                        }
                                    }
                                }
                                activity.dayCount = activity.startResult.day_count;
                                activity.giftId = activity.startResult.gift_id;
                                activity.pickUpLayout.setProgress(activity.startResult.box_count);
                                // Without wheel slots the spin labels are not refreshed and input
                                // is simply unlocked.
                                if (activity.wheelData != null && activity.wheelData.list != null && activity.wheelData.list.size() > 0) {
                                    int times = 0;
                                    try {
                                        // An unparsable day_count leaves times at 0. When cos_need
                                        // is set, that selects paid mode, e.g. "abc" gives 0 and
                                        // the label "cos_need COS".
                                        times = Integer.parseInt(activity.startResult.day_count);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    if (activity.wheelData != null && !TextUtils.isEmpty(activity.wheelData.cos_need) && times <= 0) {
                                        activity.timesText.setText(String.format(activity.getString(R.string.wheel_cost_one_cos), activity.wheelData.cos_need));
                                        activity.playText.setText(activity.wheelData.cos_need + " COS");
                                        activity.timesType = TYPE_NEED_COST;
                                    } else {
                                        activity.timesText.setText(String.format(activity.getString(R.string.wheel_three_times), activity.startResult.day_count));
                                        activity.playText.setVisibility(View.VISIBLE);
                                        activity.playText.setText(activity.startResult.day_count + "/" + activity.wheelData.day_max);
                                        activity.timesType = TYPE_FREE;
                                    }
                                    // A free flag of "1" again overrides the label chosen above.
                                    if(activity.startResult.is_free.equals("1")){
                                        activity.timesText.setText(activity.getString(R.string.wheel_free_pagercontent));
                                        activity.playText.setText(activity.getString(R.string.wheel_free_button));
                                        activity.timesType = TYPE_FREE;
                                    }
                                    // The won slot is the first whose id equals gift_id. For the
                                    // ETH and BTC slots the won value is also added to that
                                    // balance with BigDecimal, e.g. "0.001" + "0.002" = "0.003".
                                    // cos_count is overwritten with the slot value, and
                                    // startResult carries it into the result dialog.
                                    activity.winIndex = -1;
                                    if (activity.wheelData.list != null && activity.wheelData.list.size() > 0) {
                                        for (int i = 0; i < activity.wheelData.list.size(); i++) {
                                            if (activity.wheelData.list.get(i).id.equals(activity.startResult.gift_id)) {//抽中的是这个下标
                                                activity.winIndex = i;
                                                activity.winValue = activity.wheelData.list.get(i).value;
                                                if (activity.wheelData.list.get(i).id.equals("44")) {//ETH
                                                    activity.ethBalance = !TextUtils.isEmpty(activity.ethBalance) ? new BigDecimal(activity.ethBalance).add(new BigDecimal(activity.wheelData.list.get(i).value)).toString()
                                                            : activity.wheelData.list.get(i).value;
                                                } else if (activity.wheelData.list.get(i).id.equals("45")) {//BTC
                                                    activity.btcBalance = !TextUtils.isEmpty(activity.btcBalance) ? new BigDecimal(activity.btcBalance).add(new BigDecimal(activity.wheelData.list.get(i).value)).toString()
                                                            : activity.wheelData.list.get(i).value;
                                                }
                                                activity.startResult.cos_count = activity.wheelData.list.get(i).value;
                                                break;
                                            }
                                        }
                                    }
                                    // Pushes all three balances to the list at once, so an ETH or
                                    // BTC win shows while the wheel is still turning.
                                    if (activity.balanceAdapter != null) {
                                        activity.balanceAdapter.updateAllBalances(activity.cosBalance, activity.btcBalance, activity.ethBalance);
                                    }
                                    if (activity.winIndex != -1) {
                                        // stop the spin on the winning slot, 45 degrees per slot
                                        int indexAngle = 360 - activity.winIndex * 45;
                                        // A match hands the target angle to the running rotation
                                        // instead of unlocking input; input returns when
                                        // onSpinFinished shows its dialog. Example: winIndex 3
                                        // gives 360 - 135 = 225, and winIndex 0 gives 360. State 2
                                        // replaces the state 1 set when the spin began in onClick.
                                        activity.wheelView.setFinishAfterSpin(false);
                                        WheelView wheel = activity.wheelView;
                                        wheel.rotateAnimation.startOffset = indexAngle;
                                        wheel.rotateAnimation.state = 2;
                                    } else {
                                        // A gift_id missing from the wheel only unlocks input and
                                        // leaves the rotation as it is.
                                        activity.setInteractive(interactive);
                                    }
                                }else{
                                    activity.setInteractive(interactive);
                                }
                                break;
                            // status 4007 (and any other status) aborts the play: the spin ends, input
                            // comes back, the background flash stops and the pointer blink restarts
                            case 4007:
                            // The toast shows the not-enough-money string for 4007 and the
                            // no-network string for any other status.
                            default:
                                if(activity.wheelView.spinning) {
                                    activity.wheelView.setFinishAfterSpin(true);//原来正在转动
                                }
                                activity.reportResult(2);
                                activity.setInteractive(interactive);
                                activity.removeRotateMessages();
                                activity.startBlink();
                                Toast.makeText(activity, activity.getString(activity.startResult.status == 4007
                                        ? R.string.trivia_not_money_buy_life : R.string.trivia_buy_life_no_net), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } else {
                        // A failed request or missing result gets the same rollback as an error
                        // status, always with the no-network toast.
                        if(activity.wheelView.spinning) {
                            activity.wheelView.setFinishAfterSpin(true);//原来正在转动
                        }
                        activity.reportResult(2);
                        Toast.makeText(activity, activity.getString(R.string.trivia_buy_life_no_net), Toast.LENGTH_SHORT).show();
                        activity.removeRotateMessages();
                        activity.startBlink();
                        activity.setInteractive(interactive);
                    }

                }
                break;
                case 6000: {
                    // Box opening result for onPick. On success the box opens on the layout, the
                    // mask covers the screen and the Lottie animation for that box kind plays. Low
                    // memory or a missing animation file skips the animation and applies the end
                    // state at once.
                    activity.hideLoading();
                    if (msg.arg1 == 1) {
                        // pickType "2" plays the plain box animation with images from "boximg/".
                        // pickType "3" plays the ETH box animation from "ethboximg/".
                        if (!TextUtils.isEmpty(activity.pickType) && activity.pickType.equals("2")) {
                            activity.pickUpLayout.openTreasure(activity.pickId);
                            activity.animMask.setVisibility(View.VISIBLE);
                            if (Commons.isLowMemory()) {
                                activity.onBoxAnimationEnd();
                            } else {
                                VideoDownloader.getInstance();
                                InputStream stream = VideoDownloader.openVideoStream("pick_up_box_anim_json.json");
                                if (stream == null) {
                                    activity.onBoxAnimationEnd();
                                } else {
                                    // The stream is closed only inside this load callback, after
                                    // the composition has been parsed.
                                    LottieComposition.Factory.fromInputStream(stream, new OnCompositionLoadedListener() {
                                        @Override
                                        public void onCompositionLoaded(LottieComposition composition) {
                                            activity. boxAnimation.setComposition(composition);
                                            activity. boxAnimation.setImageAssetsFolder("boximg/");
                                            if( activity.boxAnimation.isAnimating()){
                                                activity. boxAnimation.cancelAnimation();
                                            }
                                            activity. boxAnimation.clearAnimation();
                                            activity.boxAnimation.setProgress(0.0F);
                                            activity. boxAnimation.setVisibility(View.VISIBLE);
                                            activity. boxAnimation.playAnimation();

                                            if (stream != null) {
                                                try {
                                                    stream.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                    // Added right after the load request. At fraction 1 the
                                    // listener removes itself, restores input through
                                    // onBoxAnimationEnd and shows the prize dialog for the picked
                                    // box. money_unit "2" opens dialog type 1, "3" opens type 3,
                                    // and other units show none.
                                    activity. boxAnimation.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            if (animation.getAnimatedFraction() >= 1) {
                                                activity. boxAnimation.removeUpdateListener(this);
                                                activity.boxAnimation.clearAnimation();
                                                activity.onBoxAnimationEnd();
                                                if (!TextUtils.isEmpty(activity.pickId)) {
                                                    for (int i = 0; i < activity.wheelData.pickList.size(); i++) {
                                                        if (activity.wheelData.pickList.get(i).id.equals(activity.pickId)) {
                                                            if (activity.wheelData.pickList.get(i).money_unit.equals("2")) {
                                                                PickUpBoxDialog dialog = new PickUpBoxDialog(activity, activity.wheelData.pickList.get(i).money, activity.pickId,1);
                                                                dialog.show();
                                                            } else if (activity.wheelData.pickList.get(i).money_unit.equals("3")) {
                                                                PickUpBoxDialog dialog = new PickUpBoxDialog(activity, activity.wheelData.pickList.get(i).money, activity.pickId,3);
                                                                dialog.show();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        } else if (!TextUtils.isEmpty(activity.pickType) && activity.pickType.equals("3")) {
                            activity.pickUpLayout.openTreasure(activity.pickId);
                            activity.animMask.setVisibility(View.VISIBLE);
                            if (Commons.isLowMemory()) {
                                activity.setInteractive(true);
                                activity.animMask.setVisibility(View.GONE);
                            } else {
                                VideoDownloader.getInstance();
                                InputStream stream = VideoDownloader.openVideoStream("pick_up_ethbox_anim_json.json");
                                if (stream != null) {
                                    LottieComposition.Factory.fromInputStream(stream, new OnCompositionLoadedListener() {
                                        @Override
                                        public void onCompositionLoaded(LottieComposition composition) {
                                            activity.ethBoxAnimation.setComposition(composition);
                                            activity.ethBoxAnimation.setImageAssetsFolder("ethboximg/");
                                            if (activity.ethBoxAnimation.isAnimating()) {
                                                activity.ethBoxAnimation.cancelAnimation();
                                            }
                                            activity.ethBoxAnimation.clearAnimation();
                                            activity.ethBoxAnimation.setVisibility(View.VISIBLE);
                                            activity.ethBoxAnimation.setProgress(0.0F);
                                            activity.ethBoxAnimation.playAnimation();
                                            if (stream != null) {
                                                try {
                                                    stream.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                    // Mirrors the plain box listener but unlocks input and hides
                                    // the ETH view and mask inline, since onBoxAnimationEnd hides
                                    // only boxAnimation.
                                    activity.ethBoxAnimation.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            if (animation.getAnimatedFraction() >= 1) {
                                                activity.setInteractive(true);
                                                activity.ethBoxAnimation.removeUpdateListener(this);
                                                activity.ethBoxAnimation.setVisibility(View.GONE);
                                                activity.animMask.setVisibility(View.GONE);
                                                if (!TextUtils.isEmpty(activity.pickId)) {
                                                    for (int i = 0; i < activity.wheelData.pickList.size(); i++) {
                                                        if (activity.wheelData.pickList.get(i).id.equals(activity.pickId)) {
                                                            if (activity.wheelData.pickList.get(i).money_unit.equals("2")) {
                                                                PickUpBoxDialog dialog = new PickUpBoxDialog(activity, activity.wheelData.pickList.get(i).money, activity.pickId, 1);
                                                                dialog.show();
                                                            } else if (activity.wheelData.pickList.get(i).money_unit.equals("3")) {
                                                                PickUpBoxDialog dialog = new PickUpBoxDialog(activity, activity.wheelData.pickList.get(i).money, activity.pickId, 3);
                                                                dialog.show();
                                                            }
                                                        }
                                                    }
                                                }


                                            }
                                        }
                                    });
                                } else {
                                    activity.setInteractive(true);
                                    activity.animMask.setVisibility(View.GONE);
                                }
                            }

                        }
                        // Reported for any successful response, whichever pick type was opened.
                        new BaseTracerImpl("shorts_biground_chest").put("action", 2).put("chest",msg.arg2).report();
                    } else {
                        // A failed pick unlocks input again with a no-network toast; the box stays
                        // closed.
                        activity.setInteractive(true);
                        Toast.makeText(activity, activity.getString(R.string.trivia_buy_life_no_net), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                // Pointer pulse loop: startBlink queues 8000 after 1200 ms, 8000 stops the pulse
                // and queues 7000 after 3000 ms, and 7000 restarts it. The pointer therefore
                // pulses for 1.2 s out of every 4.2 s until stopBlink removes both codes.
                case 7000: {
                    activity.startBlink();
                }
                break;
                case 8000: {
                    activity.stopBlink();
                    Message msgNew = Message.obtain();
                    msgNew.what = 7000;
                    activity.handler.sendMessageDelayed(msgNew, 3000);
                }
                break;
                case 9000: {
                    // Auto-scroll tick of the balance list; autoScroll queues the next one.
                    activity.autoScroll(false);
                }
                break;
            }
        }

    }

    /**
     * Advances the balance list by one 32 dp row and bumps the adapter's centerPosition when more
     * than one row is visible. first is true only for the call from the 2000 handler, which skips
     * the scroll. In both cases a pending 9000 is removed before a new one is queued 5 s out, so
     * repeated calls never stack timers.
     */
    private void autoScroll(boolean first) {
        if (!first) {
            if (propertyList != null) {
                if(balanceAdapter.getVisibleCount() > 1) {
                    balanceAdapter.centerPosition += 1;
                    propertyList.smoothScrollBy(0, DimenUtils.dpToPx(32.0F), new DecelerateInterpolator());
                    balanceAdapter.notifyDataSetChanged();
                }
            }
        }
        if (handler != null) {
            handler.removeMessages(9000);
            handler.sendEmptyMessageDelayed(9000, 5000);
        }
    }

    /**
     * Both launchers use request code 5000; the caller gets result code 1000 with the three
     * balances from onBackPressed.
     */
    public static void startFromDayTask(DayTaskActivity dayTaskActivity) {
        Intent intent = new Intent(dayTaskActivity, TurnplateActivity.class);
        dayTaskActivity.startActivityForResult(intent, 5000);
    }

    public static void startFromVideoShort(VideoShortActivity videoShortActivity) {
        Intent intent = new Intent(videoShortActivity, TurnplateActivity.class);
        videoShortActivity.startActivityForResult(intent, 5000);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtil.setupWindow(this);
        setContentView(R.layout.activity_turnplate);

        // The handler must exist before startBlink and the requests below, because startBlink
        // posts to it directly and the callbacks drop results while it is null.
        handler = new TurnplateHandler(this);

        wheelBackground = findViewById(R.id.wheel_bg);
        wheelView = findViewById(R.id.id_wheel);
        msgFlipper = findViewById(R.id.txt_msg_content);
        backButton = findViewById(R.id.btn_back);
        timesText = findViewById(R.id.today_all_times);
        playText = findViewById(R.id.wheel_play);
        wheelContainer = findViewById(R.id.layout_wheel);
        loadingLayout = findViewById(R.id.loading_layout);
        errorLayout = findViewById(R.id.error_layout);
        retryText = findViewById(R.id.text_retry);
        contentContainer = findViewById(R.id.content_container);
        propertyList = findViewById(R.id.recycler_view_property);
        pointerImage = findViewById(R.id.img_pointer);
        pickUpLayout = findViewById(R.id.pickup_layout);
        pickUpLayout.setCallBack(this);
        chestAnimation = findViewById(R.id.animation_view);
        boxAnimation = findViewById(R.id.animation_view2);
        ethBoxAnimation = findViewById(R.id.animation_viewETH);
        animMask = findViewById(R.id.view_mask);
        pointFrame = findViewById(R.id.fl_point);
        // Posted so it runs after layout, when the wheel has measured sizes. The background is
        // sized 2 dp larger than the wheel in each dimension.
        wheelView.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams wp = (FrameLayout.LayoutParams) wheelBackground.getLayoutParams();
                wp.width = wheelView.getMeasuredWidth() + DimenUtils.dpToPx(2.0F);
                wp.height = wheelView.getMeasuredHeight() + DimenUtils.dpToPx(2.0F);
                wheelBackground.setLayoutParams(wp);
            }
        });
        // Starts the pointer pulse and both requests together; the loading layout set by
        // requestWheelList stays until the 2000 answer.
        startBlink();
        requestBroadList();
        requestWheelList();
        backButton.setOnClickListener(this);
        retryText.setOnClickListener(this);
        pointerImage.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.text_retry:
                // Retry reloads both the wheel data and the winner broadcast.
                requestWheelList();
                requestBroadList();
                break;
            case R.id.img_pointer:
                // A pointer tap reports the attempt, starts the background flash and stops the
                // pulse before checking the network. Without a network those steps are rolled back
                // and nothing is sent.
                new BaseTracerImpl("shorts_biground_action").put("day_count", dayCount).put("fina", cosBalance).put("types", timesType).put("action", 1).report();
                scheduleRotation();
                stopBlink();
                if(!NetworkUtil.isNetworkAvailable(this)){
                    removeRotateMessages();
                    startBlink();
                    Toast.makeText(this, getString(R.string.trivia_buy_life_no_net), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Input stays locked until the 4000 handler unlocks it or, after a win, a result
                // dialog is shown.
                setInteractive(false);
                // The current COS balance goes with the request, and its answer reaches the 4000
                // handler 2500 ms later.
                WheelPlayMsg msg = new WheelPlayMsg(cosBalance, new AsyncActionCallback() {
                    @Override
                    public void onResult(int result, Object obj) {
                        if(handler == null) return;
                        Message msg = Message.obtain();
                        msg.what = 4000;
                        msg.arg1 = result;
                        msg.obj = obj;
                        handler.sendMessageDelayed(msg,2500);
                    }
                });
                wheelView.setMaxDuration(60000L);
                // keep the wheel spinning until the play result arrives
                if (!wheelView.spinning) {
                    // The rotation is created on first use, with the wheel as its listener and its
                    // duration taken from wheelView.maxDuration; later taps reuse it after
                    // reset(). The spinning check stops a tap during a running spin from
                    // restarting it.
                    if (wheelView.rotateAnimation == null) {
                        wheelView.rotateAnimation = new WheelRotateAnimation();
                        wheelView.rotateAnimation.listener = wheelView;
                        wheelView.rotateAnimation.duration = wheelView.maxDuration;
                    }
                    WheelRotateAnimation rotateAnimation = wheelView.rotateAnimation;
                    rotateAnimation.reset();
                    rotateAnimation.state = 1;
                    wheelView.spinning = true;
                }
                // The request is queued only after the spin has started, so the wheel is already
                // turning when any answer arrives.
                HttpManager.getInstance().add(msg);

                break;
        }
    }

    /**
     * Fetches the winner broadcast list; its result goes to the 3000 handler without delay.
     */
    private void requestBroadList() {
        WheelBroadListMsg msg = new WheelBroadListMsg(new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object obj) {
                if(handler == null) return;
                Message msg = Message.obtain();
                msg.what = 3000;
                msg.arg1 = result;
                msg.obj = obj;
                handler.sendMessage(msg);
            }
        });
        HttpManager.getInstance().add(msg);
    }

    /**
     * Fetches wheel data for the 2000 handler and shows the loading layout until it arrives.
     */
    private void requestWheelList() {
        WheelListMsg msg = new WheelListMsg(new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object obj) {
                if(handler == null) return;
                Message msg = Message.obtain();
                msg.what = 2000;
                msg.arg1 = result;
                msg.obj = obj;
                handler.sendMessage(msg);
            }
        });
        loadingLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.INVISIBLE);
        contentContainer.setVisibility(View.INVISIBLE);
        HttpManager.getInstance().add(msg);
    }

    /**
     * Queues one background flash tick in 100 ms. Each tick queues the next, so one call starts a
     * loop that only removeRotateMessages or onDestroy ends.
     */
    private void scheduleRotation() {
        Message msg = Message.obtain();
        msg.what = 1000;
        handler.sendMessageDelayed(msg, 100);
    }

    public final void removeRotateMessages() {
        if(handler != null) {
            handler.removeMessages(1000);
        }
    }

    /**
     * Locks or unlocks back, pointer and box taps together and records the state that
     * onBackPressed checks.
     */
    public final void setInteractive(Boolean interactive) {
        this.interactive = interactive;
        backButton.setClickable(interactive);
        pointerImage.setClickable(interactive);
        if (pickUpLayout != null) {
            pickUpLayout.setPicImgClickAble(interactive);
        }
    }

    /**
     * Adds the won slot's value to the COS balance with BigDecimal, e.g. fina "10" and value "2.5"
     * give "12.5", and stores it in both wheelData.fina and cosBalance. It does nothing when no
     * slot was won (winIndex -1); onSpinFinished calls it for type 2 slots.
     */
    public final void addWinningBalance() {
        if (winIndex != -1) {
            String val = new BigDecimal(wheelData.fina).add(new BigDecimal (wheelData.list.get(winIndex).value)).toString();
            wheelData.fina = val;
            cosBalance = val;
            if (balanceAdapter != null) {
                balanceAdapter.updateAllBalances(cosBalance, btcBalance, ethBalance);
            }
        }
    }

    /**
     * money_unit "2" adds to COS, "3" to ETH, "4" to BTC. An empty COS balance is replaced by the amount;
     * an empty ETH or BTC amount returns before the adapter is refreshed.
     */
    public final void addPickBalance(String pickId) {
        // Without loaded wheel data nothing is added. Every pick entry whose id matches is
        // applied, so a repeated id adds its money once per entry.
        if (wheelData == null) {
            return;
        }
        for (int i = 0; i < wheelData.pickList.size(); i++) {
            if (wheelData.pickList.get(i).id.equals(pickId)) {
                if (wheelData.pickList.get(i).money_unit.equals("2")) {
                    String val = !TextUtils.isEmpty(cosBalance) ? new BigDecimal(cosBalance).add(new BigDecimal (wheelData.pickList.get(i).money)).toString()
                            : wheelData.pickList.get(i).money;
                    wheelData.fina = val;
                    cosBalance = val;
                } else if (wheelData.pickList.get(i).money_unit.equals("3")) {
                    if (TextUtils.isEmpty(wheelData.pickList.get(i).money)) return;
                    ethBalance = !TextUtils.isEmpty(ethBalance) ? new BigDecimal(ethBalance).add(new BigDecimal(wheelData.pickList.get(i).money)).toString()
                            : wheelData.pickList.get(i).money;
                } else if (wheelData.pickList.get(i).money_unit.equals("4")) {
                    if (TextUtils.isEmpty(wheelData.pickList.get(i).money)) return;
                    btcBalance = !TextUtils.isEmpty(btcBalance) ? new BigDecimal(btcBalance).add(new BigDecimal(wheelData.pickList.get(i).money)).toString() : wheelData.pickList.get(i).money;
                }
            }
        }
        if (balanceAdapter != null) {
            balanceAdapter.updateAllBalances(cosBalance, btcBalance, ethBalance);
        }

    }

    /**
     * Pulses the pointer between 100% and 115% around its centre, 200 ms per pass with reverse
     * repeats, and queues 8000 after 1200 ms. By then six passes (three grow-and-shrink cycles)
     * have run, so the pointer is at normal size when 8000 stops it.
     */
    public final void startBlink() {
        pointFrame.clearAnimation();
        blinkAnimation = new ScaleAnimation((float)1, (float)1.15, (float)1, (float)1.15, ScaleAnimation.RELATIVE_TO_SELF, (float).5,
                ScaleAnimation.RELATIVE_TO_SELF, (float).5);
        blinkAnimation.setDuration(200);
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        blinkAnimation.setInterpolator(interpolator);
        blinkAnimation.setRepeatCount(6);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        pointFrame.startAnimation(blinkAnimation);
        Message msg = Message.obtain();
        msg.what = 8000;
        handler.sendMessageDelayed(msg, 1200);
    }

    /**
     * Cancels the pulse and removes pending 7000 and 8000 messages, breaking the pulse loop until
     * startBlink runs again.
     */
    public final void stopBlink() {
        if(blinkAnimation != null) {
            blinkAnimation.cancel();
            blinkAnimation = null;
        }
        pointFrame.clearAnimation();
        if(handler != null) {
            handler.removeMessages(7000);
            handler.removeMessages(8000);
        }
    }

    /**
     * Ends the plain box animation. It is also called directly when low memory or a missing
     * animation file skips the animation; it unlocks input and hides the box view and mask.
     */
    final void onBoxAnimationEnd() {
        setInteractive(true);
        boxAnimation.setVisibility(View.GONE);
        animMask.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing all messages and nulling handler stops the flash, pulse and scroll loops and
        // the delayed 4000. Network callbacks that arrive later then drop their results.
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if(wheelView != null) {
            // The rotation's listener is detached and its timer cancelled, so no tick reaches the
            // released wheel.
            if (wheelView.rotateAnimation != null) {
                wheelView.rotateAnimation.listener = null;
                WheelRotateAnimation rotateAnimation = wheelView.rotateAnimation;
                if (rotateAnimation.timer != null) {
                    rotateAnimation.timer.cancel();
                    rotateAnimation.timer = null;
                }
            }
            wheelView  = null;
        }
        if(resultDialog != null) {
            resultDialog.dismiss();
            resultDialog = null;
        }
        if (chestAnimation != null) {
            chestAnimation.setVisibility(View.GONE);
            if (chestAnimation.isAnimating()) {
                chestAnimation.cancelAnimation();
            }
        }
        if (boxAnimation != null) {
            boxAnimation.setVisibility(View.GONE);
            if (boxAnimation.isAnimating()) {
                boxAnimation.cancelAnimation();
            }
        }

        if (ethBoxAnimation != null) {
            ethBoxAnimation.setVisibility(View.GONE);
            if (ethBoxAnimation.isAnimating()) {
                ethBoxAnimation.cancelAnimation();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Ignored while interactive is false, so the screen cannot be left mid-spin or
        // mid-opening. Otherwise the balances go back with result code 1000: ETH under
        // "msg_bth_balance", COS under "msg_balance" and BTC under "msg_btc_balance".
        if (interactive) {
            Intent data = new Intent();
            data.putExtra("msg_bth_balance", ethBalance);
            data.putExtra("msg_balance", cosBalance);
            data.putExtra("msg_btc_balance", btcBalance);
            setResult(1000, data);
            finish();
        }
    }

    /**
     * result is 1 for a successful draw and 2 for a failed one, as the 4000 handler uses it.
     */
    public final void reportResult(int result) {
        new BaseTracerImpl("shorts_biground_result").put("day_count", dayCount).put("fina", cosBalance).put("gid", giftId).put("types", timesType).put("action", result).report();
    }

    @Override
    public final void onPick(String pickId, String pickType) {
        this.setInteractive(false);
        showLoading();
        this.pickId = pickId;
        this.pickType = pickType;
        GetPIcMsg msg = new GetPIcMsg(pickId, new AsyncActionCallback() {
            @Override
            public final void onResult(int result, Object obj) {
                if (handler == null) return;
                Message msg = Message.obtain();
                msg.what = 6000;
                msg.arg1 = result;
                handler.sendMessage(msg);
            }
        });
        HttpManager.getInstance().add(msg);
    }

    /**
     * Runs when the chest animation finishes, through TurnplateActivity$6. It relies on winIndex
     * pointing at a slot, as set by the 4000 handler; with winIndex -1 the list lookup throws. The
     * slot's type picks the dialog, and only type 2 adds its value to the COS balance first.
     */
    public final void onSpinFinished() {
        chestAnimation.setVisibility(View.GONE);
        animMask.setVisibility(View.GONE);

        switch (wheelData.list.get(winIndex).type) {
            case 1:
                this.setInteractive(true);
                if (startResult.is_free.equals("1")) {
                    resultDialog = new WheelResDialog(this, 1, startResult,winValue);
                    resultDialog.show();
                } else {
                    resultDialog = new WheelResDialog(this, 1, startResult,winValue);
                    resultDialog.show();
                }
                break;
            case 2:
                this.addWinningBalance();

                this.showResultDialog(2);
                break;
            case 3:
                this.showResultDialog(3);
                break;
            case 5:
                this.showResultDialog(5);
                break;
            case 6:
                this.showResultDialog(6);
                break;
            case 7:
                this.showResultDialog(7);
                break;
        }
    }

    /**
     * Unlocks input before showing the dialog, in the same order as the type 1 case.
     */
    private void showResultDialog(int type) {
        this.setInteractive(true);
        resultDialog = new WheelResDialog(this, type, startResult,winValue);
        resultDialog.show();
    }

    /**
     * Sets the same free-mode labels the data handlers use for a free flag of "1".
     */
    public final void setFreeTimesLabel() {
        timesText.setText(getString(R.string.wheel_free_pagercontent));
        playText.setText(getString(R.string.wheel_free_button));
        this.timesType = TYPE_FREE;

    }

    /**
     * Adds the value of the slot matching gift_id to the BTC balance, e.g. "0.1" + "0.05" =
     * "0.15", or takes the value as is when the balance is empty. Only the BTC row is refreshed,
     * and it is refreshed even when no slot matches.
     */
    public final void addBtcGift() {
        for (int i = 0; i < wheelData.list.size(); i++) {
            if (wheelData.list.get(i).id.equals(startResult.gift_id)) {
                btcBalance = !TextUtils.isEmpty(btcBalance) ? new BigDecimal(btcBalance).add(new BigDecimal(wheelData.list.get(i).value)).toString() : wheelData.list.get(i).value;
                break;
            }
        }
        if (balanceAdapter != null) {
            balanceAdapter.updateBtcBalance(btcBalance);
        }
    }

    /**
     * ETH counterpart of addBtcGift; only the ETH row is refreshed.
     */
    public final void addEthGift() {
        for (int i = 0; i < wheelData.list.size(); i++) {
            if (wheelData.list.get(i).id.equals(startResult.gift_id)) {
                ethBalance = !TextUtils.isEmpty(ethBalance) ? new BigDecimal(ethBalance).add(new BigDecimal(wheelData.list.get(i).value)).toString() : wheelData.list.get(i).value;
                break;
            }
        }
        if (balanceAdapter != null) {
            balanceAdapter.updateEthBalance(ethBalance);
        }
    }

    @Override
    public final void onItemTouched() {
        // Touching a balance row leaves the screen exactly as back does, so it is also ignored
        // while input is locked.
        this.onBackPressed();
    }
}
