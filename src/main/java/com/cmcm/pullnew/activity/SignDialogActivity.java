/*
 * Shows a dialog-style seven-day sign-in window that loads the user's sign-in state, renders it in
 * a grid calendar and submits the day's sign-in. onCreate sends a sign-info request whose callback
 * posts message 1012 to SignSevenHandler, which stores the returned SevenDaySignBean and builds
 * the views in initViews. The sign button either sends the sign-in request directly or first opens
 * TaskDoublePrizeActivity; onActivityResult then may double the prize strings and sign in. The
 * sign-in reply arrives as message 1009, which advances the bean's index, refreshes one grid cell
 * and disables the button. Closing plays a shrink animation chosen by the launch source, and
 * onDestroy posts a SignDialogEvent on EventBus.
 */
package com.cmcm.pullnew.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.GlobalEnv;
import com.cmcm.pullnew.adapter.SevenDaySignAdapter;
import com.cmcm.pullnew.bean.SevenDaySignBean;
import com.cmcm.pullnew.bean.SignInfoMoneyBean;
import com.cmcm.pullnew.message.TaskSignInMsg;
import com.cmcm.pullnew.message.TaskSignInfoMsg;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.login.view.util.LoadingDlgManager;
import com.cmcm.util.LanguageUtil;
import com.cmcm.util.ToastUtils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.TimeZone;

/**
 * 功能描述：新人签到关七天  活动
 */
public class SignDialogActivity extends Activity {

    /**
     * Handler on the main thread that receives network results; onDestroy sets it to null, so
     * callbacks that check it drop late replies.
     */
    public SignSevenHandler handler;
    RelativeLayout container;
    SevenDaySignAdapter signAdapter;
    /**
     * Prize amounts as decimal strings; an empty string means no prize of that kind was chosen.
     * They are filled on the sign button click, doubled or cleared in onActivityResult, and
     * returned to the caller as result extras.
     */
    String cosPrize = "";
    String ethPrize = "";
    /**
     * Value parsed from the sign-in reply string and returned as "result_count"; it stays 0 if the
     * reply is not a valid integer.
     */
    int signCount = 0;
    SevenDaySignBean signBean;
    /**
     * True from the start of the entry scale animation until its settle-back step ends;
     * onBackPressed ignores back presses while it is set.
     */
    boolean animating = false;
    /**
     * Keeps the sign-info request to one per activity instance.
     */
    private boolean requested = false;
    private TextView signButton;
    private RecyclerView calendarView;
    private FrameLayout titleLayout;
    private ImageView closeButton;
    private String source;
    private LoadingDlgManager loadingManager;
    /**
     * Set only after a successful sign-in reply has been applied to the bean and the grid.
     */
    public boolean signed = false;

