/*
 * Lets a user finish email sign-up by choosing a password, plus an image check code when one is
 * required, and submits it through a login runner. start() puts the account and the source value
 * into an Intent, and onCreate reads them back through parseIntent. onCreate then wires the
 * password layout so it enables the sign-up button and shows error tips, and loads the check-code
 * image when a URL exists. A sign-up click fills accountInfo and calls loginRunner.login. On
 * success the callback records the email and reports, then hands off to RegisterTransferPresenter;
 * on failure it hides loading and either opens email verification, reloads the check code or shows
 * a toast. Check-code reloads go through handler message 101 into loadCheckCode, which switches
 * the ViewAnimator between status text and the loaded image.
 */
package com.cmcm.user.login.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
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
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.guide.RecommendManager;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.RegisterTransferPresenter;
import com.cmcm.user.login.presenter.util.LoginDataHelper;
import com.cmcm.user.login.presenter.util.LoginRunnerGenerator;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.user.login.view.ui.EmailAccountPasswordLayout;
import com.cmcm.user.login.view.ui.RegisterBottomButton;
import com.cmcm.user.login.view.ui.RegisterInvalidTipView;
import com.cmcm.util.ActTaskListManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

//NOTE:邮箱密码创建页面.
public class EmailCreatePasswordActivity extends BaseActivity
        implements View.OnClickListener {
    private static final String className = EmailCreatePasswordActivity.class.getCanonicalName();
    /**
     * Static, so every instance shares it and each parseIntent call overwrites it; defaults to 1
     * when the Intent has no "key_from" extra, and is passed on to reportAccount, checkInviteCode
     * and EmailVerifyActivity.launch.
     */
    static int from = 1;
    //--UI相关--
    private ActCustomTitleLayout titleLayout = null;
    private EmailAccountPasswordLayout accountLayout = null;
    RegisterBottomButton signUpButton = null;
    RegisterInvalidTipView invalidTipView = null;
    LinearLayout verifyCodeLayout = null;
    ImageView checkCodeImage = null;
    private EditText checkCodeInput = null;
    private Button changeCodeButton = null;
    private ViewAnimator checkCodeAnimator = null;
    private TextView codeStateText = null;
    /**
     * Base check-code URL from LoginDataHelper, read again after a wrong-code failure; onClick
     * appends a timestamp to it for manual reloads.
     */
    String checkCodeUrl = null;

    //--数据相关--
    private ILoginRunner loginRunner = null;
    /**
     * Filled from the Intent, then given the password, login type and check code just before login
     * is called.
     */
    AccountInfo accountInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_create_password);
        ActTaskListManager.getInstance().addActivity(this);
        // Runs before any view setup so accountInfo and from are set by the time the sign-up
        // button can be pressed.
        parseIntent();
        loginRunner = LoginRunnerGenerator.create(109);
        signUpButton = (RegisterBottomButton) findViewById(R.id.btn_sign_up);
        // Starts disabled; only onValidChanged below turns it on once the password layout reports
        // valid input.
        signUpButton.setEnabled(false);
        String btnText = getString(R.string.sign_up);
        signUpButton.setBtnText(btnText);
        signUpButton.setOnClickListener(this);
        invalidTipView = (RegisterInvalidTipView) findViewById(R.id.view_invalid_tip);
        //titlebar
        titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
        titleLayout.enableTitleBack().enableTitleText().setTitleText(getString(R.string.email_register_activity_title));
        titleLayout.setOnComponentClicked(
                new ActCustomTitleLayout.OnComponentClicked() {
                    @Override
                    public void onComponentClick(byte id) {
                        switch (id) {
                            // back component
                            case 2:
                                finishActWithAnim();
                                break;
                        }
                    }
                });

        //accountLayout
        accountLayout = (EmailAccountPasswordLayout) findViewById(R.id.layout_email_account_password);
        accountLayout.setOnStatusCallback(new EmailAccountPasswordLayout.OnStatusCallback() {
            @Override
            public void onValidChanged(boolean isValid) {
                signUpButton.setEnabled(isValid);
            }

            @Override
            public void onErrorChanged(int resId) {
                // A resource id of 0 means there is no current error, so the tip is hidden instead
                // of shown.
                if (resId == 0) {
                    invalidTipView.hideTip();
                } else {
                    invalidTipView.showTipRes(resId);
                }
            }
        });
        // The email arrives through accountInfo, so only the password part of the layout stays
        // visible.
        accountLayout.setAccountLayoutVisibility(View.GONE);
        accountLayout.setPasswordVisibility(false);
        // Limits typed characters to those in the register_only_can_input string, while reporting
        // a password text input type so the field stays masked.
        accountLayout.getPasswordLayout().setKeyListener(new DigitsKeyListener() {

            @Override
            protected char[] getAcceptedChars() {
                return getResources().
                        getString(R.string.register_only_can_input).
                        toCharArray();
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
        });
        accountLayout.setFilter(true);

        verifyCodeLayout = (LinearLayout) findViewById(R.id.layout_image_verification_code);
        checkCodeImage = (ImageView) findViewById(R.id.img_check_code);
        checkCodeAnimator = (ViewAnimator) findViewById(R.id.animator_check_code);
        checkCodeAnimator.setDisplayedChild(0);
        checkCodeAnimator.setDisplayedChild(0);
        codeStateText = (TextView) findViewById(R.id.code_state_text);
        codeStateText.setText(R.string.market_loading_content);
        changeCodeButton = (Button) findViewById(R.id.btn_change_check_code);
        changeCodeButton.setOnClickListener(this);
        checkCodeInput = (EditText) findViewById(R.id.edit_check_code);
        checkCodeUrl = LoginDataHelper.getInstance().getCheckCodeUrl();
        // A non-empty URL shows the check-code block and starts the image load; an empty or null
        // one hides the block, and checkCodeInput then yields an empty code.
        if (!TextUtils.isEmpty(checkCodeUrl)) {
            verifyCodeLayout.setVisibility(View.VISIBLE);
            loadCheckCode(checkCodeImage, checkCodeUrl);
        } else {
            verifyCodeLayout.setVisibility(View.GONE);
        }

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
        // Keeps the keyboard from popping over the loading overlay when the screen resumes
        // mid-request.
        if (!isShowLoading()) {
            showSoftInput(null);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the loading overlay is up, so the user cannot leave during a
        // pending sign-up request.
        if (isShowLoading()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean parseIntent() {
        boolean retVal = false;
        // The base class must accept the Intent first; the do/while(false) block runs exactly
        // once, and retVal becomes true only after the extras are read.
        if (!super.parseIntent()) {
            return false;
        }

        do {
            Intent tIntent = getIntent();
            accountInfo = tIntent.getParcelableExtra("key_account_info");

            from = tIntent.getIntExtra("key_from", 1);

            retVal = true;
        } while (false);

        return retVal;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_change_check_code:
                // Drops any pending reload first, so rapid taps collapse into a single queued
                // request.
                handler.removeMessages(101);
                Message msg = Message.obtain(handler, 101);
                // The timestamp query makes each reload a distinct URI, so a cached image is not
                // reused. This assumes the base URL already has a query string, e.g. "…?id=5"
                // becomes "…?id=5&test=12345".
                msg.obj = checkCodeUrl + "&test=" + String.valueOf(System.currentTimeMillis());
                handler.sendMessage(msg);

                break;
            case R.id.btn_sign_up:
                // Each guard must pass in turn (valid inputs, network, non-empty password); if any
                // fails, the click does nothing further.
                if (accountLayout.validateInputs()) {
                    if (checkNetwork()) {
                        String tPassword = accountLayout.getPassword();
                        if (!TextUtils.isEmpty(tPassword)) {
                            hideSoftInput();
                            showLoading();
                            if (null != loginRunner) {
                                if (null != accountInfo) {
                                    accountInfo.email = accountInfo.email;
                                    accountInfo.mPassword = accountLayout.getPassword();
                                    accountInfo.loginType = loginRunner.getLoginType();
                                    if (checkCodeInput != null) {
                                        // Trimmed so stray spaces around the typed code are not
                                        // sent.
                                        accountInfo.mRefreshCode = checkCodeInput.getText().toString().trim();
                                    }

                                    // The callback handles only errCode 1 and 2; any other code
                                    // falls through the switch with no action.
                                    loginRunner.login(this, accountInfo, new AsyncActionCallback() {
                                        @Override
                                        public void onResult(final int errCode, Object objParam) {
                                            switch (errCode) {
                                                // request succeeded
                                                case 1: {
                                                    // Success must carry an AccountInfo; anything else
                                                    // throws inside the callback.
                                                    if (objParam instanceof AccountInfo) {
                                                        ServiceConfigManager.
                                                                getInstance(EmailCreatePasswordActivity.this).
                                                                setStringPref("last_login_email", accountInfo.email);
                                                        AccountInfo mAccountInfo = (AccountInfo) objParam;
                                                        RecommendManager.getInstance().addCurrentUserToRecommend();
                                                        RecommendManager.getInstance().saveNewUserRegistTime(System.currentTimeMillis());
                                                        // A launchTime of 0 means no launch was recorded, so
                                                        // nothing is reported. For example, launchTime 1000
                                                        // with now at 4500 reports ktime 3500.
                                                        if (SplashActivity.launchTime != 0) {
                                                            long duration = System.currentTimeMillis() - SplashActivity.launchTime;
                                                            new BaseTracerImpl("shorts_opentime")
                                                                    .putInt("kid", 9)
                                                                    .putLong("ktime", duration).putInt("ktype", 1).report();
                                                        }
                                                        AccountInfo.reportAccount(mAccountInfo,from);
                                                        // Further navigation after sign-up is left to
                                                        // RegisterTransferPresenter, which receives the new
                                                        // account, this activity and the source value.
                                                        RegisterTransferPresenter.getInstance().checkInviteCode(mAccountInfo, EmailCreatePasswordActivity.this,from);
                                                    } else {
                                                        throw new IllegalArgumentException(" objParam is not AccountInfo");
                                                    }
                                                    break;
                                                }

                                                // request failed
                                                case 2:
                                                    // UI work is posted to handler, which belongs to the
                                                    // thread that built the activity, because this
                                                    // callback may run elsewhere.
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hideLoading();
                                                        }
                                                    });
                                                    // Only a CmRawObject carries a server status through
                                                    // getRet(); a null or other object falls to the
                                                    // generic "Register failure" toast.
                                                    if (objParam != null && objParam instanceof CmRawObject) {
                                                        int status = ((CmRawObject) objParam).getRet();
                                                        switch (status) {
                                                            // email needs verification
                                                            case 4051:
                                                                EmailVerifyActivity.launch(EmailCreatePasswordActivity.this,accountInfo,from);
                                                                break;
                                                            // wrong verification code
                                                            case 12102:
                                                                handler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        showToast("Verification code is not correct");
                                                                    }
                                                                });
                                                                // The URL is re-read so a fresh check code is shown
                                                                // for the next attempt, with the same show/hide rule
                                                                // as in onCreate.
                                                                checkCodeUrl = LoginDataHelper.getInstance().getCheckCodeUrl();
                                                                if (!TextUtils.isEmpty(checkCodeUrl)) {
                                                                    verifyCodeLayout.setVisibility(View.VISIBLE);
                                                                    loadCheckCode(checkCodeImage, checkCodeUrl);
                                                                } else {
                                                                    verifyCodeLayout.setVisibility(View.GONE);
                                                                }
                                                                break;
                                                            default:
                                                                // A final copy lets the Runnable capture the status
                                                                // value.
                                                                final int ret=status;
                                                                handler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        showToast("Register Error :"+ret);
                                                                    }
                                                                });
                                                                break;
                                                        }
                                                    } else {
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                showToast("Register failure");
                                                            }
                                                        });
                                                    }
                                                    break;
                                            }
                                        }

                                    });
                                }
                            }
                        }
                    }
                }

                break;

            default:
                break;
        }
    }

    public final void loadCheckCode(final ImageView imageView, String url) {
        // An empty URL or a null target view makes this a no-op, leaving the animator and status
        // text as they were.
        if (!TextUtils.isEmpty(url)) {
            if (imageView == null) {
                return;
            }

            // Null display options means the image loader's defaults apply. The listener's
            // callbacks may come off the main thread, so every view change below is posted through
            // MainThreadHandler.
            ImageLoader.getInstance().loadImage(String.valueOf(Uri.parse(url)), (DisplayImageOptions) null, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Child 0 is the status-text page, so on failure the animator stays on
                            // it and shows the load-error message.
                            checkCodeAnimator.setDisplayedChild(0);
                            codeStateText.setText(R.string.login_load_code_error);
                        }
                    });
                }

                @Override
                public void onLoadingComplete(String s, View view, final Bitmap bitmap) {
                    // A null bitmap leaves the animator on the loading text; only a real bitmap
                    // switches to child 1, the image page.
                    if (bitmap != null) {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                                checkCodeAnimator.setDisplayedChild(1);
                            }
                        });
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }
    //启动.

    public static boolean start(Context context, AccountInfo accountInfo,int from) {
        // If getBaseIntent returns null, nothing is launched and false is returned. Otherwise the
        // extras go in under the same keys parseIntent reads, the activity is started and true is
        // returned.
        Intent intent = getBaseIntent(context, EmailCreatePasswordActivity.class);

        if (null == intent) {
            return false;
        }

        intent.putExtra("key_account_info", accountInfo);
        intent.putExtra("key_from",from);
        context.startActivity(intent);
        return true;
    }

    /**
     * Bound to the thread that constructs the activity, so handleMessage runs where views may be
     * touched.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // Loading is hidden for every message, even one that arrives after the activity starts
            // finishing; later messages are then ignored.
            hideLoading();
            if (isFinishing()) {
                return;
            }

            switch (msg.what) {
                // reload the verification code image
                case 101:
                    // obj holds the timestamped URL built in onClick; an empty value skips the
                    // reload.
                    String url = (String) msg.obj;
                    if (!TextUtils.isEmpty(url)) {
                        // Resets to the loading text before the new image arrives; loadCheckCode
                        // switches to the image page or to the error text when the load finishes.
                        checkCodeAnimator.setDisplayedChild(0);
                        codeStateText.setText(R.string.market_loading_content);
                        loadCheckCode(checkCodeImage, url);
                    }
                    break;
                default: {
                    break;
                }
            }
        }
    };


}
