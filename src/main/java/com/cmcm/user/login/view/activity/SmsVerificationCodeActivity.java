/*
 * Shows a screen where the user types an SMS code for the phone account passed in the intent. It
 * sends a code when the screen opens, and when the bottom button is pressed it submits the typed
 * code along a path chosen by the mode extra. Modes 1, 3 and 4 call login runners created from
 * numeric types, and mode 2 binds the phone through PhoneBindPresenter. The async callbacks report
 * back through uiHandler, which ends the loading state and shows toasts or continues after a
 * profile login. A one-second Timer drives a 60-second wait before resend is enabled, and
 * loginSource is a static value that the launch helpers set before the screen starts.
 */
package com.cmcm.user.login.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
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
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.SplashActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.presenter.phone.PhoneBindPresenter;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;
import com.cmcm.user.guide.RecommendManager;
import com.cmcm.user.login.model.LoginManager;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.LoginTransferPresenter;
import com.cmcm.user.login.presenter.phone.PhoneLoginRunner;
import com.cmcm.user.login.presenter.util.LoginDataHelper;
import com.cmcm.user.login.presenter.util.LoginRunnerGenerator;
import com.cmcm.user.login.presenter.util.RegisterUtil;
import com.cmcm.user.login.view.ui.RegisterBottomButton;
import com.cmcm.user.recommend.model.ContactsManager;
import com.cmcm.util.ActTaskListManager;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for clicks on the back, resend, change-captcha and bottom views through onClick, and for
 * LoginSuccess events through EventBus while it is between initViews and onDestroy.
 */
