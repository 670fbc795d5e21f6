/*
 * Shows an email-verification screen for the account passed in the launch intent, with a continue
 * button that retries login and a link that resends the email. The hint text is built from four
 * string pieces, and the last piece is a clickable resend link. The continue button runs the
 * EmailLoginRunner login. Result 1 records the login and passes control to
 * RegisterTransferPresenter. Result 2 posts an error toast on the main thread. Each restart clicks
 * continue again, so coming back to the screen retries the login with no user action.
 */
package com.cmcm.user.login.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.TextView;

import com.alterel.sdk.cmloginsdkjar.model.CmRawObject;
import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.SplashActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.guide.RecommendManager;
import com.cmcm.user.login.presenter.RegisterTransferPresenter;
import com.cmcm.user.login.presenter.email.EmailLoginRunner;
import com.cmcm.user.login.presenter.util.LoginRunnerGenerator;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.user.login.view.ui.RegisterBottomButton;
import com.cmcm.util.ActTaskListManager;

/**
 * 邮箱验证
 */
public class EmailVerifyActivity extends BaseActivity implements View.OnClickListener {
    private static final String className = EmailVerifyActivity.class.getCanonicalName();

    private TextView emailHintView = null;
    private TextView otherWaysView = null;
    private RegisterBottomButton verifyButton = null;
    private ActCustomTitleLayout titleLayout = null;

    /**
     * Filled from the "key_account_info" extra. It may be null when the extra is absent; the hint
     * text is built only when it and its email are both non-empty.
     */
    AccountInfo accountInfo = null;
    /**
     * Defaults to 1 when the intent has no "key_from" extra. It is passed to
     * AccountInfo.reportAccount and checkInviteCode after a successful login.
     */
    int fromSource;
    /**
     * When true, onCreate clicks the verify button as soon as the views are wired. launch always
     * stores false here.
     */
    private boolean autoNext;

