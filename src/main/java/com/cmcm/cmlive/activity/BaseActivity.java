/*
 * Base class for the app's screens that wraps each one with shared lifecycle handling: it applies
 * the chosen language to the context, reads the page-from byte from the launching intent, and
 * reports start, stop and destroy events and visible time to BloodEyeApplication. Each onStart
 * registers a home-key receiver and a screen-off receiver; they are released in onDestroy, or
 * early when the home key is pressed, and boolean flags keep either from being registered twice.
 * It also provides slide transitions controlled by intent extras, a lazily created loading dialog,
 * soft-keyboard and toast helpers, and status bar tinting. Reflection is used to clear orientation
 * on translucent windows, to drop saved fragment state and to notify the input method service when
 * the window goes away.
 */
package com.cmcm.cmlive.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.util.LoadingDlgManager;
import com.cmcm.util.AccountUtil;
import com.cmcm.util.LanguageUtil;
import com.cmcm.util.NetworkUtil;
import com.cmcm.util.PermissionUtil;
import com.ralviria.recordlib.service.util.LogHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BaseActivity extends AppCompatActivity {
    // 添加多语言
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the incoming context before the base context is attached, so resources this
        // activity loads resolve in the language LanguageUtil selects.
        super.attachBaseContext(LanguageUtil.applyLanguage(newBase));
    }

    public static final String SOURCE_KEY = "source";
    public static final String EXTRA_PAGEFROM = "extra_pagefrom";
    public static final String EXTRA_OVERRIDE_PENDING_TRANSITION_ONCREATE = "extra_override_pending_transition_oncreate";
    public static final String EXTRA_OVERRIDE_PENDING_TRANSITION_ONCREATE_LEFT = "extra_override_pending_transition_oncreate_left";

    /**
     * Filled from EXTRA_PAGEFROM by parseIntent, overwritten in onCreate for
     * CMVideoPlayerActivity, and passed to the application in onCreate, onDestroy and finalize.
     */
    protected byte mPageFrom;

    /**
     * Becomes true at the start of onDestroy, before super.onDestroy, so any code that checks
     * isCancalRequestLayout during teardown already sees true.
     */
    private boolean mIsCancelRequestLayout = false;

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread builds the
     * activity.
     */
    protected Handler mBaseHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept final so the same receiver instance is registered in onStart and unregistered later.
     */
    private final BroadcastReceiver mCloseSystemDialogsReceiver = new HomeKeyReceiver();
    /**
     * Adds up visible time across start/stop cycles; for example, a start at 1000 ms and a stop at
     * 4000 ms adds 3000.
     */
    protected long mReservedTick;
    private BaseActivity.ScreenLockReceiver mScreenLockReceiver;
    private boolean mIsRegistered = false;
    private boolean mIsRegisteredScreenListener = false;
    private long mLastStartTime;
    /**
     * Set only at the end of onDestroy, which makes it stricter than isFinishing.
     */
    private boolean isFinish2 = false;
    private static final String TAG_3 = BaseActivity.class.getCanonicalName();

    public Handler getBaseHandler() {
        return mBaseHandler;
    }

    public static final Intent getBaseIntent(Context packageContext, Class<? extends BaseActivity> cls) {
        return getBaseIntent(packageContext, cls, (byte) 0);
    }

    /**
     * Starting an activity from a non-Activity context such as the application context requires
     * FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case; the from byte always goes
     * into EXTRA_PAGEFROM.
     */
    public static final Intent getBaseIntent(Context packageContext, Class<? extends BaseActivity> cls, byte from) {
        Intent intent = new Intent(packageContext, cls);
        if (packageContext instanceof Activity) {
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_PAGEFROM, from);
        return intent;
    }

    public static class BasePageFrom {
        protected BasePageFrom() {

        }
    }

    public static final class TypedObject {
        final Class        type;
        final Object    value;

        public TypedObject(Object val, Class t) {
            value = val;
            type = t;
        }
    }

    /**
     * Builds parallel arrays of parameter types and values, then looks the method up with
     * getDeclaredMethod, which only finds methods declared on the object's runtime class, not
     * inherited ones. A null params array means a no-argument lookup, and every failure, including
     * a missing method or a null element, is swallowed.
     */
    public static void invokeMethodExceptionSafe(Object out, String methodName, TypedObject... params) {
        if (out == null) {
            return;
        }
        try {
            Class[] types = params == null ? new Class[0] : new Class[params.length];
            Object[] par = params == null ? new Object[0] : new Object[params.length];

            int i = 0;
            if (params != null) {
                for (int len = types.length; i < len; ++i) {
                    types[i] = params[i].type;
                    par[i] = params[i].value;
                }
            }
            Method method = out.getClass().getDeclaredMethod(methodName, types);
            method.setAccessible(true);
            method.invoke(out, par);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outInstanceState) {
        // After the framework writes its state, the fragment-state key is removed so fragments are
        // not restored when the activity is recreated; an empty tag name skips the removal.
        super.onSaveInstanceState(outInstanceState);
        String tag = getSaveFragmentTagName();
        if (!TextUtils.isEmpty(tag)) {
            outInstanceState.remove(tag);
        }
    }

    /**
     * Returns false only when there is no intent; a missing extra leaves mPageFrom at 0.
     */
    protected boolean parseIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        mPageFrom = intent.getByteExtra(EXTRA_PAGEFROM, (byte)0);

        return true;
    }

    /**
     * Reads the hidden Window styleable array and passes the styled attributes to
     * ActivityInfo.isTranslucentOrFloating; any reflection failure gives false.
     */
    private boolean isTranslucentOrFloating() {
        boolean isTranslucentOrFloating = false;
        try {
            int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable")
                    .getField("Window")
                    .get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
            m.setAccessible(true);
            isTranslucentOrFloating = (boolean)m.invoke(null, ta);
            m.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;

    }

    private boolean fixOrientation() {
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo o = (ActivityInfo)field.get(this);
            // -1 is ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so the fixed orientation from the
            // manifest is cleared on this activity's own info.
            o.screenOrientation = -1;
            field.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs only on API 26, where a translucent or floating activity with a fixed orientation
        // throws during creation, and it has to happen before super.onCreate.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if(isTranslucentOrFloating()){
                fixOrientation();
            }
        }

        // Both checks can pass; when they do, the finish-style animation is set second and takes
        // effect in place of the create-style one.
        if (needOverridePendingTransition()) {
            overridePendingTransitionOnCreate();
        }

        if (needOverridePendingTransitionLeftIn()) {
            overridePendingTransitionOnFinish();
        }
        super.onCreate(savedInstanceState);
        LogHelper.d("BaseActivity", getClass().getName() + "-- onCreate");
        // The video player takes its page-from value from an int extra cast to byte, so values
        // outside the byte range wrap; for example, 300 becomes 44.
        if (this instanceof CMVideoPlayerActivity) {
            mPageFrom = (byte) this.getIntent().getIntExtra("extra_stem_from", 0);
        }
        BloodEyeApplication.getInstance().onActivityStarted2(this,mPageFrom);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

              // After state is restored, if any storage permission is held, the whole task is
              // cleared and restarted at SplashActivity, which also removes this activity.
              if (PermissionUtil.hasAnyPermission(PermissionUtil.storagePermissions)) {
                Intent intent = new Intent(this, SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Saved so that onStop can add this visit's duration to mReservedTick.
        mLastStartTime = System.currentTimeMillis();
        BloodEyeApplication application = BloodEyeApplication.getInstance();
        // When the application's count is zero, bootTime restarts; onStop measures the reported
        // length from it once the count is zero again.
        if (application.countStoppedActivities() == 0){
            application.bootTime = System.currentTimeMillis();
        }
        application.activityStates.put(this, 2);
        // 14400000 ms is 4 hours, and because foregroundStartTime lives on the application, the
        // profile report runs at most once per 4 hours across all activities.
        if (System.currentTimeMillis() - application.foregroundStartTime >= 14400000L) {
            AccountUtil.reportUserProfile();
            application.foregroundStartTime = System.currentTimeMillis();
        }
        // Called on every start; the registered flags turn repeated calls into no-ops.
        registerHomeKeyListener();
        registerScreenBroadcastReceiver();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mReservedTick = mReservedTick + System.currentTimeMillis() - mLastStartTime;
        BloodEyeApplication application = BloodEyeApplication.getInstance();
        application.activityStates.put(this, 3);
        // When the count reaches zero, one "shorts_2" event is sent with the elapsed time since
        // bootTime and logintype2 set to 1 if logged in or 2 otherwise.
        if (application.countStoppedActivities() == 0){
            long time = System.currentTimeMillis() - application.bootTime;
            BaseTracerImpl liveShortBootTracer = new BaseTracerImpl("shorts_2");
            liveShortBootTracer.addLong("length", time);
            liveShortBootTracer.addInt("logintype2", AccountManager.getInstance().isLoggedIn() ? 1 : 2);
            liveShortBootTracer.report();
        }
    }
    public boolean isCancalRequestLayout() {
        return mIsCancelRequestLayout;
    }
    @Override
    public void onDestroy() {
        mIsCancelRequestLayout = true;
        super.onDestroy();
        LogHelper.d("BaseActivity", getClass().getName() + "-- onDestroy");
        BloodEyeApplication.getInstance().onActivityStopped2(this,mPageFrom);
        isFinish2 = true;
        unregistedHomeKeyListener();
        unregisterScreenBroadcastReceiver();

        // Runs after the receivers are released, while getWindow still returns the decor view
        // whose token is passed.
        fixInputMethodManager();
    }

    /**
     * With a null view it only sets the window's soft input mode to visible and returns true;
     * otherwise the view is focused first so the input method has a target.
     */
    public final boolean showSoftInput(View view) {
        if (view == null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            return true;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {
            return false;
        }
        view.requestFocus();
        return inputMethodManager.showSoftInput(view, 0);
    }

    /**
     * Needs a focused view for its window token and returns false when nothing has focus.
     */
    public final boolean hideSoftInput() {
        View view = getCurrentFocus();
        if (view == null) {
            return false;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {
            return false;
        }
        return inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public final boolean checkNetwork() {
        // if the activity is finishing, do not show toast again.
        if (!isFinishing()) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                return true;
            }
            showToast(getString(R.string.message_for_network_error));
        }
        return false;
    }

    public final void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public final void showToast(CharSequence msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public boolean isFinish2(){
        return isFinish2;
    }

    private LoadingDlgManager mLoadingDlg;

    public boolean showLoading() {
        return showLoading(R.string.photostrim_tag_str_loading);
    }

    /**
     * Returns false if the dialog is already showing, so a second call neither stacks nor changes
     * the text.
     */
    public boolean showLoading(int resId) {
        ensureLoadingDlg();
        if (mLoadingDlg.isShowing) {
            return false;
        }
        mLoadingDlg.showWithTextRes(resId);
        return true;
    }

    public boolean isShowLoading(){
        return mLoadingDlg != null && mLoadingDlg.isShowing;
    }

    /**
     * Empty or null text returns false without creating the dialog.
     */
    protected boolean showLoading(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        ensureLoadingDlg();
        if (mLoadingDlg.isShowing) {
            return false;
        }
        mLoadingDlg.showWithText(text.toString());
        return true;
    }

    public boolean hideLoading() {
        // Returns false if no dialog was ever created or it is not showing.
        if (mLoadingDlg != null) {
            ensureLoadingDlg();
            if (mLoadingDlg.isShowing) {
                mLoadingDlg.hideLoading();
                return true;
            }
        }
        return false;
    }

    protected final LoadingDlgManager getLoadingDLG() {
        ensureLoadingDlg();
        return mLoadingDlg;
    }

    private final void ensureLoadingDlg() {
        if (mLoadingDlg == null) {
            mLoadingDlg = new LoadingDlgManager(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Stops a second back press during finishing from running finish and the exit animation
        // again.
        if (isFinishing()) {
            return;
        }
        super.onBackPressed();
        // After the default back handling, finishActWithAnim finishes and applies the slide-back
        // animation.
        finishActWithAnim();
    }

    /**
     * Defaults to true, so the slide-in on create applies unless the launcher sets the extra to
     * false.
     */
    public boolean needOverridePendingTransition() {
        Intent intent = getIntent();
        if (intent == null) {
            return true;
        }
        return intent.getBooleanExtra(EXTRA_OVERRIDE_PENDING_TRANSITION_ONCREATE, true);
    }

    /**
     * Defaults to false; when set, create and finish swap their animations.
     */
    public boolean needOverridePendingTransitionLeftIn() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        return intent.getBooleanExtra(EXTRA_OVERRIDE_PENDING_TRANSITION_ONCREATE_LEFT, false);
    }

    protected void overridePendingTransitionOnCreate() {
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    /**
     * The transition is set right after finish so it applies to this exit; with the left-in extra
     * the create-style pair is set last and replaces it.
     */
    public final void finishActWithAnim() {
        finish();
        overridePendingTransitionOnFinish();
        if (needOverridePendingTransitionLeftIn()) {
            overridePendingTransitionOnCreate();
        }
    }

    protected void overridePendingTransitionOnFinish() {
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * 状态栏背景色
     */
    protected void setStatusBarColor(@ColorInt int color) {
        View view = createView();
        view.setBackgroundColor(color);
        createTranslucentBar(view);
    }

    /**
     * 状态栏背景图
     */
    protected void setStatusBarBackground(@DrawableRes int resid) {
        View view = createView();
        view.setBackgroundResource(resid);
        createTranslucentBar(view);
    }

    /**
     * On Lollipop and later the status bar is made transparent, and on older versions it is made
     * translucent by flag; the given view is then placed in the decor view to show through.
     */
    private void createTranslucentBar(View statusBarView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // The bar view is added to the decor view with status-bar height and match-parent width.
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        decorView.addView(statusBarView);

        // Needs setContentView to have run first, since the content root is its first child;
        // fitsSystemWindows pads that root below the bar.
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        ViewGroup rootView = (ViewGroup) contentView.getChildAt(0);

        rootView.setFitsSystemWindows(true);
        rootView.setClipToPadding(true);
    }

    private View createView() {
        // Builds a plain view as tall as the status bar, for the caller to color or fill.
        int statusBarHeight = DimenUtils.getStatusBarHeight();
        View statusBarView = new View(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
        statusBarView.setLayoutParams(params);
        return statusBarView;
    }

    /**
     * Creates a FragmentActivity only to read its FRAGMENTS_TAG field by reflection; if the field
     * is missing or not accessible, it returns an empty string.
     */
    protected String getSaveFragmentTagName() {
        try {
            FragmentActivity activity = new FragmentActivity();
            Class cls = activity.getClass();
            Field fragments = cls.getDeclaredField("FRAGMENTS_TAG");
            fragments.setAccessible(true);
            Object obj = fragments.get(activity);
            return (String) obj;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return "";
    }

    // 注册Home按键监听
    private void registerHomeKeyListener() {
        StringBuilder builder = new StringBuilder(" registerHomeKeyListener mIsRegistered= ");
        builder.append(mIsRegistered);

        // The flag stays true even if registerReceiver threw, so registration is not attempted
        // again until the listener is unregistered.
        if (!mIsRegistered) {
            try {
                IntentFilter intentFilter = new IntentFilter(
                        Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                registerReceiver(
                        mCloseSystemDialogsReceiver, intentFilter);

            } catch (Exception e) {
            }
            mIsRegistered = true;
        }
    }

    //解除Home按键监听
    private void unregistedHomeKeyListener() {
        StringBuilder builder = new StringBuilder("unregistedHomeKeyListener mIsRegistered= ");
        builder.append(mIsRegistered);
        if (mIsRegistered) {
            try {
                // An exception here, such as a receiver that was never registered, is ignored, and
                // the flag is cleared either way.
                unregisterReceiver(mCloseSystemDialogsReceiver);
            } catch (Exception e) {
                //java.lang.IllegalArgumentException: Receiver not registered:
            }
            mIsRegistered = false;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Records one more call to the application with code 3 when the instance is garbage
        // collected.
        BloodEyeApplication.getInstance().recordActivityCall(this, 3, mPageFrom);
    }

    // 通过反射通知 InputMethodManager 窗口已关闭，释放其对本窗口的引用
    private void fixInputMethodManager() {
        // Passes the decor view's window token to the input method service's windowDismissed
        // through the reflection helper; failures are ignored.
        invokeMethodExceptionSafe(getSystemService(Context.INPUT_METHOD_SERVICE), "windowDismissed",
                new TypedObject(getWindow().getDecorView().getWindowToken(), IBinder.class));
        new TypedObject(null, View.class);
    }

    /**
     * Empty hook that HomeKeyReceiver calls when the home key is pressed; subclasses override it.
     */
    public void dealHomeKey() {

    }

    /**
     * Empty hook that ScreenLockReceiver calls when the screen turns off.
     */
    public void dealScreenOff() {

    }

    /**
     * Reacts only to close-system-dialogs broadcasts with reason "homekey"; after the hook it
     * releases both receivers, which come back on the next onStart.
     */
    final class HomeKeyReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            if (!"homekey".equals(reason)) {
                return;
            }
            dealHomeKey();
            unregistedHomeKeyListener();
            unregisterScreenBroadcastReceiver();
        }
    }

    /**
     * Calls dealScreenOff only for ACTION_SCREEN_OFF and ignores other actions.
     */
    final class ScreenLockReceiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public final void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                dealScreenOff();
            }
        }
    }

    private void registerScreenBroadcastReceiver() {
        if (!mIsRegisteredScreenListener) {
            try {
                // A new receiver is created on each registration; mScreenLockReceiver stays null
                // until then, so unregistering checks for null.
                mScreenLockReceiver = new BaseActivity.ScreenLockReceiver();
                IntentFilter filter = new IntentFilter();
                // 屏幕灭屏广播
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                registerReceiver(mScreenLockReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mIsRegisteredScreenListener = true;
        }
    }

    private void unregisterScreenBroadcastReceiver() {
        if (mIsRegisteredScreenListener) {
            try {
                if (mScreenLockReceiver != null) {
                    unregisterReceiver(mScreenLockReceiver);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mIsRegisteredScreenListener = false;
        }
    }
}
