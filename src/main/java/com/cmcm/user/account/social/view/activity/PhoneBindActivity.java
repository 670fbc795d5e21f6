/*
 * Collects a phone number to bind: only the account part of the phone/password layout is shown,
 * pre-filled with the country taken from the SIM, and a picker activity lets the user choose
 * another country. The bottom button is enabled while the layout reports valid input; pressing it
 * validates again, checks the network, caches the account and opens SMS verification. A successful
 * verification returns under request code 2306 and finishes this screen with RESULT_OK for the
 * caller that used start.
 */
package com.cmcm.user.account.social.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.login.presenter.util.RegisterUtil;
import com.cmcm.user.login.presenter.util.SimUtils;
import com.cmcm.user.login.view.activity.RegisterSelectCountryActivity;
import com.cmcm.user.login.view.activity.SmsVerificationCodeActivity;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.user.login.view.ui.PhoneAccountPasswordLayout;
import com.cmcm.user.login.view.ui.RegisterBottomButton;
import com.cmcm.user.login.view.ui.RegisterInvalidTipView;

public class PhoneBindActivity extends BaseActivity implements View.OnClickListener {
    private String countryCode = null;
    private String countryName = null;
    private PhoneAccountPasswordLayout passwordLayout = null;
    RegisterBottomButton bottomButton = null;
    RegisterInvalidTipView invalidTipView = null;
    private ActCustomTitleLayout titleLayout = null;
    private View inputContainer = null;
    private TextView descText = null;

    public static void start(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, PhoneBindActivity.class);
        // The caller sees the outcome under request code 1.
        activity.startActivityForResult(intent, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_bind);

        bottomButton = (RegisterBottomButton) findViewById(R.id.btn_bottom);
        // Stays disabled until the layout's status callback reports valid text.
        bottomButton.setEnabled(false);
        bottomButton.setBtnText(getString(R.string.next));
        bottomButton.setOnClickListener(this);
        invalidTipView = (RegisterInvalidTipView) findViewById(R.id.view_invalid_tip);
        descText = (TextView) findViewById(R.id.txt_desc);//标题提醒
        descText.setVisibility(View.VISIBLE);

        titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
        titleLayout.enableTitleBack().enableTitleText().setTitleText(getString(R.string.connect_phone_number));
        titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {

            @Override
            public void onComponentClick(byte mComponent) {
                // Component code 2 closes the screen through finishActWithAnim.
                switch (mComponent) {
                    case 2:
                        finishActWithAnim();
                        break;
                }
            }
        });

        countryCode = SimUtils.getCountryCode();//国家code
        countryName = SimUtils.getCountryName();//国家名称
        passwordLayout = (PhoneAccountPasswordLayout) findViewById(R.id.layout_phone_account_password);
        passwordLayout.setOnStatusCallback(new PhoneAccountPasswordLayout.OnStatusCallback() {
            @Override
            public void onTextStateChanged(boolean isStateValid) {
                bottomButton.setEnabled(isStateValid);
            }

            @Override
            public void onTipChanged(int strId) {
                // A tip id of 0 hides the tip; any other value is shown as a string resource.
                if (strId == 0) {
                    invalidTipView.hideTip();
                } else {
                    invalidTipView.showTipRes(strId);
                }
            }
        });
        passwordLayout.setOnClickCountryCodeListener(new PhoneAccountPasswordLayout.OnClickCountryCodeListener() {

            @Override
            public void onCountryCodeClick() {
                Intent intent = new Intent();
                intent.setClass(PhoneBindActivity.this, RegisterSelectCountryActivity.class);
                // The picker's answer comes back in onActivityResult under 2305.
                startActivityForResult(intent, 2305);
            }
        });
        passwordLayout.setCountryCode(countryCode);
        passwordLayout.setCountryName(countryName);

        // Only the phone number is asked for, so the password part of the layout is hidden.
        passwordLayout.setPasswordLayoutVisibility(View.GONE);
        inputContainer = findViewById(R.id.edit_phone_account_input);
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
        // The keyboard opens on each resume unless a loading overlay is up.
        if (!isShowLoading()) {//显示软键盘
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

    /**
     * 当点击的区域不是账号输入框区域的时候收回软键盘，
     * 代码进度方式根据输入框位置来判断
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a press decides whether to hide the keyboard, and only the vertical band of the
        // input container counts, with x ignored. Example: a container top of 300 px in window
        // coordinates and a height of 120 give bottom 420; a press at y 500 or y 250 hides the
        // keyboard, one at y 350 keeps it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v != null) {
                int[] location = new int[]{0, 0};
                inputContainer.getLocationInWindow(location);
                int top = location[1];
                location[0] = 0;
                location[1] = 0;
                int bottom = top + inputContainer.getHeight();//底部判断区域

                float y = ev.getY();
                if (y < top || y > bottom) {//不是输入框区域关闭软键盘哟
                    InputMethodManager mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (mInputManager != null) {
                        mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
            // Presses still go through the default dispatch after the check.
            return super.dispatchTouchEvent(ev);
        }
        // Other events take the same path Activity.dispatchTouchEvent uses: the window's views
        // first, then onTouchEvent when none consumed them.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while loading is shown.
        if (isShowLoading()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity clears the loading state first, whatever the request code.
        hideLoading();

        switch (requestCode) {
            case 2305:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String countryCode = bundle.getString("country_code_key");
                        String countryName = bundle.getString("country_name_key");
                        // Both values must be non-empty; otherwise the current selection is kept.
                        if (TextUtils.isEmpty(countryCode) == false && TextUtils.isEmpty(countryName) == false) {
                            passwordLayout.setCountryName(countryName);
                            passwordLayout.setCountryCode(countryCode);
                        }
                    }
                }
                break;
            case 2306:
                if (resultCode == Activity.RESULT_OK) {//验证成功，登陆成功
                    // Only RESULT_OK from verification closes this screen; any other result leaves
                    // the user here to try again.
                    setResult(Activity.RESULT_OK);
                    finishActWithAnim();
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
            case R.id.btn_bottom:
                // The && short-circuits, so the network is checked only after validation passes.
                if (passwordLayout.validateAll()
                        && checkNetwork()) {
                    final AccountInfo accountInfo = new AccountInfo();
                    accountInfo.mCountry = passwordLayout.getCountryCode();
                    accountInfo.mPhone = passwordLayout.getAccount();

                    // An empty country or phone ends the click silently, with no tip shown.
                    if (TextUtils.isEmpty(accountInfo.mCountry)) {
                        return;
                    }
                    if (TextUtils.isEmpty(accountInfo.mPhone)) {
                        return;
                    }

                    // The account is cached before verification starts; its result returns under
                    // 2306.
                    RegisterUtil.saveAccountAsCache(accountInfo);
                    SmsVerificationCodeActivity.launchForResult(PhoneBindActivity.this, 2, 2306, accountInfo,
                            -1);
                }
                break;
        }
    }
}
