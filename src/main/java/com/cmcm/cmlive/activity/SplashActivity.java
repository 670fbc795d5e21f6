/*
 * Runs the launch screen: it may start AppsFlyer tracking, asks for storage permission, shows a
 * cached splash video or image or asks SplashAdPresenter for an ad, then hands off to the video
 * screen or the login screen. All timing goes through SplashHandler. Message 1 is the hand-off,
 * and message 3 is a one-second countdown tick that updates the skip label. startCountdown
 * schedules the hand-off, and ad callbacks, clicks and lifecycle methods cancel and requeue it, so
 * later events replace an earlier schedule. The loader thread, the main thread and the handler
 * share hasSplashAd, adFile, adBitmap, adPending, slowRetry and remainingSeconds.
 */
package com.cmcm.cmlive.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.appsflyer.AFLogger;
import com.appsflyer.ApiCallMonitor;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerLib$5;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.ForegroundTracker;
import com.appsflyer.h$5;
import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.login.presenter.SplashAdPresenter;
import com.cmcm.user.login.view.BO.SplashGotoBO;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.LanguageUtil;
import com.cmcm.util.PermissionUtil;
import com.cmcm.util.SplashGotoUtil;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Listens for clicks on the ad and skip views, and receives onAdLoaded2 and onAdClosed2 from
 * SplashAdPresenter.
 */
