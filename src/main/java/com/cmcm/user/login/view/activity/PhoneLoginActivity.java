/*
 * Runs the phone-number-and-password login screen: it prefills the country and number, checks
 * whether the account exists, then logs in and saves the result. A click on the bottom button
 * validates the form, fills a copied AccountInfo and asks the login runner whether the account
 * exists. The runner's result codes become messages for uiHandler, which either starts
 * loginWithPassword or shows an error. A successful login is saved to preferences as a
 * "name-code-account" string that onCreate reads back on the next visit. Static pending fields let
 * start() pass country, account and login source to the instance it launches, and a check-code
 * image is shown whenever LoginDataHelper offers a URL.
 */
package com.cmcm.user.login.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.alterel.sdk.cmloginsdkjar.model.CmRawObject;
import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.SplashActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.LoginTransferPresenter;
import com.cmcm.user.login.presenter.util.LoginDataHelper;
import com.cmcm.user.login.presenter.util.LoginRunnerGenerator;
import com.cmcm.user.login.presenter.util.RegisterUtil;
import com.cmcm.user.login.presenter.util.SimUtils;
import com.cmcm.user.login.view.ui.PhoneAccountPasswordLayout;
import com.cmcm.user.login.view.ui.RegisterBottomButton;
import com.cmcm.user.login.view.ui.RegisterInvalidTipView;
import com.cmcm.util.ActTaskListManager;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

/**
 * Listens for its own view clicks and, through EventBus, for LoginTransferPresenter.LoginSuccess,
 * which finishes it; it is registered on the bus from onCreate until onDestroy.
 */
