/*
 * Runs the login screen and decides between a returning-user layout and a new-user layout. The
 * returning-user layout is used when an account arrives in the intent or can be rebuilt from JSON
 * saved after an earlier successful login. Clickable views carry drawable ids as tags, and onClick
 * maps each tag to a loginWith* method. Each of these methods reuses or creates an ILoginRunner
 * and hands it actionCallback. The callback saves a successful account and turns results into
 * messages for messageHandler, which either passes the account to RegisterTransferPresenter or
 * shows an error toast. The canLogin flag keeps two login attempts from overlapping, and a looping
 * background video follows the activity lifecycle.
 */
package com.cmcm.user.login.view.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cm.kinfoc.KInfocCommon;
import com.cmcm.BloodEyeApplication;
import com.cmcm.GlobalEnv;
import com.cmcm.cmlive.activity.AboutWebViewActivity;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.SplashActivity;
import com.cmcm.letter.util.DateUtil;
import com.cmcm.milliondance.presenter.MillionClipboardCheckPresenter;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shorts.utils.ShareMgr;
import com.cmcm.user.ToastManager;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.UserForbidBO;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.user.dialog.ServerUpDialogAct;
import com.cmcm.user.login.presenter.CountryInfoPresenter;
import com.cmcm.user.login.presenter.ForbidDevPresenter;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.LoginTransferPresenter;
import com.cmcm.user.login.presenter.RegisterTransferPresenter;
import com.cmcm.user.login.presenter.instagram.InstagramUtil;
import com.cmcm.user.login.presenter.util.LoginRunnerGenerator;
import com.cmcm.user.login.presenter.util.RegisterUtil;
import com.cmcm.user.login.presenter.wechat.WeChatLoginRunner;
import com.cmcm.user.login.presenter.wechat.WeChatOpenIdCallback;
import com.cmcm.user.login.presenter.wechat.WeChatManager;
import com.cmcm.user.login.presenter.wechat.WeChatOpenIdMsg;
import com.cmcm.user.login.view.ui.NewForbidDialog;
import com.cmcm.user.login.view.util.LoadingDlgManager;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.AccountUtil;
import com.cmcm.util.ActTaskListManager;
import com.cmcm.util.PermissionUtil;
import com.cmcm.util.ToastUtils;
import com.cmcm.view.PressAlphaImageView;
import com.google.gson.Gson;
import com.ralviria.recordlib.service.util.LogHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * One onClick serves every clickable view, because onCreate registers this activity as the
 * listener for each of them.
 */
