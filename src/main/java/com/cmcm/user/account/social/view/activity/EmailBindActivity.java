/*
 * Runs the two-step email binding screen: an email-entry fragment is shown first, and both it and
 * the verification-code fragment report progress through one shared status callback. The activity
 * turns each BindStatus into a warning message, a swap to the code page, or finishing the screen;
 * success sets result code 2, the same code start launches with.
 */
package com.cmcm.user.account.social.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.social.view.ui.EmailBindInputemailFrg;
import com.cmcm.user.account.social.view.ui.EmailBindVerifiCodeFrg;
import com.cmcm.user.account.social.view.ui.EmailBindWarningTipView;

public class EmailBindActivity extends BaseActivity {
    private EmailBindWarningTipView warningTip = null;
    public String email = "";
    InputMethodManager inputMethodManager;

    public static void start(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, EmailBindActivity.class);
        // The caller receives the outcome in its onActivityResult under request code 2.
        activity.startActivityForResult(intent, 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_bind);

        warningTip = (EmailBindWarningTipView) findViewById(R.id.email_bind_warning);

        inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        //打开邮箱界面
        EmailBindInputemailFrg frg = new EmailBindInputemailFrg();
        // statusCallback is a field initializer, so it is already set when onCreate runs; replace
        // leaves only this fragment in the container.
        frg.bindStatusCall = statusCallback;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.email_bind_frm, frg);
        transaction.commit();
    }

    /**
     * Called by either fragment; warningTip is looked up in onCreate, before any fragment exists
     * that could call this.
     */
    private OnBindBtnStatusCall statusCallback = new OnBindBtnStatusCall() {
        public void onStatusChanged(BindStatus bindStatus) {
            switch (bindStatus) {
                case E_FORMAT_ERROR:
                    warningTip.setVisibility(View.VISIBLE);
                    warningTip.showMessage(
                            EmailBindActivity.this.getString(R.string.account_password_layout_error_account));
                    break;
                case E_VERIFICODE_ERROR:
                    warningTip.setVisibility(View.VISIBLE);
                    warningTip.showMessage(EmailBindActivity.this.getString(R.string.email_bind_checkcode_error));
                    break;

                case E_NOT_SEND:
                    warningTip.setVisibility(View.VISIBLE);
                    warningTip.showMessage(EmailBindActivity.this.getString(R.string.no_result));
                    break;
                // Replaces the email fragment with the code fragment, handing it this same
                // callback so its reports reach this same switch.
                case E_OPENVERIFI_PAGE:
                    //打开验证码界面
                    EmailBindVerifiCodeFrg frg = new EmailBindVerifiCodeFrg();
                    frg.bindStatusCall = statusCallback;
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.email_bind_frm, frg);
                    transaction.commit();
                    break;
                case E_BIND_ERROR:
                    warningTip.setVisibility(View.VISIBLE);
                    warningTip.showMessage(EmailBindActivity.this.getString(R.string.emial_bind_error));
                    break;
                // Clearing or editing the input hides any shown warning with its animation.
                case E_DELET_ALL:
                case E_INPUT_CHANGE:
                    warningTip.hideWithAnimation();
                    break;
                // No break: after storing result code 2 with the extra result=ok, control falls
                // into E_GET_GOLD_ERROR and finishes as well, so that status closes the screen
                // without setting a result.
                case E_ALL_SUCCESS:
                    Intent data = new Intent();
                    data.putExtra("result", "ok");
                    setResult(2, data);
                case E_GET_GOLD_ERROR:
                    finishActWithAnim();
                    break;
            }
        }
    };

    /**
     * 邮箱绑定状态回调
     */
    public interface OnBindBtnStatusCall {
        void onStatusChanged(BindStatus note);
    }

    public enum BindStatus {
        //邮箱格式错误
        E_FORMAT_ERROR, //验证码格式错误
        E_VERIFICODE_ERROR,
        E_DELET_ALL, E_INPUT_CHANGE, E_NOT_SEND, E_OPENVERIFI_PAGE, E_BIND_ERROR, E_ALL_SUCCESS, E_GET_GOLD_ERROR
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {//点击页面收起软键盘
        // Only called for touches no view consumed, so a tap on empty page area hides the keyboard
        // of the focused field; the touch still goes on to the default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
}
