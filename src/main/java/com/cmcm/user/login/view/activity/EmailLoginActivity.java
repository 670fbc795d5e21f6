/*
 * Runs an email-and-password sign-in screen. It prefills the account, checks the input, asks the
 * login runner whether the account exists, and only then submits the login. Both steps answer
 * through asynchronous callbacks that post numbered messages or runnables to uiHandler, which
 * clears the loading state and turns each result into a toast, a tip, an image reload or the
 * post-login steps. An image check code block is shown only while LoginDataHelper holds a check
 * code URL, and it is refreshed after a failed login. The static launch methods store the login
 * source and optional preset credentials in static fields, which onCreate reads and then clears.
 */
package com.cmcm.user.login.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.alterel.sdk.cmloginsdkjar.model.CmRawObject;
import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.SplashActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.RegisterTransferPresenter;
import com.cmcm.user.login.presenter.util.LoginDataHelper;
import com.cmcm.user.login.presenter.util.LoginRunnerGenerator;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.user.login.view.ui.EmailAccountPasswordLayout;
import com.cmcm.user.login.view.ui.RegisterBottomButton;
import com.cmcm.user.login.view.ui.RegisterInvalidTipView;
import com.cmcm.util.AccountUtil;
import com.cmcm.util.ActTaskListManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Acts as the click listener for three views registered in onCreate: the login button, the
 * forgot-password link and the change-code button.
 */