    /**
     * The generator result is cast to EmailLoginRunner, so the object created for 108 must be one,
     * or the cast throws ClassCastException.
     */
    private EmailLoginRunner loginRunner = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verify);

        ActTaskListManager.getInstance().addActivity(this);

        // Must run before the hint text and the autoNext check, because both read fields that
        // parseIntent sets.
        parseIntent();

        titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
        titleLayout.enableTitleText().setTitleText(getString(R.string.email_verification));
        titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override
            public void onComponentClick(byte componentId) {
                // 2 is the left (back) button of the title bar
                if(componentId != 2) {
                    return;
                }

                finishActWithAnim();
            }
        });

        emailHintView = (TextView) findViewById(R.id.txt_email_hint);
        otherWaysView = (TextView) findViewById(R.id.txt_other_ways_login);
        otherWaysView.setOnClickListener(this);

        verifyButton = (RegisterBottomButton) findViewById(R.id.btn_verify);
        verifyButton.setBtnText(getString(R.string.continue_x));
        verifyButton.setOnClickListener(this);

        loginRunner = (EmailLoginRunner) LoginRunnerGenerator.create(108);
        if(accountInfo != null && !TextUtils.isEmpty(accountInfo.email)) {
            String sentText = getString(R.string.send_email);
            String emailText = " " + accountInfo.email;
            String hintText = getString(R.string.verify_email_hint);
            String resendText = getString(R.string.resend);
            final SpannableString spanStr = new SpannableString(sentText + emailText + hintText + resendText);
            // This range ends at sentText.length() - 1, so the last character of sentText gets no
            // typeface span.
            spanStr.setSpan(new TypefaceSpan("sans-serif"), 0, sentText.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new TypefaceSpan("sans-serif-medium"), sentText.length() , (sentText + emailText).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new TypefaceSpan("sans-serif"), (sentText + emailText).length(), (sentText + emailText + hintText).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new TypefaceSpan("sans-serif-medium"), (sentText + emailText + hintText).length(), (sentText + emailText + hintText + resendText).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The resend range carries three spans: medium typeface, a fixed foreground color and
            // the clickable EmailLinkSpan.
            spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFF42FF")), (sentText + emailText + hintText).length(), (sentText + emailText + hintText + resendText).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new EmailLinkSpan(), (sentText + emailText + hintText).length(), (sentText + emailText + hintText + resendText).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            emailHintView.setText(spanStr);
            // Without LinkMovementMethod, taps on the TextView would not reach
            // EmailLinkSpan.onClick.
            emailHintView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // This runs after the click listener is set, so performClick reaches onClick and starts
        // the login.
        if (autoNext) {
            verifyButton.performClick();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Runs each time the activity returns from the stopped state, for example after the user
        // leaves to open the email, so login is retried automatically.
        verifyButton.performClick();
    }

    @Override
    public void onStart() {
        super.onStart();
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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the loading indicator is shown. Otherwise the whole app exits
        // instead of returning to the previous screen.
        if(isShowLoading()) {
            return;
        }

        BloodEyeApplication.getInstance().exitApp();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_verify: {
                // Returning before showLoading means a missing network leaves no loading indicator
                // on screen.
                if(!checkNetwork()){
                    return;
                }
                showLoading();
                // Only results 1 and 2 are handled; any other result code does nothing in this
                // callback.
                loginRunner.login(this, this.accountInfo, new AsyncActionCallback() {
                    @Override
                    public void onResult(int result, Object objParam) {
                        switch (result) {
                            case 1:{
                                // This check guards the cast to AccountInfo below; a wrong type
                                // throws instead of failing later.
                                if (!(objParam instanceof AccountInfo)) {
                                    throw new IllegalArgumentException(" objParam is not AccountInfo");
                                }

                                // A launchTime of 0 skips the report. Otherwise, for example, a
                                // launch at 1000 ms and a login now at 4500 ms reports ktime 3500.
                                if (SplashActivity.launchTime != 0) {
                                    long time = System.currentTimeMillis() - SplashActivity.launchTime;
                                    new BaseTracerImpl("shorts_opentime").putInt("kid", 9).putLong("ktime", time).putInt("ktype", 1).report();
                                }

                                // Stores the email from the intent's accountInfo, not from the
                                // AccountInfo returned by the login.
                                ServiceConfigManager.getInstance(EmailVerifyActivity.this).setStringPref("last_login_email", accountInfo.email);
                                AccountInfo info = (AccountInfo) objParam;
                                RecommendManager.getInstance();
                                RecommendManager.addCurrentUserToRecommend();
                                RecommendManager.getInstance();
                                RecommendManager.saveNewUserRegistTime(System.currentTimeMillis());
                                AccountInfo.reportAccount(info, fromSource);
                                // The success path ends here; the next step is left to
                                // RegisterTransferPresenter.
                                RegisterTransferPresenter.getInstance().checkInviteCode(info, EmailVerifyActivity.this, fromSource);
                                break;
                            }
                            case 2: {
                                // A CmRawObject with ret 4051 shows the not-verified message. Any
                                // other result, null included, shows the generic server error.
                                if (null != objParam && objParam instanceof CmRawObject && ((CmRawObject) objParam).getRet() == 4051) {
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                            showToast(getString(R.string.email_not_verified));
                                        }
                                    });
                                    return;
                                }

                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        showToast(getString(R.string.login_server_error));
                                    }
                                });
                                break;
                            }
                        }
                    }
                });

                break;
            }
            case R.id.txt_other_ways_login: {
                // The active account is cleared before the login screen opens, with the arguments
                // 0 and 6.
                EmailLoginRunner.clearActiveAccount();
                LoginMainActivity.startWithParam(this, 0, 6);
                break;
            }
        }
    }

    /**
     * An inner class, so it uses the activity's loginRunner and accountInfo and its loading and
     * toast helpers.
     */
    final class EmailLinkSpan extends ClickableSpan {

        public EmailLinkSpan() {

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super is not called, so ClickableSpan's link color and underline are not applied.
            // The ForegroundColorSpan color shows instead, on a white background with no
            // underline.
            ds.bgColor = Color.WHITE;
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            showLoading();
            // Reads accountInfo.email directly; this span is attached only when that email was
            // non-empty in onCreate.
            loginRunner.sendResetMail(accountInfo.email, 0, new AsyncActionCallback() {
                @Override
                public void onResult(final int result, Object objParam) {

                    // The result is handled through MainThreadHandler because it updates the
                    // loading indicator and shows toasts.
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();

                            // Results 1, 2 and 12009 each show their own toast; any other code
                            // only hides the loading indicator.
                            if(result == 1) {
                                showToast(R.string.send_activation_email_success);
                            } else if(result == 2) {
                                showToast(R.string.send_activation_email_fail);
                            } else if(result == 12009){
                                showToast(R.string.login_has_sent_email);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Reads the three extras launch writes, falling back to source 1 and autoNext false. It then
     * returns whatever the base class parseIntent returns.
     */
    @Override
    public boolean parseIntent() {
        Intent intent = getIntent();
        if(intent != null) {
            this.accountInfo = (AccountInfo) intent.getParcelableExtra("key_account_info");
            this.fromSource = intent.getIntExtra("key_from", 1);
            this.autoNext = intent.getBooleanExtra("key_auto_next", false);
        }

        return super.parseIntent();
    }

    /**
     * A null context returns silently. The extras use the same keys that parseIntent reads.
     */
    public static void launch(Context context, AccountInfo info, int fromSource) {
        if(context == null) {
            return;
        }

        Intent intent = new Intent(context, EmailVerifyActivity.class);
        intent.putExtra("key_account_info", info);
        intent.putExtra("key_from", fromSource);
        intent.putExtra("key_auto_next", false);
        context.startActivity(intent);
    }
}
