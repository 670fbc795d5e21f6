/*
 * Takes an email address, checks with the login runner whether it belongs to an account, and if so
 * asks the runner to send a password-reset mail. The address is pre-filled from the
 * "extra_account" extra that start puts on the intent and parseIntent reads back. Tapping Next
 * validates the input, shows loading and calls checkAccountExist; for codes 12005 and 12006 the
 * same runner's sendResetMail follows. Outcomes are posted as numbered messages to handler, which
 * clears loading and shows a result dialog, a toast or an inline tip.
 */
package com.cmcm.user.login.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.email.EmailLoginRunner;
import com.cmcm.user.login.presenter.util.LoginRunnerGenerator;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.user.login.view.ui.EmailAccountPasswordLayout;
import com.cmcm.user.login.view.ui.RegisterBottomButton;
import com.cmcm.user.login.view.ui.RegisterInvalidTipView;
import com.cmcm.util.ActTaskListManager;

public final class EmailResetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = EmailResetPasswordActivity.class.getCanonicalName();
    private ActCustomTitleLayout titleLayout = null;
    private EmailAccountPasswordLayout accountLayout = null;
    RegisterBottomButton bottomButton = null;
    private RegisterInvalidTipView invalidTipView = null;
    TextView errorText = null;
    private Dialog dialog = null;
    /**
     * Address from the launching intent; null when the extra was not supplied, since
     * getStringExtra returns null for a missing key.
     */
    private String account = null;
    ILoginRunner loginRunner = null;
    Message pendingMessage = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_email_reset_password);
        ActTaskListManager.getInstance().addActivity(this);
        // Must run before setAccount at the end of onCreate, which reads the account field this
        // fills.
        this.parseIntent();
        this.invalidTipView = (RegisterInvalidTipView) this.findViewById(R.id.view_invalid_tip);
        this.errorText = (TextView) this.findViewById(R.id.txt_error);
        this.titleLayout = (ActCustomTitleLayout) this.findViewById(R.id.layout_title);
        this.titleLayout.enableTitleBack().enableTitleText().
                setTitleText(this.getString(R.string.reset_password_act_title));
        this.titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override
            public void onComponentClick(byte component) {
                switch (component) {
                    // back button of the title bar
                    case 2:
                        finishActWithAnim();
                        break;

                    default:
                        break;
                }
            }
        });
        this.accountLayout = (EmailAccountPasswordLayout) this.findViewById(R.id.layout_email_reset_password);
        this.accountLayout.setPasswordLayoutVisibility(View.GONE);
        this.accountLayout.setOnStatusCallback(new EmailAccountPasswordLayout.OnStatusCallback() {
            @Override
            public void onValidChanged(boolean valid) {
                bottomButton.setEnabled(valid);
            }

            @Override
            public void onErrorChanged(int errorResId) {
                // An error id of 0 clears the message; INVISIBLE rather than GONE keeps the text's
                // space, so the layout does not shift as errors come and go.
                if (errorResId == 0) {
                    errorText.setVisibility(View.INVISIBLE);
                } else {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(errorResId);
                }
            }
        });
        this.bottomButton = (RegisterBottomButton) this.findViewById(R.id.button_email_reset_password_register);
        this.bottomButton.setEnabled(false);
        this.bottomButton.setBtnText(this.getString(R.string.next));
        this.bottomButton.setOnClickListener(this);
        this.accountLayout.setAccount(this.account);
        // The cast in onClick requires the runner returned here to be an EmailLoginRunner; any
        // other type would throw ClassCastException when a reset mail is requested.
        this.loginRunner = LoginRunnerGenerator.create(108);
    }

    @Override
    public final void onRestart() {
        super.onRestart();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The keyboard is not raised while a request is still running.
        if (!this.isShowLoading()) {
            this.showSoftInput(null);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onStop() {
        super.onStop();
        this.hideSoftInput();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        // Back is swallowed while loading, so the screen stays open until the pending request
        // reports back.
        if (this.isShowLoading()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final boolean parseIntent() {
        // When the base parse fails, the extra is not read and account stays null.
        if (!super.parseIntent()) {
            return false;
        }
        Intent intent = this.getIntent();
        this.account = intent.getStringExtra("extra_account");
        return true;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_email_reset_password_register:
                if (this.accountLayout.validateInputs() && this.checkNetwork()) {
                    // A new object is fetched on each tap and declared final because the nested
                    // callbacks read its email.
                    final AccountInfo info = AccountManager.getInstance().getCurrentAccount().copy();
                    info.email = this.accountLayout.getAccount();
                    // An empty address skips the request entirely, so loading is never shown.
                    if (!TextUtils.isEmpty(info.email)) {
                        this.hideSoftInput();
                        this.showLoading();
                        this.loginRunner.checkAccountExist(info, new AsyncActionCallback() {
                            @Override
                            public void onResult(int errCode, Object data) {
                                // existing accounts get a reset mail, other results are reported
                                switch (errCode) {
                                    // 12018 posts 104 (account-not-found tip), 12000 posts 105
                                    // (account format tip), and -1 together with any code not
                                    // listed posts 106 (server toast).
                                    case 12018:
                                        pendingMessage = Message.obtain(handler, 104);
                                        pendingMessage.sendToTarget();
                                        break;
                                    case 12000:
                                        pendingMessage = Message.obtain(handler, 105);
                                        pendingMessage.sendToTarget();
                                        break;
                                    case -1:
                                    default:
                                        pendingMessage = Message.obtain(handler, 106);
                                        pendingMessage.sendToTarget();
                                        break;
                                    // 12005 and 12006 run identical branches: a reset mail is
                                    // requested for the same address, and its result maps 1 to 102
                                    // (success dialog), 12009 to 103 (the login_has_sent_email
                                    // toast) and 2 to 101 (failure dialog); any other result posts
                                    // nothing.
                                    case 12005:
                                        if (info != null) {
                                            ((EmailLoginRunner) loginRunner).sendResetMail(info.email, 3,
                                                    new AsyncActionCallback() {
                                                        @Override
                                                        public void onResult(int errCode, Object data) {
                                                            switch (errCode) {
                                                                case 1:
                                                                    handler.sendEmptyMessage(102);
                                                                    break;
                                                                case 12009:
                                                                    handler.sendEmptyMessage(103);
                                                                    break;
                                                                case 2:
                                                                    handler.sendEmptyMessage(101);
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                    });
                                        }
                                        break;
                                    case 12006:
                                        if (info != null) {
                                            ((EmailLoginRunner) loginRunner).sendResetMail(info.email, 3,
                                                    new AsyncActionCallback() {
                                                        @Override
                                                        public void onResult(int errCode, Object data) {
                                                            switch (errCode) {
                                                                case 1:
                                                                    handler.sendEmptyMessage(102);
                                                                    break;
                                                                case 12009:
                                                                    handler.sendEmptyMessage(103);
                                                                    break;
                                                                case 2:
                                                                    handler.sendEmptyMessage(101);
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                    });
                                        }
                                        break;
                                }
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Built with no Looper argument, so it binds to the looper of the thread that constructs the
     * activity, the main thread; results posted from the runner callbacks are therefore handled
     * where views may be changed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared first so every message ends the loading state, including the early returns
            // in the dialog cases.
            hideLoading();
            switch (msg.what) {
                case 101:
                    dialog = DialogUtils.createEmailResetPasswordDialog(
                            EmailResetPasswordActivity.this,
                            getString(R.string.email_reset_password_fail),
                            false);
                    // A null dialog or a finishing activity ends handling here, with loading
                    // already cleared above.
                    if (dialog == null || isFinishing()) {
                        return;
                    }
                    dialog.show();
                    break;
                case 102:
                    dialog = DialogUtils.createEmailResetPasswordDialog(
                            EmailResetPasswordActivity.this,
                            getString(R.string.reset_password_act_tips_success),
                            true);
                    if (dialog == null || isFinishing()) {
                        return;
                    }
                    dialog.show();
                    break;
                case 103:
                    Toast.makeText(EmailResetPasswordActivity.this,
                            getString(R.string.login_has_sent_email),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 104:
                    // LinkMovementMethod lets any link spans in the tip text respond to taps, and
                    // the transparent highlight colour hides the tap highlight on them.
                    invalidTipView.getTipTv().setText(getString(R.string.account_not_exist));
                    invalidTipView.getTipTv().setMovementMethod(LinkMovementMethod.getInstance());
                    invalidTipView.getTipTv().setHighlightColor(getResources().getColor(R.color.transparent));
                    invalidTipView.showTip(RegisterInvalidTipView.TipType.NORMAL);
                    break;
                case 105:
                    // Same tip setup as case 104, with the account error text instead.
                    invalidTipView.getTipTv().setText(getString(R.string.account_password_layout_error_account));
                    invalidTipView.getTipTv().setMovementMethod(LinkMovementMethod.getInstance());
                    invalidTipView.getTipTv().setHighlightColor(getResources().getColor(R.color.transparent));
                    invalidTipView.showTip(RegisterInvalidTipView.TipType.NORMAL);
                    break;
                case 106:
                    Toast.makeText(EmailResetPasswordActivity.this,
                            getString(R.string.server_exception),
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns false without starting anything when getBaseIntent yields no intent; otherwise
     * stores the address under the key parseIntent reads, starts the activity from the caller's
     * context and returns true.
     */
    public static boolean start(Context context, String account) {
        Intent intent = getBaseIntent(context, EmailResetPasswordActivity.class);
        if (intent == null) {

            return false;
        }
        intent.putExtra("extra_account", account);
        context.startActivity(intent);
        return true;
    }
}
