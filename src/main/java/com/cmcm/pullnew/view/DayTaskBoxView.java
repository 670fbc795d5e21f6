/*
 * Shows a three-chest reward track for daily tasks: a segmented progress bar, a moving count
 * label, and one chest per milestone that can be tapped. setData must run first; it stores the
 * three chest items, fills the bars through setProgress, then draws each chest from its status
 * string ("0" not reached, "1" ready, "2" opened). Tapping a ready chest sends a pick request
 * whose reply comes back through the handler on the looper thread; there the chest is marked "2",
 * the reward callback fires and a report is sent. Tapping any other chest opens an info popup.
 * pickItems is changed in place by both setProgress and the handler, and the pickInProgress flag
 * blocks repeat picks until the reply is handled.
 */
package com.cmcm.pullnew.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.GlobalEnv;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.pullnew.activity.DayTaskActivity;
import com.cmcm.pullnew.activity.InviteFriendActivity;
import com.cmcm.pullnew.activity.TaskDoublePrizeActivity;
import com.cmcm.pullnew.bean.DoubleInfoBean;
import com.cmcm.pullnew.bean.PickBthItemBean;
import com.cmcm.pullnew.bean.PickMoneyBean;
import com.cmcm.pullnew.message.DayTaskBoxPickMsg;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class DayTaskBoxView extends FrameLayout implements View.OnClickListener {

    /**
     * Widths in px of the three bar segments (55, 99 and 99 dp). positionLabel scales progress
     * within a segment by these widths.
     */
    private int segmentWidth1;
    private int segmentWidth2;
    private int segmentWidth3;
    /**
     * 10 dp in px. positionLabel uses it to space the count label between segments.
     */
    private int gap; // 间距

    /**
     * Exactly three chest items, in track order. Set only by setData, and read by index 0..2
     * throughout the class.
     */
    List<PickBthItemBean> pickItems;

    private DoubleInfoBean doubleInfo;
    /**
     * Threshold of the last chest. Every chest label shows it as the denominator, e.g. "30/60".
     */
    private String maxThreshold;

    private ViewGroup rootView = null;

    Context context;

    /**
     * Set right after requestPick. The reply always arrives later through a queued handler
     * message, so the flag is already true by then. It is cleared on failure, when there is no
     * callback, or 3000 ms after a successful pick with a callback.
     */
    private boolean pickInProgress = false; //防止领取时重复点击, 为true表示正在领取中, 为false表示没有领取. 领取成功后恢复为false
    /**
     * Only one popup at a time. The show methods return early while one is visible.
     */
    private PopupWindow popupWindow;

    public DayTaskBoxGetReward rewardCallback;

    private RelativeLayout progressBox;

    private ProgressBar progressBar1;
    ImageView chestImage1;
    private TextView chestText1;
    ImageView chestPoint1;
    FrameLayout chestBg1;

    private ProgressBar progressBar2;
    ImageView chestImage2;
    private TextView chestText2;
    ImageView chestPoint2;
    FrameLayout chestBg2;

    private ProgressBar progressBar3;
    ImageView chestImage3;
    private TextView chestText3;
    ImageView chestPoint3;
    FrameLayout chestBg3;

    private TextView progressCount;

    /**
     * Built without a Looper argument, so it handles messages on the thread that created the view.
     * Network replies are therefore applied there, not on the callback thread. What 1000 carries a
     * pick reply: arg1 == 1 counts as success. Any other value, or a missing PickResult, clears
     * the pick flag and shows the no-network toast. What 2000 is the delayed release of the pick
     * flag.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000:
                    if (msg.arg1 != 1 || msg.obj == null || !(msg.obj instanceof PickResult)) {
                        pickInProgress = false;
                        Toast.makeText(context, context.getString(R.string.trivia_buy_life_no_net), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    PickResult pickResult = (PickResult) msg.obj;
                    // 更新状态
                    String chestId = pickResult.chestId;
                    // Matches by chest id, not by position, so the right views are updated even if
                    // the list order were different. Status "2" is written back so that later taps
                    // show the popup instead of picking again.
                    for (int i = 0; i < pickItems.size(); i++) {
                        if (pickItems.get(i).id.equals(chestId)) {
                            pickItems.get(i).status = "2";
                            switch (i) {
                                case 0:
                                    stopShake(chestImage1);
                                    chestImage1.setImageDrawable(context.getResources().getDrawable(R.drawable.case_img_one_open));
                                    chestPoint1.setBackgroundResource(R.drawable.pull_new_process_proint);
                                    chestBg1.setBackgroundResource(R.drawable.pull_new_btn_pickupbg);
                                    break;
                                case 1:
                                    stopShake(chestImage2);
                                    chestImage2.setImageDrawable(context.getResources().getDrawable(R.drawable.case_img_two_open));
                                    chestPoint2.setBackgroundResource(R.drawable.pull_new_process_proint);
                                    chestBg2.setBackgroundResource(R.drawable.pull_new_btn_pickupbg);
                                    break;
                                case 2:
                                    stopShake(chestImage3);
                                    chestImage3.setImageDrawable(context.getResources().getDrawable(R.drawable.case_img_three_open));
                                    chestPoint3.setBackgroundResource(R.drawable.pull_new_process_proint);
                                    chestBg3.setBackgroundResource(R.drawable.pull_new_btn_pickupbg);
                                    break;
                            }
                        }
                    } // for

                    // Only after a delivered reward is the flag held for 3 s more, which blocks
                    // taps during that window. Action 2 in the report marks a completed pick.
                    if (rewardCallback != null) {
                        rewardCallback.onReward(pickResult.pickBean);
                        reportPick(pickResult.pickBean, 2);
                        handler.sendEmptyMessageDelayed(2000, 3000);
                    } else {
                        pickInProgress = false;
                    }
                    break;
                case 2000:
                    pickInProgress = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Carries the request's chest id, money and item from the network callback to the handler in
     * one message object.
     */
    final class PickResult {
        public String chestId;
        public String money;
        public PickBthItemBean pickBean;

        public PickResult(String chestId, String money, PickBthItemBean pickBean) {
            this.chestId = chestId;
            this.money = money;
            this.pickBean = pickBean;
        }
    }

    /**
     * Segment (0, 1 or 2) that setProgress is working on. positionLabel reads it to pick the
     * label's base offset, so it must be set before updateSegment is called.
     */
    private int progressIndex = 0; //进度条距CASE的左边距顺序, 取值, 0,1,2

    public DayTaskBoxView(@NonNull Context context) {
        this(context, null);
    }

    public DayTaskBoxView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this frame and caches the views for each chest. Only the chest
     * images receive clicks. The backgrounds serve as popup anchors.
     */
    public DayTaskBoxView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        rootView = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.day_task_box_layout, this, false);
        addView(rootView);

        progressBox = (RelativeLayout) rootView.findViewById(R.id.rl_progress_box);

        progressBar1 = (ProgressBar) rootView.findViewById(R.id.pickup_progress1);
        chestImage1 = (ImageView) rootView.findViewById(R.id.pickup_img1);
        chestText1 = (TextView) rootView.findViewById(R.id.pickup_txt1);
        chestPoint1 = (ImageView) rootView.findViewById(R.id.pickup_point1);
        chestBg1 = (FrameLayout) rootView.findViewById(R.id.pickup_img1_bg);
        chestImage1.setOnClickListener(this);

        progressBar2 = (ProgressBar) rootView.findViewById(R.id.pickup_progress2);
        chestImage2 = (ImageView) rootView.findViewById(R.id.pickup_img2);
        chestText2 = (TextView) rootView.findViewById(R.id.pickup_txt2);
        chestPoint2 = (ImageView) rootView.findViewById(R.id.pickup_point2);
        chestBg2 = (FrameLayout) rootView.findViewById(R.id.pickup_img2_bg);
        chestImage2.setOnClickListener(this);

        progressBar3 = (ProgressBar) rootView.findViewById(R.id.pickup_progress3);
        chestImage3 = (ImageView) rootView.findViewById(R.id.pickup_img3);
        chestText3 = (TextView) rootView.findViewById(R.id.pickup_txt3);
        chestPoint3 = (ImageView) rootView.findViewById(R.id.pickup_point3);
        chestBg3 = (FrameLayout) rootView.findViewById(R.id.pickup_img3_bg);
        chestImage3.setOnClickListener(this);

        progressCount = (TextView) rootView.findViewById(R.id.progress_count);

        segmentWidth1 = DimenUtils.dpToPx(55);
        segmentWidth2 = DimenUtils.dpToPx(99);
        segmentWidth3 = DimenUtils.dpToPx(99);
        gap = DimenUtils.dpToPx(10);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration here and removal on detach keep delivery of onEventMainThread tied to the
        // time the view is in a window.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers this on the main thread for any String event. Only "dismissPopUpWindow"
     * closes the popup, and the field is left set.
     */
    public void onEventMainThread(String event) { //主线程中关闭气泡
        if (TextUtils.equals(event, "dismissPopUpWindow")) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The current popup is closed and cleared before the switch, so the show methods' "already
        // showing" check does not block the new popup.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        switch (v.getId()) {
            // Each chest image maps to its index, and its background frame is the popup anchor.
            case R.id.pickup_img1:
                handlePick(0, chestBg1);
                break;
            case R.id.pickup_img2:
                handlePick(1, chestBg2);
                break;
            case R.id.pickup_img3:
                handlePick(2, chestBg3);
                break;
            default:
                break;
        }
    }
    /**
     * Sends the "shorts_task_chest" event. Money with unit "3" goes to delta and unit "4" goes to
     * btc; the missing one is sent as "0". Two entries are reported only if they are one of each
     * unit, in either order. Lists of other sizes, or other units, send nothing. fromPopup is 1
     * when a popup is shown and 2 after a pick.
     */
    private static void reportPick(PickBthItemBean pickBean, int fromPopup) {
        ArrayList<PickMoneyBean> lists = pickBean.mPickMoneyList;
        if (lists != null && lists.size() == 1 && lists.get(0) != null) {
            if (lists.get(0).money_unit.equals("3")) {
                // 金币
                new BaseTracerImpl("shorts_task_chest").put("action", fromPopup).put("chest", pickBean.id)
                        .put("delta", lists.get(0).money).put("btc", "0").report();
            } else if (lists.get(0).money_unit.equals("4")) {
                // BTC
                new BaseTracerImpl("shorts_task_chest").put("action", fromPopup).put("chest", pickBean.id)
                        .put("delta", "0").put("btc", lists.get(0).money).report();
            }

        } else if (lists != null && lists.size() == 2 && lists.get(0) != null && lists.get(1) != null) {
            if (lists.get(0).money_unit.equals("3") && lists.get(1).money_unit.equals("4")) {
                new BaseTracerImpl("shorts_task_chest").put("action", fromPopup).put("chest", pickBean.id)
                        .put("delta", lists.get(0).money).put("btc", lists.get(1).money).report();
            } else if (lists.get(1).money_unit.equals("3") && lists.get(0).money_unit.equals("4")) {
                new BaseTracerImpl("shorts_task_chest").put("action", fromPopup).put("chest", pickBean.id)
                        .put("delta", lists.get(1).money).put("btc", lists.get(0).money).report();
            }
        }
    }
    /**
     * Ignores taps until setData has given exactly three items. Status "1" starts a pick unless
     * one is already running. Status "0" or "2" shows the reward popup and reports it with action
     * 1.
     */
    private void handlePick(int i, View view) {
        if (pickItems == null || pickItems.size() != 3) {
            return;
        }
        if (pickItems.get(i).status.equals("1")) {
            if (pickInProgress) {
                return;
            }
            // 已达到阈值, 可领取
            if (ensureLoggedIn()) {
                requestPick(i);
                pickInProgress = true;
            } else {
                if (context instanceof DayTaskActivity) {
                    TaskDoublePrizeActivity.startWithBoxPos((DayTaskActivity) context, "sourcebox", pickItems.get(i).mPickMoneyList.get(0).money_unit_text + " " + pickItems.get(i).mPickMoneyList.get(0).money, i);
                }
            }
        } else if (pickItems.get(i).status.equals("0")) {
            // 未达到阈值,不可领取
            showPopup(i, view);
            reportPick(pickItems.get(i), 1);
        } else if (pickItems.get(i).status.equals("2")) {
            // 已领取
            showPopup(i, view);
            reportPick(pickItems.get(i), 1);
        }
    }
    private Boolean ensureLoggedIn() {
        if (ConfigManager.getInstance().getDoublePrizeToast() != 0) {
            long elapsed = System.currentTimeMillis() - ConfigManager.getInstance().getDoublePrizeToast();
        }
        if (context instanceof DayTaskActivity) {
            GlobalEnv.isChinaOrVietnamCarrier((DayTaskActivity) context);
        }
        return true;
    }
    /**
     * Sends the chest id and its first money entry, so mPickMoneyList must hold at least one item.
     */
    public final void requestPick(final int i) {
        PickMoneyBean pickMoneyBean = pickItems.get(i).mPickMoneyList.get(0);

        final String chestId = pickItems.get(i).id;
        final String money = pickMoneyBean.money;
        final PickBthItemBean pickBean = pickItems.get(i);

        sendPickRequest(chestId, money, pickBean);
    }
    private void sendPickRequest(final String chestId, final String money, final PickBthItemBean pickBean) {
        // The callback does no view work itself. It wraps the result in message 1000 so the
        // handler applies it on its own thread.
        DayTaskBoxPickMsg request = new DayTaskBoxPickMsg(chestId, new AsyncActionCallback() {
            @Override
            public final void onResult(int returnKey, Object obj) {
                PickResult pickResult = new PickResult(chestId, money, pickBean);
                Message msg = Message.obtain();
                msg.arg1 = returnKey;
                msg.obj = pickResult;
                msg.what = 1000;
                handler.sendMessage(msg);
            }

        });

        // Queued through the shared HttpManager. The result comes back only through the callback
        // above.
        HttpManager.getInstance().add(request);
    }
    /**
     * Uses the double-prize popup when the context is a BaseActivity and
     * GlobalEnv.isChinaOrVietnamCarrier returns true, and the plain popup otherwise.
     */
    private void showPopup(int i, View view) {
        if (context instanceof BaseActivity && GlobalEnv.isChinaOrVietnamCarrier((BaseActivity) context)) {
            //显示双倍领取气泡
            showDoublePopup(i, view);
        } else {
            //显示原气泡
            showSimplePopup(i, view);
        }
    }
    private void showSimplePopup(int i, View view) {
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        View contentView = LayoutInflater.from(context).inflate(R.layout.day_task_box_pop_window_layout, null);
        TextView countTextView = (TextView) contentView.findViewById(R.id.cos_count);

        // Writes one "money unit_text" line per money entry, with newlines only between lines. For
        // example, entries (50, A) and (2, B) give "50 A\n2 B".
        StringBuffer stb = new StringBuffer();
        if (pickItems.get(i).mPickMoneyList != null && pickItems.get(i).mPickMoneyList.size() > 0) {
            for (int j = 0; j < pickItems.get(i).mPickMoneyList.size(); j++) {
                stb.append(pickItems.get(i).mPickMoneyList.get(j).money).append(" ").append(pickItems.get(i).mPickMoneyList.get(j).money_unit_text);
                if (j != pickItems.get(i).mPickMoneyList.size() - 1) {
                    stb.append("\n");
                }
            }
        }
        countTextView.setText(stb);

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so the outside-touchable setting can close the popup when
        // the user taps elsewhere.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);

        int[] locations = new int[2];
        view.getLocationInWindow(locations);//获取在当前窗口内的绝对坐标，含虚拟按键的偏移量
        // The local names are swapped: x holds the anchor's window top minus half its height, and
        // y holds its left edge. For example, a 60 px high anchor at [200, 800] gives x = 770. The
        // popup then opens at left 200 − 13 dp and top 770 − 18 dp, above the chest.
        int x = locations[1] - view.getMeasuredHeight() / 2;
        int y = locations[0];
        int xoff = DimenUtils.dpToPx(13);
        int yoff = DimenUtils.dpToPx(18);
        int xPos = y - xoff;
        int yPos = x - yoff;//在y轴上方显示PopupWindows;
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, xPos, yPos);
    }
    private void showDoublePopup(int i, View view) {
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        View contentView = LayoutInflater.from(context).inflate(R.layout.day_task_box_pop_window_layout_zh, null);
        TextView countTextView = (TextView) contentView.findViewById(R.id.cos_count_zh);
        TextView cosInviteTextView = (TextView) contentView.findViewById(R.id.cos_invite_zh);
        // The invite link is hidden unless the no-double branch below makes it visible.
        cosInviteTextView.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                InviteFriendActivity.Companion.getMode();
                InviteFriendActivity.Companion.start(context);
            }
        });
        StringBuffer stb = new StringBuffer();
        // The double-prize heading comes first, then the same money lines as the plain popup.
        stb.append(getResources().getString(R.string.day_task_box_double_prize));
        if (pickItems.get(i).mPickMoneyList != null && pickItems.get(i).mPickMoneyList.size() > 0) {
            for (int j = 0; j < pickItems.get(i).mPickMoneyList.size(); j++) {
                stb.append(pickItems.get(i).mPickMoneyList.get(j).money).append(" ").append(pickItems.get(i).mPickMoneyList.get(j).money_unit_text);
                if (j != pickItems.get(i).mPickMoneyList.size() - 1) {
                    stb.append("\n");
                }
            }
        }

        // is_double "1" adds a line with the nickname and progress rate. Any other value, or no
        // doubleInfo, adds the no-double text and shows the invite link.
        if (doubleInfo != null && doubleInfo.is_double().equals("1")) {
            stb.append("\n").append(getResources().getString(R.string.day_task_box_double_toast_txt, doubleInfo.getNickname(), doubleInfo.getProgress_rate()));
        } else {
            stb.append("\n").append(getResources().getString(R.string.day_task_box_double_no_toast_txt));
            cosInviteTextView.setVisibility(View.VISIBLE);
        }
        countTextView.setText(stb);

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);

        int[] locations = new int[2];
        view.getLocationInWindow(locations);//获取在当前窗口内的绝对坐标，含虚拟按键的偏移量

        int x = locations[1] - view.getMeasuredHeight() / 2;
        int y = locations[0];
        // Larger offsets than the plain popup (40 and 50 dp), using the same swapped x/y names.
        int xoff = DimenUtils.dpToPx(40);
        int yoff = DimenUtils.dpToPx(50);
        int xPos = y - xoff;
        int yPos = x - yoff;//在y轴上方显示PopupWindows;

        ViewGroup.MarginLayoutParams marginLayoutParams = null;
        // The top margin of the count text is changed in place before the popup is shown: 1 dp for
        // the third chest when doubled, 10 dp for other doubled chests, and 5 dp when not doubled.
        if (doubleInfo != null && doubleInfo.is_double().equals("1")) {
            if (i == 2) {
                marginLayoutParams = (ViewGroup.MarginLayoutParams) countTextView.getLayoutParams();
                marginLayoutParams.topMargin = DimenUtils.dpToPx(1);
            } else {
                marginLayoutParams = (ViewGroup.MarginLayoutParams) countTextView.getLayoutParams();
                marginLayoutParams.topMargin = DimenUtils.dpToPx(10);
            }
        } else {
            marginLayoutParams = (ViewGroup.MarginLayoutParams) countTextView.getLayoutParams();
            marginLayoutParams.topMargin = DimenUtils.dpToPx(5);
        }
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, xPos, yPos);
    }

    /**
     * Any list that is not exactly three items is ignored. The order matters: maxThreshold and
     * pickItems must be set before setProgress and updateBox read them. setProgress may raise a
     * status from "0" to "1", so the loop then draws those chests as ready. doubleInfo is used
     * only by later popups.
     */
    public final void setData(List<PickBthItemBean> list, String taskHasDone, DoubleInfoBean doubleInfoBean) {
        if (list == null || list.size() != 3) {
            return;
        }
        String maxTh = list.get(list.size() - 1).threshold;
        maxThreshold = maxTh;

        pickItems = list;
        setProgress(taskHasDone);

        for (int i = 0; i < list.size(); i++) {
            String status = list.get(i).status;
            String threshold = list.get(i).threshold;
            switch (i) {
                case 0: {
                    updateBox(threshold, chestText1, status, chestImage1, chestPoint1,chestBg1);
                    break;
                }
                case 1: {
                    updateBox(threshold, chestText2,status, chestImage2,chestPoint2,chestBg2);
                    break;
                }
                case 2: {
                    updateBox(threshold, chestText3,status,chestImage3,chestPoint3, chestBg3);
                    break;
                }
            } // switch
        }
        doubleInfo = doubleInfoBean;
    }
    /**
     * The label always shows "threshold/max". status must parse as an integer. Values other than
     * 0, 1 or 2 change only the label. The chest is found by comparing its view with the three
     * fields.
     */
    private void updateBox(String threshold, TextView chestText, String status, ImageView chestImage, ImageView chestPoint, FrameLayout chestBg) {
        chestText.setText(threshold + "/" + maxThreshold);
        switch (Integer.parseInt(status)) {
            case 0:
                // 初始状态
                if (chestImage == chestImage1) {
                    chestImage.setImageDrawable(context.getResources().getDrawable(R.drawable.treasurebox_img_one));
                } else if (chestImage == chestImage2) {
                    chestImage.setImageDrawable(context.getResources().getDrawable(R.drawable.treasurebox_img_two));
                } else if (chestImage == chestImage3) {
                    chestImage.setImageDrawable(context.getResources().getDrawable(R.drawable.treasurebox_img_three));
                }
                break;

            case 1:
                // 可领取
                startShake(chestImage);
                chestPoint.setBackgroundResource(R.drawable.pull_new_process_proint);
                chestBg.setBackgroundResource(R.drawable.pull_new_btn_pickupbg);
                break;
            case 2:
                // 已领取
                if (chestImage == chestImage1) {
                    chestImage.setImageDrawable(context.getResources().getDrawable(R.drawable.case_img_one_open));
                } else if (chestImage == chestImage2) {
                    chestImage.setImageDrawable(context.getResources().getDrawable(R.drawable.case_img_two_open));
                } else if (chestImage == chestImage3) {
                    chestImage.setImageDrawable(context.getResources().getDrawable(R.drawable.case_img_three_open));
                }
                chestPoint.setBackgroundResource(R.drawable.pull_new_process_proint);
                chestBg.setBackgroundResource(R.drawable.pull_new_btn_pickupbg);
                break;
        }
    }
    /**
     * Rocks the image between −7° and +7° around its centre for 200 ms each way, reversing
     * forever. Clearing first makes a repeat call replace the running shake instead of stacking.
     */
    private static void startShake(ImageView view) {
        // 启动画面抖动
        view.clearAnimation();
        Animation shakeAnimation = new RotateAnimation(-7, 7, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shakeAnimation.setDuration(200);
        shakeAnimation.setInterpolator(new LinearInterpolator());
        shakeAnimation.setRepeatCount(Animation.INFINITE);
        shakeAnimation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(shakeAnimation);
    }

    /**
     * Fills the three segments in order from a completed-count string. A count that is not a
     * number counts as 0; thresholds must be numeric and rising. For thresholds 10/30/60 and "35":
     * segment 0 gets 35 > 10, so it is full and continues. Segment 1 gets 25 > 20, also full.
     * Segment 2 gets 5 of 30, so the bar is set to 16 and the loop stops. Segments past the
     * stopping point are not touched.
     */
    public void setProgress(String msgStr) {
        if (pickItems == null || pickItems.size() != 3) {
            return;
        }
        String curProgress = msgStr;
        for (int i = 0; i < pickItems.size(); i++) {
            int progressInt;
            try {
                progressInt = Integer.parseInt(curProgress); //当前进度
            } catch (NumberFormatException e) {
                progressInt = 0;
                e.printStackTrace();
            }
            int progressMax; //进度条最大值
            int progress; //进度条进度
            boolean isEqual; //是否达到当前阈值
            switch (i) {
                case 0: {
                    //第一阶段进度
                    progressIndex = 0;
                    progressMax = Integer.parseInt(pickItems.get(0).threshold);
                    progress = progressInt;
                    isEqual = pickItems.get(0).threshold.equals(curProgress);
                    if (updateSegment(progressMax, progress, progressBar1, 0, chestImage1, chestPoint1, chestBg1, curProgress, isEqual))
                        return;
                    break;
                }
                case 1: {
                    //第二阶段进度
                    progressIndex = 1;
                    progressMax = Integer.parseInt(pickItems.get(1).threshold) - Integer.parseInt(pickItems.get(0).threshold);
                    progress = progressInt - Integer.parseInt(pickItems.get(0).threshold);
                    isEqual = pickItems.get(1).threshold.equals(curProgress);
                    if (updateSegment(progressMax, progress, progressBar2, 1, chestImage2, chestPoint2, chestBg2, curProgress, isEqual))
                        return;
                    break;
                }
                case 2: {
                    //第三阶段进度
                    progressIndex = 2;
                    progressMax = Integer.parseInt(pickItems.get(2).threshold) - Integer.parseInt(pickItems.get(1).threshold);
                    // A count above the last threshold is clamped to it, so "70" fills the last
                    // segment exactly and the label reads "60".
                    if (progressInt > Integer.parseInt(pickItems.get(2).threshold)) {
                        progressInt = Integer.parseInt(pickItems.get(2).threshold);
                        curProgress = pickItems.get(2).threshold; //进度超过最大值时，直接获取maxThreshold
                    }
                    progress = progressInt - Integer.parseInt(pickItems.get(1).threshold);
                    isEqual = pickItems.get(2).threshold.equals(curProgress);
                    if (updateSegment(progressMax, progress, progressBar3, 2, chestImage3, chestPoint3, chestBg3, curProgress, isEqual))
                        return;
                    break;
                }
                default:
                    break;
            } // switch
        }
    }
    /**
     * Returns false only when progress is past this segment, so setProgress goes on to the next
     * one. An exact or partial fill returns true, which stops the loop. A full segment turns a
     * status "0" chest into "1" and starts its shake, but does not touch chests already at "1" or
     * "2".
     */
    private boolean updateSegment(int progressMax, int progress, ProgressBar progressBar, int index, ImageView chest, ImageView chestPoint, FrameLayout chestBg, String curProgress, boolean isEqual) {
        if (progress < progressMax) {
            // Truncates toward zero: 5 of 30 is 0.1666…, which gives 16.
            float px = (float) progress / progressMax;
            int percent = (int) (px * 100.0f);
            progressBar.setProgress(percent);
        } else if (progress > progressMax) {
            progressBar.setProgress(100);
            if (pickItems.get(index).status.equals("0")) {
                pickItems.get(index).status = "1";
                startShake(chest);
                chestPoint.setBackgroundResource(R.drawable.pull_new_process_proint);
                chestBg.setBackgroundResource(R.drawable.pull_new_btn_pickupbg);
            }
            updateLabel(progressMax, progress, curProgress, isEqual, index);
            return false;
        } else {
            progressBar.setProgress(100);
            if (pickItems.get(index).status.equals("0")) {
                pickItems.get(index).status = "1";
                startShake(chest);
                chestPoint.setBackgroundResource(R.drawable.pull_new_process_proint);
                chestBg.setBackgroundResource(R.drawable.pull_new_btn_pickupbg);
            }
        }
        updateLabel(progressMax, progress, curProgress, isEqual, index);
        return true;
    }
    /**
     * Called once per segment that is reached. The label ends up at the last one placed.
     */
    private void updateLabel(int progressMax, int progress, String curProgress, boolean isEqual, int index) {
        positionLabel(progressMax, progress, curProgress, isEqual, index);
    }

    /**
     * The label's left margin is its offset inside the segment (progress × segment width ÷ segment
     * length) plus the segment's start. An exact threshold hit uses a full gap; otherwise half a
     * gap is used. For example, exactly 10 on segment 0 gives x = width1 + gap. 5 of 30 on segment
     * 2 gives 5 × width3 / 30 + width1 + width2 + 2.5 × gap. 4 dp is then taken off for the left
     * margin.
     */
    private void positionLabel(int progressMax, int progress, String curProgress, boolean isEqual, int index) {
        int ba;
        int xOff;
        switch (index) {
            case 0:
                ba = segmentWidth1;
                break;
            case 1:
                ba = segmentWidth2;
                break;
            case 2:
                ba = segmentWidth3;
                break;
            default:
                ba = 0;
                break;
        }
        if (progressIndex == 0) {
            if (isEqual) {
                xOff = gap;
            } else {
                xOff = gap / 2;
            }
        } else if (progressIndex == 1) {
            if (isEqual) {
                xOff = segmentWidth1 + 2 * gap;
            } else {
                xOff = segmentWidth1 + gap + gap / 2;
            }
        } else if (progressIndex == 2) {
            if (isEqual) {
                xOff = segmentWidth1 + segmentWidth2 + 3 * gap;
            } else {
                xOff = segmentWidth1 + segmentWidth2 + 2 * gap + gap / 2;
            }
        } else {
            xOff = 0;
        }
        int x = progress * ba / progressMax + xOff;
        progressCount.setText(String.valueOf(curProgress));
        // The count view's parent must be a LinearLayout for this cast to work.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) progressCount.getLayoutParams();
        layoutParams.setMargins(x - DimenUtils.dpToPx(4), 0, 0, 0);
        progressCount.setLayoutParams(layoutParams);
    }

    /**
     * The callback stays set until it is replaced. Without one, a successful pick only updates the
     * chest views and frees the pick flag.
     */
    public void setCallBack(DayTaskBoxGetReward mcallback) {
        this.rewardCallback = mcallback;
    }

    /**
     * Cancelling first and then clearing stops the endless rotation and resets the image to its
     * rest pose.
     */
    static void stopShake(ImageView view) {
        Animation anim = view.getAnimation();
        if (anim != null) {
            anim.cancel();
        }
        view.clearAnimation();
    }

    /**
     * Does nothing for a finishing or destroyed activity, or while a popup is showing. Otherwise
     * it waits for the next layout pass so the third chest's background has a window position and
     * measured height, then shows that chest's popup once.
     */
    public final void showPopupOnLayout(Activity companion) {
        if (companion == null || companion.isFinishing() || companion.isDestroyed()) {
            return;
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                showPopup(2, chestBg3);
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Implemented by the host to receive the picked item after a successful pick reply. It is
     * called on the handler's thread, before the 3-second pick lock starts.
     */
    public interface DayTaskBoxGetReward {
        void onReward(PickBthItemBean pickBean);
    }
}
