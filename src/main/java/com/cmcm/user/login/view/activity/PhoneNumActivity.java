/*
 * Runs the first step of a forgot-password flow. The user enters a phone number and country code,
 * and the bottom button asks a login runner whether that account exists. launch saves the caller's
 * request code in a static field and passes an AccountInfo extra, which parseIntent reads back
 * during onCreate to prefill the input. The asynchronous result then shows a toast, shows an
 * inline tip through a main-thread Handler, or opens SMS verification under request 2307. A
 * successful verification result is repackaged and returned to the caller, and a LoginSuccess
 * event on the EventBus also closes the screen.
 */
package com.cmcm.user.login.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.LoginTransferPresenter;
import com.cmcm.user.login.presenter.util.RegisterUtil;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.user.login.view.ui.PhoneAccountPasswordLayout;
import com.cmcm.user.login.view.ui.RegisterBottomButton;
import com.cmcm.user.login.view.ui.RegisterInvalidTipView;
import com.cmcm.util.ActTaskListManager;

import de.greenrobot.event.EventBus;

/**
 * 介绍：忘记密码第一页
 */

public class PhoneNumActivity extends BaseActivity implements View.OnClickListener
{

    private static final String TAG = PhoneNumActivity.class.getCanonicalName();

    private ActCustomTitleLayout titleLayout = null;
    private PhoneAccountPasswordLayout passwordLayout = null;
    RegisterBottomButton bottomButton = null;
    RegisterInvalidTipView invalidTipView = null;