public final class SmsVerificationCodeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SmsVerificationCodeActivity.class.getCanonicalName();
    private ImageView backButton;
    /**
     * Reported as "next" in onPause; it starts at 2 and becomes 1 only when the mode-1 login
     * succeeds.
     */
    private int nextFlag = 2;
    /**
     * Counts resend taps for this screen and is reported as "resent" in onPause; it is never
     * reset.
     */
    private int resendCount = 0;
    /**
     * Read from the "extra_mode" intent extra, defaulting to 1; it selects the username sent with
     * the SMS request, the submit path and whether onPause reports.
     */
    private int mode;
    /**
     * Static, so every instance shares one value; launch and launchForResult overwrite it before
     * starting the activity, and the latest launch wins.
     */
    private static int loginSource = 1;

    /**
     * Set true only in initViews, and only for modes 1 to 4. The text watcher enables the bottom
     * button only when this and isCodeValid are both true.
     */
    boolean isSubmitAllowed;
    /**
     * True only while the code input holds exactly six characters; set by the text watcher in
     * initViews.
     */
    boolean isCodeValid;
    RegisterBottomButton bottomButton = null;
    private TextView codeInput = null;
    String phoneNumber;
    private TextView phoneNumberText = null;
    private TextView resendText = null;
    private TextView errorText = null;
    private int countdownSeconds;
    /**
     * Null whenever no countdown is running; cancelCountdown tests this to decide whether to
     * restore the resend views.
     */
    private Timer resendTimer = null;
    LinearLayout imageCodeLayout = null;
    ImageView checkCodeImage = null;
    private EditText checkCodeInput = null;
    private Button changeCodeButton = null;
    /**
     * Image captcha address read from LoginDataHelper; empty means the captcha layout stays
     * hidden.
     */
    String checkCodeUrl = null;
    private TextView codeStateText = null;

    private ViewAnimator checkCodeAnimator = null;

    View inputLine = null;
    private TextView resendHintText = null;
    private TextView resendButton = null;
    private AccountInfo accountInfo = null;

    /**
     * Overwritten by sendSmsCode with a 104 runner and by the mode 1 and 3 submit paths; mode 4
     * keeps its second-stage runner in a local instead.
     */
    private ILoginRunner loginRunner = null;
    /**
     * Copied from accountInfo.mCountry in parseIntent; shown after "+" in the phone label and
     * written back onto the account after a mode-4 login.
     */
    String country = null;

    /**
     * What codes for uiHandler; 101 to 103 are UI updates, and 1 carries a logged-in AccountInfo
     * in msg.obj.
     */
    private static final int MSG_UI_LOAD_CHECK_CODE = 101;
    private static final int MSG_UI_LOGIN_VALID_CODE = 102;
    private static final int MSG_UI_LOGIN_OTHER_ERROR = 103;
    private static final int MSG_INT_GET_PROFILE_SUCCESS = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_verification_code);

        // Registers this activity with the shared task list manager.
        ActTaskListManager.getInstance().addActivity(this);
        parseIntent();
        initViews();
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
        // The keyboard is raised on resume only when no loading dialog is showing, so it does not
        // pop up over a pending request.
        if (!isShowLoading()) {
            showSoftInput(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only modes 1 and 2 report, with source equal to the mode; the report fires on every
        // pause, so one visit can send several.
        switch (this.mode) {
            case 1:
                new BaseTracerImpl("shorts_verification_sh").putInt("source", 1).putInt("resent", resendCount)
                        .putInt("next", nextFlag).report();
                break;
            case 2:
                new BaseTracerImpl("shorts_verification_sh").putInt("source", 2).putInt("resent", resendCount)
                        .putInt("next", nextFlag).report();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard whenever the screen leaves view.
        hideSoftInput();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call at the end of initViews.
        EventBus.getDefault().unregister(this);
        // Stops the resend timer so its task stops posting UI updates once the activity is gone.
        cancelCountdown();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while loading is shown, so the user can't leave in the middle of a
        // request.
        if (isShowLoading()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phone_regist_back:
                this.finishActWithAnim();
                break;
            case R.id.sms_verification_resend_text:
            // Both resend views count the tap, restart the 60-second wait from zero and request a
            // new SMS; sendVerificationCode may still return without sending, but the countdown
            // has already restarted.
            case R.id.txt_resent:
                resendCount++;
                startCountdown();
                sendVerificationCode();
                break;
            case R.id.btn_change_check_code:
                // Drops any queued reload first so rapid taps leave one pending load.
                uiHandler.removeMessages(MSG_UI_LOAD_CHECK_CODE);
                Message msg = Message.obtain(uiHandler, MSG_UI_LOAD_CHECK_CODE);
                // Appending "&test=" and the current millisecond time makes each URL differ, so
                // the image loader fetches a new captcha image rather than reusing the last one.
                String param = checkCodeUrl + "&test=" + String.valueOf(System.currentTimeMillis());
                msg.obj = param;
                msg.sendToTarget();
                break;
            case R.id.btn_bottom:
                // Each submit path closes the keyboard first.
                hideSoftInput();
                switch (mode) {
                    case 1:
                        if (checkCodeInput != null) {
                            // The captcha text is carried on the account only in mode 1; modes 3
                            // and 4 don't read checkCodeInput.
                            this.accountInfo.mRefreshCode = checkCodeInput.getText().toString().trim();
                        }

                        // Mode 1 checks the network before showing the loading dialog and returns
                        // with nothing shown if offline.
                        if (!checkNetwork())
                            return;

                        showLoading();

                        this.accountInfo.loginType = new ILoginRunner.LOGIN_TYPE(106);
                        this.accountInfo.mLoginOrRegisterCode = codeInput.getText().toString().trim();

                        // Mode 1 creates its runner through LoginRunnerGenerator with type 106,
                        // matching the login type set just above.
                        this.loginRunner = LoginRunnerGenerator.create(106);
                        this.loginRunner.login(this, accountInfo,
                                new AsyncActionCallback() {
                                    @Override
                                    public void onResult(int resultCode, Object object) {
                                        // The callback treats 1 as success and 2 as failure in all
                                        // three runner paths; any other value takes neither
                                        // branch.
                                        if (resultCode == 1) {
                                            showLoading();

                                            nextFlag = 1;
                                            // 登录成功后, 保存account
                                            ServiceConfigManager.getInstance(SmsVerificationCodeActivity.this)
                                                    .setStringPref("last_login_phone",
                                                            accountInfo.countryCode + "-" + accountInfo.mCountry + "-"
                                                                    + accountInfo.mPhone);
                                            RecommendManager.getInstance().addCurrentUserToRecommend();
                                            RecommendManager.getInstance().saveNewUserRegistTime(System.currentTimeMillis());
                                            // The launching intent is reused as the result, with
                                            // extra_mode added, so the caller can see which mode
                                            // succeeded.
                                            Intent i = getIntent();
                                            i.putExtra("extra_mode", mode);
                                            SmsVerificationCodeActivity.this.setResult(RESULT_OK, i);
                                            SmsVerificationCodeActivity.this.finish();
                                        } else if (resultCode == 2) {
                                            if (object != null && object instanceof CmRawObject) {
                                                CmRawObject cmObject = (CmRawObject) object;
                                                // Ret 12015 goes to the verification-code error
                                                // toast and tracer; any other ret, or a failure
                                                // object that isn't a CmRawObject, goes to the
                                                // generic server error.
                                                switch (cmObject.getRet()) {
                                                    case 12015: {
                                                        uiHandler.sendEmptyMessage(MSG_UI_LOGIN_VALID_CODE);
                                                        break;
                                                    }
                                                    default: {
                                                        uiHandler.sendEmptyMessage(MSG_UI_LOGIN_OTHER_ERROR);
                                                        break;
                                                    }
                                                }
                                            } else {
                                                uiHandler.sendEmptyMessage(MSG_UI_LOGIN_OTHER_ERROR);
                                            }
                                        }
                                    }
                                });
                        break;
                    // Mode 3 does no network check before submitting, and creates its runner
                    // through ILoginRunner.createRunner with 107.
                    case 3:
                        showLoading();

                        this.accountInfo.loginType = new ILoginRunner.LOGIN_TYPE(107);
                        this.accountInfo.mLoginOrRegisterCode = codeInput.getText().toString().trim();

                        this.loginRunner = ILoginRunner.createRunner(107);
                        this.loginRunner.login(this, accountInfo,
                                new AsyncActionCallback() {
                                    @Override
                                    public void onResult(int resultCode, Object object) {
                                        if (resultCode == 1) {
                                            // info is the same object as accountInfo, not a copy;
                                            // the typed code travels with it to
                                            // PhoneResetPasswordActivity before this screen
                                            // finishes.
                                            AccountInfo info = accountInfo;
                                            info.mLoginOrRegisterCode = codeInput.getText().toString().trim();
                                            PhoneResetPasswordActivity.start5(SmsVerificationCodeActivity.this, info,
                                                    loginSource);
                                            SmsVerificationCodeActivity.this.finish();
                                        } else if (resultCode == 2) {
                                            if (object != null && object instanceof CmRawObject) {
                                                CmRawObject cmObject = (CmRawObject) object;
                                                switch (cmObject.getRet()) {
                                                    case 12015: {
                                                        uiHandler.sendEmptyMessage(MSG_UI_LOGIN_VALID_CODE);
                                                        break;
                                                    }
                                                    default: {
                                                        uiHandler.sendEmptyMessage(MSG_UI_LOGIN_OTHER_ERROR);
                                                        break;
                                                    }
                                                }
                                            } else {
                                                uiHandler.sendEmptyMessage(MSG_UI_LOGIN_OTHER_ERROR);
                                            }
                                        }
                                    }
                                });
                        break;
                    // Mode 4 runs in two stages: the 107 runner checks the code, and on success
                    // its AccountInfo result is logged in through a 104 runner.
                    case 4:
                        showLoading();

                        this.accountInfo.loginType = new ILoginRunner.LOGIN_TYPE(107);
                        this.accountInfo.mLoginOrRegisterCode = codeInput.getText().toString().trim();

                        this.loginRunner = ILoginRunner.createRunner(107);
                        this.loginRunner.login(this, accountInfo,
                                new AsyncActionCallback() {
                                    @Override
                                    public void onResult(int resultCode, Object object) {
                                        if (resultCode == 1) {
                                            // Relies on the first-stage callback passing an
                                            // AccountInfo when resultCode is 1, since the next
                                            // line writes to it.
                                            AccountInfo accountinfo = (AccountInfo) object;

                                            accountinfo.mLoginOrRegisterCode = codeInput.getText().toString().trim();

                                            // This local shadows the field, so the field keeps the
                                            // 107 runner while the 104 login runs.
                                            ILoginRunner loginRunner = LoginRunnerGenerator
                                                    .create(104);
                                            if (loginRunner != null) {

                                                // The account takes the 104 runner's login type, and
                                                // its phone is replaced with the number from the
                                                // intent.
                                                accountinfo.loginType = loginRunner.getLoginType();
                                                accountinfo.mPhone = phoneNumber;

                                                // The account is cached in AccountManager and
                                                // through RegisterUtil before the second login
                                                // starts.
                                                AccountManager.getInstance().cachedAccount = accountinfo;
                                                RegisterUtil.saveAccountAsCache(accountinfo);

                                                // remapLoginType is a static flag held false
                                                // only while the 104 login runs; the success and
                                                // failure branches below both set it back to true.
                                                LoginManager.remapLoginType = false;
                                                loginRunner.login(SmsVerificationCodeActivity.this,
                                                        accountinfo, new AsyncActionCallback() {
                                                            @Override
                                                            public void onResult(int resultCode, Object object) {
                                                                if (resultCode == 1) {
                                                                    // The cast runs before the instanceof check, so the
                                                                    // check only guards filling in phone and country and
                                                                    // saving the JSON.
                                                                    AccountInfo success = (AccountInfo) object;
                                                                    LoginManager.remapLoginType = true;
                                                                    if (object != null
                                                                            && object instanceof AccountInfo) {
                                                                        success.mPhone = phoneNumber;
                                                                        success.mCountry = country;
                                                                        // The account is serialized with Gson and stored
                                                                        // under "old_account_info" in a private preferences
                                                                        // file of the same name; apply writes it
                                                                        // asynchronously.
                                                                        String oldAccountInfoJson = new Gson()
                                                                                .toJson(success);
                                                                        if (!TextUtils
                                                                                .isEmpty(oldAccountInfoJson)) {
                                                                            Context context = BloodEyeApplication
                                                                                    .getInstance();
                                                                            context.getSharedPreferences(
                                                                                    "old_account_info",
                                                                                    Context.MODE_PRIVATE)
                                                                                    .edit()
                                                                                    .putString(
                                                                                            "old_account_info",
                                                                                            oldAccountInfoJson)
                                                                                    .apply();
                                                                        }
                                                                    }
                                                                    // Hands the account to uiHandler as
                                                                    // MSG_INT_GET_PROFILE_SUCCESS, where it is reported
                                                                    // and the invite-code check begins.
                                                                    Message message = Message.obtain(
                                                                            uiHandler,
                                                                            MSG_INT_GET_PROFILE_SUCCESS,
                                                                            success);
                                                                    if (message != null) {
                                                                        message.sendToTarget();
                                                                    }
                                                                } else if (resultCode == 2) {

                                                                    LoginManager.remapLoginType = true;
                                                                    // Posting to uiHandler runs hideLoading on the
                                                                    // thread that created the handler, whatever thread
                                                                    // the callback arrives on.
                                                                    uiHandler.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            hideLoading();
                                                                        }
                                                                    });
                                                                    if (object != null && object instanceof CmRawObject) {
                                                                        CmRawObject cmObject = (CmRawObject) object;

                                                                        // In the second stage, ret 12102 shows the
                                                                        // verification-code error; an unlisted ret shows the
                                                                        // login error with the number appended, for example
                                                                        // ret 500 gives the login_error text followed by " :
                                                                        // 500".
                                                                        switch (cmObject.getRet()) {
                                                                            case 12004: {
                                                                                uiHandler.post(new Runnable() {

                                                                                    @Override
                                                                                    public void run() {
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
                                                                                final int result = cmObject.getRet();
                                                                                uiHandler.post(new Runnable() {

                                                                                    @Override
                                                                                    public void run() {
                                                                                        showToast(getString(R.string.login_error) + " : " + result);

                                                                                    }
                                                                                });
                                                                                break;
                                                                            }
                                                                        }

                                                                        // After a second-stage failure the captcha URL is
                                                                        // read again, and the image layout is shown and
                                                                        // reloaded or hidden to match.
                                                                        LoginDataHelper loginDataHelper = LoginDataHelper
                                                                                .getInstance();
                                                                        checkCodeUrl = loginDataHelper
                                                                                .getCheckCodeUrl();
                                                                        if (!TextUtils.isEmpty(checkCodeUrl)) {
                                                                            imageCodeLayout.setVisibility(View.VISIBLE);
                                                                            loadCheckCode(checkCodeImage, checkCodeUrl);
                                                                        } else {
                                                                            imageCodeLayout.setVisibility(View.GONE);
                                                                        }
                                                                    } else {
                                                                        // A failure without a CmRawObject shows the login
                                                                        // error with no ret number.
                                                                        uiHandler.post(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                showToast(getString(R.string.login_error));
                                                                            }
                                                                        });
                                                                    }
                                                                    return;

                                                                }
                                                            }
                                                        });
                                            }
                                        } else if (resultCode == 2) {
                                            // A first-stage failure is handled the same way as in
                                            // modes 1 and 3.
                                            if (object != null && object instanceof CmRawObject) {
                                                CmRawObject cmObject = (CmRawObject) object;
                                                switch (cmObject.getRet()) {
                                                    case 12015: {
                                                        uiHandler.sendEmptyMessage(MSG_UI_LOGIN_VALID_CODE);
                                                        break;
                                                    }
                                                    default: {
                                                        uiHandler.sendEmptyMessage(MSG_UI_LOGIN_OTHER_ERROR);
                                                        break;
                                                    }
                                                }
                                            } else {
                                                uiHandler.sendEmptyMessage(MSG_UI_LOGIN_OTHER_ERROR);
                                            }
                                        }
                                    }
                                });
                        break;

                    case 2:
                        // Mode 2 binds the phone instead of logging in; success sets RESULT_OK and
                        // closes with the finish animation.
                        showLoading();
                        PhoneBindPresenter presenter = new PhoneBindPresenter(this, new AsyncActionCallback() {
                            @Override
                            public void onResult(int type, Object result) {
                                if (type == 1) {
                                    setResult(Activity.RESULT_OK);
                                    finishActWithAnim();
                                } else if (type == 2) {
                                    // Here the failure object is an Integer rather than a
                                    // CmRawObject; only 12015 maps to the code-error message.
                                    if (result != null && result instanceof Integer && (Integer) result == 12015) {
                                        uiHandler.sendEmptyMessage(MSG_UI_LOGIN_VALID_CODE);
                                    } else {
                                        uiHandler.sendEmptyMessage(MSG_UI_LOGIN_OTHER_ERROR);
                                    }
                                }
                            }
                        });
                        String countryCode = accountInfo.mCountry;
                        // This local shadows the phoneNumber field; both come from
                        // accountInfo.mPhone.
                        String phoneNumber = accountInfo.mPhone;
                        String validCode = codeInput.getText().toString().trim();
                        SnsAccountBO snsAccountBO = new SnsAccountBO();
                        snsAccountBO.snsName = SocialConst.SnsName.Phone.name;
                        // snsUid and userName both get the number formatted with its country code,
                        // while bindThirdParty also receives the plain joined string countryCode +
                        // phoneNumber and the typed code.
                        snsAccountBO.snsUid = ContactsManager.formatWithCountryCode(countryCode, phoneNumber);
                        snsAccountBO.userName = ContactsManager.formatWithCountryCode(countryCode, phoneNumber);
                        presenter.bindThirdParty(snsAccountBO, null, countryCode + phoneNumber, validCode);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any LoginSuccess event posted while this screen is registered closes it.
     */
    public void onEventMainThread(final LoginTransferPresenter.LoginSuccess event) {
        finish();
    }

    /**
     * Every message hides the loading dialog first, so sending any of these codes ends the loading
     * state.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SmsVerificationCodeActivity.this.hideLoading();
            switch (msg.what) {
                case MSG_UI_LOAD_CHECK_CODE:
                    Object objParam = msg.obj;
                    // Only a non-empty String reloads; the animator goes back to child 0 with
                    // loading text until loadCheckCode switches it to the image.
                    if (objParam != null && !TextUtils.isEmpty((String) objParam)) {
                        checkCodeAnimator.setDisplayedChild(0);
                        codeStateText.setText(R.string.market_loading_content);
                        String param = (String) objParam;
                        loadCheckCode(checkCodeImage, param);
                    }
                    break;
                case MSG_UI_LOGIN_VALID_CODE:
                    // A wrong code is logged as a tracer event before the toast.
                    new BaseTracerImpl("shorts_verification_err_sh").report();
                    showToast(getString(R.string.verify_identifying_code_error));
                    break;
                case MSG_UI_LOGIN_OTHER_ERROR:
                    showToast(getString(R.string.login_server_error));
                    break;
                case MSG_INT_GET_PROFILE_SUCCESS:
                    // An obj that isn't an AccountInfo, null included, throws on the handler's
                    // thread.
                    if (msg.obj instanceof AccountInfo) {
                        AccountInfo info = (AccountInfo) msg.obj;
                        if (info != null) {
                            // A launchTime of 0 skips the report; otherwise ktime is the elapsed
                            // milliseconds, for example launchTime 1000 and now 4500 give 3500.
                            if (SplashActivity.launchTime != 0) {
                                long _current = System.currentTimeMillis();
                                long time = (_current - SplashActivity.launchTime);
                                BaseTracerImpl tracer = new BaseTracerImpl("shorts_opentime");
                                tracer.putInt("kid", 7).putLong("ktime", time).putInt("ktype", 2).report();
                            }
                            AccountInfo.reportAccount(info, loginSource);

                            // After reporting the account, the flow moves on to the invite-code
                            // check with the stored loginSource.
                            LoginTransferPresenter.getInstance().checkInviteCode(
                                    SmsVerificationCodeActivity.this,
                                    false, loginSource);
                        } else {
                            hideLoading();
                        }
                    } else {
                        throw new IllegalArgumentException(
                                " objParam is not AccountInfo");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean parseIntent() {
        if (!super.parseIntent()) {
            return false;
        }

        Intent intent = getIntent();
        accountInfo = intent.getParcelableExtra("key_account_info");
        country = accountInfo.mCountry;
        phoneNumber = accountInfo.mPhone;
        // Defaults to 1 when the extra is missing; launch always passes 4.
        mode = intent.getIntExtra("extra_mode", 1);
        return true;
    }

    private void initViews() {
        // The bottom button starts disabled and is enabled only by the text watcher.
        bottomButton = (RegisterBottomButton) findViewById(R.id.btn_bottom);
        bottomButton.setBtnText(getString(R.string.next_uppercase));
        bottomButton.setOnClickListener(this);
        bottomButton.setEnabled(false);

        resendButton = (TextView) findViewById(R.id.sms_verification_resend_text);
        resendButton.setOnClickListener(this);
        // Resend starts disabled; the countdown enables it after 60 ticks.
        resendButton.setEnabled(false);

        errorText = (TextView) findViewById(R.id.txt_error);

        backButton = (ImageView) findViewById(R.id.phone_regist_back);
        backButton.setOnClickListener(this);

        phoneNumberText = (TextView) findViewById(R.id.sms_verification_phone_number);
        codeInput = (TextView) findViewById(R.id.edit_sms_verification_code);
        codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The line colour is set on every focus change, whether focus is gained or lost.
                inputLine.setBackgroundResource(R.color.white_alpha70);
            }
        });
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Length counts every character, including spaces, while submit trims the text;
                // for example "12345 " enables the button but sends "12345".
                if (s.toString().length() == 6) {
                    isCodeValid = true;
                } else {
                    isCodeValid = false;
                }

                if (isCodeValid && isSubmitAllowed) {
                    bottomButton.setEnabled(true);
                } else {
                    bottomButton.setEnabled(false);
                }
            }
        });
        codeInput.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        inputLine = findViewById(R.id.view_verification_code_input_line);

        resendText = (TextView) findViewById(R.id.txt_resent);
        resendText.setOnClickListener(this);

        // The countdown starts before the first send, so it runs even when sendVerificationCode
        // returns early.
        startCountdown();

        // For example country "1" and phone "5551234" give "+1 5551234".
        phoneNumberText.setText("+" + country + " " + phoneNumber);

        // A mode outside 1 to 4 leaves isSubmitAllowed false, so the bottom button never becomes
        // enabled.
        switch (mode) {
            // Mode 4 hides the resend layout and falls through, so modes 1 to 4 all allow
            // submit.
            case 4:
                ((TextView) findViewById(R.id.txt_desc)).setText(getResources()
                        .getString(R.string.verify_identifying_code_tip_number));
                findViewById(R.id.sms_verification_resend_layout).setVisibility(View.GONE);
                // fall through
            case 1:
            case 2:
            case 3:
                isSubmitAllowed = true;
                break;
            default:
                break;
        }

        // ////验证码
        imageCodeLayout = (LinearLayout) findViewById(R.id.layout_image_verification_code);
        checkCodeImage = (ImageView) findViewById(R.id.img_check_code);
        checkCodeAnimator = (ViewAnimator) findViewById(R.id.animator_check_code);
        // Child 0 shows the state text (loading or load error) and child 1 the captcha image,
        // which loadCheckCode selects on success.
        checkCodeAnimator.setDisplayedChild(0);
        checkCodeAnimator.setDisplayedChild(0);
        codeStateText = (TextView) findViewById(R.id.code_state_text);
        codeStateText.setText(R.string.market_loading_content);
        changeCodeButton = (Button) findViewById(R.id.btn_change_check_code);
        changeCodeButton.setOnClickListener(this);
        checkCodeInput = (EditText) findViewById(R.id.edit_check_code);

        LoginDataHelper loginDataHelper = LoginDataHelper.getInstance();
        // The URL comes from getCheckCodeUrl, which a failed 104 login reads again.
        checkCodeUrl = loginDataHelper.getCheckCodeUrl();

        if (!TextUtils.isEmpty(checkCodeUrl)) {
            imageCodeLayout.setVisibility(View.VISIBLE);
            loadCheckCode(checkCodeImage, checkCodeUrl);
        } else {
            imageCodeLayout.setVisibility(View.GONE);
        }

        // The first SMS is requested automatically; which modes actually send is decided in
        // sendVerificationCode.
        sendVerificationCode();

        // Registration comes last, so LoginSuccess can only close the screen once the views are
        // set up.
        EventBus.getDefault().register(this);
    }

    /**
     * An empty URL or null view returns with no UI change, so the animator keeps whatever it
     * showed.
     */
    public void loadCheckCode(final ImageView imageView, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (imageView == null) {
            return;
        }

        url = Uri.parse(url).toString();
        // With null options the loader's defaults apply, and the image goes only to this listener,
        // not straight into a view.
        ImageLoader.getInstance().loadImage(
                url,
                (DisplayImageOptions) null,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                  FailReason failReason) {
                        // On failure the animator stays on child 0 and shows the load error text,
                        // posted to the main thread.
                        MainThreadHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                checkCodeAnimator.setDisplayedChild(0);
                                codeStateText
                                        .setText(R.string.login_load_code_error);
                            }

                        });
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View xview,
                                  final Bitmap bmp) {
                        // A null bitmap is ignored, which leaves the loading text in place.
                        if (bmp != null) {
                            MainThreadHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    imageView.setImageBitmap(bmp);

                                    checkCodeAnimator.setDisplayedChild(1);
                                }

                            });
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }

                }
        );
    }

    private void startCountdown() {
        // Cancelling first keeps at most one timer alive and resets countdownSeconds to 0.
        this.cancelCountdown();

        // Each tick posts to the UI thread and adds one second; tick 1 shows "59s", tick 59 shows
        // "1s", and tick 60 and later show the resend text and enable both resend views.
        TimerTask task = new TimerTask() {
            public void run() {
                MainThreadHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countdownSeconds++;
                        if (countdownSeconds < 60 && resendText != null) {
                            resendText.setTextColor(getResources().getColor(
                                    R.color.standard_yellow));
                            resendText.setText((String.valueOf(60
                                    - countdownSeconds) + "s"));
                            resendText.setEnabled(false);
                            resendButton.setEnabled(false);
                            resendButton.setTextColor(Color.parseColor("#ffffff"));
                        } else {
                            resendText.setTextColor(getResources().getColor(
                                    R.color.standard_yellow));
                            resendText.setText(R.string.resend);
                            resendText.setEnabled(true);
                            resendButton.setEnabled(true);
                            resendButton.setTextColor(getResources().getColor(
                                    R.color.standard_yellow));
                        }
                    }
                });
            }
        };
        resendTimer = new Timer();
        // First tick after one second, then every second; the timer keeps firing past 60 until
        // cancelled.
        resendTimer.scheduleAtFixedRate(task, 1000, 1000);
        // Disabled again here because cancelCountdown may just have enabled them.
        resendText.setEnabled(false);
        resendButton.setEnabled(false);
    }

    /**
     * Views are restored only when a timer existed, but the counter is reset to 0 every time.
     */
    private void cancelCountdown() {
        if (resendTimer != null) {
            resendTimer.cancel();
            resendTimer.purge();
            resendTimer = null;
            resendText.setTextColor(getResources().getColor(
                    R.color.standard_yellow));
            resendText.setText(R.string.resend);
            resendText.setEnabled(true);
            resendButton.setTextColor(getResources().getColor(
                    R.color.standard_yellow));
            resendButton.setEnabled(true);
        }
        countdownSeconds = 0;
    }

    private void sendSmsCode(String username) {
        // Stores the 104 runner in the field and casts it to PhoneLoginRunner to reach
        // sendVerificationCode.
        loginRunner = LoginRunnerGenerator.create(104);

        ((PhoneLoginRunner) loginRunner).sendVerificationCode(accountInfo, username,
                new AsyncActionCallback() {

                    @Override
                    public void onResult(int resultCode, Object object) {
                        // Success needs no UI change; failure shows a toast on the UI thread.
                        switch (resultCode) {
                            case 1:

                                break;
                            case 2:

                                MainThreadHandler.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast(getString(R.string.failed_to_get_verification_code));
                                    }
                                });
                                break;
                        }
                    }
                });
    }

    private void sendVerificationCode() {
        hideSoftInput();
        // Returns silently when offline or when the phone or country is empty.
        if (!checkNetwork()) {
            return;
        }
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        if (TextUtils.isEmpty(country)) {
            return;
        }

        String username;
        // Mode 1 sends "5" as the username argument, modes 3 and 4 send "4", and any other mode, 2
        // included, sends nothing.
        switch (mode) {
            case 1:
                username = "5";
                break;
            case 3:
            case 4:
                username = "4";
                break;
            default:
                return;
        }

        sendSmsCode(username);
    }

    public static void launchForResult(Activity activity, int mode, int requestCode, AccountInfo info, int source) {
        // Sets the static source before starting, so the new screen reads this value in its
        // callbacks.
        loginSource = source;
        Intent intent = new Intent(activity, SmsVerificationCodeActivity.class);
        intent.putExtra("extra_mode", mode);
        intent.putExtra("key_account_info", info);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Always opens mode 4 and not for a result, so no caller receives the result intent.
     */
    public static void launch(Context context, AccountInfo info, int source) {
        loginSource = source;
        Intent intent = new Intent(context, SmsVerificationCodeActivity.class);
        intent.putExtra("extra_mode", 4);
        intent.putExtra("key_account_info", info);
        context.startActivity(intent);
    }
}
