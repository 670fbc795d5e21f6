/*
 * Collects an email address and asks the login runner whether it is already registered before
 * sign-up continues. onCreate wires the views: the account layout's status callback enables the
 * Next button and shows or hides the tip view, and the password part is hidden, so only the
 * address is entered. Tapping Next validates the input, shows loading and calls checkAccountExist.
 * The result callback posts a numbered message to handler, which clears loading and then opens a
 * login dialog, shows a toast or starts EmailCreatePasswordActivity. accountInfo is shared:
 * onClick writes the entered email into it, and handler passes it to the create-password screen.
 */
package com.cmcm.user.login.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.util.LoginRunnerGenerator;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.user.login.view.ui.EmailAccountPasswordLayout;
import com.cmcm.user.login.view.ui.RegisterBottomButton;
import com.cmcm.user.login.view.ui.RegisterInvalidTipView;
import com.cmcm.util.AccountUtil;
import com.cmcm.util.ActTaskListManager;

public class EmailRegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code passed to both EmailLoginActivity and EmailCreatePasswordActivity when this
     * screen launches them.
     */
    static int requestCode = 1;
    private static final String TAG = EmailRegisterActivity.class.getCanonicalName();
    private ActCustomTitleLayout titleLayout = null;
    EmailAccountPasswordLayout accountLayout = null;
    RegisterBottomButton bottomButton = null;
    RegisterInvalidTipView invalidTipView = null;
    private TextView descText = null;
    private TextView hintText = null;
    private View inputView = null;
    private LinearLayout verificationCodeLayout = null;
    /**
     * Static, so it outlives a single instance; when non-empty, onCreate puts it in the account
     * field over the preferred email and then clears it, so it applies to one screen only.
     */
    private static String pendingAccount = "";
    private Dialog dialog = null;
    /**
     * The object handler case 102 hands to the create-password screen; onClick writes the entered
     * email into this same reference first.
     */
    private AccountInfo accountInfo = null;
    private ILoginRunner loginRunner = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_email_register_login);
        ActTaskListManager.getInstance().addActivity(this);
        this.bottomButton = (RegisterBottomButton) this.findViewById(R.id.btn_register_bottom);
        this.bottomButton.setEnabled(false);
        this.bottomButton.setBtnText(this.getString(R.string.next));
        this.bottomButton.setOnClickListener(this);
        this.hintText = (TextView) this.findViewById(R.id.txt_register_email_hint);
        this.hintText.setVisibility(View.VISIBLE);
        this.descText = (TextView) this.findViewById(R.id.txt_register_email_desc);
        this.descText.setVisibility(View.VISIBLE);
        this.invalidTipView = (RegisterInvalidTipView) this.findViewById(R.id.view_invalid_tip);
        this.titleLayout = (ActCustomTitleLayout) this.findViewById(R.id.layout_title_email_register_login);
        this.titleLayout.enableTitleBack().enableTitleText().
                setTitleText(this.getString(R.string.email_register_activity_title));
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
        this.accountLayout = (EmailAccountPasswordLayout) this.findViewById(R.id.layout_email_account_password);
        this.accountLayout.setOnStatusCallback(new EmailAccountPasswordLayout.OnStatusCallback() {
            @Override
            public void onValidChanged(boolean valid) {
                bottomButton.setEnabled(valid);
            }

            @Override
            public void onErrorChanged(int errorResId) {
                // An error id of 0 means no error and hides the tip; any other value is a string
                // resource shown in it.
                if (errorResId == 0) {
                    invalidTipView.hideTip();
                } else {
                    invalidTipView.showTipRes(errorResId);
                }
            }
        });
        this.accountLayout.setAccountHint(this.getString(R.string.enter_email_address));
        this.accountLayout.setAccount(AccountUtil.getPreferredEmail(this));
        this.accountLayout.setPasswordLayoutVisibility(View.GONE);
        // Limits the password field to the characters in the register_only_can_input string and
        // reports a text-password input type, so typed characters are masked.
        accountLayout.getPasswordLayout().setKeyListener(new DigitsKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return getResources().getString(R.string.register_only_can_input).toCharArray();
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
        });
        accountLayout.setFilter(true);
        if (!TextUtils.isEmpty(pendingAccount)) {
            accountLayout.setAccount(pendingAccount);
            pendingAccount = "";
        }
        // Used only by dispatchTouchEvent, which takes this view's vertical extent as the band
        // where taps keep the keyboard open.
        this.inputView = this.findViewById(R.id.edit_phone_account_input);
        this.findViewById(R.id.txt_forget_password).setVisibility(View.GONE);
        this.verificationCodeLayout = (LinearLayout) this.findViewById(R.id.layout_image_verification_code);
        this.verificationCodeLayout.setVisibility(View.GONE);
        this.accountInfo = AccountManager.getInstance().getCurrentAccount().copy();
        this.loginRunner = LoginRunnerGenerator.create(109);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Re-reads the current account on return from another screen, so the next check does not
        // use the object captured in onCreate.
        this.accountInfo = AccountManager.getInstance().getCurrentAccount().copy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is not raised while a check is still running.
        if (!isShowLoading()) {
            this.showSoftInput(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.hideSoftInput();
        // Dismisses and drops any dialog the handler showed, so it does not stay attached to a
        // window that is no longer visible; a later result builds a new one.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while loading, so the screen stays open until checkAccountExist
        // reports back.
        if (this.isShowLoading()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register_bottom:
                // Both validateInputs and checkNetwork must pass; otherwise no request is sent and
                // loading is never shown.
                if (accountLayout.validateInputs() && checkNetwork()) {
                    hideSoftInput();
                    showLoading();
                    // info aliases the accountInfo field rather than a new object, so the email
                    // set next is also what handler case 102 forwards.
                    AccountInfo info = accountInfo;
                    info.email = accountLayout.getAccount();
                    this.loginRunner.checkAccountExist(info, new AsyncActionCallback() {
                        @Override
                        public void onResult(int errCode, Object data) {
                            // map the account check result onto a handler message
                            Message msg;
                            // 12005 and 12006 both lead to the already-registered dialog. 12018
                            // leads to password creation, 12000 to the format toast, and -1 and
                            // any other code to the server toast.
                            switch (errCode) {
                                case 12018:
                                    msg = Message.obtain(handler, 102);
                                    if (msg != null) {
                                        msg.sendToTarget();
                                    }
                                    break;
                                case 12005:
                                    msg = Message.obtain(handler, 101);
                                    if (msg != null) {
                                        msg.sendToTarget();
                                    }
                                    break;
                                case 12000:
                                    msg = Message.obtain(handler, 104);
                                    if (msg != null) {
                                        msg.sendToTarget();
                                    }
                                    break;
                                case 12006:
                                    msg = Message.obtain(handler, 101);
                                    if (msg != null) {
                                        msg.sendToTarget();
                                    }
                                    break;
                                case -1:
                                default:
                                    msg = Message.obtain(handler, 103);
                                    if (msg != null) {
                                        msg.sendToTarget();
                                    }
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

    /**
     * Built with no Looper argument, so it binds to the looper of the thread that constructs the
     * activity, the main thread; messages posted from the check callback are therefore handled
     * where views may be touched.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // Loading is cleared before the finishing check, so every message ends it, even one
            // that arrives as the screen closes.
            hideLoading();
            if (isFinishing()) {

                return;
            }
            switch (msg.what) {
                case 101:
                    dialog = DialogUtils.createEmailJumpDialog(
                            EmailRegisterActivity.this,
                            getString(R.string.account_is_registered_hint),
                            getString(R.string.login),
                            new AsyncActionCallback() {
                                @Override
                                public void onResult(int errCode, Object data) {
                                    // Only result 1 from the dialog opens EmailLoginActivity with
                                    // the entered address; finish() then removes this screen from
                                    // the back stack.
                                    if (errCode == 1) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("key_account", accountLayout.getAccount());
                                        bundle.putString("key_password", accountLayout.getPassword());
                                        EmailLoginActivity.launchWithCredentials(EmailRegisterActivity.this, bundle, requestCode);
                                        finish();
                                    }
                                }
                            });
                    // A dialog is only shown while the activity is not finishing, since its window
                    // is going away.
                    if (dialog != null && !isFinishing()) {
                        dialog.show();
                    }
                    break;
                case 104:
                    showToast(R.string.email_format_error);
                    break;
                case 103:
                    showToast(R.string.server_exception);
                    break;
                case 102:
                    EmailCreatePasswordActivity.start(EmailRegisterActivity.this, accountInfo, requestCode);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a finger-down with a focused view, the keyboard is hidden when the tap lands above or
        // below inputView; for example, with inputView at window y 300 and height 120 the band is
        // 300 to 420, so a tap at y 500 hides it and a tap at y 350 keeps it. The down event is
        // then still dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v != null) {
                int location[] = {0, 0};
                inputView.getLocationInWindow(location);
                int top = location[1];
                location[0] = 0;
                location[1] = 0;
                int bottom = top + inputView.getHeight();
                if ((ev.getY() < top) || ev.getY() > bottom) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // Other actions go straight to the window's view tree and fall back to onTouchEvent when
        // nothing consumes them, without passing through the base class dispatch.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }
}