public class LoginMainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Used only when onCreate meets a login type it has no style for.
     */
    private static final String logTag = LoginMainActivity.class.getCanonicalName();
    private ValueAnimator showAnimator = null;
    private ValueAnimator hideAnimator = null;
    private ILoginRunner loginRunner = null;
    private LoginMainActivity hostActivity = null;
    private LoadingDlgManager loadingManager = null;
    private LoginRunnerGenerator loginRunnerGenerator = null;
    private LinearLayout facebookLoginLayout = null;
    private boolean mClicked = false;
    /**
     * Gate for login attempts. Each login path returns early while it is false and clears it
     * before calling a runner. actionCallback, onResume and the WeChat fallback set it back to
     * true.
     */
    private boolean canLogin = true;
    private boolean flagT = false;
    private boolean reservedFlag = false;
    /**
     * Set and cleared by the dialog listener that loginWithInstagram attaches.
     */
    private boolean dialogShowing = false;
    /**
     * Read from the login_param_from extra and defaults to 1. The value 11, which startWithAccount
     * passes, lets the back key slide back to the returning-user layout. The value is also
     * forwarded to reports and to the screens started from here.
     */
    private int loginFrom = 1;
    ViewGroup newUserLayout = null;
    ViewGroup existUserLayout = null;
    private ViewGroup loginChannelLayout = null;
    private PressAlphaImageView firstLoginButton = null;
    private PressAlphaImageView secondLoginButton = null;
    private PressAlphaImageView thirdLoginButton = null;
    private PressAlphaImageView fourthLoginButton = null;
    private PressAlphaImageView fifthLoginButton = null;
    private RoundImageView avatarImage = null;
    private ImageView channelLogoImage = null;
    private ImageView backImage = null;
    private ImageView existImage = null;
    private Dialog deviceForbiddenDialog = null;
    private Dialog signAnotherDialog = null;
    private TextView hintOne = null;
    private TextView userNameText = null;
    private TextView otherAccountsText = null;
    private FrameLayout privacyLayout = null;
    private ImageView privacyDot = null;
    /**
     * Read from the application when the activity is constructed, and toggled by the privacy row.
     * While it is false, every login click only shows the terms toast.
     */
    private boolean privacyAgreed = BloodEyeApplication.getInstance().isPrivacyEnabled();
    /**
     * Bit flags from the login_param extra. parseIntent turns 0 into 0x80, onCreate checks bit 1
     * to decide on auto-login, and showStatusDialog checks the 0x10, 0x20, 0x40 and 0x200 bits.
     */
    private int loginParam;
    private Intent launchIntent = null;
    /**
     * Comes from the login_account extra, or from the saved JSON when the intent carries none.
     * onCreate uses it to choose the layout and the channel style.
     */
    private AccountInfo accountInfo = null;
    private UserForbidBO forbidInfo = null;
    private ForbidDevPresenter forbidDevPresenter = null;
    /**
     * Makes the server status check run at most once per activity instance, and only after privacy
     * is enabled.
     */
    private boolean serverUpShown = false;
    protected SurfaceCallback surfaceCallback;
    protected SurfaceHolder surfaceHolder;
    protected MediaPlayer mediaPlayer;
    /**
     * True only after pauseMusic has actually paused a playing player, so onResume and the dialog
     * listener resume only what was paused.
     */
    protected boolean audioPaused = false;
    private LinearLayout chinaLoginLayout, phoneLoginLayout, weChatLoginLayout;
    private TextView chinaLoginAlert;
    private TextView chinaLoginAlert2;
    private TextView hintTwo, hintThree;
    private LinearLayout loginArea;
    private NewForbidDialog forbidDialog;
    private Dialog permissionDialog;
    /**
     * Limits the storage permission request to the first onResume of each instance.
     */
    private boolean storagePermissionRequested = false;

    /**
     * Receives every runner's login result. Result 3 only shows the loading dialog. Any other
     * result becomes a message: result 1 with an AccountInfo becomes message 1, and everything
     * else becomes message 4 carrying objParam as the error source.
     */
    private AsyncActionCallback actionCallback = new AsyncActionCallback() {
        @Override
        public final void onResult(int result, Object objParam) {
            // Set before the result-3 branch, so a progress report also reopens the login gate.
            canLogin = true;
            if (result == 3) {
                // The handler was built on the thread that constructed the activity, so posting
                // moves the dialog work onto that thread.
                messageHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        showLoading();
                    }
                });
                return;
            }

            Message msg;

            // Result 1 with a non-null object of another type is rejected outright. Result 1 with
            // a null object falls through to the failure message instead.
            if (result == 1 && objParam != null && !(objParam instanceof AccountInfo)) {
                throw new IllegalArgumentException(" objParam is not AccountInfo");
            }
            if (result == 1 && objParam != null && objParam instanceof AccountInfo) {
                // The account is saved as Gson JSON under old_account_info, so loadOldAccountInfo
                // can rebuild the returning-user layout on a later launch. An empty JSON string is
                // not stored.
                String json = new Gson().toJson(objParam);
                if (!TextUtils.isEmpty(json)) {
                    BloodEyeApplication.getInstance().getSharedPreferences("old_account_info", Context.MODE_PRIVATE)
                            .edit()
                            .putString("old_account_info", json)
                            .apply();
                }
                msg = messageHandler.obtainMessage(1);
                msg.obj = objParam;
            } else {
                msg = messageHandler.obtainMessage();
                msg.what = 4;
                msg.obj = objParam;
            }
            messageHandler.sendMessage(msg);
        }
    };

    /**
     * Message codes used here: 1 means success and carries the account, 4 means failure and
     * carries the error source, 3 hides the loading dialog, and 5 does nothing.
     */
    Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Once the activity is finishing, success does no reporting and no handoff.
                    if (isFinishing()) {
                        return;
                    }
                    AccountInfo accountInfo = (AccountInfo) msg.obj;
                    if (accountInfo != null) {
                        // shorts_opentime
                        if (SplashActivity.launchTime != 0.0) {
                            // Only types 101, 102 and 105 report the open time. ktime is the gap
                            // since SplashActivity.launchTime; for example, launch at 1000 ms and
                            // success at 4500 ms for type 101 report ktime 3500 with kid 1.
                            int openType = 0;
                            switch (accountInfo.loginType.value) {
                                case 101:
                                    openType = 1;
                                    new BaseTracerImpl("shorts_opentime").setInt("kid", openType)
                                            .setLong("ktime", System.currentTimeMillis() - SplashActivity.launchTime)
                                            .setInt("ktype", 2).report();
                                    break;
                                case 102:
                                    openType = 3;
                                    new BaseTracerImpl("shorts_opentime").setInt("kid", openType)
                                            .setLong("ktime", System.currentTimeMillis() - SplashActivity.launchTime)
                                            .setInt("ktype", 2).report();
                                    break;
                                case 105:
                                    openType = 5;
                                    new BaseTracerImpl("shorts_opentime").setInt("kid", openType)
                                            .setLong("ktime", System.currentTimeMillis() - SplashActivity.launchTime)
                                            .setInt("ktype", 2).report();
                                    break;
                            }
                        }
                        AccountInfo.reportAccount(accountInfo, LoginMainActivity.this.loginFrom);
                    }
                    // The clipboard check runs after each success until a login leaves
                    // AccountManager logged in. From then on, the saved flag skips it.
                    if (!ConfigManager.getInstance().getBoolean("setting_check_million_pass", false)) {
                        MillionClipboardCheckPresenter checkPresenter = new MillionClipboardCheckPresenter();
                        checkPresenter.checkClipboard();
                        if (AccountManager.getInstance().isLoggedIn()) {
                            ConfigManager.getInstance().saveBoolean("setting_check_million_pass", true);
                        }
                    }
                    hideLoading();
                    // The handoff receives copy() of the account AccountManager now holds,
                    // together with this activity and loginFrom.
                    RegisterTransferPresenter.getInstance().checkInviteCode(AccountManager.getInstance().getCurrentAccount().copy(),
                            LoginMainActivity.this, LoginMainActivity.this.loginFrom);
                    break;
                case 4:
                    hideLoading();
                    // After a failure, auto-login is attempted again, and message 3 hides the
                    // loading dialog once more after 1000 ms.
                    ILoginRunner.autoLogin(LoginMainActivity.this);
                    messageHandler.sendEmptyMessageDelayed(3, 1000);
                    // Builds the error code. An Exception becomes "00000", an Integer or String
                    // becomes its text, and anything else or an empty result also becomes "00000".
                    // For example, an Integer 403 gives "403".
                    String error = null;
                    if (msg.obj != null && msg.obj instanceof Exception) {
                        error = "00000";
                    }

                    if (msg.obj != null && msg.obj instanceof Integer) {
                        error = msg.obj.toString();
                    }

                    if (msg.obj != null && msg.obj instanceof String) {
                        error = msg.obj.toString();
                    }

                    if (TextUtils.isEmpty(error)) {
                        error = "00000";
                    }

                    final LoginMainActivity activity = LoginMainActivity.this;
                    final SpannableStringBuilder stringBuilder = ToastManager.buildErrorText(error, getString(R.string.log_failed));

                    // Tapping the toast sends feedback with the exact text that was shown.
                    ToastManager.getInstance().show(activity, stringBuilder, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Commons.sendFeedback(activity, 1, stringBuilder.toString());
                        }
                    });
                    break;
                case 3:
                    hideLoading();
                    break;
                // onCreate sends message 5, and it is handled as a no-op.
                case 5:
                default:
                    break;
            }
        }
    };
    /**
     * Each drawable id serves both as the button image and as its tag, and onClick compares the
     * tag to choose the action. Index 0 starts phone registration, 1 loginWithGoogle, 2
     * loginWithInstagram, 3 loginWithTwitter and 4 loginWithWeChat, so the order must match
     * onClick.
     */
    private static final int[] loginIcons = {
            R.drawable.login_phone_img, R.drawable.login_g_img, R.drawable.login_ins_img, R.drawable.login_t_img, R.drawable.login_wechat_img
    };
    /**
     * onCreate indexes this array by the saved login type to pick the channel logo for the
     * returning-user layout.
     */
    private static final int[] smallIcons = {
            R.drawable.ic_facebook_small_white, R.drawable.ic_twitter_small_white, R.drawable.ic_google_small_white,
            R.drawable.ic_phone_small_white, R.drawable.ic_ins_small_white, R.drawable.ic_email_small_white,
            R.drawable.ic_line_login_exist, R.drawable.login_again_button_wechat
    };

    /**
     * The chosen background id also becomes the tag of the channel row and the avatar. onClick
     * compares that tag to each index to replay the same login, so these ids must stay distinct.
     */
    private static final int[] buttonBackgrounds = {
            R.drawable.bg_facebook_login_btn, R.drawable.bg_twitter_login_btn, R.drawable.bg_google_login_btn,
            R.drawable.bg_phone_login_btn, R.drawable.bg_ins_login_btn, R.drawable.bg_email_login_btn,
            R.drawable.bg_line_login_btn, R.drawable.bg_wechat_login_btn
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This must come before parseIntent, which reads getIntent().
        setIntent(intent);
        parseIntent();
        launchIntent = intent;
        showStatusDialog(loginParam);
        forbidDevPresenter = new ForbidDevPresenter();
        forbidDevPresenter.checkDeviceForbidden();
        preInitShare();
        // Later loginWith* calls pass copy() of this fresh account to the runner.
        AccountManager.getInstance().setAccountInfo(new AccountInfo());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login_main);
        parseIntent();
        ActTaskListManager.getInstance().addActivity(this);
        launchIntent = getIntent();
        hostActivity = this;
        loginRunnerGenerator = new LoginRunnerGenerator();
        loadingManager = new LoadingDlgManager(hostActivity);
        showStatusDialog(loginParam);
        if (BloodEyeApplication.getInstance().isPrivacyEnabled()) {
            forbidDevPresenter = new ForbidDevPresenter();
            forbidDevPresenter.checkDeviceForbidden();
        }

        // When PermissionUtil.hasAnyPermission reports true for the phone permissions, the session
        // start time is recorded and a request is made with code 3. onRequestPermissionsResult
        // handles that code.
        if (PermissionUtil.hasAnyPermission(PermissionUtil.phonePermissions)) {
            BloodEyeApplication.getInstance().sessionStartTime = System.currentTimeMillis();
            PermissionUtil.requestPermissions(this, PermissionUtil.phonePermissions, 3);
        }

        // Bit 1 of login_param asks for an automatic login as soon as the screen opens.
        if ((loginParam & 1) != 0) {
            ILoginRunner.autoLogin(this);
        }
        messageHandler.sendEmptyMessage(5);
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                CountryInfoPresenter.ensureLoaded();
            }
        });
        preInitShare();
        AccountManager.getInstance().setAccountInfo(new AccountInfo());
        // Slides the returning-user layout in from the left while the new-user layout moves out to
        // the right. With screenWidth 1080, a value of -540 puts the returning layout at -540 and
        // the new layout at 540.
        showAnimator = ValueAnimator.ofInt(-BloodEyeApplication.screenWidth, 0);
        showAnimator.setDuration(250);
        showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                existUserLayout.setX((Integer) animation.getAnimatedValue());
                newUserLayout.setX((Integer) animation.getAnimatedValue() + BloodEyeApplication.screenWidth);
            }
        });
        showAnimator.setInterpolator(new LinearInterpolator());

        // The reverse slide: the new-user layout moves from screenWidth to 0 while the returning
        // layout moves from 0 to -screenWidth. These listeners read the layout fields only while
        // running, so the fields can still be assigned below.
        hideAnimator = ValueAnimator.ofInt(BloodEyeApplication.screenWidth, 0);
        hideAnimator.setDuration(250);
        hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                newUserLayout.setX((Integer) animation.getAnimatedValue());
                existUserLayout.setX((Integer) animation.getAnimatedValue() - BloodEyeApplication.screenWidth);
            }
        });
        newUserLayout = (ViewGroup) findViewById(R.id.layout_new_user);
        existUserLayout = (ViewGroup) findViewById(R.id.layout_exist_user);
        facebookLoginLayout = (LinearLayout) findViewById(R.id.facebook_login_layout);
        facebookLoginLayout.setOnClickListener(this);
        avatarImage = (RoundImageView) findViewById(R.id.img_avatar);
        avatarImage.setOnClickListener(this);
        channelLogoImage = (ImageView) findViewById(R.id.img_login_channel_logo);
        userNameText = (TextView) findViewById(R.id.txt_user_name);
        loginChannelLayout = (ViewGroup) findViewById(R.id.layout_login_channel);
        loginChannelLayout.setOnClickListener(this);
        otherAccountsText = (TextView) findViewById(R.id.txt_other_accounts);
        otherAccountsText.setOnClickListener(this);
        fifthLoginButton = (PressAlphaImageView) findViewById(R.id.layout_login_five);
        fifthLoginButton.setOnClickListener(this);
        firstLoginButton = (PressAlphaImageView) findViewById(R.id.layout_login_first);
        firstLoginButton.setOnClickListener(this);
        secondLoginButton = (PressAlphaImageView) findViewById(R.id.layout_login_second);
        secondLoginButton.setOnClickListener(this);
        thirdLoginButton = (PressAlphaImageView) findViewById(R.id.layout_login_third);
        thirdLoginButton.setOnClickListener(this);
        fourthLoginButton = (PressAlphaImageView) findViewById(R.id.layout_login_fourth);
        fourthLoginButton.setOnClickListener(this);
        privacyLayout = (FrameLayout) findViewById(R.id.select_privacy_layout);
        privacyLayout.setOnClickListener(this);
        privacyDot = (ImageView) findViewById(R.id.login_privacy_select_dot);
        loginArea = (LinearLayout) findViewById(R.id.login_area);
        chinaLoginLayout = (LinearLayout) findViewById(R.id.ll_china_login_layout);
        phoneLoginLayout = (LinearLayout) findViewById(R.id.ll_phone_login_layout);
        weChatLoginLayout = (LinearLayout) findViewById(R.id.ll_WeChat_login_layout);
        chinaLoginAlert = (TextView) findViewById(R.id.tv_china_login_alert);
        chinaLoginAlert2 = (TextView) findViewById(R.id.tv_china_login_alert2);
        updatePrivacyAlpha();
        updateLoginViews();

        phoneLoginLayout.setOnClickListener(this);
        weChatLoginLayout.setOnClickListener(this);
        // These tags are what onClick compares with loginIcons, so both China-mode rows reuse the
        // phone and WeChat actions.
        phoneLoginLayout.setTag(loginIcons[0]);
        weChatLoginLayout.setTag(loginIcons[4]);

        firstLoginButton.setImageResource(loginIcons[0]);
        firstLoginButton.setTag(loginIcons[0]);
        secondLoginButton.setImageResource(loginIcons[1]);
        secondLoginButton.setTag(loginIcons[1]);
        thirdLoginButton.setImageResource(loginIcons[2]);
        thirdLoginButton.setTag(loginIcons[2]);
        fourthLoginButton.setImageResource(loginIcons[3]);
        fourthLoginButton.setTag(loginIcons[3]);
        fifthLoginButton.setImageResource(loginIcons[4]);
        fifthLoginButton.setTag(loginIcons[4]);
        backImage = (ImageView) findViewById(R.id.img_back);
        backImage.setOnClickListener(this);
        existImage = (ImageView) findViewById(R.id.login_exist);
        existImage.setOnClickListener(this);
        // A value other than "0" makes the returning-user branch also report a recent login with
        // code 4.
        String mode = ConfigManager.getInstance().getString("config_login_skip", "0");
        hintOne = (TextView) findViewById(R.id.txt_login_hint_one);
        hintTwo = (TextView) findViewById(R.id.txt_login_hint_two);
        hintTwo.setOnClickListener(this);
        hintThree = (TextView) findViewById(R.id.txt_login_hint_three);
        hintThree.setOnClickListener(this);

        // An account from the intent takes priority over the saved one.
        if (accountInfo == null) {
            loadOldAccountInfo();
        }

        // The new-user layout is shown when there is no account, when the type is 100, or when the
        // uid is empty. In that case the back arrow is hidden.
        if (accountInfo == null || accountInfo.loginType.value == 100 || TextUtils.isEmpty(accountInfo.uid)) {
            newUserLayout.setVisibility(View.VISIBLE);
            existUserLayout.setVisibility(View.GONE);
            backImage.setVisibility(View.GONE);
            if (!mode.equalsIgnoreCase("0")) {
                existImage.setOnClickListener(this);
            }
            BaseTracerImpl tracer = new BaseTracerImpl("shorts_20005");
            tracer.setString("kid", "1").report();
        } else {

            newUserLayout.setVisibility(View.GONE);
            existUserLayout.setVisibility(View.VISIBLE);
            backImage.setVisibility(View.VISIBLE);
            avatarImage.loadImage(accountInfo.headImgUrl, R.drawable.default_icon);
            avatarImage.setVirefiedType(accountInfo.is_verified);
            userNameText.setText(accountInfo.nickName);
            if (!mode.equalsIgnoreCase("0")) {
                existImage.setOnClickListener(this);
                AccountUtil.reportRecentLogin(4);
            }
            // Maps the saved login type to a shared index into smallIcons and buttonBackgrounds,
            // and tags the row and avatar for onClick. Types 104 and 111 share one style with
            // black name text. Type 112 reports nothing. An unknown type is logged, and throws
            // only while CommonConflict.hasConflictA is set.
            switch (accountInfo.loginType.value) {
                case 101:
                    channelLogoImage.setImageResource(smallIcons[0]);
                    loginChannelLayout.setBackgroundResource(buttonBackgrounds[0]);
                    loginChannelLayout.setTag(buttonBackgrounds[0]);
                    avatarImage.setTag(buttonBackgrounds[0]);
                    AccountUtil.reportRecentLogin(1);
                    break;
                case 102:
                    channelLogoImage.setImageResource(smallIcons[2]);
                    loginChannelLayout.setBackgroundResource(buttonBackgrounds[2]);
                    loginChannelLayout.setTag(buttonBackgrounds[2]);
                    avatarImage.setTag(buttonBackgrounds[2]);
                    AccountUtil.reportRecentLogin(3);
                    break;
                case 103:
                    channelLogoImage.setImageResource(smallIcons[1]);
                    loginChannelLayout.setBackgroundResource(buttonBackgrounds[1]);
                    loginChannelLayout.setTag(buttonBackgrounds[1]);
                    avatarImage.setTag(buttonBackgrounds[1]);
                    AccountUtil.reportRecentLogin(2);
                    break;
                case 104:
                case 111:
                    channelLogoImage.setImageResource(smallIcons[3]);
                    userNameText.setTextColor(getResources().getColor(R.color.balck));
                    loginChannelLayout.setBackgroundResource(buttonBackgrounds[3]);
                    loginChannelLayout.setTag(buttonBackgrounds[3]);
                    avatarImage.setTag(buttonBackgrounds[3]);
                    AccountUtil.reportRecentLogin(7);
                    break;
                case 105:
                    channelLogoImage.setImageResource(smallIcons[4]);
                    loginChannelLayout.setBackgroundResource(buttonBackgrounds[4]);
                    loginChannelLayout.setTag(buttonBackgrounds[4]);
                    avatarImage.setTag(buttonBackgrounds[4]);
                    AccountUtil.reportRecentLogin(5);
                    break;
                case 108:
                    channelLogoImage.setImageResource(smallIcons[5]);
                    loginChannelLayout.setBackgroundResource(buttonBackgrounds[5]);
                    loginChannelLayout.setTag(buttonBackgrounds[5]);
                    avatarImage.setTag(buttonBackgrounds[5]);
                    AccountUtil.reportRecentLogin(9);
                    break;
                case 110:
                    channelLogoImage.setImageResource(smallIcons[6]);
                    loginChannelLayout.setBackgroundResource(buttonBackgrounds[6]);
                    loginChannelLayout.setTag(buttonBackgrounds[6]);
                    avatarImage.setTag(buttonBackgrounds[6]);
                    AccountUtil.reportRecentLogin(11);
                    break;
                case 112:
                    channelLogoImage.setImageResource(smallIcons[7]);
                    loginChannelLayout.setBackgroundResource(buttonBackgrounds[7]);
                    loginChannelLayout.setTag(buttonBackgrounds[7]);
                    avatarImage.setTag(buttonBackgrounds[7]);
                    break;
                default:
                    LogHelper.d(logTag, "error login type : " + accountInfo.loginType.value);
                    if (CommonConflict.hasConflictA) {
                        throw new IllegalArgumentException("error login type : "
                                + accountInfo.loginType.value);
                    }
                    break;
            }
            // With a China carrier, every saved type except 104, 111 and 112 falls back to the
            // new-user layout, which updateLoginViews has switched to the China login rows.
            if (GlobalEnv.hasChinaCarrier(this, false) && accountInfo.loginType.value != 104 && accountInfo.loginType.value != 111 && accountInfo.loginType.value != 112) {
                existUserLayout.setVisibility(View.GONE);
                newUserLayout.setVisibility(View.VISIBLE);
                backImage.setVisibility(View.GONE);
            }
        }
        // Reports the entry source again, read directly from the current intent.
        int fromp = getIntent().getIntExtra("login_param_from", 1);
        BaseTracerImpl tracer = new BaseTracerImpl("shorts_20001");
        tracer.setInt("kid", fromp).report();

        // Registration lets onEventMainThread finish this screen on LoginSuccess. onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        // Playback does not start here; it starts when the SurfaceView's surface is created and
        // SurfaceCallback prepares the player.
        surfaceCallback = new SurfaceCallback(this);
        surfaceHolder = ((SurfaceView) findViewById(R.id.bg_movie)).getHolder();
        surfaceHolder.addCallback(surfaceCallback);
        mediaPlayer = new MediaPlayer();
        WeChatManager.getInstance().init(this);
        updateWeChatLayout();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When hasAnyPermission reports true for the storage permissions, they are requested with
        // code 2, once per instance.
        if (!storagePermissionRequested && PermissionUtil.hasAnyPermission(PermissionUtil.storagePermissions)) {
            storagePermissionRequested = true;
            BloodEyeApplication.getInstance().sessionStartTime = System.currentTimeMillis();
            PermissionUtil.requestPermissions(this, PermissionUtil.storagePermissions, 2);
        }

        // Music resumes only for a user who is still logged out and whose audio was paused by this
        // activity.
        if (!AccountManager.getInstance().isLoggedIn() && audioPaused) {
            resumeMusic();
        }

        if (!serverUpShown) {
            // While privacy is off, this return also skips the canLogin reset and the WeChat
            // handling below.
            if (!BloodEyeApplication.getInstance().isPrivacyEnabled()) {
                return;
            }
            ServerUpDialogAct.checkServerStatus(this);
            serverUpShown = true;
        }

        canLogin = true;
        // Registration state 1023 with an auth code exchanges the code for an open id through
        // HttpManager, and WeChatOpenIdCallback reports back to the current runner. Any other
        // state just hides the loading dialog.
        switch (WeChatManager.getInstance().registerState) {
            case 1023:
                if (loginRunner != null) {
                    // Type 112 is the type loginWithWeChat creates, and the cast below relies on
                    // that runner being a WeChatLoginRunner.
                    if (loginRunner.getLoginType().value == 112 && !TextUtils.isEmpty(WeChatManager.getInstance().authCode)) {
                        WeChatLoginRunner wechatRunner = (WeChatLoginRunner) loginRunner;
                        String code = WeChatManager.getInstance().authCode;
                        if (!TextUtils.isEmpty(code)) {
                            String appId = WeChatManager.getAppId();
                            String appSecret = WeChatManager.getAppSecret();
                            String codeType = "authorization_code";
                            WeChatOpenIdMsg msg = new WeChatOpenIdMsg(appId, appSecret, code, codeType,
                                    new WeChatOpenIdCallback(wechatRunner));
                            HttpManager.getInstance().add(msg);
                        }
                    }
                }
                break;
            case 1024:
            default:
                hideLoading();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing here sets audioPaused, which lets onResume restart the video sound.
        if (!audioPaused) {
            pauseMusic();
        }
    }

    public void onEventMainThread(LoginTransferPresenter.LoginSuccess success) {
        finish();
    }

    private void dismissPermissionDialog() {
        if (this.permissionDialog != null) {
            this.permissionDialog.dismiss();
            this.permissionDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        // The display is detached and the player released before the surface callback is removed
        // and the superclass is torn down.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.setDisplay(null);
            this.mediaPlayer.release();
        }
        dismissPermissionDialog();
        if (this.surfaceHolder != null) {
            this.surfaceHolder.removeCallback(this.surfaceCallback);
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The current runner gets the result first, so a result from a sign-in screen it started
        // reaches it before the codes below.
        if (loginRunner != null) {
            loginRunner.onActivityResult(requestCode, resultCode, data);
        }

        // Code 100 carries an appeal result. Only when both number and looktext are non-empty is
        // the appealed-state dialog shown.
        if (requestCode == 100 && data != null) {
            Bundle bundle = data.getExtras();
            String uid = bundle.getString("number");
            String reason = bundle.getString("looktext");
            if (!(uid == null || reason == null || TextUtils.isEmpty(uid) || TextUtils.isEmpty(reason))) {
                NewForbidDialog dialog = new NewForbidDialog(this, reason, NewForbidDialog.Type.FROM_APPEALED, uid);
                dialog.show();
            }
        }
        // Code 291 shows the permission dialog again while PermissionUtil.hasAnyPermission still
        // reports true, without stacking a second dialog.
        if (requestCode == 291 && PermissionUtil.hasAnyPermission(PermissionUtil.storagePhonePermissions)) {
            if (this.permissionDialog == null || !this.permissionDialog.isShowing()) {
                this.permissionDialog = PermissionUtil.showPermissionDialog(this, PermissionUtil.storagePhonePermissions, true, 291);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the loading dialog is up.
        if (loadingManager.isShowing) {
            return;
        }
        // When the screen was opened with an account (loginFrom 11) and the new-user layout sits
        // fully in place at x 0, back slides the returning layout in instead of leaving.
        if (loginFrom == 11 && accountInfo != null && newUserLayout.getVisibility() == View.VISIBLE && newUserLayout.getX() == 0) {
            backImage.performClick();
            return;
        }
        // Leaving while logged out finishes every activity listed in the application's
        // activityStates map.
        if (!AccountManager.getInstance().isLoggedIn()) {
            if (BloodEyeApplication.getInstance().activityStates != null) {
                for (Map.Entry<Activity, Integer> activityIntegerEntry : BloodEyeApplication.getInstance().activityStates.entrySet()) {
                    if (activityIntegerEntry.getKey() != null) {
                        activityIntegerEntry.getKey().finish();
                    }
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // A banned device blocks every click with the failure dialog before any view id is
        // checked.
        if (RegisterUtil.isDeviceForbidden()) {
            deviceForbiddenDialog = DialogUtils.createLoginFailedDialog(this,
                    getString(R.string.device_forbidden));
            deviceForbiddenDialog.show();
            return;
        }
        int id = v.getId();
        switch (id) {
            case R.id.facebook_login_layout:
                if (privacyAgreed) {
                    loginWithFacebook();
                    AccountUtil.reportLoginClick(1);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.login_terms_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.img_avatar:
            case R.id.layout_login_channel:
                if (privacyAgreed) {
                    // The tag is the buttonBackgrounds id set in onCreate. Without an Integer tag,
                    // which happens for type 100 or an unknown type, the click switches to the
                    // other-accounts layout.
                    if (v.getTag() != null && v.getTag() instanceof Integer) {
                        int img = (int) v.getTag();
                        if (img == buttonBackgrounds[0]) {
                            loginWithFacebook();
                            AccountUtil.reportRecentLoginClick(1);
                        } else if (img == buttonBackgrounds[1]) {
                            loginWithTwitter();
                            AccountUtil.reportRecentLoginClick(2);
                        } else if (img == buttonBackgrounds[2]) {
                            loginWithGoogle();
                            AccountUtil.reportRecentLoginClick(3);
                        } else if (img == buttonBackgrounds[3]) {
                            if (accountInfo != null) {
                                if (accountInfo != null) {
                                    // A missing country or phone reloads the saved account, which
                                    // replaces accountInfo before it is passed to the SMS screen.
                                    if (TextUtils.isEmpty(accountInfo.mCountry) || TextUtils.isEmpty(accountInfo.mPhone)) {
                                        loadOldAccountInfo();
                                    }

                                    if (!TextUtils.isEmpty(accountInfo.mCountry) && !TextUtils.isEmpty(accountInfo.mPhone)) {
                                    }
                                }
                                SmsVerificationCodeActivity.launch(LoginMainActivity.this, accountInfo, loginFrom);
                                AccountUtil.reportRecentLoginClick(7);
                            } else {
                                // Without an account, the fallback runs only while the returning
                                // layout is visible.
                                if (existUserLayout.getVisibility() != View.VISIBLE) {
                                    return;
                                }
                                otherAccountsText.performClick();
                            }
                        } else if (img == buttonBackgrounds[4]) {
                            loginWithInstagram();
                            AccountUtil.reportRecentLoginClick(5);
                        } else if (img == buttonBackgrounds[5]) {
                            EmailLoginActivity.launch(this, loginFrom);
                            AccountUtil.reportRecentLoginClick(9);
                        } else if (img == buttonBackgrounds[6]) {
                            // Type 110 follows the same gate, runner swap, loading and login steps
                            // as the loginWith* methods, written inline.
                            if (canLogin && checkNetworkAvailable()) {
                                canLogin = false;
                                if (loginRunner != null && loginRunner.getLoginType().value != 110) {
                                    loginRunner.relogin(hostActivity);
                                    loginRunner = null;
                                }
                                if (loginRunner == null) {
                                    loginRunner = ILoginRunner.createRunner(110);
                                }
                                showLoading();
                                loginRunner.login(hostActivity, AccountManager.getInstance().getCurrentAccount().copy(), actionCallback);
                            }
                            AccountUtil.reportRecentLoginClick(11);
                        } else if (img == buttonBackgrounds[7]) {
                            loginWithWeChat();
                        }
                    } else {
                        otherAccountsText.performClick();
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.login_terms_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.login_exist:
                AccountUtil.reportLoginClick(3);
                finish();
                break;
            case R.id.layout_login_first:
            case R.id.layout_login_second:
            case R.id.layout_login_third:
            case R.id.layout_login_fourth:
            case R.id.layout_login_five:
            case R.id.ll_phone_login_layout:
            case R.id.ll_WeChat_login_layout:
                if (privacyAgreed) {
                    // The cast is only valid because onCreate gives every view in this case an
                    // Integer tag from loginIcons.
                    int img = (int) v.getTag();
                    if (img == loginIcons[0]) {
                        if (checkNetworkAvailable()) {
                            PhoneRegisterActivity.startRegister(this, loginFrom);
                            AccountUtil.reportLoginClick(5);
                        }
                    } else if (img == loginIcons[1]) {
                        loginWithGoogle();
                        AccountUtil.reportLoginClick(4);
                    } else if (img == loginIcons[2]) {
                        loginWithInstagram();
                        AccountUtil.reportRecentLoginClick(5);
                    } else if (img == loginIcons[3]) {
                        loginWithTwitter();
                        AccountUtil.reportLoginClick(7);
                    } else if (img == loginIcons[4]) {
                        loginWithWeChat();
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.login_terms_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.img_back:
                // Both layouts must be visible before the animator moves them, or the incoming one
                // would slide in hidden.
                existUserLayout.setVisibility(View.VISIBLE);
                newUserLayout.setVisibility(View.VISIBLE);
                showAnimator.start();
                break;
            case R.id.txt_other_accounts:
                AccountUtil.reportRecentLoginClick(4);
                existUserLayout.setVisibility(View.VISIBLE);
                newUserLayout.setVisibility(View.VISIBLE);
                hideAnimator.start();
                break;
            case R.id.select_privacy_layout:
                // The choice is persisted and the buttons are dimmed or brightened right away. The
                // delayed runnable checks privacyAgreed again, so a second tap within 200 ms
                // cancels the restart.
                privacyAgreed = !privacyAgreed;
                BloodEyeApplication.getInstance().setPrivacyEnabled(privacyAgreed);
                updatePrivacyAlpha();
                // Once the terms are accepted, restart the app from the splash screen
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (privacyAgreed) {
                            Intent intent = new Intent(LoginMainActivity.this, SplashActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                }, 200);
                break;
            case R.id.txt_login_hint_two:
                new BaseTracerImpl("shorts_policy_show").report();
                Intent intent = new Intent();
                intent.setClass(this, ActivityAct.class);
                // The default terms page is replaced by a Japan page when GlobalEnv.isJapan
                // matches the country code, or by AboutWebViewActivity.privacyUrl when
                // usesLocalTerms matches.
                String url = "http://www.app.example/protocol/app/terms.html";
                if (GlobalEnv.isJapan(GlobalEnv.getCountryCode())) {
                    url = "http://www.app.example/protocol/ja-jp/terms.html";
                } else if (GlobalEnv.usesLocalTerms(GlobalEnv.getCountryCode())) {
                    url = AboutWebViewActivity.privacyUrl;
                }
                intent.putExtra("url", url);
                intent.putExtra("hide_share", true);
                startActivity(intent);
                break;
            case R.id.txt_login_hint_three:
                AboutWebViewActivity.start(BloodEyeApplication.getInstance(), 3);
                break;
            default:
                break;
        }
    }

    /**
     * Only the look changes: alpha 0.5 while privacy is not agreed and 1.0 once it is. Clicks
     * still reach onClick, which shows the terms toast instead of logging in.
     */
    private void updatePrivacyAlpha() {
        float alpha = 0.5f;
        if (privacyAgreed) {
            alpha = 1.0f;
            privacyDot.setVisibility(View.VISIBLE);
        } else {
            privacyDot.setVisibility(View.GONE);
        }
        firstLoginButton.setAlpha(alpha);
        secondLoginButton.setAlpha(alpha);
        thirdLoginButton.setAlpha(alpha);
        fourthLoginButton.setAlpha(alpha);
        facebookLoginLayout.setAlpha(alpha);
        loginChannelLayout.setAlpha(alpha);
        fifthLoginButton.setAlpha(alpha);
        phoneLoginLayout.setAlpha(alpha);
        weChatLoginLayout.setAlpha(alpha);
    }


    @Override
    public boolean parseIntent() {
        Intent intent = getIntent();
        loginParam = intent.getIntExtra("login_param", 0);
        if (loginParam == 0) {
            loginParam |= 0x80;
        }
        loginFrom = intent.getIntExtra("login_param_from", 1);
        accountInfo = (AccountInfo) intent.getParcelableExtra("login_account");
        forbidInfo = (UserForbidBO) intent.getParcelableExtra("login_user_forbid");
        return super.parseIntent();
    }

    /**
     * With a China carrier, only the phone and WeChat rows are shown. Otherwise the general login
     * area is shown and the China rows are hidden.
     */
    private void updateLoginViews() {
        if (GlobalEnv.hasChinaCarrier(this, false)) {
            setChinaLoginVisible(true);
            setLoginAreaVisible(false);
            facebookLoginLayout.setVisibility(View.GONE);
        } else {
            setChinaLoginVisible(false);
            setLoginAreaVisible(true);
        }
    }

    private void setLoginAreaVisible(boolean value) {
        if (value) {
            loginArea.setVisibility(View.VISIBLE);
        } else {
            loginArea.setVisibility(View.GONE);
        }
    }

    private void setChinaLoginVisible(boolean value) {
        if (value) {
            chinaLoginLayout.setVisibility(View.VISIBLE);
            chinaLoginAlert.setVisibility(View.VISIBLE);
            chinaLoginAlert2.setVisibility(View.VISIBLE);
        } else {
            chinaLoginLayout.setVisibility(View.GONE);
            chinaLoginAlert.setVisibility(View.GONE);
            chinaLoginAlert2.setVisibility(View.GONE);
        }
    }

    /**
     * audioPaused changes only when the player was really playing. An IllegalStateException from a
     * player in the wrong state is printed and ignored.
     */
    protected final void pauseMusic() {
        try {
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
                this.audioPaused = true;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts a player that is not playing and clears audioPaused. It throws the same way as
     * pauseMusic when the player has not been prepared.
     */
    protected final void resumeMusic() {
        try {
            if (this.mediaPlayer != null && !this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.start();
                this.audioPaused = false;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the activity through a WeakReference, so the surface callback does not keep a
     * destroyed activity in memory. Each callback returns at once if the activity is gone.
     */
    static final class SurfaceCallback implements SurfaceHolder.Callback {
        private WeakReference<LoginMainActivity> activityRef;

        public SurfaceCallback(LoginMainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        @Override
        public final void surfaceCreated(SurfaceHolder surfaceHolder) {
            LoginMainActivity activity = null;
            if (activityRef != null) {
                activity = activityRef.get();
            }
            if (activity == null) {
                return;
            }
            MediaPlayer mediaPlayer = activity.mediaPlayer;
            if (mediaPlayer != null) {
                try {
                    // reset returns the player to its idle state, so setDataSource is legal again
                    // when a surface is recreated after surfaceDestroyed stopped playback.
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDisplay(activity.surfaceHolder);
                    mediaPlayer.setLooping(true);
                    AssetFileDescriptor afd;
                    // isIndiaLocale chooses between the two bundled background clips.
                    if (isIndiaLocale()) {
                        afd = activity.getAssets().openFd("flash/welcome_in_flash_bg.mp4");
                    } else {
                        afd = activity.getAssets().openFd("flash/welcome_us_flash_bg.mp4");
                    }
                    if (afd == null) {
                        return;
                    }
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                    // The descriptor is closed once the data source is set. prepare is
                    // synchronous, so start runs on a ready player.
                    afd.close();
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    activity.audioPaused = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Playback is only stopped here, and the next surfaceCreated rebuilds the player from
            // reset.
            LoginMainActivity activity = null;
            if (activityRef != null) {
                activity = activityRef.get();
            }
            if (activity == null) {
                return;
            }
            MediaPlayer mediaPlayer = activity.mediaPlayer;
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true for the language "hi", for a locale country "IN", or for a GlobalEnv country
     * "IN". The last check runs only when the locale country is non-null: "en", "US", "IN" gives
     * true, while a null locale country gives false.
     */
    public static boolean isIndiaLocale() {
        return (Locale.getDefault().getLanguage() != null && (Locale.getDefault().getLanguage().equals("hi") ||
                (GlobalEnv.getLocaleCountryCode() != null && (GlobalEnv.getLocaleCountryCode().equals("IN") ||
                        (GlobalEnv.getCountryCode() != null && GlobalEnv.getCountryCode().equals("IN"))))));
    }

    /**
     * Reads the JSON that actionCallback stored after a success. An empty string leaves
     * accountInfo unchanged, so it can stay null.
     */
    private void loadOldAccountInfo() {
        String json = getApplication()
                .getSharedPreferences("old_account_info", Context.MODE_PRIVATE)
                .getString("old_account_info", "");

        if (!TextUtils.isEmpty(json)) {
            accountInfo = new Gson().fromJson(json, AccountInfo.class);
        }
    }

    @Override
    public boolean showLoading() {
        if (loadingManager != null && !loadingManager.isShowing) {
            loadingManager.showWithTextRes(R.string.photostrim_tag_str_loading);
        }
        return true;
    }

    @Override
    public boolean hideLoading() {
        if (loadingManager != null) {
            loadingManager.hideLoading();
        }
        return true;
    }

    /**
     * The pattern shared by the login methods: check the gate and the network, then close the
     * gate. A runner of another type gets relogin and is dropped, and a type 101 runner is created
     * if needed. The loading dialog is shown before login is called with copy() of the current
     * account.
     */
    private void loginWithFacebook() {
        if (!canLogin) {
            return;
        }
        if (!checkNetworkAvailable()) {
            return;
        }
        canLogin = false;
        if (loginRunner != null && loginRunner.getLoginType().value != 101) {
            loginRunner.relogin(hostActivity);
            loginRunner = null;
        }
        if (loginRunner == null) {
            loginRunner = ILoginRunner.createRunner(101);
        }
        showLoading();
        loginRunner.login(hostActivity, AccountManager.getInstance().getCurrentAccount().copy(), actionCallback);
    }

    private void loginWithGoogle() {
        if (!canLogin) {
            return;
        }
        if (!checkNetworkAvailable()) {
            return;
        }
        // The permission request ends the tap before the gate closes, so canLogin stays true and
        // login starts on a later tap.
        if (PermissionUtil.hasAnyPermission(PermissionUtil.contactsPermissions)) {
            PermissionUtil.requestPermissions(this, PermissionUtil.contactsPermissions, 0);
            return;
        }
        canLogin = false;
        if (loginRunner != null && loginRunner.getLoginType().value != 102) {
            loginRunner.relogin(hostActivity);
            loginRunner = null;
        }
        if (loginRunner == null) {
            loginRunner = ILoginRunner.createRunner(102);
        }
        showLoading();
        loginRunner.login(hostActivity, AccountManager.getInstance().getCurrentAccount().copy(), actionCallback);
    }

    private void loginWithInstagram() {
        if (!canLogin) {
            return;
        }
        if (!checkNetworkAvailable()) {
            return;
        }
        canLogin = false;
        if (loginRunner != null && loginRunner.getLoginType().value != 105) {
            loginRunner.relogin(hostActivity);
            loginRunner = null;
        }
        if (loginRunner == null) {
            loginRunner = ILoginRunner.createRunner(105);
        }
        showLoading();
        loginRunner.login(hostActivity, AccountManager.getInstance().getCurrentAccount().copy(), actionCallback);
        // The listener is attached after login has started. It pauses the background sound while
        // the runner's dialog is shown and resumes it on dismiss.
        loginRunner.setDialogStateListener(new InstagramUtil.OnDialogStateListener() {
            @Override
            public void onDialogShow() {
                dialogShowing = true;
                if (!audioPaused) {
                    pauseMusic();
                }
            }

            @Override
            public void onDialogDismiss() {
                dialogShowing = false;
                if (audioPaused) {
                    resumeMusic();
                }
            }
        });
    }

    private void loginWithTwitter() {
        if (!canLogin) {
            return;
        }
        if (!checkNetworkAvailable()) {
            return;
        }
        canLogin = false;
        if (loginRunner != null && loginRunner.getLoginType().value != 103) {
            loginRunner.relogin(hostActivity);
            loginRunner = null;
        }
        if (loginRunner == null) {
            loginRunner = ILoginRunner.createRunner(103);
        }
        showLoading();
        loginRunner.login(hostActivity, AccountManager.getInstance().getCurrentAccount().copy(), actionCallback);
    }

    private void loginWithWeChat() {
        // Without WeChat installed, a toast is shown. With a China carrier nothing else happens.
        // Otherwise the WeChat button is hidden and the new-user layout slides in.
        if (!WeChatManager.getInstance().isWeChatInstalled()) {
            ToastUtils.showToast(getString(R.string.wechat_login_unInstalled));
            if (GlobalEnv.hasChinaCarrier(this, false)) {
                return;
            }
            updateWeChatLayout();
            existUserLayout.setVisibility(View.VISIBLE);
            newUserLayout.setVisibility(View.VISIBLE);
            hideAnimator.start();
            return;
        } else {
            if (!canLogin) {
                return;
            }
            if (!checkNetworkAvailable()) {
                return;
            }

            canLogin = false;
            if (loginRunner != null && loginRunner.getLoginType().value != 112) {
                loginRunner.relogin(hostActivity);
                loginRunner = null;
            }
            if (loginRunner == null) {
                loginRunner = ILoginRunner.createRunner(112);
            }
            showLoading();
            loginRunner.login(hostActivity, AccountManager.getInstance().getCurrentAccount().copy(), actionCallback);
            // If the runner did not get as far as requesting authorization, the loading dialog is
            // undone and the gate reopened, so the user can try again.
            if (loginRunner instanceof WeChatLoginRunner && !((WeChatLoginRunner) loginRunner).authRequested) {
                hideLoading();
                ToastUtils.showToast(getString(R.string.wechat_login_unUse));
                canLogin = true;
            }
        }
    }

    /**
     * The toast uses the application context, so the check also works from static code.
     */
    private static boolean checkNetworkAvailable() {
        if (!KInfocCommon.isNetworkConnected(BloodEyeApplication.getInstance())) {
            Toast.makeText(BloodEyeApplication.getInstance(),
                    R.string.network_unstable, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Sharing is prepared only while no user is logged in.
     */
    private static void preInitShare() {
        if (!AccountManager.getInstance().isLoggedIn()) {
            new ShareMgr(null, 0).handleCommand("preInit");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        new StringBuilder("onRequestPermissionsResult  Thread:").append(Thread.currentThread());
        if (requestCode == 3) {
            if (PermissionUtil.hasAnyPermission(PermissionUtil.phonePermissions)) {
                if (this.permissionDialog == null || !this.permissionDialog.isShowing()) {
                    this.permissionDialog = PermissionUtil.showPermissionDialog(this, PermissionUtil.phonePermissions, false, 3);
                    return;
                }
                return;
            }
            dismissPermissionDialog();
            privacyAgreed = false;
            BloodEyeApplication.getInstance().setPrivacyEnabled(privacyAgreed);
            if (GlobalEnv.hasChinaCarrier(this, false)) {
                updateLoginViews();
            }
            updatePrivacyAlpha();
        }
    }

    /**
     * Bits are tested in the order 0x10, 0x20, 0x40, 0x200, and only the first match runs.
     * startForForbidden passes 34, which is 0x22, so the 0x20 ban branch runs and bit 0x2 has no
     * effect here.
     */
    private void showStatusDialog(int loginParam) {
        String error = "";

        if ((loginParam & 0x10) != 0) {
            if (signAnotherDialog == null || !signAnotherDialog.isShowing()) {
                signAnotherDialog = DialogUtils.createLoginFailedDialog(this,
                        getString(R.string.sign_another) + " (living)");
                signAnotherDialog.show();
            }
        } else if ((loginParam & 0x20) != 0) {
            if (signAnotherDialog == null || !signAnotherDialog.isShowing()) {
                if (forbidInfo != null) {
                    // Type 2 uses the permanent-ban text, and type 1 picks a template by desctype.
                    // Any other type leaves error empty, so no dialog appears.
                    if (forbidInfo.type == 2) {
                        error = this.getString(R.string.forever_forbid);
                    } else if (forbidInfo.type == 1) {
                        int id = R.string.admin_forbid_hint_def;
                        switch (forbidInfo.desctype) {
                            case 1:
                                id = R.string.admin_forbid_hint_sex;
                                break;
                            case 2:
                                id = R.string.admin_forbid_hint_mon;
                                break;
                            case 3:
                                id = R.string.admin_forbid_hint_intimidate;
                                break;
                            case 4:
                                id = R.string.admin_forbid_hint_level;
                                break;
                            case 5:
                                break;
                            case 6:
                                error = this.getString(R.string.forever_forbid);
                                id = R.string.admin_forbid_hint;
                                break;
                            default:
                                id = R.string.admin_forbid_hint;
                                break;
                        }

                        String time = "";
                        // A lastTime of -1 leaves time empty. Otherwise, for every template except
                        // the plain one, the seconds are rounded up to whole days with a minimum
                        // of 1: 90000 gives 2 days, and 0 gives 1.
                        if (forbidInfo.lastTime == -1) {
                            time = "";
                        } else if (id != R.string.admin_forbid_hint) {
                            int days = (int) Math.ceil((float) forbidInfo.lastTime / (24 * 60 * 60));
                            if (days <= 0) {
                                days = 1;
                            }
                            time = days + getResources().getString(R.string.guard_days);
                        } else {
                            // For the plain admin_forbid_hint text, lastTime in seconds is turned
                            // into milliseconds, added to the current clock and shown as an ISO
                            // date instead of a day count.
                            time = DateUtil.isoDateFormat.format(new Date(System.currentTimeMillis()
                                    + forbidInfo.lastTime * 1000L));
                        }

                        // desctype 6 keeps the permanent-ban text as it is, instead of formatting
                        // the template.
                        if (forbidInfo.desctype != 6) {
                            error = getString(id, forbidInfo.nickName, forbidInfo.uid, time);
                        }
                    }

                    // The ban dialog is built at most once per instance, so a later forbidInfo in
                    // onNewIntent does not show a new one.
                    if (!TextUtils.isEmpty(error) && forbidDialog == null) {
                        forbidDialog = new NewForbidDialog(this, error, NewForbidDialog.Type.FROM_NORMAL, "", forbidInfo.uid);
                        forbidDialog.show();
                    }
                }
            }
        } else if ((loginParam & 0x40) != 0) {
            if (signAnotherDialog == null || !signAnotherDialog.isShowing()) {
                signAnotherDialog = DialogUtils.createLoginFailedDialog(this,
                        getString(R.string.sign_another) + " (error)");
                signAnotherDialog.show();
            }
        } else if ((loginParam & 0x200) != 0) {
            this.showToast(R.string.token_expire_hint);
        }
    }

    /**
     * A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity. An
     * Activity caller with loginFrom 1 gets a fade transition.
     */
    private static void startLoginActivity(Context context, int loginParam, int loginFrom, AccountInfo accountInfo, UserForbidBO forbidInfo) {
        Intent intent = new Intent(context, LoginMainActivity.class);
        boolean needFinish = false;
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            needFinish = true;
        }

        intent.putExtra("login_param", loginParam);
        intent.putExtra("login_param_from", loginFrom);
        intent.putExtra("login_account", accountInfo);
        intent.putExtra("login_user_forbid", forbidInfo);
        context.startActivity(intent);
        if (needFinish && loginFrom == 1) {
            ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    public static void startForForbidden(Context context, UserForbidBO forbidInfo) {
        if (context == null) {
            return;
        }

        // Passes 34 (bits 0x20 and 0x2) with loginFrom 6 and no account, so the ban branch of
        // showStatusDialog runs.
        startLoginActivity(context, 34, 6, null, forbidInfo);
    }

    public static void startWithParam(Context context, int loginParam, int loginFrom) {
        if (context == null) {
            return;
        }
        startLoginActivity(context, loginParam, loginFrom, null, null);
    }

    public static void startWithAccount(Context context, int loginParam,
                                        AccountInfo accountInfo) {
        if (context == null) {
            return;
        }
        // loginFrom 11 enables the back-to-returning-layout behaviour in onBackPressed.
        startLoginActivity(context, loginParam, 11, accountInfo, null);
    }

    /**
     * Returns null for a null context or class. Otherwise it retargets and fills the caller's own
     * intent with login_param 256 (bit 0x100), the given source and the target class name.
     */
    public static Intent buildGotoIntent(Context context, Intent intent,
                                         Class gotoClass, int fromId) {
        if (context == null || gotoClass == null) {
            return null;
        }

        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.setClass(context, LoginMainActivity.class);
        intent.putExtra("login_param", 256);
        intent.putExtra("login_param_from", fromId);
        intent.putExtra("login_goto_class", gotoClass.getName());
        return intent;
    }

    /**
     * Fills the caller's intent the same way with source 10 and starts it right away.
     */
    public static void startGotoClass(Context context, Intent intent, Class gotoClass) {
        if (context == null) {
            return;
        }

        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("login_param", 256);
        intent.putExtra("login_param_from", 10);
        intent.putExtra("login_goto_class", gotoClass.getName());
        intent.setClass(context, LoginMainActivity.class);
        context.startActivity(intent);
    }

    /**
     * Like startGotoClass, but builds a fresh intent, so the caller's extras are not carried
     * along.
     */
    public static void startGotoClassNew(Context context, Class gotoClass) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("login_param", 256);
        intent.putExtra("login_param_from", 10);
        intent.putExtra("login_goto_class", gotoClass.getName());
        intent.setClass(context, LoginMainActivity.class);
        context.startActivity(intent);
    }

    public class START_LOGIN_PARAM {
    }

    /**
     * When WeChat is not installed, the fifth button is hidden and the left margins of the other
     * four become 0, 30, 30 and 30 dp.
     */
    private void updateWeChatLayout() {
        if (!WeChatManager.getInstance().isWeChatInstalled()) {
            fifthLoginButton.setVisibility(View.GONE);
            setLeftMargin(firstLoginButton, 0);
            setLeftMargin(secondLoginButton, 30);
            setLeftMargin(thirdLoginButton, 30);
            setLeftMargin(fourthLoginButton, 30);
        }
    }

    /**
     * The cast requires the view to sit in a LinearLayout. The dp value is converted to pixels
     * before it is applied.
     */
    private static void setLeftMargin(View v, int dpValue) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        params.leftMargin = DimenUtils.dpToPx(dpValue);
        v.setLayoutParams(params);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN && manager != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                manager.adjustVolume(AudioManager.ADJUST_LOWER, 0);
            }
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP && manager != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                manager.adjustVolume(AudioManager.ADJUST_RAISE, 0);
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Clears the task and opens this screen alone. login_param 0 becomes 0x80 in parseIntent,
     * loginFrom is 7, and the account and ban extras are explicitly null.
     */
    public static void startClearTask(Context context) {
        if (context == null) {
            return;
        }

        Intent accoutLauncher = new Intent(context, LoginMainActivity.class);
        accoutLauncher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        accoutLauncher.putExtra("login_param", 0);
        accoutLauncher.putExtra("login_param_from", 7);
        accoutLauncher.putExtra("login_account", (Parcelable) null);
        accoutLauncher.putExtra("login_user_forbid", (Parcelable) null);
        context.startActivity(accoutLauncher);
    }
}