public class SplashActivity extends Activity implements View.OnClickListener, SplashAdPresenter.AdmobCallback {
    /**
     * Set to the current time in each onCreate; on first launch it is also saved as
     * config_pull_comment_time.
     */
    public static long launchTime;
    /**
     * Written by shouldShowAd: true only when the application's activityCallSequences is empty.
     * loadAd reads it to decide whether to report the no-ad event.
     */
    private static boolean noOtherActivities = true;
    private static final String canonicalName = SplashActivity.class.getCanonicalName();
    /**
     * Video from SplashAdPresenter.getSplashVideo, set on the loader thread; when non-null the
     * video is shown instead of the bitmap.
     */
    private File adFile;
    /**
     * True once the loader thread finds a cached video or bitmap. It makes onResume use
     * remainingSeconds for the hand-off delay, and it makes onAdLoaded2 ignore later ads.
     */
    private boolean hasSplashAd;
    MediaPlayer adPlayer;
    /**
     * Seconds the cached ad stays on screen, read from ad_splash_time (default 3). It is both the
     * first countdown value and the hand-off delay in seconds.
     */
    private int adDurationSeconds;
    private SurfaceView adSurfaceView;
    /**
     * Set by onPause when it pauses a playing video, so onResume restarts playback and timers.
     */
    private boolean videoWasPlaying;
    /**
     * Seconds currently shown on the skip label, updated by each countdown tick; onResume turns it
     * into the hand-off delay.
     */
    private int remainingSeconds;
    private Dialog permissionDialog;
    /**
     * True while SplashAdPresenter is showing an ad, either because showSplashAd returned 1 or
     * because onAdLoaded2 ran. It stops onResume from queuing a hand-off; onAdClosed2 queues it
     * instead.
     */
    private boolean adPending;
    /**
     * Stored login values, read from preferences once, when the activity instance is constructed.
     */
    private String emailActiveAddress =
            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getStringPref("email_active_address", "");
    private String emailActivePassword =
            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getStringPref("email_active_password", "");
    private int emailActiveStatus =
            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getIntPref("email_active_status", 1);
    SplashAdPresenter adPresenter = null;
    private ImageView adImageView = null;
    private TextView skipTextView = null;
    private Bitmap adBitmap = null;
    private AccountInfo accountInfo = null;
    private String adUrl = null;
    private int adType = 0;
    SplashHandler splashHandler = null;
    /**
     * Hand-off delay used by onResume when a paused video resumes without a cached splash ad.
     */
    private int pollIntervalMs = 1000;
    /**
     * The what value of the queued hand-off. It starts at 0, and the first startCountdown sets it
     * to 1, so each later call cancels the hand-off already queued before scheduling a new one.
     */
    private int pendingMessageType = 0;
    /**
     * Set when showSplashAd returns 2. It lengthens the no-ad hand-off delay from 1000 ms to 3000
     * ms until onAdClosed2 or the next startAdFlow clears it.
     */
    private boolean slowRetry = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context goes through LanguageUtil.applyLanguage before the framework gets it,
        // so this activity is built on the returned context.
        Context newContext = LanguageUtil.applyLanguage(newBase);
        super.attachBaseContext(newContext);
    }

    /**
     * Opens the splash screen from another context with extra_page_from set to true; a null
     * context does nothing.
     */
    public static void start2(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("extra_page_from", true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent status bar; the transition has no enter animation and uses fade_out as its
        // exit animation.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        overridePendingTransition(0, R.anim.fade_out);
        // The area config request and the tracking start run only when privacy is enabled;
        // reportSplashEvent uses the same check.
        if (BloodEyeApplication.getInstance().isPrivacyEnabled()) {
            HttpManager.getInstance().add(new AreaConfMsg());
            AppsFlyerLib lib = AppsFlyerLib.getInstance();
            BloodEyeApplication application = BloodEyeApplication.getInstance();
            // Start AppsFlyer tracking
            startTracking:
            {
                // The labelled block lets the missing-key branch leave the rest of the tracking
                // start-up with break, while the activity setup after the block still runs.
                ApiCallMonitor.getInstance().recordApiCall("startTracking", "YOUR_APPSFLYER_DEV_KEY");
                AFLogger.d(String.format("Starting AppsFlyer Tracking: (v%s.%s)", "4.8.13", "388"));
                AFLogger.d("Build Number: 388");
                AppsFlyerProperties.getInstance().loadProperties(application.getApplicationContext());
                if (!TextUtils.isEmpty("YOUR_APPSFLYER_DEV_KEY")) {
                    AppsFlyerProperties.getInstance().set("AppsFlyerKey", "YOUR_APPSFLYER_DEV_KEY");
                    h$5.a("YOUR_APPSFLYER_DEV_KEY");
                } else if (TextUtils.isEmpty(AppsFlyerProperties.getInstance().getString("AppsFlyerKey"))) {
                    AFLogger.e("ERROR: AppsFlyer SDK is not initialized! You must provide AppsFlyer Dev-Key either in the 'init' API method (should be called on Application's onCreate),or in the startTracking API method (should be called on Activity's onCreate).");
                    break startTracking;
                }
                AppsFlyerProperties.getInstance().loadProperties(application.getApplicationContext());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // The lib.foregroundListener check keeps the lifecycle callbacks from being registered twice
                    // when onCreate runs again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && lib.foregroundListener == null) {
                        ForegroundTracker.createLifecycleCallbacks();
                        lib.foregroundListener = new AppsFlyerLib$5(lib);
                        ForegroundTracker.getInstance().listener = lib.foregroundListener;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            application.registerActivityLifecycleCallbacks(ForegroundTracker.lifecycleCallbacks);
                        }
                    }
                } else {
                    // Below API 14 there are no activity lifecycle callbacks, so the foreground
                    // time is stamped and a tracking event is sent directly.
                    AFLogger.d("SDK<14 call trackEvent manually");
                    AFLogger.d("onBecameForeground");
                    AppsFlyerLib.getInstance().timeEnteredForeground = System.currentTimeMillis();
                    AppsFlyerLib.getInstance().trackEventInternal(application, null, null);
                    AFLogger.resetDeltaTime();
                }
            }
        }
        // Both objects must exist before loadAd, which may run below in this same call and uses
        // the presenter and the handler.
        adPresenter = new SplashAdPresenter();
        splashHandler = new SplashHandler(this);
        // An AccountInfo is built only when both stored strings are non-empty and the status is 0;
        // the status defaults to 1 when it is missing.
        if (!TextUtils.isEmpty(emailActiveAddress) && !TextUtils.isEmpty(emailActivePassword)
                && emailActiveStatus == 0) {
            accountInfo = new AccountInfo();
            accountInfo.email = emailActiveAddress;
            accountInfo.mPassword = emailActivePassword;
        }
        launchTime = System.currentTimeMillis();
        // 如果没有特定权限的话，先申请并获取权限
        boolean requestingPermission = true;
        // When hasAnyPermission returns true, the storage permissions are requested with code 2
        // and loadAd waits for onRequestPermissionsResult. Otherwise the ad flow starts right
        // away.
        if (PermissionUtil.hasAnyPermission(PermissionUtil.storagePermissions)) {
            PermissionUtil.requestPermissions(this,
                    PermissionUtil.storagePermissions, 2);
        } else {
            requestingPermission = false;
        }
        if (!requestingPermission) {
            loadAd();
        }

        // On first launch only, launchTime is saved before the flag is cleared. Both checks read
        // the flag before it changes, so the order must stay.
        if (ConfigManager.getInstance().getBoolean("config_first_come_flag", true)) {
            ConfigManager.getInstance().saveLong("config_pull_comment_time", launchTime);
        }
        if (ConfigManager.getInstance().getBoolean("config_first_come_flag", true)) {
            ConfigManager.getInstance().saveBoolean("config_first_come_flag", false);
        }
        // Reports this activity to the application with argument 0; onDestroy makes the matching
        // onActivityStopped2 call.
        BloodEyeApplication.getInstance().onActivityStarted2(this, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BloodEyeApplication.getInstance().updateStartTime();
        // Resumes a video paused in onPause and restarts the tick and the delayed hand-off. For
        // example, remainingSeconds 2 gives a 2000 ms delay.
        if (adPlayer != null && videoWasPlaying) {
            adPlayer.start();
            if (splashHandler != null) {
                splashHandler.scheduleNextTick();
                splashHandler.sendEmptyMessageDelayed(1, hasSplashAd ? remainingSeconds * 1000 : pollIntervalMs);
            }
        }
        // If there is no pending permission, no presenter ad and no queued hand-off, a fallback
        // hand-off is queued: after 1000 ms, or 3000 ms when slowRetry is set. The hasMessages
        // check keeps repeated resumes from adding a second one.
        if (!PermissionUtil.hasAnyPermission(PermissionUtil.storagePermissions) && !adPending
                && !splashHandler.hasMessages(1)) {
            long delay = slowRetry ? 3000L : 1000L;
            splashHandler.sendEmptyMessageDelayed(1, delay);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a playing video stops the timers. The countdown and hand-off are removed so neither
        // fires while the video is paused, and onResume requeues both.
        if (adPlayer != null && adPlayer.isPlaying()) {
            adPlayer.pause();
            videoWasPlaying = true;
            if (splashHandler != null) {
                splashHandler.removeMessages(SplashHandler.ACTION_COUNTDOWN_SPLASH);
                splashHandler.removeMessages(1);
            }
        }
    }

    /**
     * Dismisses and forgets the dialog. It does nothing when none is held, so both onDestroy and
     * the grant path can call it.
     */
    private void dismissPermissionDialog() {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player. Messages still queued are dropped by handleMessage once the activity
        // is finishing or destroyed.
        if (adPlayer != null) {
            adPlayer.release();
        }
        dismissPermissionDialog();
        BloodEyeApplication.getInstance().onActivityStopped2(this, 0);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Reports to the application with arguments 3 and 0 when this instance is finalized.
        BloodEyeApplication.getInstance().recordActivityCall(this, 3, 0);
    }

    /**
     * Replaces the queued hand-off. With viewContent true, the first tick is sent now and the
     * hand-off follows adDurationSeconds later; for example, 3 gives labels 3, 2, 1 and a hand-off
     * at 3000 ms. With false, only the hand-off is queued, after 1000 ms, or 3000 ms when
     * slowRetry is set.
     */
    private void startCountdown(boolean viewContent) {
        // Cancelling by the previous pendingMessageType drops the 1000 ms fallback queued by
        // loadAd once the cached ad's longer hand-off is scheduled.
        splashHandler.removeMessages(pendingMessageType);
        if (viewContent) {
            Message message = Message.obtain();
            message.what = SplashHandler.ACTION_COUNTDOWN_SPLASH;
            message.obj = adDurationSeconds;
            splashHandler.sendMessage(message);
        }
        pendingMessageType = 1;
        if (!viewContent) {
            // 没有广告应该显示，则不显示启动广告
            long delay = slowRetry ? 3000L : 1000L;
            splashHandler.sendEmptyMessageDelayed(pendingMessageType, delay);
        } else {
            // 有广告需要显示
            splashHandler.sendEmptyMessageDelayed(pendingMessageType,
                    adDurationSeconds * 1000);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the ad opens the target built from adType and adUrl. When launchTarget
            // returns false, the splash stays and the countdown keeps running. On success the
            // splash finishes without the hand-off to the video or login screen.
            case R.id.img_ad:
            case R.id.surfaceView_ad:
                if (!SplashGotoUtil.launchTarget(this, new SplashGotoBO(adType, adUrl))) {
                    return;
                }
                if (adPlayer != null) {
                    adPlayer.stop();
                }
                splashHandler.removeMessages(1);
                splashHandler.removeMessages(SplashHandler.ACTION_COUNTDOWN_SPLASH);
                reportSplashEvent(2, 3);
                adPresenter.refreshSplashConfig();
                finish();
                break;
            case R.id.txt_skip:
                // Skip reports the event and replaces both timers with an immediate hand-off.
                reportSplashEvent(2, 2);
                splashHandler.removeMessages(1);
                splashHandler.removeMessages(SplashHandler.ACTION_COUNTDOWN_SPLASH);
                splashHandler.sendEmptyMessage(1);
                break;
        }
    }

    /**
     * Sends one shorts_splash event, only when privacy is enabled, with sype1 set to the current
     * adType. Callers pass kid 1 when no cached ad was laid out and 2 when one was; disappear is 1
     * on display, 2 on skip and 3 on an ad tap.
     */
    private void reportSplashEvent(final int kid, final int disappear) {
        if (!BloodEyeApplication.getInstance().isPrivacyEnabled()) {
            return;
        }
        new BaseTracerImpl("shorts_splash")
                .set("kid", kid)
                .set("disappear", disappear)
                .set("sype1", adType)
                .report();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                // Code 2 matches the storage request in onCreate. When hasAnyPermission now
                // returns false, the ad flow starts and any dialog closes. Otherwise a dialog is
                // shown unless one is already showing, so repeated results do not stack dialogs.
                if (!PermissionUtil.hasAnyPermission(PermissionUtil.storagePermissions)) {
                    loadAd();
                    dismissPermissionDialog();
                } else {
                    if (permissionDialog == null || !permissionDialog.isShowing()) {
                        permissionDialog = PermissionUtil.showPermissionDialog(
                                this,
                                PermissionUtil.phonePermissions, false, 3);
                    }
                }
                break;
        }
    }

    /**
     * When shouldShowAd allows it, a background thread looks for a cached video first and a cached
     * bitmap second. It then either lays out the ad on the main thread or posts startAdFlow to the
     * handler. When shouldShowAd refuses, startAdFlow runs directly.
     */
    private void loadAd() {
        if (shouldShowAd()) {
            BloodEyeApplication.initImageLoader(BloodEyeApplication.getInstance());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread; the fields set here are read later on the main
                    // thread by the posted runnable.
                    hasSplashAd = false;
                    adFile = SplashAdPresenter.getSplashVideo();
                    if (adFile != null) {
                        hasSplashAd = true;
                    } else {
                        adBitmap = adPresenter.getSplashBitmap();
                        hasSplashAd = adBitmap != null;
                    }
                    if (hasSplashAd) { // 如果有缓存的广告
                        // 那么，先开始执行广告
                        MainThreadHandler.post(new Runnable() {
                            // Becomes the kid value reported below: 1 if the activity was already
                            // finishing, 2 once the ad was laid out.
                            private int activityAction;

                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    activityAction = 1;
                                } else {
                                    // The ad layout is inflated only here. ad_splash_url,
                                    // ad_splash_time (default 3 seconds) and ad_splash_type
                                    // (default 0) set the ad's target and duration.
                                    setContentView(R.layout.activity_splash_ad);
                                    adUrl = ServiceConfigManager.getInstance(getApplicationContext()).getStringPref(
                                            "ad_splash_url", "");
                                    adDurationSeconds = ServiceConfigManager.getInstance(getApplicationContext()).getIntPref(
                                            "ad_splash_time", 3);
                                    adType = ServiceConfigManager.getInstance(getApplicationContext()).getIntPref(
                                            "ad_splash_type", 0);
                                    if (adFile != null) {
                                        adSurfaceView = (SurfaceView) findViewById(R.id.surfaceView_ad);
                                        adSurfaceView.setOnClickListener(SplashActivity.this);
                                        adSurfaceView.setVisibility(View.VISIBLE);
                                        adPlayer = new MediaPlayer();
                                        SurfaceHolder holder = adSurfaceView.getHolder();
                                        // The display can be attached only once the surface
                                        // exists, so it is set in surfaceCreated.
                                        holder.addCallback(new SurfaceHolder.Callback() {
                                            @Override
                                            public void surfaceCreated(SurfaceHolder holder) {
                                                adPlayer.setDisplay(holder);
                                            }

                                            @Override
                                            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                                                       int height) {
                                            }

                                            @Override
                                            public void surfaceDestroyed(SurfaceHolder holder) {
                                            }
                                        });
                                        try {
                                            adPlayer.setDataSource(adFile.getPath());
                                            adPlayer.prepare();
                                            adPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                                @Override
                                                public void onPrepared(MediaPlayer mediaPlayer) {
                                                    adPlayer.start();
                                                }
                                            });
                                            // When the video ends, the hand-off runs at once,
                                            // replacing the queued countdown and the
                                            // duration-based hand-off.
                                            adPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                @Override
                                                public void onCompletion(MediaPlayer mediaPlayer) {
                                                    splashHandler.removeMessages(1);
                                                    splashHandler.removeMessages(SplashHandler.ACTION_COUNTDOWN_SPLASH);
                                                    splashHandler.sendEmptyMessage(1);
                                                }
                                            });
                                        } catch (IOException e) {
                                            // An unreadable file leaves the surface without video,
                                            // but the skip label, countdown and hand-off below are
                                            // still set up.
                                            e.printStackTrace();
                                        }
                                    } else {
                                        adImageView = (ImageView) findViewById(R.id.img_ad);
                                        adImageView.setVisibility(View.VISIBLE);
                                        if (adImageView != null) {
                                            adImageView.setOnClickListener(SplashActivity.this);
                                        }
                                        if (adBitmap != null) {
                                            adImageView.setImageBitmap(adBitmap);
                                        }
                                    }
                                    skipTextView = (TextView) findViewById(R.id.txt_skip);
                                    if (skipTextView != null) {
                                        skipTextView.setOnClickListener(SplashActivity.this);
                                    }
                                    // hasSplashAd is true here, so this cancels the fallback
                                    // hand-off queued at the end of loadAd and starts the
                                    // countdown from adDurationSeconds.
                                    startCountdown(hasSplashAd);
                                    activityAction = 2;
                                }
                                reportSplashEvent(activityAction, 1);
                            }
                        });
                    } else {
                        // With no cached ad, the event is reported from the loader thread and the
                        // presenter flow runs on the main thread through the handler.
                        reportSplashEvent(1, 1);
                        if (splashHandler != null) {
                            splashHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startAdFlow();
                                }
                            });
                        }
                    }
                }
            }, "doWhenPermissionAvailable").start();
            // Runs right away on the calling thread and queues a fallback hand-off after 1000 or
            // 3000 ms; a cached ad or startAdFlow replaces it.
            startCountdown(false);
        } else {
            // The event is reported only when shouldShowAd refused because of the login rule, not
            // when other activities were recorded.
            if (noOtherActivities) {
                reportSplashEvent(1, 1);
            }
            startAdFlow();
        }
    }

    /**
     * Returns false when the application already has recorded activity call sequences, or when the
     * cloud-config splash_bgpage type is 3, 6 or 7 and no user is logged in; otherwise it returns
     * true. As a side effect it sets noOtherActivities.
     */
    private static boolean shouldShowAd() {
        noOtherActivities = BloodEyeApplication.getInstance().activityCallSequences.size()
                == 0;
        if (!noOtherActivities) {
            return false;
        }
        // 先查询是否登陆
        int bgPageType = CloudConfigExtra.getIntValue(3, "splash_bgpage",
                "type", 0);
        boolean anonyBgPage = bgPageType == 6 || bgPageType == 3 || bgPageType == 7;
        if (anonyBgPage) {
            // 未登录则不显示启动页
            if (!AccountManager.getInstance().isLoggedIn())
                return false;
        }
        return true;
    }

    /**
     * Passes control to SplashAdPresenter. With result 1 the presenter is showing an ad, so the
     * queued hand-off is cancelled and onAdClosed2 queues the next one. Any other result queues a
     * no-ad hand-off: after 3000 ms for result 2, 1000 ms otherwise.
     */
    private void startAdFlow() {
        adPresenter.callback = this;
        int result = adPresenter.showSplashAd();
        adPending = result == 1;
        slowRetry = result == 2;
        if (!adPending) {
            splashHandler.removeMessages(1);
            startCountdown(false);
        } else {
            splashHandler.removeMessages(1);
        }
    }

    @Override
    public final void onAdLoaded2() {
        // A late presenter ad is shown only while the activity is alive, no cached ad was laid out
        // and the handler exists. The queued hand-off is cancelled so it cannot cut the ad short,
        // and the result of showSplashAd is not used.
        if (isFinishing() || isDestroyed()) {
            return;
        } else if (adPresenter == null) {
            return;
        }
        if (hasSplashAd || splashHandler == null)
            return;
        adPending = true;
        splashHandler.removeMessages(1);
        splashHandler.removeMessages(pendingMessageType);
        adPresenter.showSplashAd();
    }

    @Override
    public final void onAdClosed2() {
        // Clears both flags, so the hand-off queued here comes after 1000 ms.
        adPending = false;
        slowRetry = false;
        startCountdown(false);
    }

    /**
     * 闪屏Handler
     */
    class SplashHandler extends Handler {
        /**
         * 该Handler所持有的Activity引用
         */
        private WeakReference<SplashActivity> activityRef = null;
        /**
         * Countdown tick; msg.obj carries the seconds to display as an Integer. what 1 is the
         * hand-off.
         */
        private static final int ACTION_COUNTDOWN_SPLASH = 3;

        /**
         * 构造方法
         *
         * @param activity 引用
         */
        public SplashHandler(SplashActivity activity) {
            activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef == null) {
                return;
            }
            SplashActivity activity = activityRef.get();
            if (activity == null) {
                // 代表当前Activity已经引用不了，则不进行跳转了
                return;
            }
            // Messages that arrive after finish or destroy are dropped, so only one hand-off can
            // start a screen.
            if (activity.isFinishing()) {
                return;
            }
            if (activity.isDestroyed()) {
                return;
            }
            // 执行子操作
            switch (msg.what) {
                case ACTION_COUNTDOWN_SPLASH:
                    // The label is the number, a space and the skip string, and only the first
                    // character gets the white_ff colour. For example, 3 gives "3 " plus the skip
                    // text with "3" coloured; for 10 only the "1" is coloured.
                    String seconds = String.valueOf(msg.obj);
                    if (!TextUtils.isEmpty(seconds)) {
                        seconds += " " + getString(R.string.skip);
                        // 在循环调用中更新启动页中显示的时间
                        SpannableString ss = new SpannableString(seconds);
                        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.white_ff));
                        ss.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        skipTextView.setText(ss);
                    }
                    // remainingSeconds tracks the value on screen, so onResume can restart the
                    // hand-off with the time that is left.
                    remainingSeconds = (int) msg.obj;
                    scheduleNextTick();
                    break;
                case 1:
                    // Hand-off: refreshes the splash config, opens the video screen for a
                    // logged-in user and the login screen otherwise, then finishes; the
                    // fall-through into default does nothing.
                    activity.adPresenter.refreshSplashConfig();
                    if (AccountManager.getInstance().isLoggedIn()) {
                        VideoShortActivity.startWithType(activity, (byte) 1);
                    } else {
                        LoginMainActivity.startWithParam(activity, 0, 21);
                    }
                    activity.finish();
                default:
                    break;
            }
        }

        /**
         * Queues the next tick one second later with remainingSeconds minus 1, and stops when that
         * value would be 0. Starting from 3, the ticks send 2 and then 1; from 1 nothing is sent.
         */
        private void scheduleNextTick() {
            Message nextMessage = Message.obtain();
            nextMessage.what = SplashHandler.ACTION_COUNTDOWN_SPLASH;
            nextMessage.obj = remainingSeconds - 1;
            if ((int) nextMessage.obj > 0) {
                sendMessageDelayed(nextMessage, 1000L);
            }
        }
    }
}