    private String countryCode = null;
    private String phone = null;
    /**
     * Static, so it is shared by every instance and set by launch before the activity starts; it
     * is forwarded as the last argument of SmsVerificationCodeActivity.launchForResult, while
     * onActivityResult's parameter of the same name shadows it.
     */
    static int requestCode = 1;
    /**
     * Comes from the launch intent and is changed in place by onClick, which writes the entered
     * country and phone into it before caching it and sending it to the account check.
     */
    private AccountInfo accountInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_num);
        ActTaskListManager.getInstance().addActivity(this);
        // Must run before the setCountryCode and setAccount calls further down, because those read
        // the countryCode and phone fields that parseIntent fills.
        parseIntent();
        invalidTipView = (RegisterInvalidTipView) findViewById(R.id.view_invalid_tip);
        bottomButton = (RegisterBottomButton) findViewById(R.id.btn_bottom);
        // Stays disabled until onTextStateChanged reports that the input has content.
        bottomButton.setEnabled(false);
        bottomButton.setBtnText(getString(R.string.next_uppercase));
        bottomButton.setOnClickListener(this);
        titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
        titleLayout.enableTitleBack().enableTitleText().setTitleText(getString(R.string.forgot_password));
        titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override
            public final void onComponentClick(byte id) {
                // Only component id 2 is handled, and it closes the screen with an animation;
                // every other id is ignored.
                switch (id) {
                    case 2:
                        finishActWithAnim();
                        break;
                }
            }
        });
        passwordLayout = (PhoneAccountPasswordLayout) findViewById(R.id.layout_phone_account_password);
        // Only the phone account input is used at this step, so the password part of the shared
        // layout is hidden.
        passwordLayout.setPasswordLayoutVisibility(View.GONE);
        passwordLayout.setOnStatusCallback(new PhoneAccountPasswordLayout.OnStatusCallback() {
            @Override
            public final void onTextStateChanged(boolean hasContent) {
                bottomButton.setEnabled(hasContent);
            }

            @Override
            public final void onTipChanged(int stringRes) {
                // Any tip change also clears the loading state; a resource id of 0 means no error
                // and hides the tip, and any other value is shown as the tip text.
                hideLoading();
                if (stringRes == 0) {
                    invalidTipView.hideTip();
                    return;
                }
                invalidTipView.showTipRes(stringRes);
            }
        });
        passwordLayout.setOnClickCountryCodeListener(new PhoneAccountPasswordLayout.OnClickCountryCodeListener() {
            @Override
            public final void onCountryCodeClick() {
                Intent intent = new Intent();
                intent.setClass(PhoneNumActivity.this, RegisterSelectCountryActivity.class);
                // The picker's result comes back under request 2305 and is applied in
                // onActivityResult.
                startActivityForResult(intent, 2305);
            }
        });
        passwordLayout.setCountryCode(countryCode);
        passwordLayout.setAccount(phone);
        // Paired with unregister in onDestroy so the bus drops its reference once the activity is
        // gone.
        EventBus.getDefault().register(this);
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
        // The keyboard is opened only when no check is in progress, so it does not pop up over the
        // loading indicator.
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
        EventBus.getDefault().unregister(this);
    }

    /**
     * greenrobot EventBus calls this on the main thread for every posted LoginSuccess, so a login
     * finished anywhere in the flow closes this screen too.
     */
    public void onEventMainThread(LoginTransferPresenter.LoginSuccess event) {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2305:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String countryCode = bundle.getString("country_code_key");
                        String countryName = bundle.getString("country_name_key");
                        // Both values must be non-empty; otherwise the selection is ignored and
                        // the previous country stays in the layout.
                        if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(countryName)) {
                            passwordLayout.setCountryName(countryName);
                            passwordLayout.setCountryCode(countryCode);
                        }
                    }
                }
                break;
            case 2307:
                if (resultCode == RESULT_OK) {
                    // The country code and phone are read from the current inputs, and the
                    // password comes from the verification screen's result. Empty values are left
                    // out of the intent, so the caller finds those extras missing rather than
                    // empty.
                    String countryCode = passwordLayout.getCountryCode();
                    String phone = passwordLayout.getAccount();
                    String password = data.getStringExtra("extra_password");
                    Intent intent = new Intent();
                    if (!TextUtils.isEmpty(countryCode)) {
                        intent.putExtra("extra_country_code", countryCode);
                    }
                    if (!TextUtils.isEmpty(phone)) {
                        intent.putExtra("extra_account", phone);
                    }
                    if (!TextUtils.isEmpty(password)) {
                        intent.putExtra("extra_password", password);
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the account check is running, so the pending request cannot be
        // left behind.
        if (isShowLoading()) {
            return;
        }
        super.onBackPressed();
    }

    Message pendingMessage = null;
    /**
     * Created with the no-argument constructor during construction on the main thread, so its
     * messages and posted runnables run on the UI thread; the account-check callback routes UI
     * work through it.
     */
    Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            hideLoading();
            switch (msg.what) {
                // Code 101 shows the account-not-found text and 102 shows the phone-format error.
                // LinkMovementMethod makes any links in the text clickable, and the transparent
                // highlight hides the tap highlight.
                case 101:
                    String notRegisteredMsg = PhoneNumActivity.this.getString(R.string.account_not_exist);
                    TextView textView = invalidTipView.getTipTv();
                    textView.setText(notRegisteredMsg);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setHighlightColor(PhoneNumActivity.this.getResources().getColor(R.color.transparent));
                    invalidTipView.showTip(RegisterInvalidTipView.TipType.NORMAL);
                    break;
                case 102:
                    String notPhoneMsg = PhoneNumActivity.this.getString(R.string.phone_format_error);
                    TextView phoneTextView = invalidTipView.getTipTv();
                    phoneTextView.setText(notPhoneMsg);
                    phoneTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    phoneTextView.setHighlightColor(PhoneNumActivity.this.getResources().getColor(R.color.transparent));
                    invalidTipView.showTip(RegisterInvalidTipView.TipType.NORMAL);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_bottom:
                // Because of short-circuit evaluation, the network is checked only after the input
                // passes validation; if either check fails, nothing happens.
                if (passwordLayout.validateAll() && checkNetwork()) {
                    hideSoftInput();
                    showLoading();
                    String countryCode = passwordLayout.getCountryCode();
                    String account = passwordLayout.getAccount();
                    if (TextUtils.isEmpty(account)) {
                        return;
                    }
                    if (TextUtils.isEmpty(countryCode)) {
                        return;
                    }
                    // The final local copy lets the anonymous callback capture it; it is the same
                    // object as the field, so the writes below change the activity's AccountInfo.
                    final AccountInfo accountInfo = this.accountInfo;
                    accountInfo.mCountry = countryCode;
                    accountInfo.mPhone = account;
                    RegisterUtil.saveAccountAsCache(accountInfo);

                    ILoginRunner loginRunner = ILoginRunner.createRunner(104);
                    loginRunner.checkAccountExist(accountInfo, new AsyncActionCallback() {

                        @Override
                        public final void onResult(int error, Object data) {
                            // hideLoading is queued before any follow-up post or message from this
                            // callback, and the Handler processes them in order, so loading is
                            // cleared before a toast or tip appears.
                            messageHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    hideLoading();
                                }
                            });
                            // For example, error 12018 sends message 101 and shows the
                            // account-not-found tip, and 12001 sends 102 and shows the format tip.
                            // Errors 12005 and 12007 both open SMS verification with mode 3 and
                            // request 2307. Any other code only hides the loading state.
                            switch (error) {
                                case -1:
                                    messageHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showToast(getString(R.string.server_exception));
                                        }
                                    });
                                    break;
                                case 12005:
                                case 12007:
                                    if (accountInfo != null) {
                                        SmsVerificationCodeActivity.launchForResult(PhoneNumActivity.this, 3, 2307, accountInfo, requestCode);
                                    }
                                    break;
                                case 12018:
                                    // Message.obtain binds the message to messageHandler, so
                                    // sendToTarget queues it to handleMessage on the main thread.
                                    pendingMessage = Message.obtain(messageHandler, 101);
                                    pendingMessage.sendToTarget();
                                    break;
                                case 12001:
                                    pendingMessage = Message.obtain(messageHandler, 102);
                                    pendingMessage.sendToTarget();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean parseIntent() {
        // If the base parse fails, this returns false and leaves accountInfo, countryCode and
        // phone null; otherwise it copies the country and phone out of the AccountInfo extra.
        boolean isParseOk = super.parseIntent();
        if (!isParseOk) {
            return false;
        }
        Intent intent = getIntent();
        accountInfo = intent.getParcelableExtra("key_account_info");
        countryCode = accountInfo.mCountry;
        phone = accountInfo.mPhone;
        return true;
    }

    /**
     * 进入第一个忘记密码页面
     *
     * @param activity 启动的activity
     * @param accountInfo 账号信息
     * @param request 请求code
     */
    public static void launch(@NonNull Activity activity, @NonNull AccountInfo accountInfo, int request) {
        // The same value is the request code of startActivityForResult, so the caller receives
        // this screen's result under it, and it is also kept in the static field for the later
        // verification launch.
        requestCode = request;
        Intent intent = new Intent(activity, PhoneNumActivity.class);
        intent.putExtra("key_account_info", accountInfo);
        activity.startActivityForResult(intent, request);
    }

}
