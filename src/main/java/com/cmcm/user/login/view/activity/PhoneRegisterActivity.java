/*
 * Handles the first step of phone sign-up: the user picks a country code and types a number, and
 * the screen asks the login runner whether that account already exists. The answer comes back
 * through a callback that posts a message to messageHandler, which on the main thread either opens
 * the login screen, opens SMS verification, or shows a server-error toast. The SMS screen's result
 * returns through onActivityResult under request code 2306, and the country picker's under 2305.
 * Static fields carry the login source and any prefilled country code and account into new
 * instances, and exit events are logged with kid 2.
 */
package com.cmcm.user.login.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.SplashActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.LoginTransferPresenter;
import com.cmcm.user.login.presenter.RegisterTransferPresenter;
import com.cmcm.user.login.presenter.util.LoginRunnerGenerator;
import com.cmcm.user.login.presenter.util.RegisterUtil;
import com.cmcm.user.login.presenter.util.SimUtils;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.user.login.view.ui.PhoneAccountLayout;
import com.cmcm.user.login.view.ui.RegisterBottomButton;
import com.cmcm.user.login.view.ui.RegisterInvalidTipView;
import com.cmcm.util.ActTaskListManager;

import de.greenrobot.event.EventBus;

/**
 * 手机注册、第一步填写手机号
 */
