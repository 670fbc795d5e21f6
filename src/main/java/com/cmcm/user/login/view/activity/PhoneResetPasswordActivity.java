/*
 * Lets a phone-account user set a new password and then logs them in with it. start5 keeps the
 * source type in a static field and passes the account through the intent, which onCreate reads
 * back through parseIntent. onCreate also wires two password fields that share one tip view and
 * drive the bottom button. Pressing the button checks both fields, the network and that the
 * passwords match, then calls resetPassword on the phone login runner; login with the same account
 * is called only after a successful reset. Callbacks post UI work to handler, and a successful
 * login reaches handleMessage, which reports timing and the account and hands off to the
 * invite-code check.
 */
package com.cmcm.user.login.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.alterel.sdk.cmloginsdkjar.model.CmRawObject;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.SplashActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.LoginTransferPresenter;
import com.cmcm.user.login.presenter.phone.PhoneLoginRunner;
import com.cmcm.user.login.presenter.util.LoginRunnerGenerator;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.user.login.view.ui.PhoneAccountPasswordLayout;
import com.cmcm.user.login.view.ui.RegisterBottomButton;
import com.cmcm.user.login.view.ui.RegisterInvalidTipView;
import com.cmcm.util.ActTaskListManager;

public class PhoneResetPasswordActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = PhoneResetPasswordActivity.class.getCanonicalName();

    private ActCustomTitleLayout titleLayout = null;
    private PhoneAccountPasswordLayout newPasswordLayout;
    private PhoneAccountPasswordLayout repeatPasswordLayout = null;
    RegisterBottomButton bottomButton = null;
    RegisterInvalidTipView invalidTipView = null;
    private AccountInfo accountInfo = null;
    /**
     * Static, so every instance shares it and sees whatever the last start5 call set; it stays 1
     * if the activity is started another way. It is read only after a successful login, for
     * reporting and the invite-code check.
     */
    private static int sourceType = 1;
    /**
     * Created in onCreate and cast to PhoneLoginRunner on click, so the runner built for 104 must
     * be of that type.
     */
    ILoginRunner loginRunner = null;
    /**
     * Holds the last success message that the login callback sent to handler.
     */
    Message pendingMessage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_reset_password);

        ActTaskListManager.getInstance().addActivity(this);

        // Fills accountInfo; if it is left null, a click does nothing after validation.
        parseIntent();

        loginRunner = LoginRunnerGenerator.create(104);

        bottomButton = (RegisterBottomButton) findViewById(R.id.btn_bottom);
        // Stays disabled until a field's callback reports that all text is entered.
        bottomButton.setEnabled(false);
        bottomButton.setBtnText(getString(R.string.next_uppercase));
        bottomButton.setOnClickListener(this);

        invalidTipView = (RegisterInvalidTipView) findViewById(R.id.view_invalid_tip);

        titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
        titleLayout.enableTitleBack().enableTitleText().setTitleText(getString(R.string.reset_password));
        titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override
            public void onComponentClick(byte flags) {
                // 2 is the back component
                if (flags == 2) {
                    finishActWithAnim();
                }
            }
        });

        newPasswordLayout = (PhoneAccountPasswordLayout) findViewById(R.id.layout_new_password);
        newPasswordLayout.setPasswordVisibility(false);
        newPasswordLayout.setAccountLayoutVisibility(View.GONE);
        newPasswordLayout.setPasswordHint(getString(R.string.new_password));
        // Both fields report into the same invalidTipView, where tip id 0 hides the tip and any
        // other id is a string resource to show.
        newPasswordLayout.setOnStatusCallback(new PhoneAccountPasswordLayout.OnStatusCallback() {
            @Override
            public void onTipChanged(int tipId) {
                if (tipId == 0) {
                    invalidTipView.hideTip();
                } else {
                    invalidTipView.showTipRes(tipId);
                }
            }

            @Override
            public void onTextStateChanged(boolean allTextInputed) {
                // Each field's callback sets the button from that field's own state only, so the
                // latest report from either field decides; the click handler rechecks both with
                // validateAll.
                bottomButton.setEnabled(allTextInputed);
            }
        });

        repeatPasswordLayout = (PhoneAccountPasswordLayout) findViewById(R.id.layout_repeat_new_password);
        repeatPasswordLayout.setPasswordVisibility(false);
        repeatPasswordLayout.setAccountLayoutVisibility(View.GONE);
        // The inline password tip is hidden on the confirm field only; the new-password field
        // keeps it.
        repeatPasswordLayout.setPasswordTipVisibility(View.GONE);
        repeatPasswordLayout.setPasswordHint(getString(R.string.confirm_new_password));
        repeatPasswordLayout.setOnStatusCallback(new PhoneAccountPasswordLayout.OnStatusCallback() {
            @Override
            public void onTipChanged(int tipId) {
                if (tipId == 0) {
                    invalidTipView.hideTip();
                } else {
                    invalidTipView.showTipRes(tipId);
                }
            }

            @Override
            public void onTextStateChanged(boolean allTextInputed) {
                bottomButton.setEnabled(allTextInputed);
            }
        });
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

        // Keeps the keyboard down while a reset or login request is in progress, for example when
        // the screen is resumed during the request.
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
        // Back is ignored while loading, so the screen stays up until a callback hides loading.
        if (isShowLoading()) return;
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bottom:
                // Nothing happens unless both fields pass validateAll, and the network check then
                // returns early if it fails.
                if (newPasswordLayout.validateAll() && repeatPasswordLayout.validateAll()) {
                    if (!checkNetwork()) {
                        return;
                    }
                    hideSoftInput();
                    boolean next = true;
                    // Exact string match: for example "abc123" and "abc124" can both pass
                    // validation but stop here, which sets next to false so no request is sent.
                    if (!newPasswordLayout.getPassword().equals(repeatPasswordLayout.getPassword())) {
                        next = false;
                        String twoNotMatch = getString(R.string.two_passwords_not_match);
                        TextView textView = invalidTipView.getTipTv();
                        textView.setText(twoNotMatch);
                        // LinkMovementMethod makes any link spans in the tip text clickable, and
                        // the transparent highlight color hides the tint shown when they are
                        // tapped.
                        textView.setMovementMethod(LinkMovementMethod.getInstance());

                        final int fgColor = getResources().getColor(R.color.transparent);
                        textView.setHighlightColor(fgColor);
                        invalidTipView.showTip(RegisterInvalidTipView.TipType.NORMAL);
                    }
                    if (next && accountInfo != null) {
                        showLoading();
                        // info is the same object as accountInfo, so setting mPassword also
                        // changes the object later passed to AccountInfo.reportAccount.
                        final AccountInfo info = accountInfo;
                        info.mPassword = newPasswordLayout.getPassword();
                        PhoneLoginRunner phoneLoginRunner = (PhoneLoginRunner) loginRunner;
                        // first reset the password, then log in with the new one
                        AsyncActionCallback resetCallback = new AsyncActionCallback() {

                            @Override
                            public void onResult(int action, Object objParam) {
                                // Any action other than 1 from resetPassword counts as failure:
                                // loading is hidden, a toast is shown and no login is tried.
                                if (action != 1) {
                                    // View work from the callbacks is posted to handler, which is
                                    // bound to the looper of the thread that built the activity.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                            showToast(getString(R.string.reset_password_failure));
                                        }
                                    });
                                    return;
                                }
                                if (loginRunner != null) {
                                    // Logs in with the same info, which now carries the new
                                    // password.
                                    loginRunner.login(PhoneResetPasswordActivity.this, info, new AsyncActionCallback(){

                                        @Override
                                        public void onResult(int action, Object objParam) {
                                            switch (action) {
                                                case 1:
                                                    // Success goes to handleMessage as message what 1
                                                    // with the login result as obj; that method hides
                                                    // loading and does the post-login work.
                                                    pendingMessage = Message.obtain(handler, 1, objParam);
                                                    if (pendingMessage != null)
                                                        pendingMessage.sendToTarget();
                                                    break;
                                                // Action 2 is the failure path: loading is hidden,
                                                // and if the result is a CmRawObject its ret picks
                                                // the toast: 12004 shows the password error, 12102
                                                // the verification code error and any other value
                                                // the server exception text. A failure that carries
                                                // any other object type shows no toast.
                                                case 2:
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hideLoading();
                                                        }
                                                    });
                                                    if (objParam != null && objParam instanceof CmRawObject) {
                                                        switch (((CmRawObject) objParam).getRet()) {
                                                            case 12004:
                                                                handler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        showToast(getString(R.string.login_ensure_password_error));
                                                                    }
                                                                });
                                                                break;
                                                            case 12102:
                                                                handler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        showToast(getString(R.string.verification_code_error));
                                                                    }
                                                                });
                                                                break;
                                                            default:
                                                                handler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        showToast(getString(R.string.server_exception));
                                                                    }
                                                                });
                                                                break;
                                                        }
                                                    }
                                                    break;
                                                // Other actions are ignored, and loading stays
                                                // shown.
                                                default:
                                                    break;
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        if (info == null) {
                            return;
                        }
                        // Starts the chain: reset first, then login from inside resetCallback.
                        phoneLoginRunner.resetPassword(info, resetCallback);
                    }
                }
                break;
        }
    }

    /**
     * Field initializer, so the handler is built while the activity is constructed and takes that
     * thread's looper.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Loading is hidden before the finishing check, so it is cleared even when the
            // activity is closing.
            hideLoading();

            if(isFinishing()) return;
            switch(msg.what){
                case 1:
                    // A null obj also fails this check and throws.
                    if (!(msg.obj instanceof AccountInfo))
                        throw new IllegalArgumentException(" objParam is not AccountInfo");

                    AccountInfo object = (AccountInfo) msg.obj;
                    if (object != null) {
                        // kinfoc: report the time elapsed since launch
                        if (SplashActivity.launchTime != 0) {
                            long loginConsumedTime = System.currentTimeMillis() - SplashActivity.launchTime;
                            new BaseTracerImpl("shorts_opentime").putInt("kid", 7).putLong("ktime", loginConsumedTime).putInt("ktype", 2).report();
                        }

                        // Both calls use the static sourceType that start5 set.
                        AccountInfo.reportAccount(accountInfo, sourceType);
                        LoginTransferPresenter.getInstance().checkInviteCode(PhoneResetPasswordActivity.this, false, sourceType);
                    }
                    break;
            }
        }
    };

    @Override
    public boolean parseIntent() {
        // If the base parse fails, accountInfo stays null and the button never sends a request.
        if(!super.parseIntent())return false;
        Intent intent = getIntent();
        accountInfo = (AccountInfo) intent.getParcelableExtra("key_account_info");
        return true;
    }

    /**
     * sourceType goes into a static field, not the intent, so this call must set it before the new
     * activity reads it, and a later call replaces it for any instance still open.
     */
    public static void start5(@NonNull Activity activity, @NonNull AccountInfo info, int sourceType) {
        // Despite @NonNull, a null activity is accepted, and then nothing starts.
        if (activity == null) return;

        PhoneResetPasswordActivity.sourceType = sourceType;

        Intent i = new Intent(activity, PhoneResetPasswordActivity.class);
        i.putExtra("key_account_info", info);
        activity.startActivity(i);
    }
}