    /**
     * Launches with request code 1010 so the caller can read the 1011 result set when the
     * "sourceDayTask" dismissal finishes.
     */
    public static void startForResult(Activity ctx, String source) {
        Intent intent = new Intent(ctx, SignDialogActivity.class);
        intent.putExtra("source", source);
        ctx.startActivityForResult(intent, 1010);
        ctx.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Same launch without a result; the "source" extra decides which dismissal animation runs and
     * which reply cases finish the dialog.
     */
    public static void start(Activity ctx, String source) {
        Intent intent = new Intent(ctx, SignDialogActivity.class);
        intent.putExtra("source", source);
        ctx.startActivity(intent);
        ctx.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * 通过反射判断窗口是否为透明或浮动样式
     */
    private boolean isTranslucentWindow() {
        // Defaults to false, so any reflection failure is treated as an opaque window.
        boolean flag = false;
        try {
            // Reads the platform's internal Window styleable array by class name to get this
            // activity's window attributes.
            TypedArray typedarray = obtainStyledAttributes(
                    (int[]) Class.forName("com.android.internal.R$styleable")
                            .getField("Window")
                            .get(null));
            // Calls the static ActivityInfo.isTranslucentOrFloating on those attributes, reached
            // through reflection.
            Method method = ActivityInfo.class.getMethod(
                    "isTranslucentOrFloating",
                    new Class[]{
                            TypedArray.class
                    });
            method.setAccessible(true);
            flag = ((Boolean) method.invoke(null, new Object[]{typedarray})).booleanValue();
            method.setAccessible(false);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return flag;
    }

    /**
     * 通过反射取消固定的屏幕方向
     */
    private boolean releaseOrientation() {
        // Returns true only when the field was found and written.
        boolean flag = false;
        try {
            // Writes -1, SCREEN_ORIENTATION_UNSPECIFIED, into the activity's own ActivityInfo so
            // no fixed orientation stays attached to the window.
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ((ActivityInfo) field.get(this)).screenOrientation = -1;
            field.setAccessible(false);
            flag = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return flag;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Limited to API 26 with a translucent or floating window, and done before super.onCreate
        // so the orientation is cleared before the base class applies it.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentWindow()) {
            releaseOrientation();
        }
        super.onCreate(savedInstanceState);
        // FEATURE_NO_TITLE must be requested before setContentView, which runs
        // later in initViews.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Created before the request is sent, so the callback always has a handler to post to
        // unless onDestroy has already run.
        handler = new SignSevenHandler(this);
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("source")) {
            source = getIntent().getExtras().getString("source");
        }
        // The loading dialog covers the screen until message 1012 arrives; no layout is set until
        // initViews runs from that handler.
        ensureLoading();
        showLoading();
        if (!requested) {
            requested = true;
            TaskSignInfoMsg msg = new TaskSignInfoMsg(new AsyncActionCallback() {
                @Override
                public final void onResult(int resultCode, Object result) {
                    // Null only after onDestroy, so a reply that arrives after the activity is
                    // gone is dropped here.
                    if (handler == null) {
                        return;
                    }
                    Message msgCallback = handler.obtainMessage();
                    msgCallback.what = 1012;
                    msgCallback.obj = result;
                    msgCallback.arg1 = resultCode;
                    handler.sendMessage(msgCallback);
                }
            });
            HttpManager.getInstance().add(msg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 112 is handled. A non-OK result clears the chosen prizes and leaves
        // the dialog open without signing in.
        if (requestCode == 112) {
            if (resultCode == RESULT_OK) {
                // Without a "shareStatue" extra the method returns without signing in, and the
                // prize values are kept.
                if (data != null && data.getExtras().containsKey("shareStatue")) {
                    // A true share status clears the prizes and closes the dialog without a
                    // sign-in request.
                    if (data.getExtras().getBoolean("shareStatue")) {
                        clearPrizeValues();
                        finish();
                        return;
                    } else if (data != null && data.getExtras().containsKey("isDouble")) {
                        if (data.getExtras().getBoolean("isDouble")) {
                            try {
                                if (cosPrize != "") {
                                    cosPrize = String.valueOf(Float.valueOf(cosPrize).floatValue() * 2);
                                }
                                if (ethPrize != "") {
                                    ethPrize = String.valueOf(Float.valueOf(ethPrize).floatValue() * 2);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                    // Reached whenever "shareStatue" is present and false, whether or not the
                    // prizes were doubled.
                    requestSignIn();
                } else {
                    return;
                }
            } else {
                clearPrizeValues();
            }
        }
    }

    /**
     * Resets both prizes to empty, so a later dismissal returns empty "result_cos" and
     * "result_eth" extras.
     */
    private void clearPrizeValues() {
        if (cosPrize != "") {
            cosPrize = "";
        }
        if (ethPrize != "") {
            ethPrize = "";
        }
    }

    /**
     * 签到请求
     */
    final void requestSignIn() {
        // The loading dialog is hidden by message 1009 in SignSevenHandler, on success or failure.
        showLoading();
        TaskSignInMsg msg = new TaskSignInMsg(new AsyncActionCallback() {
            @Override
            public final void onResult(int resultCode, Object result) {
                // This callback checks the activity state instead of the handler; the handler's
                // own check then drops messages for a finishing activity.
                if (SignDialogActivity.this.isFinishing() || SignDialogActivity.this.isDestroyed()) {
                    return;
                }
                Message msgCallback = SignDialogActivity.this.handler.obtainMessage();
                msgCallback.what = 1009;
                msgCallback.obj = result;
                msgCallback.arg1 = resultCode;
                SignDialogActivity.this.handler.sendMessage(msgCallback);
            }
        });
        HttpManager.getInstance().add(msg);
    }

    /**
     * Called after a successful sign-in, or from initViews when the bean already says today is
     * signed, so the button cannot send a second sign-in.
     */
    public final void markSignedDone() {
        signButton.setBackgroundResource(R.drawable.standard_gray_33_radio);
        signButton.setText(getString(R.string.day_btn_sign_in_done));
        signButton.setEnabled(false);
    }


    /**
     * 退出Activity
     */
    public final void dismissWithAnimation() {
        AnimationSet set;
        Animation.AnimationListener listener;
        // "sourceHome" and "sourceDayTask" each get their own animation; for any other source,
        // including null, the method returns without animating or finishing.
        if (source != null && source.equals("sourceHome")) {
            if (container == null) {
                return;
            }

            set = new AnimationSet(true);
            // Shrinks the container around its centre to 8% of its width and 6% of its height.
            Animation scaleAnimation = new ScaleAnimation(1f, 0.08f, 1f, 0.06f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // Moves the container right and down by a third of the screen size while it shrinks
            // and fades, for example 360 by 640 pixels on a 1080 by 1920 screen.
            Animation translateAnimation = new TranslateAnimation(0F, DimenUtils.getScreenWidth()/3, 0F, DimenUtils.getScreenHeight()/3);
            Animation alphaAnimation = new AlphaAnimation(1f, 0f);
            set.addAnimation(scaleAnimation);
            set.addAnimation(alphaAnimation);
            set.addAnimation(translateAnimation);
            set.setDuration(400L);
            // Keeps the final shrunk, transparent frame until finish runs from the listener.
            set.setFillAfter(true);
            container.startAnimation(set);

            // The home path finishes without setting a result.
            listener = new Animation.AnimationListener() {
                @Override
                public final void onAnimationEnd(Animation animation) {
                    SignDialogActivity.this.finish();
                    SignDialogActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }

                @Override
                public final void onAnimationStart(Animation animation) {
                }
            };
        } else {
            if (source == null || !source.equals("sourceDayTask")) {
                return;
            }
            if (container == null) {
                return;
            }

            // Same shrink and fade without the move, over 300 ms and accelerating toward the end.
            set = new AnimationSet(true);
            Animation scaleAnimation = new ScaleAnimation(1F, 0.08F, 1F, 0.06F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            Animation alphaAnimation = new AlphaAnimation(1F, 0.0F);
            set.addAnimation(scaleAnimation);
            set.addAnimation(alphaAnimation);
            set.setDuration(300);
            set.setFillAfter(true);
            set.setInterpolator(new AccelerateInterpolator());
            container.startAnimation(set);

            listener = new Animation.AnimationListener() {
                public final void onAnimationEnd(Animation animation) {
                    Intent data = new Intent();
                    data.putExtra("result_cos", cosPrize);
                    data.putExtra("result_eth", ethPrize);
                    data.putExtra("result_count", signCount);
                    // Returns result code 1011 with both prize strings and the sign count to the
                    // activity that used startForResult.
                    setResult(1011, data);
                    SignDialogActivity.this.finish();
                    SignDialogActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }

                public final void onAnimationRepeat(Animation p1) {
                }

                public final void onAnimationStart(Animation p1) {
                }
            };
        }
        // The listener is attached right after startAnimation; the animation begins on a later
        // frame, so onAnimationEnd still reaches it.
        set.setAnimationListener(listener);
    }


    /**
     * 初始化view
     */
    private void initViews() {
        // Runs only from message 1012 once the sign-info bean has arrived, so signBean is set
        // whenever this method runs.
        this.setContentView(R.layout.zzdemo_activity_dialogact);
        // Reports the window being shown as action 1 with days -1.
        trackAction(1, -1);
        this.container = (RelativeLayout) this.findViewById(R.id.signDialogContanier);
        this.signButton = (TextView) this.findViewById(R.id.signDialogSignBtn);
        this.titleLayout = (FrameLayout) this.findViewById(R.id.signDialogTitle);
        this.closeButton = (ImageView) this.findViewById(R.id.signDialogClose);
        // Container height is five eighths of the screen height; on a 1920 pixel screen that is
        // 1200.
        this.container.getLayoutParams().height = DimenUtils.getScreenHeight() * 5 / 8;
        // Width keeps a 184:250 ratio to the height, so 1200 gives 1200*184/250 = 883 after
        // integer division.
        this.container.getLayoutParams().width = container.getLayoutParams().height * 184 / 250;
        // Title height keeps a 95:288 ratio to the width, so 883 gives 291.
        this.titleLayout.getLayoutParams().height = container.getLayoutParams().width * 95 / 288;
        this.calendarView = (RecyclerView) this.findViewById(R.id.signDialogCalendar);
        SharedPreferences sharePreferences = this.getSharedPreferences("com.cmcm.shorts_preferences", Context.MODE_MULTI_PROCESS);
        int lan = sharePreferences.getInt("app_lan", 0);
        String lang = LanguageUtil.getLanguage2(this);
        // The Chinese title image is used when the system language is "zh" or the stored "app_lan"
        // value is 6; the other image is used in every other case.
        if (!lang.equals("zh") && lan != 6) {
            titleLayout.setBackgroundResource(R.drawable.title_img);
        } else {
            titleLayout.setBackgroundResource(R.drawable.title_img_zh);
        }
        this.calendarView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Four columns; the adapter's span lookup decides how many columns each day cell takes.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(this, 4);
        this.calendarView.setLayoutManager(mGridLayoutManager);
        // The adapter gets 144/195 of the container height, for example 1200*144/195 = 886.
        this.signAdapter = new SevenDaySignAdapter(this, (this.container.getLayoutParams().height) * 144 / 195);
        this.calendarView.setAdapter(this.signAdapter);
        mGridLayoutManager.setSpanSizeLookup(this.signAdapter.spanSizeLookup);
        // An already signed day disables the button; otherwise a click listener is set.
        if (this.signBean != null && this.signBean.getSignHasDone().equals("1")) {
            markSignedDone();
        } else {
            this.signButton.setEnabled(true);
            this.signButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the first money entry of the current day's list: unit "3" goes to
                    // ethPrize and unit "2" to cosPrize, and action 2 is reported with the day as
                    // a 1-based number.
                    if (signAdapter.isSignIndexValid()) {
                        SignInfoMoneyBean sb = signBean.getSignListBean().get(Integer.valueOf(signBean.getSignIndex())).getmSignInfoMoneyBeanList().get(0);
                        if (sb.getMoneyUnit().equals("3")) {
                            ethPrize = sb.getMoney();
                        } else if (sb.getMoneyUnit().equals("2")) {
                            cosPrize = sb.getMoney();
                        }
                        trackAction(2, (Integer.valueOf(signBean.getSignIndex()) + 1));
                    }
                    // A stored time of 0 means no double-prize time is recorded, which leaves
                    // isActiveTime false.
                    long lastDoublePrizeTime = ConfigManager.getInstance().getDoublePrizeToast();
                    boolean isActiveTime = false;
                    if (lastDoublePrizeTime != 0L) {
                        // 记录时间所在当天的最后一毫秒
                        long endOfDay = (ConfigManager.getInstance().getDoublePrizeToast() + TimeZone.getDefault().getRawOffset()) / 86400000L * 86400000L
                                - TimeZone.getDefault().getRawOffset() + 86400000L - 1L;
                        // Worked example with a +8 h offset and a time saved at 12:00 local. Adding
                        // 8 h and dividing gives 00:00 of the local date. Subtracting 8 h and
                        // adding one day minus 1 ms gives 23:59:59.999 local on that day. Until
                        // then the double-prize offer is skipped.
                        isActiveTime = System.currentTimeMillis() <= endOfDay;
                    }
                    // The double-prize offer is opened only when the carrier check passes and the
                    // stored time is not in the same local day; otherwise the sign-in is sent at
                    // once.
                    boolean canShowDoublePrize = GlobalEnv.isChinaOrVietnamCarrier(SignDialogActivity.this);
                    if (isActiveTime || !canShowDoublePrize) {
                        requestSignIn();
                    } else {
                        // Builds the label shown on the double-prize screen; when both prizes are
                        // set the ETH text replaces the COS text.
                        String prizesStr = cosPrize != "" ? ("COS " + cosPrize) : "";
                        if (ethPrize != "") {
                            prizesStr = "ETH " + ethPrize;
                        }
                        TaskDoublePrizeActivity.start(SignDialogActivity.this, "sourcesign", prizesStr);
                    }
                }
            });
        }
        // Entry animation grows the container from 30% to 110% around its centre; its end listener
        // then settles it back to 100%.
        ScaleAnimation scaleAnim = new ScaleAnimation(0.3f, 1.1f, 0.3f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(300);
        scaleAnim.setFillAfter(true);
        this.container.startAnimation(scaleAnim);
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The settle-back step runs 200 ms, and only its end clears animating.
                if (container != null) {
                    Animation scaleAnim = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnim.setFillAfter(true);
                    scaleAnim.setDuration(200);
                    container.startAnimation(scaleAnim);
                    scaleAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            animating = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Close button uses the same source-dependent dismissal as the back key.
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithAnimation();
            }
        });
        /**
         * 设置数据
         */
        SevenDaySignAdapter adapter = this.signAdapter;
        SevenDaySignBean bean = this.signBean;
        // Hands the loaded bean to the adapter before its state is updated and the whole grid is
        // redrawn.
        if (bean != null) {
            adapter.signBean = bean;
        }
        adapter.updateLastState();
        adapter.notifyDataSetChanged();
    }

    /**
     * Drops the manager after hiding it, so the next showLoading builds a new one through
     * ensureLoading; returns true only if a dialog was visible.
     */
    private boolean dismissLoading() {
        if (loadingManager != null && loadingManager.isShowing) {
            loadingManager.hideLoading();
            loadingManager = null;
            return true;
        }
        return false;
    }

    /**
     * 创建loading管理器
     */
    private final void ensureLoading() {
        // Creates the manager lazily and keeps one instance until dismissLoading releases it.
        if (loadingManager == null) {
            loadingManager = new LoadingDlgManager(this);
        }
    }

    /**
     * 显示loading
     */
    private boolean showLoading() {
        // Returns true only when it newly shows the dialog; an already visible dialog is left as
        // it is.
        ensureLoading();
        if (!loadingManager.isShowing) {
            loadingManager.showWithTextRes(R.string.photostrim_tag_str_loading);
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Hides any loading dialog still showing before the activity is torn down.
        dismissLoading();
        super.onDestroy();
        // Removing queued messages and nulling the handler stops pending replies from touching the
        // destroyed activity; the event is posted only on this first pass while the handler is
        // still set.
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
            EventBus.getDefault().post(new SignDialogEvent(this.source));
        }
    }

    /**
     * Carries the launch source to EventBus subscribers when the dialog is destroyed.
     */
    public static class SignDialogEvent {
        public String source;

        public SignDialogEvent(String param1) {
            super();
            this.source = param1;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during the entry animation; after it, back plays the same dismissal as
        // the close button.
        if(!animating){
            this.dismissWithAnimation();
        }
    }

    public static final class SignSevenHandler extends Handler {

        /**
         * Weak reference so queued messages do not keep a destroyed activity in memory.
         */
        WeakReference<SignDialogActivity> activityRef;

        public SignSevenHandler(SignDialogActivity param1) {
            super();
            this.activityRef = new WeakReference<SignDialogActivity>(param1);
        }

        @Override
        public final void handleMessage(Message msg) {
            // Messages for an activity that is finishing or destroyed are dropped.
            SignDialogActivity stgActi = this.activityRef.get();
            if (stgActi.isFinishing()) {
                return;
            } else if (stgActi.isDestroyed()) {
                return;
            } else {
                switch (msg.what) {
                    // Code 100 runs the source-dependent dismissal.
                    case 100: {
                        stgActi.dismissWithAnimation();
                        break;
                    }
                    // Code 1009 carries the sign-in reply: arg1 is the result code, where 1 means
                    // success, and obj is the count string.
                    case 1009: {
                        stgActi.dismissLoading();
                        if (msg != null) {
                            if (msg.arg1 == 1 && msg.obj != null) {
                                try {
                                    // A reply that does not parse leaves signCount unchanged.
                                    stgActi.signCount = Integer.parseInt((String) msg.obj);
                                } catch (Exception e) {
                                }
                                try {
                                    stgActi.signBean.setSignHasDone("1");
                                    // Advances the stored day index by one; beforeIndex below is
                                    // the old index, for example 2 becomes 3 and cell 2 is
                                    // redrawn.
                                    stgActi.signBean.setSignIndex("" + (Integer.valueOf(stgActi.signBean.getSignIndex()) + 1));
                                    int beforeIndex = Integer.valueOf(stgActi.signBean.getSignIndex()) - 1;
                                    // Old index 6 refreshes the adapter's last-day state and
                                    // redraws cell 4; old index 4 saves the state of the cell
                                    // three from the end and redraws cell 6; every other index
                                    // redraws its own cell.
                                    if (beforeIndex == 6) {
                                        stgActi.signAdapter.updateLastState();
                                        beforeIndex = 4;
                                    } else if (beforeIndex == 4) {
                                        SevenDaySignAdapter adapter = stgActi.signAdapter;
                                        adapter.savedState = adapter.getSignState(adapter.getItemCount() - 3);
                                        beforeIndex = 6;
                                    }
                                    stgActi.signed = true;
                                    stgActi.signAdapter.notifyItemChanged(beforeIndex);
                                    stgActi.markSignedDone();
                                    // The break sits inside the try, so an exception while
                                    // updating the bean skips the button update and falls through
                                    // to the outer break.
                                    break;
                                } catch (Exception e) {
                                }
                            } else {
                                // A failed sign-in only shows a toast; the dialog stays open with
                                // the button still enabled.
                                String failMsg = stgActi.getString(R.string.operate_failed);
                                ToastUtils.showToast(failMsg);
                            }
                        }
                        break;
                    }
                    // Code 1012 carries the sign-info reply. A successful reply from home builds
                    // the views only if today is not signed yet; other sources always build them.
                    case 1012: {
                        if (msg != null) {
                            if (msg.arg1 == 1 && msg.obj != null) {
                                stgActi.signBean = (SevenDaySignBean) msg.obj;
                                stgActi.dismissLoading();
                                // A home launch on a day already signed falls through to finish
                                // below without showing the calendar.
                                if (stgActi.source != null && stgActi.source.equals("sourceHome")) {
                                    if (!stgActi.signBean.getSignHasDone().equals("1")) {
                                        stgActi.initViews();
                                        ConfigManager manager = ConfigManager.getInstance();
                                        String now = String.valueOf(System.currentTimeMillis());
                                        // Saves the time of this first display under a key that
                                        // includes the account uid.
                                        manager.saveString("is_first_sign_dialog_" + AccountManager.getInstance().getUid(), now);
                                        break;
                                    }
                                } else {
                                    stgActi.initViews();
                                    break;
                                }
                            } else {
                                // On a failed load, only the daily-task source shows a failure
                                // toast; every failed load then finishes the dialog.
                                stgActi.dismissLoading();
                                if (stgActi.source != null && stgActi.source.equals("sourceDayTask")) {
                                    String errorMsg = stgActi.getString(R.string.operate_failed);
                                    ToastUtils.showToast(errorMsg);
                                }
                            }
                            // Reached on any failed load, and on a home launch whose day is
                            // already signed.
                            stgActi.finish();
                            stgActi.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reports a "shorts_signwindow" event with the action code and day number.
     */
    private static void trackAction(int action, int date) {
        new BaseTracerImpl("shorts_signwindow").set("action", action).set("days", date).report();
    }

}
