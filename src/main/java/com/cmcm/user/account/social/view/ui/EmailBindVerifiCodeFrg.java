/*
 * Screen step where the user enters a six-digit code mailed to the address held by the hosting
 * EmailBindActivity, then binds that email to the current account. Typing sets the bottom button's
 * look: under six characters it is grey and unclickable, and at exactly six it is red and
 * clickable. Pressing it, or the keyboard's next action, checks the code, sends it for
 * verification and, on success, runs a second bind request through EmailBindPresenter. Errors and
 * the final result go to bindStatusCall, which the host must set before any request is made. A
 * one-second timer keeps the resend link disabled for sixty seconds, and resend restarts that
 * count, clears the code and requests a new mail.
 */
package com.cmcm.user.account.social.view.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.fragment.BaseFragment;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.model.network.SnsBindModel;
import com.cmcm.user.account.social.presenter.email.EmailBindPresenter;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;
import com.cmcm.user.account.social.view.activity.EmailBindActivity;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.util.UIUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class EmailBindVerifiCodeFrg extends BaseFragment {

    private View rootView = null;
    private ActCustomTitleLayout titleLayout = null;
    ImageView emailImg = null;
    TextView bottomBtn = null;
    private TextView resendTv = null;
    EditText codeEditor = null;
    private TextView emailAddrTv = null;
    String email = "";
    String code = "";
    /**
     * Receiver for bind outcomes, set by the host; while it is null the bottom button returns at
     * once and emailBindClick, bindEmailPresenter and sendEmailVerifiCode all return before any
     * request.
     */
    public EmailBindActivity.OnBindBtnStatusCall bindStatusCall;
    /**
     * Seconds left before resend is allowed, shown as for example "60s"; each startCountDown call
     * resets it to 60 and each timer tick lowers it by one.
     */
    int countDown = 60;
    /**
     * Set to null once the countdown completes, so a tick runnable that arrives after that does
     * nothing.
     */
    Timer countDownTimer;

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(getActivity(), R.layout.fragment_email_bind_verifi_code, null);
        titleLayout = (ActCustomTitleLayout) rootView.findViewById(R.id.layout_title_email_verifi);
        emailImg = (ImageView) rootView.findViewById(R.id.email_verifi_email_img);
        bottomBtn = (TextView) rootView.findViewById(R.id.email_verifi_botton_btn);
        resendTv = (TextView) rootView.findViewById(R.id.email_verifi_resend);
        codeEditor = (EditText) rootView.findViewById(R.id.email_verifi_editer);
        emailAddrTv = (TextView) rootView.findViewById(R.id.email_verifi_e_adr);

        // The address comes from the host activity; if the activity is already gone the field
        // keeps its empty default and an empty address is shown.
        if(getActivity()!=null && !getActivity().isFinishing()){
            email = ((EmailBindActivity)getActivity()).email;
        }
        emailAddrTv.setText(email);
        titleLayout.enableTitleBack().enableTitleText().setTitleText(getString(R.string.email_bind_verification_title));
        titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override public void onComponentClick(byte where) {
                // 2 is the back component of the title bar
                if (where == 2) {
                    if(getActivity()!=null && !getActivity().isFinishing()){
                        if(getActivity() instanceof  EmailBindActivity){
                            ((EmailBindActivity)getActivity()).finishActWithAnim();
                        }
                    }
                }
            }
        });

        bottomBtn.setOnClickListener(clickListener);

        // Caps input at six characters, so the watcher below only sees lengths 0 to 6 and its
        // length-6 branch is the enabled state.
        InputFilter[] filters = {new InputFilter.LengthFilter(6)};
        codeEditor.setFilters(filters);
        codeEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's next action submits the code through the same listener as a tap,
                // then hides the keyboard; returning false leaves the event unconsumed.
                if(actionId == EditorInfo.IME_ACTION_NEXT){
                    try {
                        bottomBtn.performClick();
                        InputMethodManager imm = (InputMethodManager) BloodEyeApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(codeEditor.getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

        codeEditor.addTextChangedListener(new UIUtil.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Below six characters the icon and button turn grey and the button is made
                // unclickable; at exactly six they turn red and clickable. For example, typing the
                // last digit of 123456 enables it, and deleting one disables it again.
                int codeLength = s.length();
                if(codeLength < 6){
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            emailImg.setImageResource(R.drawable.email_verifi_gray);
                            bottomBtn.setBackground(BloodEyeApplication.getInstance().getResources().getDrawable(R.drawable.bg_email_bind_gray_bottom_btn));
                            bottomBtn.setTextColor(Color.parseColor("#4D333333"));
                            bottomBtn.setClickable(false);
                        }
                    });
                }else if(codeLength == 6)
                {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            emailImg.setImageResource(R.drawable.email_verifi_red);
                            bottomBtn.setBackground(BloodEyeApplication.getInstance().getResources().getDrawable(R.drawable.bg_email_bind_red_bottom_btn));
                            bottomBtn.setTextColor(Color.parseColor("#FFFFFFFF"));
                            bottomBtn.setClickable(true);
                        }
                    });
                }
            }
        });

        resendTv.setOnClickListener(clickListener);
        // The resend link is disabled from the moment the view is built until the first countdown
        // ends.
        startCountDown();
        return rootView;
    }

    /**
     * Disables resend and schedules a task every 1000 ms, starting at once; each tick moves to the
     * main thread, shows the remaining seconds, then decrements. Starting from 60 the label reads
     * 60s, 59s and so on down to 1s; the next tick sees 0, re-enables resend, restores its text
     * and cancels and clears the timer, so 61 ticks run in all.
     */
    private void startCountDown() {
        resendTv.setClickable(false);
        countDown = 60;
        countDownTimer = new Timer("RESEND_COUNT_DOWN");
        TimerTask countDownTask = new TimerTask() {
            @Override
            public void run() {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A tick posted before the timer was cleared can still arrive on the main
                        // thread; this check drops it.
                        if(countDownTimer == null){
                            return;
                        }
                        // Stops further ticks once the activity is gone or finishing; the tick
                        // already running still continues to the end.
                        if(!(getActivity()!=null && !getActivity().isFinishing())){
                            countDownTimer.cancel();
                        }
                        if(countDown <= 0){
                            resendTv.setClickable(true);
                            resendTv.setText(BloodEyeApplication.getInstance().getString(R.string.email_verifi_resend));
                            if(countDownTimer!=null){
                                countDownTimer.cancel();
                                countDownTimer = null;
                            }
                            return;
                        }else
                            resendTv.setText(String.valueOf(countDown) + "s");
                        countDown --;
                    }
                });
            }
        };
        // Delay 0 shows the first label immediately; fixed-rate scheduling keeps ticks one second
        // apart on average even if one runs late.
        countDownTimer.scheduleAtFixedRate(countDownTask,0,1000);
    }

    /**
     * One listener serves both the bottom button and the resend link, choosing the action by view
     * id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.email_verifi_botton_btn:
                    if(bindStatusCall == null)
                        return;
                    code = codeEditor.getText().toString();
                    // Only exactly six ASCII digits pass. For example, "12a456" or a
                    // five-character code greys the button and reports E_VERIFICODE_ERROR without
                    // any request.
                    if(code.length() == 6 && Pattern.compile("[0-9]*").matcher(code).matches()){
                        emailBindClick();
                    }else {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                emailImg.setImageResource(R.drawable.email_verifi_gray);
                                bottomBtn.setBackground(BloodEyeApplication.getInstance().getResources().getDrawable(R.drawable.bg_email_bind_gray_bottom_btn));
                                bottomBtn.setTextColor(Color.parseColor("#4D333333"));
                                bottomBtn.setClickable(false);
                            }
                        });
                        // The button stays disabled until the code is edited, which runs the text
                        // watcher again and re-enables it at six characters.
                        bindStatusCall.onStatusChanged(EmailBindActivity.BindStatus.E_VERIFICODE_ERROR);
                    }
                    break;
                case R.id.email_verifi_resend:
                    resendBtnClick();
                    break;
            }
        }
    };

    /**
     * The countdown restarts first, then clearing the code greys the button through the text
     * watcher, and only then is a new code requested for the stored address.
     */
    private void resendBtnClick() {
        startCountDown();
        codeEditor.setText("");
        sendEmailVerifiCode(email);
    }

    /**
     * 第一次 点击邮箱绑定按钮 产生的事件
     */
    private void emailBindClick() {
        if(bindStatusCall == null || getActivity()==null || getActivity().isFinishing() || !(getActivity() instanceof EmailBindActivity))
            return;
        // The loading view stays up across both requests in this flow; it is hidden here when
        // verification fails, or in bindEmailPresenter when the bind returns result 1 or 2.
        final BaseActivity activity = (BaseActivity)getActivity();
        activity.showLoading();
        SnsBindModel.EmailBindVerifiMsg msg = new SnsBindModel.EmailBindVerifiMsg(email,code, new AsyncActionCallback() {
            @Override
            public void onResult(final int resultCode, Object obj) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(resultCode == 1){
                            // 验证码正确，开启另一个http请求push服务器绑定信息
                            bindEmailPresenter();
                        }else{
                            // 验证码失败
                            activity.hideLoading();
                            // A nested post runs on a later main-loop turn, so the button is
                            // greyed after the status call below has been delivered.
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    emailImg.setImageResource(R.drawable.email_verifi_gray);
                                    bottomBtn.setBackground(BloodEyeApplication.getInstance().getResources().getDrawable(R.drawable.bg_email_bind_gray_bottom_btn));
                                    bottomBtn.setTextColor(Color.parseColor("#4D333333"));
                                    bottomBtn.setClickable(false);
                                }
                            });
                            bindStatusCall.onStatusChanged(EmailBindActivity.BindStatus.E_VERIFICODE_ERROR);
                        }
                    }
                });
            }
        });
        // The request is queued on the shared HttpManager; each result is posted to the main
        // thread before it touches views or the activity.
        HttpManager.getInstance().add(msg);
    }

    /**
     * Second stage, run after the server accepts the code: it describes the email as an
     * SnsAccountBO and passes it to EmailBindPresenter.bindThirdParty. Result 1 reports
     * E_ALL_SUCCESS and result 2 reports E_BIND_ERROR, each after hiding the loading view; other
     * result values are not handled.
     */
    private void bindEmailPresenter() {
        if(getActivity()==null || getActivity().isFinishing() || bindStatusCall == null)
            return;
        final BaseActivity bindActivity = (BaseActivity) getActivity();
        EmailBindPresenter presenter = new EmailBindPresenter(new AsyncActionCallback() {
            @Override
            public void onResult(final int result, Object obj) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(result == 1){
                            // Checks the activity and callback again, since the activity may have
                            // finished while the request was pending.
                            if(bindActivity != null && !bindActivity.isFinishing() && bindStatusCall != null){
                                bindActivity.hideLoading();
                                bindStatusCall.onStatusChanged(EmailBindActivity.BindStatus.E_ALL_SUCCESS);
                            }
                        }else if(result == 2){
                            if(bindActivity != null && !bindActivity.isFinishing() && bindStatusCall != null){
                                bindActivity.hideLoading();
                                bindStatusCall.onStatusChanged(EmailBindActivity.BindStatus.E_BIND_ERROR);
                            }
                        }
                    }
                });
            }
        });
        // Requires a current account, because its bigHeadImgUrl is read directly. The verified
        // code serves as both the access token and the last bindThirdParty argument, and the
        // address is both the uid and the user name.
        AccountInfo accountInfo = AccountManager.getInstance().getCurrentAccount();
        SnsAccountBO accountBO = new SnsAccountBO();
        accountBO.snsName = "Email";
        accountBO.snsAccessToken = code;
        accountBO.snsUid = email;
        accountBO.userName = email;
        accountBO.snsLink = accountInfo.bigHeadImgUrl;
        // calling presenter
        presenter.bindThirdParty(accountBO, null, null, code);
    }

    /**
     * Asks the server to mail a fresh code; the request uses the email field, which is also what
     * its only caller passes. On success it only hides the loading view; on failure it greys the
     * button and reports E_NOT_SEND.
     */
    private void sendEmailVerifiCode(String emailAddr) {
        if(bindStatusCall == null || getActivity()==null || getActivity().isFinishing() || !(getActivity() instanceof EmailBindActivity))
            return;
        final EmailBindActivity sendActivity = (EmailBindActivity)getActivity();
        sendActivity.showLoading();
        SnsBindModel.SendEmailBindVerifiMsg msg = new SnsBindModel.SendEmailBindVerifiMsg(email,new AsyncActionCallback() {

            @Override
            public void onResult(final int resultCode, Object obj) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(resultCode == 1){
                            sendActivity.hideLoading();
                        } else {
                            sendActivity.hideLoading();
                            // Posted again, so the greying runs after the E_NOT_SEND status call
                            // below.
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    emailImg.setImageResource(R.drawable.email_verifi_gray);
                                    bottomBtn.setBackground(BloodEyeApplication.getInstance().getResources().getDrawable(R.drawable.bg_email_bind_gray_bottom_btn));
                                    bottomBtn.setTextColor(Color.parseColor("#4D333333"));
                                    bottomBtn.setClickable(false);
                                }
                            });
                            bindStatusCall.onStatusChanged(EmailBindActivity.BindStatus.E_NOT_SEND);
                        }
                    }
                });
            }
        });
        HttpManager.getInstance().add(msg);
    }

}