public final class PhoneLoginActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = PhoneLoginActivity.class.getCanonicalName();

    // uiHandler 的消息
    private static final int PASSWORD_LOGIN_SUCCESS = 1;
    /**
     * What uiHandler receives after an account-existence check; the bottom-button click handler
     * maps the runner's raw result codes onto these.
     */
    private static final int PASSWORD_CHECK_ACCOUNT_EXIST = 101;
    private static final int PASSWORD_CHECK_ACCOUNT_NOT_EXIST = 102;
    private static final int PASSWORD_CHECK_ACCOUNT_EVENT_ERROR = 103;
    /**
     * Asks uiHandler to reload the check-code image; msg.obj carries the URL to load.
     */
    private static final int PASSWORD_MESSAGE_CODE = 104;

    // 选择国家页面的 requestCode
    private static final int REQUEST_SELECT_COUNTRY = 2305;

    /**
     * 国家代码
     */
    private static String pendingCountryCode = "";
    /**
     * Country code and name read from SimUtils in onCreate; they are only the first guess and are
     * overwritten by the last saved login or by pending values.
     */
    private String defaultCountryCode = null;
    /**
     * 国家名称
     */
    private static String pendingCountryName = "";
    private String defaultCountryName = null;
    /**
     * Static, so start() can fill these before the activity exists; onCreate applies each
     * non-empty one and then resets it to "" so a later instance does not reuse it. loginSource
     * below is also static and set by start(), but it is never reset.
     */
    private static String pendingAccount = "";

    /**
     * 登录来源
     */
    private static int loginSource = 1;
    private ImageView backButton;
    private TextView cancelButton;

    /**
     * Holds the country, number and password inputs; its getters supply every value copied into
     * accountInfo before a request.
     */
    private PhoneAccountPasswordLayout accountPasswordLayout = null;
    RegisterBottomButton bottomButton = null;
    RegisterInvalidTipView invalidTipView = null;
    private TextView forgetPasswordText = null;
    private TextView descText = null;
    private TextView hintText = null;
    private View passwordLayoutView = null;
    private View accountInputView = null;

    // check code related data
    LinearLayout verificationCodeLayout = null;
    ImageView checkCodeImage = null;
    private EditText checkCodeInput = null;
    private Button changeCodeButton = null;
    private ViewAnimator checkCodeAnimator = null;
    private TextView codeStateText = null;
    /**
     * URL of the current check-code image, or empty when there is none; it is re-read from
     * LoginDataHelper in onCreate and after each failed login.
     */
    String checkCodeUrl = null;

    /**
     * Created in onCreate through LoginRunnerGenerator; it runs both the existence check and the
     * actual login, and it supplies loginType.
     */
    private ILoginRunner loginRunner = null;
    /**
     * A copy of the current account, not the live one, so fields written during a login attempt
     * stay local until the runner uses them; refreshed in onCreate and onRestart.
     */
    private AccountInfo accountInfo = null;
    /**
     * Last message obtained for uiHandler from a runner callback; it is sent at once and only kept
     * as a field.
     */
    Message pendingMessage = null;
    /**
     * Builds the views and hides the account row, password check box and underline so that only
     * the password field shows. It then picks the country and number to prefill: first the SIM
     * country, then the last successful login saved under "last_login_phone", then values passed
     * through start(), each later source overriding the earlier.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_login);
        ActTaskListManager.getInstance().addActivity(PhoneLoginActivity.this);
        // copy() keeps the form's edits off the account object held by AccountManager.
        accountInfo = AccountManager.getInstance().getCurrentAccount().copy();

        // The field starts out null, so the runner is created on the first onCreate of each
        // instance.
        if(loginRunner == null) {
            loginRunner = LoginRunnerGenerator.create(104);
        }

        descText = (TextView) findViewById(R.id.txt_desc);
        descText.setText(getResources().getString(R.string.input_you_password));

        bottomButton = (RegisterBottomButton) findViewById(R.id.btn_bottom);
        bottomButton.setBtnText(getString(R.string.login));
        bottomButton.setOnClickListener(this);

        invalidTipView = (RegisterInvalidTipView) findViewById(R.id.view_invalid_tip);

        forgetPasswordText = (TextView) findViewById(R.id.txt_forget_password);
        forgetPasswordText.setVisibility(View.VISIBLE);
        forgetPasswordText.setOnClickListener(this);

        defaultCountryCode = SimUtils.getCountryCode();
        defaultCountryName = SimUtils.getCountryName();

        accountPasswordLayout = (PhoneAccountPasswordLayout) findViewById(R.id.layout_phone_account_password);

        accountPasswordLayout.setAccountLayoutVisibility(View.GONE);
        accountPasswordLayout.setPasswordVisibility(false);
        PhoneAccountPasswordLayout layout = accountPasswordLayout;
        layout.passwordCheckBox.setVisibility(View.GONE);
        ((RelativeLayout.LayoutParams) layout.passwordInput.getLayoutParams()).setMargins(DimenUtils.dp2px(60.0F), 0, 0, 0);
        layout.passwordInputLine.setVisibility(View.GONE);

        // The layout reports validation as the user types: the bottom button is enabled only while
        // all text is valid, and a tip resource id of 0 means no tip.
        accountPasswordLayout.setOnStatusCallback(new PhoneAccountPasswordLayout.OnStatusCallback() {
            @Override
            public void onTextStateChanged(boolean isAllTextValid) {
                bottomButton.setEnabled(isAllTextValid);
            }

            @Override
            public void onTipChanged(int tipResId) {
                // 空字符串要藏起来Tip View才行
                if(tipResId == 0) {
                    invalidTipView.hideTip();
                } else {
                    invalidTipView.showTipRes(tipResId);
                }
            }
        });
        // Tapping the country code opens the country picker; its answer comes back in
        // onActivityResult under REQUEST_SELECT_COUNTRY.
        accountPasswordLayout.setOnClickCountryCodeListener(new PhoneAccountPasswordLayout.OnClickCountryCodeListener() {
            @Override
            public void onCountryCodeClick() {
                Intent intent = new Intent();
                intent.setClass(PhoneLoginActivity.this, RegisterSelectCountryActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_COUNTRY);
            }
        });
        accountPasswordLayout.setPasswordTipVisibility(View.GONE);

        accountPasswordLayout.setCountryName(defaultCountryName);
        accountPasswordLayout.setCountryCode(defaultCountryCode);

        // 看看有没有上一次使用过的code
        String prevCountryNameCodeAccount = ServiceConfigManager.getInstance(this)
                .getStringPref("last_login_phone", "");
        // The saved value has the form name-code-account and is written after a successful login.
        // For "Canada-1-5551234" the split gives three non-empty parts, which fill all three
        // fields; a value with an extra dash, such as a name containing '-', splits into four
        // parts and is ignored entirely.
        if(!TextUtils.isEmpty(prevCountryNameCodeAccount)) {
            String[] splitData = prevCountryNameCodeAccount.split("-");
            if(splitData != null
                    && splitData.length == 3
                    && !TextUtils.isEmpty(splitData[0])
                    && !TextUtils.isEmpty(splitData[1])
                    && !TextUtils.isEmpty(splitData[2])) {
                accountPasswordLayout.setCountryName(splitData[0]);
                accountPasswordLayout.setCountryCode(splitData[1]);
                accountPasswordLayout.setAccount(splitData[2]);
            }
        }

        // Values passed in by start() override the saved login and are cleared once applied.
        if(!TextUtils.isEmpty(pendingCountryName)) {
            accountPasswordLayout.setCountryName(pendingCountryName);
            pendingCountryName = "";
        }
        if(!TextUtils.isEmpty(pendingCountryCode)) {
            accountPasswordLayout.setCountryCode(pendingCountryCode);
            pendingCountryCode = "";
        }
        if(!TextUtils.isEmpty(pendingAccount)) {
            accountPasswordLayout.setAccount(pendingAccount);
            pendingAccount = "";
        }
        passwordLayoutView = findViewById(R.id.layout_edit_phone_password);
        accountInputView = findViewById(R.id.edit_phone_account_input);

        verificationCodeLayout = (LinearLayout)findViewById(R.id.layout_image_verification_code);
        checkCodeImage = (ImageView) findViewById(R.id.img_check_code);
        checkCodeAnimator = (ViewAnimator)findViewById(R.id.animator_check_code);
        // Child 0 is the loading state with codeStateText; child 1 is shown only after the image
        // has loaded.
        checkCodeAnimator.setDisplayedChild(0);
        checkCodeAnimator.setDisplayedChild(0);
        codeStateText = (TextView)findViewById(R.id.code_state_text);
        codeStateText.setText(R.string.market_loading_content);

        changeCodeButton = (Button) findViewById(R.id.btn_change_check_code);
        changeCodeButton.setOnClickListener(this);
        checkCodeInput = (EditText) findViewById(R.id.edit_check_code);

        LoginDataHelper loginDataHelper = LoginDataHelper.getInstance();
        checkCodeUrl =    loginDataHelper.getCheckCodeUrl();
        // The check-code row is shown only when LoginDataHelper has a URL; otherwise it stays
        // hidden.
        if(!TextUtils.isEmpty(checkCodeUrl)) {
            verificationCodeLayout.setVisibility(View.VISIBLE);
            loadCheckCode(checkCodeImage, checkCodeUrl);
        } else {
            verificationCodeLayout.setVisibility(View.GONE);
        }

        backButton = (ImageView) findViewById(R.id.phone_regist_back);
        backButton.setOnClickListener(this);
        cancelButton = (TextView) findViewById(R.id.phone_title_cancel);
        cancelButton.setOnClickListener(this);
        // Paired with the unregister in onDestroy; between the two, a LoginSuccess event finishes
        // this screen.
        EventBus.getDefault().register(this);
    }

    /**
     * Reloads the account copy when the user returns, so the next attempt starts from the current
     * account again.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        accountInfo = AccountManager.getInstance().getCurrentAccount().copy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 只有在不显示Loading的时候才弹出软键盘
        if (!isShowLoading()) {
            showSoftInput(null);
        }
        setVisible(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setVisible(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        hideSoftInput();
    }

    /**
     * EventBus calls this on the main thread when LoginTransferPresenter posts LoginSuccess, and
     * it closes this screen.
     */
    public void onEventMainThread(LoginTransferPresenter.LoginSuccess event) {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * While the loading overlay is shown, Back does nothing, so the screen stays open until a
     * result hides the overlay.
     */
    @Override
    public void onBackPressed() {
        if(isShowLoading()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * On a press, it hides the soft keyboard when the touch falls outside the vertical band from
     * the top of the account input to the bottom of the password layout, then dispatches normally.
     * For example, an input top at y=300 and a password layout at y=420 with height 80 give a band
     * of 300 to 500; a press at y=650 hides the keyboard, while one at y=450 keeps it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            View v = getCurrentFocus();
            if (v != null){
                // 点击区域不在accountInput-密码输入框底端的区域，就隐藏
                int accountInputY = 0;
                int[] location = {0,0};
                accountInputView.getLocationInWindow(location);
                accountInputY = location[1];

                int passwordBottomY = 0;
                location[0] = 0;
                location[1] = 0;
                passwordLayoutView.getLocationInWindow(location);
                passwordBottomY = location[1] + passwordLayoutView.getHeight();
                // Inside the band nothing happens, so the keyboard stays up for taps on the fields
                // themselves.
                if(event.getY() >= accountInputY && event.getY() <= passwordBottomY) {
                } else {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if(inputMethodManager != null) {
                        // 收起键盘
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
            // After the keyboard check, presses go through the normal Activity dispatch.
            return super.dispatchTouchEvent(event);
        }

        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        // Other events go to the window first and fall back to onTouchEvent when no view consumes
        // them.
        return onTouchEvent(event);
    }

    /**
     * Handles the bottom login button, the check-code refresh, the title cancel and the
     * forgot-password link.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bottom: {
                // 不能点击的情况，要过滤
                if(!accountPasswordLayout.validateAll() || !checkNetwork()) {
                    return;
                }
                // uiHandler hides the loading shown here when the result message arrives; for
                // unknown codes, the posted runnable hides it.
                hideSoftInput();
                showLoading();

                // info is the same object as accountInfo, so the country and phone written here
                // are still set when loginWithPassword fills in the rest.
                AccountInfo info = accountInfo;
                info.mCountry = accountPasswordLayout.getCountryCode();
                info.mPhone = accountPasswordLayout.getAccount();

                RegisterUtil.saveAccountAsCache(info);
                // Each outcome is passed to uiHandler, as a message or a posted runnable, so views
                // are only touched on the handler's thread.
                loginRunner.checkAccountExist(info, new AsyncActionCallback() {
                    @Override
                    public void onResult(int retCode, Object obj) {
                        switch (retCode) {
                            // -1 becomes the server-error toast.
                            case -1: {
                                pendingMessage = Message.obtain(uiHandler, PASSWORD_CHECK_ACCOUNT_EVENT_ERROR);
                                if (pendingMessage != null) {
                                    pendingMessage.sendToTarget();
                                }
                                break;
                            }

                            // 12005 and the next case, 12007, both lead to the password login.
                            case 12005: {
                                pendingMessage = Message.obtain(uiHandler, PASSWORD_CHECK_ACCOUNT_EXIST);
                                if (pendingMessage != null) {
                                    pendingMessage.sendToTarget();
                                }
                                break;
                            }

                            case 12007: {
                                pendingMessage = Message.obtain(uiHandler, PASSWORD_CHECK_ACCOUNT_EXIST);
                                if (pendingMessage != null) {
                                    pendingMessage.sendToTarget();
                                }
                                break;
                            }

                            // 12018 shows the not-registered hint and goes no further.
                            case 12018: {
                                pendingMessage = Message.obtain(uiHandler, PASSWORD_CHECK_ACCOUNT_NOT_EXIST);
                                if (pendingMessage != null) {
                                    pendingMessage.sendToTarget();
                                }
                                break;
                            }

                            // Any other code hides loading and shows the raw code in a toast, e.g.
                            // "Account Check Error:500".
                            default: {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        Toast.makeText(PhoneLoginActivity.this, "Account Check Error:" + retCode, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                            }
                        }
                    }
                });
                break;
            }

            // Removing queued reload messages first means that rapid taps collapse into one
            // pending reload.
            case R.id.btn_change_check_code: {
                uiHandler.removeMessages(PASSWORD_MESSAGE_CODE);
                Message msg = Message.obtain(uiHandler, PASSWORD_MESSAGE_CODE);
                // Appends the current milliseconds as a parameter so each reload requests a
                // different URL; a URL ending "?id=7" becomes "?id=7&test=" followed by that
                // number.
                msg.obj = checkCodeUrl + "&test="+ String.valueOf(System.currentTimeMillis());
                uiHandler.sendMessage(msg);
                break;
            }
            // Cancel logs a tracker event with the full number, code followed by account. It then
            // passes to the invite-code check with true as the second argument and the current
            // loginSource.
            case R.id.phone_title_cancel:
                new BaseTracerImpl("shorts_mobilereg_next_cl")
                        .putInt("kid", 2)
                        .putString("tel", accountPasswordLayout.getCountryCode() + accountPasswordLayout.getAccount())
                        .report();
                LoginTransferPresenter.getInstance().checkInviteCode(this, true, loginSource);
                break;
            // Forgot password needs no valid form: the current country, number and login type go
            // to PhoneNumActivity exactly as typed.
            case R.id.txt_forget_password: {
                AccountInfo info = accountInfo;
                info.loginType = loginRunner.getLoginType();
                info.mCountry = accountPasswordLayout.getCountryCode();
                info.mPhone = accountPasswordLayout.getAccount();
                PhoneNumActivity.launch(this, info, loginSource);
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Any returned result first clears the loading overlay.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        hideLoading();

        switch (requestCode) {
            // A picked country is accepted only when both code and name are non-empty, so the
            // layout's code and name stay matched.
            case REQUEST_SELECT_COUNTRY: {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String countryCode = bundle.getString("country_code_key");
                        String countryName = bundle.getString("country_name_key");
                        // 会有其中一个为空的信息团出现！！！！
                        if(!TextUtils.isEmpty(countryCode)
                                && !TextUtils.isEmpty(countryName)) {
                            accountPasswordLayout.setCountryName(countryName);
                            accountPasswordLayout.setCountryCode(countryCode);
                        }
                    }
                }
                break;
            }

            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the activity;
     * the runner callbacks reach the views only through it.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Loading is cleared for every message, before the finishing check; a case that starts
            // new work, such as PASSWORD_CHECK_ACCOUNT_EXIST, shows loading again itself.
            hideLoading();
            // Once the screen is finishing, results are dropped, so no toast or new login starts
            // from a closing screen.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case PASSWORD_LOGIN_SUCCESS: {
                    // A success message must carry the AccountInfo that the login callback passed
                    // on; anything else throws.
                    if(!(msg.obj instanceof AccountInfo)) {
                        throw new IllegalArgumentException(" objParam is not AccountInfo");
                    }
                    AccountInfo account = (AccountInfo) msg.obj;
                    if (account != null) {
                        // 打点，计算打开时长，只有登陆成功才打点
                        if (SplashActivity.launchTime != 0) {
                            // Opening-time metric: the milliseconds from SplashActivity.launchTime
                            // to this success, reported only when that time is set.
                            long cost = System.currentTimeMillis() - SplashActivity.launchTime;
                            new BaseTracerImpl("shorts_opentime").putInt("kid",7).putLong("ktime", cost).putInt("ktype",2).report();
                        }

                        // Written in the name-code-account form that onCreate parses on the next
                        // visit.
                        ServiceConfigManager serviceConfigManager = ServiceConfigManager.getInstance(PhoneLoginActivity.this);
                        // 保存数据，国家名称-国家代码-账号
                        serviceConfigManager.setStringPref("last_login_phone",
                                accountPasswordLayout.getCountryName() + "-"
                                        + accountPasswordLayout.getCountryCode() + "-"
                                        + accountPasswordLayout.getAccount());
                        // Reports the account, then continues to the invite-code check with false,
                        // unlike the true passed by the cancel button.
                        AccountInfo.reportAccount(account, loginSource);
                        LoginTransferPresenter.getInstance().checkInviteCode(PhoneLoginActivity.this, false, loginSource);
                    }
                    break;
                }

                case PASSWORD_CHECK_ACCOUNT_EXIST: {
                    // The account exists, so the password login starts; it shows loading again
                    // after the handler hid it.
                    loginWithPassword();
                    break;
                }

                case PASSWORD_CHECK_ACCOUNT_NOT_EXIST: {
                    showToast(getString(R.string.account_is_not_registered_hint));
                    break;
                }

                case PASSWORD_CHECK_ACCOUNT_EVENT_ERROR: {
                    Toast.makeText(PhoneLoginActivity.this, R.string.server_exception, Toast.LENGTH_SHORT).show();
                    break;
                }

                // Empty URLs are ignored; otherwise the view switches back to the loading child
                // and text before the new image arrives.
                case PASSWORD_MESSAGE_CODE: {
                    String code = (String) msg.obj;
                    if (!TextUtils.isEmpty(code)) {
                        checkCodeAnimator.setDisplayedChild(0);
                        codeStateText.setText(R.string.market_loading_content);
                        loadCheckCode(checkCodeImage, code);
                    }
                    break;
                }

                default: {
                    break;
                }
            }
        }
    };

    // 用手机号和密码登录
    private void loginWithPassword() {
        // Logs in with the country, number, password and typed check code. It sends no request
        // when the form is invalid, there is no network, or the country, number or password is
        // empty. In the runner callback, code 1 goes to uiHandler as PASSWORD_LOGIN_SUCCESS, code
        // 2 shows an error and reloads the check code, and other codes are ignored.
        if (!accountPasswordLayout.validateAll() || !checkNetwork()
                || TextUtils.isEmpty(accountPasswordLayout.getCountryCode())
                || TextUtils.isEmpty(accountPasswordLayout.getAccount())) {
            return;
        }
        if (TextUtils.isEmpty(accountPasswordLayout.getPassword())) {
            return;
        }
        hideSoftInput();
        showLoading();
        if (loginRunner != null) {
            AccountInfo info = accountInfo;
            info.loginType = loginRunner.getLoginType();
            info.mCountry = accountPasswordLayout.getCountryCode();
            info.mPhone = accountPasswordLayout.getAccount();
            info.mPassword = accountPasswordLayout.getPassword();
            // The typed check code is trimmed; when the check-code row is hidden, this input is
            // normally empty.
            if (checkCodeInput != null) {
                info.mRefreshCode = checkCodeInput.getText().toString().trim();
            }
            AccountManager.getInstance().loginAccount = info;
            RegisterUtil.saveAccountAsCache(info);
            loginRunner.login(this, info, new AsyncActionCallback() {
                @Override
                public void onResult(int retCode, Object obj) {
                    switch (retCode) {
                        case 1: {
                            if (obj instanceof AccountInfo) {
                                // A successful AccountInfo is also saved as Gson JSON under
                                // "old_account_info" in the app's private preferences before the
                                // success message is sent.
                                String json = new Gson().toJson(obj);
                                if (!TextUtils.isEmpty(json)) {
                                    BloodEyeApplication.getContext().getSharedPreferences("old_account_info", Context.MODE_PRIVATE).edit()
                                            .putString("old_account_info", json).apply();
                                }
                            }
                            // obj becomes msg.obj, which handleMessage requires to be an
                            // AccountInfo.
                            pendingMessage = Message.obtain(uiHandler, PASSWORD_LOGIN_SUCCESS, obj);
                            if (pendingMessage != null) {
                                pendingMessage.sendToTarget();
                            }
                            break;
                        }

                        // On failure, loading is hidden first; when obj is a CmRawObject, the
                        // message shown is chosen from its raw server result.
                        case 2: {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                }
                            });
                            if (obj instanceof CmRawObject) {
                                final int ret = ((CmRawObject) obj).getRet();
                                switch (ret) {
                                    // 12004 shows the password error tip, 12102 a check-code error
                                    // toast, and any other ret is appended to the login error
                                    // text, e.g. "<login error> : 12345".
                                    case 12004: {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showPasswordErrorTip();
                                            }
                                        });
                                        break;
                                    }
                                    case 12102: {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showToast(getString(R.string.verification_code_error));
                                            }
                                        });
                                        break;
                                    }
                                    default: {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showToast(getString(R.string.login_error) + " : " + ret);
                                            }
                                        });
                                        break;
                                    }
                                }
                                // 登录失败后重新取验证码
                                LoginDataHelper loginDataHelper = LoginDataHelper.getInstance();
                                // After each failure the check-code URL is re-read: the row is
                                // shown with a new image when a URL is offered and hidden
                                // otherwise.
                                checkCodeUrl = loginDataHelper.getCheckCodeUrl();
                                if (!TextUtils.isEmpty(checkCodeUrl)) {
                                    verificationCodeLayout.setVisibility(View.VISIBLE);
                                    loadCheckCode(checkCodeImage, checkCodeUrl);
                                } else {
                                    verificationCodeLayout.setVisibility(View.GONE);
                                }
                                break;
                            }
                            // Reached only when obj is not a CmRawObject; then only the generic
                            // login error is shown.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(getString(R.string.login_error));
                                }
                            });
                            break;
                        }

                        // Any other code is ignored here.
                        default: {
                            break;
                        }
                    }
                }
            });
        }
    }

    // 显示密码错误的提示
    private void showPasswordErrorTip() {
        // Logs a tracker event and shows the password tip. LinkMovementMethod makes links in the
        // tip text clickable, and the transparent highlight means a tapped link shows no colored
        // background.
        new BaseTracerImpl("shorts_mobilereg_err_sh").report();
        TextView tipTv = invalidTipView.getTipTv();
        tipTv.setText(R.string.phone_login_pwd_error_tip);
        tipTv.setMovementMethod(LinkMovementMethod.getInstance());
        tipTv.setHighlightColor(getResources().getColor(R.color.transparent));
        invalidTipView.showTip(RegisterInvalidTipView.TipType.PHONE_VERTIFY);
    }

    /**
     * Loads the image at checkCodeUrl through Universal Image Loader with no display options and
     * puts it into imageView; an empty URL or a null view does nothing. The listener posts its
     * work to the main thread: on failure the view stays on child 0 with the error text, and on
     * success it shows the bitmap and switches to child 1.
     */
    public void loadCheckCode(final ImageView imageView, String checkCodeUrl) {
        if(TextUtils.isEmpty(checkCodeUrl)) {
            return;
        }

        if(imageView == null) {
            return;
        }

        ImageLoader.getInstance()
                .loadImage(String.valueOf(Uri.parse(checkCodeUrl)), (DisplayImageOptions) null, new ImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                checkCodeAnimator.setDisplayedChild(0);
                                codeStateText.setText(R.string.login_load_code_error);
                            }
                        });
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                        // A null bitmap leaves the loading state unchanged.
                        if(loadedImage != null) {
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
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
    }

    /**
     * Launches this screen from context and stores the bundle's country code, account and country
     * abbreviation in the static pending fields for onCreate. It returns false and starts nothing
     * when no base intent can be built; the bundle must not be null.
     */
    public static boolean start(final Context context, Bundle bundle, int loginSource) {
        Intent intent = PhoneLoginActivity.getBaseIntent(context, PhoneLoginActivity.class);
        if (intent == null) {
            return false;
        }
        pendingCountryCode = bundle.getString("key_country_code");
        pendingAccount = bundle.getString("key_account");
        // The country abbreviation is stored as the country name that the layout shows.
        pendingCountryName = bundle.getString("key_country_abbr");

        // Kept static so it outlives this call; the invite-code checks, the account report and the
        // forgot-password screen all read it.
        PhoneLoginActivity.loginSource = loginSource;
        context.startActivity(intent);
        return true;
    }
}