public class PhoneRegisterActivity extends BaseActivity
    implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance: startRegister sets it before launching, and the
     * value stays for later instances until the next call. It is passed on to the login, SMS,
     * invite-code and report calls.
     */
    private static int loginSource = 1;

    /**
     * Static prefill values read once in onCreate, and applied only when they are non-empty.
     */
    private static String countryCode = "";
    private static String account = "";


    private static final String TAG = PhoneRegisterActivity.class.getCanonicalName();

    private String simCallingCode = null;
    private String simCountryIso = null;

    private PhoneAccountLayout accountLayout = null;
    private ImageView backButton;
    private RegisterBottomButton nextButton;
    private RegisterBottomButton secondaryButton = null;
    RegisterInvalidTipView invalidTipView = null;
    private ActCustomTitleLayout titleLayout = null;

    private TextView forgetPasswordText = null;
    private TextView hintText = null;
    private TextView descText = null;

    private View accountInputView = null;

    private LinearLayout verificationCodeLayout = null;

    /**
     * The working account that is filled from the input fields and handed to the cache, the
     * existence check and the SMS screen. It is re-read in onCreate and onRestart.
     */
    private String pendingAccount = null;

    private ILoginRunner loginRunner = null;

    private AccountInfo accountInfo = null;
    /**
     * Holds the last message sent from the existence-check callback.
     */
    Message pendingMessage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_register_login);
        ActTaskListManager.getInstance().addActivity(this);
        invalidTipView = (RegisterInvalidTipView) findViewById(R.id.view_invalid_tip);

        descText = (TextView) findViewById(R.id.txt_desc);
        descText.setText(getResources().getString(R.string.sign_you_phone_number));
        descText.setVisibility(View.GONE);

        nextButton = (RegisterBottomButton) findViewById(R.id.btn_bottom);
        nextButton.setOnClickListener(PhoneRegisterActivity.this);
        nextButton.setBtnText(getResources().getString(R.string.next));

        forgetPasswordText = (TextView) findViewById(R.id.txt_forget_password);

        backButton = (ImageView) findViewById(R.id.phone_regist_back);

        simCallingCode = SimUtils.getCountryCode();
        simCountryIso = SimUtils.getSimCountryIso();

        // The next button stays disabled until the account layout reports complete input through
        // onTextStateChanged.
        setNextButtonEnabled(false);
        backButton.setOnClickListener(this);
        accountLayout = (PhoneAccountLayout) findViewById(R.id.layout_phone_account_password);
        accountLayout.setOnStatusCallback(new PhoneAccountLayout.OnStatusCallback() {
            @Override
            public final void onTextStateChanged(boolean isCompleted) {
                setNextButtonEnabled(isCompleted);
            }

            @Override
            public final void onTipChanged(int resId) {
                // A resource id of 0 means there is no tip to show, so the tip view is hidden
                // instead of being given a resource.
                if (resId == 0) {
                    invalidTipView.hideTip();
                } else {
                    invalidTipView.showTipRes(resId);
                }
            }
        });
        accountLayout.setOnClickCountryCodeListener(new PhoneAccountLayout.OnClickCountryCodeListener() {
            @Override
            public final void onCountryCodeClick() {
                // 跳转到国家区号选择
                final Intent intent = new Intent();
                intent.setClass(PhoneRegisterActivity.this, RegisterSelectCountryActivity.class);
                // The result comes back to the 2305 case of onActivityResult.
                startActivityForResult(intent, 2305);
            }
        });
        // 区号为1时国家设为AS
        if ("1".equals(simCallingCode)) {
            simCountryIso = "AS";
        }
        accountLayout.setCountry(simCountryIso, simCallingCode);
        accountLayout.updateHint();
        // This runs after the SIM-based setCountry, so a non-empty static countryCode overrides
        // the SIM country. It passes an empty country name.
        if (!TextUtils.isEmpty(countryCode)) {
            accountLayout.setCountry("", countryCode);
        }
        if (!TextUtils.isEmpty(account)) {
            accountLayout.setAccount(account);
        }
        accountInputView = findViewById(R.id.edit_phone_account_input);
        verificationCodeLayout = (LinearLayout) findViewById(R.id.layout_image_verification_code);
        verificationCodeLayout.setVisibility(View.GONE);
        // Works on the value returned by copy() rather than on the object that AccountManager
        // holds directly. onRestart fetches it again so that later edits start from the current
        // account.
        accountInfo = AccountManager.getInstance()
                .getCurrentAccount().copy();
        if (loginRunner == null) {
            // The argument 106 selects which runner the generator builds. The runner supplies
            // checkAccountExist and the login type used in the 102 branch.
            loginRunner = LoginRunnerGenerator.create(106);
        }
        // Registered here and unregistered in onDestroy. While registered, a LoginSuccess event on
        // the main thread finishes this screen.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // 重新加载数据
        accountInfo = AccountManager.getInstance()
                .getCurrentAccount().copy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // 监听系统home事件
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // It must stay paired with the unregisterReceiver call in onStop, because Android throws
        // if a receiver that is not registered gets unregistered.
        registerReceiver(systemDialogReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is not raised while a loading indicator is showing, for example while a
        // request is in progress.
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
        unregisterReceiver(systemDialogReceiver);
    }

    public void onEventMainThread(LoginTransferPresenter.LoginSuccess e) {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a press, the keyboard is hidden if the touch falls above or below the input's
        // vertical band. Only y is compared. For example, with the input's top at 300 and a height
        // of 120, a touch at y=500 is past the bottom of 420 and closes the keyboard, while y=350
        // keeps it open. The press is still dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                int[] location = new int[]{0, 0};
                accountInputView.getLocationInWindow(location);
                int top = location[1];
                location[0] = 0;
                location[1] = 0;
                int bottom = top + accountInputView.getHeight();
                if (ev.getY() < top || ev.getY() > bottom) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }

            }
            return super.dispatchTouchEvent(ev);
        }
        // Other actions take the same route as the default dispatch: first the window, then
        // onTouchEvent if the window did not consume the event.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while loading, so the screen cannot be left while a request is pending.
        if (isShowLoading()) {
            return;
        }
        super.onBackPressed();
        {
            // 统计
            new BaseTracerImpl("shorts_mobilereg_next_cl")
                    .putInt("kid", 2) // 退出
                    .putString("tel", accountLayout.getCountryCode()
                            + accountLayout.getAccount())
                    .report();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every request code, so any returning result clears the loading indicator.
        hideLoading();
        switch (requestCode) {
            case 2306: {
                //验证手机号
                if (resultCode == RESULT_OK) {
                    int mode = data.getIntExtra("extra_mode", 1);
                    // Only mode 1 continues. Any other mode returns without reporting or checking
                    // an invite code.
                    if (mode != 1) {
                        return;
                    }
                    // A launchTime of 0 means there is no start time to measure from, so the
                    // open-time report is skipped.
                    if (SplashActivity.launchTime != 0) {
                        long elapsed = System.currentTimeMillis() - SplashActivity.launchTime;
                        new BaseTracerImpl("shorts_opentime")
                                .putInt("kid", 7)
                                .putLong("ktime", elapsed)
                                .putInt("ktype", 1)
                                .report();
                    }
                    AccountInfo info = AccountManager.getInstance().getCurrentAccount().copy();
                    AccountInfo.reportAccount(info, loginSource);
                    RegisterTransferPresenter.getInstance().checkInviteCode(info, this, loginSource);
                    return;
                }
            }
            // A 2306 result other than RESULT_OK ends up here and does nothing else.
            break;
            case 2305: {
                if (resultCode == RESULT_OK) {
                    Bundle bd = data.getExtras();
                    if (bd != null) {
                        String countryCode = bd.getString("country_code_key");
                        String countryName = bd.getString("country_name_key");
                        // The country is changed only when both the code and the name are present.
                        // The keyboard reopens after 800 ms whenever the result bundle exists,
                        // even if the country did not change.
                        if (!TextUtils.isEmpty(countryCode) &&
                                !TextUtils.isEmpty(countryName)) {
                            accountLayout.setCountry(countryName, countryCode);
                        }
                        messageHandler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                showSoftInput(accountInputView);
                            }
                        }, 800L);
                    }
                }
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bottom: {
                // The click proceeds only when the input is valid and the network check passes.
                // The loading indicator is cleared later by messageHandler or by onActivityResult.
                if (accountLayout.validateAccount() &&
                        checkNetwork()) {
                    hideSoftInput();
                    showLoading();
                    // countryCode and mCountry both take the layout's country code.
                    accountInfo.countryCode = accountLayout.getCountryCode();
                    accountInfo.mCountry = accountLayout.getCountryCode();
                    accountInfo.mPhone = accountLayout.getAccount();
                    if (TextUtils.isEmpty(accountInfo.mCountry)) {
                        return;
                    }
                    if (TextUtils.isEmpty(accountInfo.mPhone)) {
                        return;
                    }
                    // The account is cached before the existence check, and it is cached again in
                    // the 102 branch once the login type has been set.
                    RegisterUtil.saveAccountAsCache(accountInfo);
                    // Only 12005, 12007 and 12018 move on to SMS verification (102), and -1 shows
                    // a server error (103). Any other code goes to the login screen (101).
                    loginRunner.checkAccountExist(accountInfo, new AsyncActionCallback() {
                        @Override
                        public final void onResult(int errorCode, Object result) {
                            // The callback does not touch the UI directly. It posts a what-code to
                            // messageHandler, which handles it on the thread that owns the
                            // handler.
                            switch (errorCode) {
                                case 12005:
                                case 12007:
                                case 12018:
                                    pendingMessage = Message.obtain(messageHandler, 102);
                                    if (pendingMessage != null) {
                                        pendingMessage.sendToTarget();
                                    }
                                    break;
                                case -1:
                                    pendingMessage = Message.obtain(messageHandler, 103);
                                    if (pendingMessage != null) {
                                        pendingMessage.sendToTarget();
                                    }
                                    break;
                                default:
                                    pendingMessage = Message.obtain(messageHandler, 101);
                                    if (pendingMessage != null) {
                                        pendingMessage.sendToTarget();
                                    }
                                    break;
                            }
                        }
                    });
                }
            }
            break;
            case R.id.phone_regist_back:
            case R.id.phone_title_cancel: {
                // 统计
                new BaseTracerImpl("shorts_mobilereg_next_cl")
                        .putInt("kid", 2) // 退出
                        .putString("tel", accountLayout.getCountryCode()
                                + accountLayout.getAccount())
                        .report();
                // Both buttons log an exit. The title cancel button hands off to the invite-code
                // check with true, while the back arrow only finishes this screen with an
                // animation.
                if (v.getId() == R.id.phone_title_cancel) {
                    LoginTransferPresenter.getInstance().checkInviteCode(PhoneRegisterActivity.this, true, loginSource);
                } else {
                    finishActWithAnim();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Returns false without changing loginSource when getBaseIntent gives no intent. Otherwise it
     * stores the source first, so the new instance sees it.
     */
    public static boolean startRegister(Context context, int source) {
        Intent intent = getBaseIntent(context, PhoneRegisterActivity.class);
        if (null == intent) {
            return false;
        }
        loginSource = source;
        context.startActivity(intent);
        return true;
    }

    final void setNextButtonEnabled(boolean isEnabled) {
        nextButton.setEnabled(isEnabled);
    }

    Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // The loading indicator is hidden before the isFinishing check, so it is cleared even
            // when the reply arrives after the screen has begun closing.
            hideLoading();
            if (isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 103:
                    showToast(R.string.server_exception);
                    break;
                case 101:
                    // 跳转到登录
                    Bundle bd = new Bundle();
                    // The entered country code and account are passed on so the login screen opens
                    // prefilled, and this screen then finishes.
                    bd.putString("key_country_code", accountLayout.getCountryCode());
                    bd.putString("key_account", accountLayout.getAccount());
                    PhoneLoginActivity.start(PhoneRegisterActivity.this, bd, loginSource);
                    finish();
                    break;
                case 102:
                    // The input is validated again because it may have changed while the existence
                    // check was running.
                    if (accountLayout.validateAccount() && checkNetwork()) {
                        accountInfo.loginType = loginRunner.getLoginType();
                        accountInfo.mCountry = accountLayout.getCountryCode();
                        accountInfo.mPhone = accountLayout.getAccount();
                        if (TextUtils.isEmpty(accountInfo.mCountry)) {
                            return;
                        }
                        if (TextUtils.isEmpty(accountInfo.mPhone)) {
                            return;
                        }
                        RegisterUtil.saveAccountAsCache(accountInfo);
                        // next 点击
                        new BaseTracerImpl("shorts_mobilereg_next_cl")
                                .putInt("kid", 1)
                                .putString("tel",
                                        accountLayout.getCountryCode() + accountLayout.getAccount())
                                .report();
                        // Mode 4 and request code 2306 are passed on. The SMS screen's result is
                        // handled in the 2306 case of onActivityResult.
                        SmsVerificationCodeActivity.launchForResult(PhoneRegisterActivity.this,
                                                                    4,
                                                                    2306,
                                                                    accountInfo, loginSource);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    BroadcastReceiver systemDialogReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only the listed reasons count as leaving the screen, and each one logs the same exit
            // report with kid 2. Any other reason logs nothing.
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if ("homekey".equals(reason) ||
                        "recentapps".equals(reason) ||
                        "lock".equals(reason) ||
                        "assist".equals(reason)) {
                    // 统计
                    new BaseTracerImpl("shorts_mobilereg_next_cl")
                            .putInt("kid", 2) // home
                            .putString("tel", accountLayout.getCountryCode()
                                    + accountLayout.getAccount())
                            .report();

                }
            }
        }
    };
}