public final class EmailLoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = EmailLoginActivity.class.getCanonicalName();

    /**
     * 标题栏.
     */
    private ActCustomTitleLayout titleLayout = null;

    /**
     * 账号密码输入框.
     */
    private EmailAccountPasswordLayout accountPasswordLayout = null;

    /**
     * 注册/登录按钮.
     */
    RegisterBottomButton registerButton = null;

    /**
     * 账号错误时的提示条.
     */
    RegisterInvalidTipView invalidTipView = null;

    /**
     *  密码
     */
    private View passwordContainer = null;

    /**
     *  账号
     */
    private View accountContainer = null;

    /**
     * 验证码container.
     */
    LinearLayout verifyCodeLayout = null;

    /**
     * 验证码图片
     */
    ImageView checkCodeImage = null;

    private EditText checkCodeInput = null;

    private Button changeCodeButton = null;

    private ViewAnimator checkCodeAnimator = null;

    private TextView codeStateText = null;

    /**
     * Holds the last check code URL taken from LoginDataHelper; the change-code button builds its
     * reload URL from this value.
     */
    String checkCodeUrl = null;

    /**
     * Working account object that is refreshed from the current account in onCreate and onRestart;
     * email, password, login type and check code are written into it before each request.
     */
    AccountInfo accountInfo = null;

    private ILoginRunner loginRunner = null;

    //Account preset by launchWithCredentials
    private static String presetAccount = "";
    //Password preset by launchWithCredentials
    private static String presetPassword = "";

    /**
     * Holds the message most recently obtained from uiHandler in either callback, which is
     * overwritten on each result.
     */
    Message pendingMessage = null;

    /**
     * Created with the default constructor, so it uses the looper of the thread that builds the
     * activity, which is the main thread; the callbacks post here so that UI work runs there.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The loading state is cleared for every message before the finishing check, so a
            // result that arrives while the activity closes still dismisses it.
            hideLoading();
            if(isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    if(!(msg.obj instanceof AccountInfo)) {
                        throw new IllegalArgumentException("objParam is not AccountInfo");
                    }
                    AccountInfo accountInfo = (AccountInfo)(msg.obj);
                    if(null != accountInfo) {
                        // A launchTime of zero skips the timing report. Otherwise the elapsed time
                        // since launch is reported, for example launchTime 1000 and now 4500 gives
                        // ktime 3500.
                        if (SplashActivity.launchTime != 0) {
                            long k22Time = System.currentTimeMillis() - SplashActivity.launchTime;
                            BaseTracerImpl tracer = new BaseTracerImpl("shorts_opentime");
                            tracer.putInt("kid", 9).putLong("ktime", k22Time).putInt("ktype", 2).report();
                        }
                        // Stores the typed account so that the next onCreate prefills it ahead of
                        // the preferred email.
                        ServiceConfigManager.getInstance(EmailLoginActivity.this).setStringPref("last_login_email", accountPasswordLayout.getAccount());
                        // 数据上报
                        AccountInfo.reportAccount(accountInfo, loginSource);
                        // 获取邀请码
                        RegisterTransferPresenter.getInstance().checkInviteCode(accountInfo, EmailLoginActivity.this, loginSource);
                    }
                    break;
                // Code 101 is posted when the existence check lets login go ahead; doLogin
                // validates the input again and shows loading again, because this handler has just
                // hidden it.
                case 101:
                    doLogin();
                    break;
                case 102:
                    showToast(getString(R.string.account_is_not_registered_hint));

                    break;
                case 103:
                    showToast(R.string.server_exception);
                    break;
                case 104:
                    showToast(R.string.email_format_error);
                    break;
                case 105:
                    // Posted by the change-code button with a URL that carries a timestamp. The
                    // status child and loading text are shown until loadCheckCode swaps in the
                    // image.
                    String checkCodeUrl = (String)msg.obj;
                    if (!TextUtils.isEmpty(checkCodeUrl)) {
                        checkCodeAnimator.setDisplayedChild(0);
                        codeStateText.setText(R.string.market_loading_content);
                        loadCheckCode(checkCodeImage, checkCodeUrl);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /*
     * (non-Javadoc)
     * @see com.cmcm.cmlive.activity.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_register_login);
        ActTaskListManager.getInstance().addActivity(this);
        // The copy is taken fresh here and again in onRestart, so the edits that onClick and
        // doLogin make apply to this working object between restarts.
        accountInfo = AccountManager.getInstance().getCurrentAccount().copy();
        // The runner created here serves both the existence check and the login, and its login
        // type is copied into the request in doLogin.
        loginRunner = LoginRunnerGenerator.create(108);

        // 登录/注册按钮
        registerButton = (RegisterBottomButton)findViewById(R.id.btn_register_bottom);
        // The button stays disabled until the account/password layout reports valid input through
        // onValidChanged.
        registerButton.setEnabled(false);
        registerButton.setBtnText(getString(R.string.login));

        // 错误提示栏
        registerButton.setOnClickListener(this);
        invalidTipView = (RegisterInvalidTipView)findViewById(R.id.view_invalid_tip);
        titleLayout = (ActCustomTitleLayout)findViewById(R.id.layout_title_email_register_login);
        titleLayout.enableTitleBack().enableTitleText().setTitleText(getString(R.string.email_login_activity_title));
        titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override
            public void onComponentClick(byte componentID) {
                switch (componentID) {
                    // Component id 2 is the back element of the title bar; it closes the screen
                    // with the activity's exit animation.
                    case 2: // 返回
                        finishActWithAnim();
                        break;
                }
            }
        });

        // 用户名密码输入栏
        accountPasswordLayout = (EmailAccountPasswordLayout)findViewById(R.id.layout_email_account_password);
        accountPasswordLayout.setPasswordVisibility(false);
        accountPasswordLayout.setOnStatusCallback(new EmailAccountPasswordLayout.OnStatusCallback() {
            @Override
            public void onValidChanged(boolean valid) {
                registerButton.setEnabled(valid);
            }

            @Override
            public void onErrorChanged(int resId) {
                // A resource id of 0 means the layout has no current error, so the tip is hidden;
                // any other id is shown as the tip text.
                if (resId == 0) {
                    invalidTipView.hideTip();
                } else {
                    invalidTipView.showTipRes(resId);
                }
            }
        });

        // Prefill order: the last email stored after a successful login, otherwise the preferred
        // email from AccountUtil; a preset account set below overrides both.
        if (TextUtils.isEmpty(ServiceConfigManager.getInstance(this).getLastLoginEmail())) {
            accountPasswordLayout.setAccount(AccountUtil.getPreferredEmail(this));
        } else {
            accountPasswordLayout.setAccount(ServiceConfigManager.getInstance(this).getLastLoginEmail());
        }

        accountPasswordLayout.setPasswordTipVisibility(View.GONE);

        // Presets are static and survive this instance, so they are cleared after use to keep a
        // later plain launch from prefilling them again. A key missing from the bundle gives null,
        // which TextUtils.isEmpty treats as empty, so nothing is preset.
        if(!TextUtils.isEmpty(presetAccount)) {
            accountPasswordLayout.setAccount(presetAccount);
            presetAccount = "";
        }

        if(!TextUtils.isEmpty(presetPassword)) {
            accountPasswordLayout.setPassword(presetPassword);
            presetPassword = "";
        }

        passwordContainer = findViewById(R.id.edit_phone_password);
        accountContainer = findViewById(R.id.edit_phone_account_input);

        findViewById(R.id.txt_forget_password).setOnClickListener(this);

        // Check code
        verifyCodeLayout = (LinearLayout)findViewById(R.id.layout_image_verification_code);
        checkCodeImage = (ImageView)findViewById(R.id.img_check_code);
        checkCodeAnimator = (ViewAnimator)findViewById(R.id.animator_check_code);
        checkCodeAnimator.setDisplayedChild(0);
        checkCodeAnimator.setDisplayedChild(0);
        codeStateText = (TextView)findViewById(R.id.code_state_text);
        codeStateText.setText(R.string.market_loading_content);
        changeCodeButton = (Button)findViewById(R.id.btn_change_check_code);
        changeCodeButton.setOnClickListener(this);
        checkCodeInput = (EditText)findViewById(R.id.edit_check_code);

        // The check code block appears only when LoginDataHelper already holds a URL, for example
        // one left by an earlier failed attempt; otherwise it is hidden.
        checkCodeUrl = LoginDataHelper.getInstance().getCheckCodeUrl();
        if (!TextUtils.isEmpty(checkCodeUrl)) {
            verifyCodeLayout.setVisibility(View.VISIBLE);
            loadCheckCode(checkCodeImage, checkCodeUrl);
        } else {
            verifyCodeLayout.setVisibility(View.GONE);
        }

        // 光标设置
        if (TextUtils.isEmpty(accountPasswordLayout.getAccount())) {
            accountPasswordLayout.accountInput.requestFocus();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Refreshes the working account in case the current account changed while this screen was
        // stopped.
        accountInfo = AccountManager.getInstance().getCurrentAccount().copy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // The keyboard is not raised while a request is in progress, so it does not cover the
        // loading state.
        if(!isShowLoading()) {
            showSoftInput(null);
        }

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        // Paired with showSoftInput in onResume, so the keyboard does not stay up after leaving
        // the screen.
        hideSoftInput();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while loading, so the screen cannot be left while a request it started
        // is still pending.
        if(isShowLoading()) {
            return;
        }
        super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_change_check_code:
                // A pending reload is dropped first, so repeated taps queue at most one reload.
                uiHandler.removeMessages(105);
                Message msg = Message.obtain(uiHandler, 105);
                // The timestamp makes each URL differ from the last, so the image loader requests
                // a new image instead of reusing the one for the same URI. For example, base URL u
                // becomes u&test= followed by the current milliseconds.
                String reloadImgUrl = checkCodeUrl + "&test=" + String.valueOf(System.currentTimeMillis());
                msg.obj = reloadImgUrl;
                uiHandler.sendMessage(msg);
                break;
            case R.id.btn_register_bottom:
                // The account check runs only after the input is valid and a network is available;
                // either failure returns without showing loading.
                if(!accountPasswordLayout.validateInputs()) {
                    return;
                }
                if(!checkNetwork()) {
                    return;
                }
            	hideSoftInput();
                showLoading();
                // This is the same object as accountInfo, so setting email here also changes the
                // field that doLogin later fills.
                AccountInfo info = accountInfo;
                info.email = accountPasswordLayout.getAccount();
                loginRunner.checkAccountExist(info, new AsyncActionCallback() {

                    @Override
                    public void onResult(int errorCode, Object objParam) {
                        // Only these codes post a message: -1 to 103, 12000 to 104, 12005 and
                        // 12006 both to 101 (go on to login), 12018 to 102. Any other code posts
                        // 103.
                        switch (errorCode) {
                            case -1:
                            default:
                                pendingMessage = Message.obtain(uiHandler, 103);
                                if(null != pendingMessage) {
                                    pendingMessage.sendToTarget();
                                }
                                break;
                            case 12000:
                                pendingMessage = Message.obtain(uiHandler, 104);
                                if(null != pendingMessage) {
                                    pendingMessage.sendToTarget();
                                }
                                break;
                            case 12005:
                                pendingMessage = Message.obtain(uiHandler, 101);
                                if(null != pendingMessage) {
                                    pendingMessage.sendToTarget();
                                }
                                break;
                            case 12006:
                                pendingMessage = Message.obtain(uiHandler, 101);
                                if(null != pendingMessage) {
                                    pendingMessage.sendToTarget();
                                }
                                break;
                            case 12018:
                                pendingMessage = Message.obtain(uiHandler, 102);
                                if(null != pendingMessage) {
                                    pendingMessage.sendToTarget();
                                }
                                break;
                        }
                    }
                });
                break;
            case R.id.txt_forget_password:
                hideSoftInput();
                EmailResetPasswordActivity.start(this, accountPasswordLayout.getAccount());
                break;
            default:
                break;
        }
    }

    /**
     * Hides the keyboard on any press outside the vertical band from the top of the account
     * container to the bottom of the password container, then dispatches as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v != null) {
                int[] idxs = {0, 0};
                accountContainer.getLocationInWindow(idxs);
                int topEmailViewX = idxs[1];
                idxs[0] = 0;
                idxs[1] = 0;
                passwordContainer.getLocationInWindow(idxs);
                int bottomPasswordViewX = idxs[1] + passwordContainer.getHeight();
                // Example: the account container starts at y 200 and the password container starts
                // at 320 with height 80, which gives a bottom of 400. A press at y 450 hides the
                // keyboard, while a press at y 300 keeps it.
                if ((ev.getY() < topEmailViewX) || (ev.getY() > bottomPasswordViewX)) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    //专门对验证码的显示。
    public void loadCheckCode(final ImageView imageView, final String url) {
        // An empty URL or a missing view returns silently, leaving the animator as it was.
        if (TextUtils.isEmpty(url) || imageView == null) {
            return;
        }
        // The listener may be called off the main thread, so each view change below is posted to
        // the main thread. Child 0 of the animator shows the status text, and child 1 shows the
        // image.
        ImageLoader.getInstance().loadImage(String.valueOf(Uri.parse(url)), (DisplayImageOptions) null, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {}

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the status child stays visible with the load-error
                                // text, and the user can tap change-code to retry.
                                checkCodeAnimator.setDisplayedChild(0);
                                codeStateText.setText(R.string.login_load_code_error);
                            }
                        });
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                    // A null bitmap changes nothing, so the loading text remains.
                    if (loadedImage != null) {
                        MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(loadedImage);
                                    checkCodeAnimator.setDisplayedChild(1);
                                }
                            });
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {}
            });
    }

    // 账号已存在时，使用输入的账号、密码和验证码登录
    private void doLogin() {
        // Repeats the checks from the login button because this runs later, from a handler
        // message; an empty account or password returns before loading is shown.
        if (!accountPasswordLayout.validateInputs() || !checkNetwork()
                || TextUtils.isEmpty(accountPasswordLayout.getAccount())) {
            return;
        }
        if (TextUtils.isEmpty(accountPasswordLayout.getPassword())) {
            return;
        }
        hideSoftInput();
        showLoading();
        if (loginRunner == null) {
            return;
        }
        AccountInfo info = accountInfo;
        info.email = accountPasswordLayout.getAccount();
        info.mPassword = accountPasswordLayout.getPassword();
        // The login type comes from the runner rather than being fixed here, so the request
        // matches whichever runner onCreate created.
        info.loginType = loginRunner.getLoginType();
        // The trimmed check code is sent even when the block is hidden, in which case it is
        // usually empty.
        if (checkCodeInput != null) {
            info.mRefreshCode = checkCodeInput.getText().toString().trim();
        }
        loginRunner.login(this, info, new AsyncActionCallback() {

            @Override
            public void onResult(int errorCode, Object objParam) {
                switch (errorCode) {
                    // Code 1 passes the result object to handler code 1, which requires it to be
                    // an AccountInfo and runs the post-login reporting and invite code check. Any
                    // code other than 1 or 2 is ignored here.
                    case 1:
                        pendingMessage = Message.obtain(uiHandler, 1, objParam);
                        if(null != pendingMessage) {
                            pendingMessage.sendToTarget();
                        }
                        return;
                    // Code 2 is a failure. Loading is hidden first, and the result's ret value
                    // then decides the feedback.
                    case 2:
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        });
                        // Only a CmRawObject carries a ret value; any other payload, including
                        // null, gets a generic login error toast.
                        if (objParam != null && objParam instanceof CmRawObject) {
                            final int ret = ((CmRawObject) objParam).getRet();
                            switch (ret) {
                                case 4051:
                                    // Ret 4051 opens the email verification screen with the
                                    // working account and login source, instead of showing a
                                    // message.
                                    EmailVerifyActivity.launch(EmailLoginActivity.this, accountInfo, loginSource);
                                    break;
                                case 12004:
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showPasswordErrorTip();
                                        }
                                    });
                                    break;
                                case 12102:
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showToast(getString(R.string.verification_code_error));
                                        }
                                    });
                                    break;
                                default:
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // An unlisted ret is shown after the generic text, for
                                            // example ret 7 gives the login error text followed by
                                            // " : 7".
                                            showToast(getString(R.string.login_error) + " : " + ret);
                                        }
                                    });
                                    break;
                            }
                            // After any ret-bearing failure the check code URL is read again: a
                            // URL shows the block and loads a new image, and no URL hides the
                            // block.
                            checkCodeUrl = LoginDataHelper.getInstance().getCheckCodeUrl();
                            if (!TextUtils.isEmpty(checkCodeUrl)) {
                                verifyCodeLayout.setVisibility(View.VISIBLE);
                                loadCheckCode(checkCodeImage, checkCodeUrl);
                                return;
                            }
                            verifyCodeLayout.setVisibility(View.GONE);
                            return;
                        }
                        // Reached only when the failure payload is not a CmRawObject.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast(getString(R.string.login_error));
                            }
                        });
                        return;
                    default:
                        return;
                }
            }
        });
    }

    // 密码错误提示
    private void showPasswordErrorTip() {
        // Uses LinkMovementMethod so that any link spans in the error text respond to taps; the
        // transparent highlight hides the tap highlight.
        TextView tipTv = invalidTipView.getTipTv();
        tipTv.setText(R.string.login_password_error);
        tipTv.setMovementMethod(LinkMovementMethod.getInstance());
        tipTv.setHighlightColor(getResources().getColor(R.color.transparent));
        invalidTipView.showTip(RegisterInvalidTipView.TipType.NORMAL);
    }

    //用来统计登录的来源。
    static int loginSource = 1;
    /**
     * Returns false without starting anything when no base intent can be built. Otherwise the
     * static loginSource is set before the start, because onCreate's flows and reporting read that
     * field rather than the intent.
     */
    public static boolean launch(@NonNull Context context, int loginSource){
        Intent intent = getBaseIntent(context, EmailLoginActivity.class);
        if (null == intent) {
            return false;
        }
        EmailLoginActivity.loginSource = loginSource;
        context.startActivity(intent);
        return true;
    }

    public static boolean launchWithCredentials(@NonNull Context context, Bundle credentials, int loginSource){
        Intent intent = getBaseIntent(context, EmailLoginActivity.class);
        if (null == intent) {
            return false;
        }
        // The preset fields are written only after the intent is built, so a failed launch leaves
        // no preset for the next onCreate.
        presetAccount = credentials.getString("key_account");
        presetPassword = credentials.getString("key_password");
        EmailLoginActivity.loginSource = loginSource;
        context.startActivity(intent);
        return true;
    }


}
