/*
 * Wraps an inflated layout holding a tappable country-code label and a phone number field, and
 * reports to a status callback. Edits to the field send a changed empty/non-empty state through
 * onTextStateChanged and clear any pending error tip through onTipChanged. validateAccount sets
 * bit 0x01 of statusFlags when the number fails UserUtils.isValidPhoneNumber for the stored
 * country code, and notifyStatus turns the flags into a tip resource id. The code stored by
 * setCountry is what setAccount and validateAccount check numbers against, so setCountry is
 * expected before them. setOnStatusCallback has to come before the first edit or validation,
 * because both paths call the callback directly.
 */
package com.cmcm.user.login.view.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.util.ShineUIHelper;
import com.cmcm.util.UserUtils;

public final class PhoneAccountLayout extends RelativeLayout implements View.OnClickListener {
    private EditText accountInput;
    private TextView countryCodeView;
    private OnStatusCallback statusCallback;
    private boolean filterEnabled;
    /**
     * Resource id of the tip last reported; 0 means no tip is showing, which lets notifyStatus
     * skip sending a clear that was already sent.
     */
    private int tipResId;
    /**
     * Bit 0x01 marks an invalid phone number and bit 0x02 a password error; in this class only
     * validateAccount sets a bit, and only 0x01.
     */
    private byte statusFlags = 0;
    private OnClickCountryCodeListener countryCodeListener;
    private boolean inputEmpty = true;
    /**
     * Last empty state sent through onTextStateChanged, kept so the callback fires only when that
     * state flips.
     */
    private boolean hasText;
    private String countryCode;

    public void setFilter(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }

    public PhoneAccountLayout(Context context) {
        this(context, null, 0);
    }

    public PhoneAccountLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhoneAccountLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.phone_account_layout, this);
        countryCodeView = (TextView) findViewById(R.id.txt_country_code);
        countryCodeView.setOnClickListener(this);
        accountInput = (EditText) findViewById(R.id.edit_phone_account_input);
        // 输入发生变化
        accountInput.addTextChangedListener(new ShineUIHelper.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean inputEmptyLast = inputEmpty;
                inputEmpty = TextUtils.isEmpty(accountInput.getText());
                boolean hasTextLast = !inputEmpty;
                // Only a change of state is reported: typing a second digit after the first keeps
                // hasText true and sends nothing.
                if (hasText != hasTextLast) {
                    hasText = hasTextLast;
                    statusCallback.onTextStateChanged(hasText);
                }
                // Any edit drops all error bits, and notifyStatus then sends tip 0 if a tip was
                // showing, so the error disappears as soon as the user types.
                if (statusFlags != 0) {
                    statusFlags = 0;
                    notifyStatus();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_country_code: {
                if (countryCodeListener != null) {
                    countryCodeListener.onCountryCodeClick();
                }
            }
            break;
        }
    }

    public void setOnStatusCallback(OnStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void setCountry(final String countryName, final String countryCode) {
        // The hint is reset even when the code is empty and the method returns early.
        updateHint();    // 确保hint正确

        if (TextUtils.isEmpty(countryCode)) {
            return;
        }

        // The bare code is kept for validation, while the label shows name and code, e.g. name "A"
        // with code "1" gives "A(+1)".
        this.countryCode = countryCode;

        // 加区号
        String country = countryName + "(+" + this.countryCode + ")";

        countryCodeView.setText(country);
        // Focus moves to the number field once a country has been applied.
        accountInput.requestFocus();
    }

    public void setAccount(String account) {
        if (TextUtils.isEmpty(account)) {
            return;
        }

        // The prefix tried below is the bare country code as set by setCountry, not the label text.
        final String countryCode = this.countryCode;

        if (UserUtils.isValidPhoneNumber(countryCode, account)) {
            accountInput.setText(account);
        } else if (countryCode != null && account.startsWith(countryCode)) {    // 移除区号，是否有效
            // If the raw value fails, the country code is cut from its front and the rest is tried
            // once. If both fail, the field is left unchanged.
            account = account.substring(countryCode.length(), account.length());

            if (UserUtils.isValidPhoneNumber(countryCode, account)) {
                accountInput.setText(account);
            }
        } // else 非法
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public String getAccount() {
        return accountInput.getText().toString();
    }


    public void updateHint() {
        accountInput.setHint(R.string.account_password_layout_hint_phone_Indonesia);
    }

    /**
     * Returns true for an empty field or a valid number and false otherwise; the finally block
     * runs notifyStatus after the return value is fixed, so the tip updates on every call,
     * whichever branch returns.
     */
    public boolean validateAccount() {
        try {
            final String countryCode = this.countryCode;
            final String account = accountInput.getText().toString();

            if (TextUtils.isEmpty(account)) {    // 未输入
                // An empty field clears all flags, so no error is shown for it.
                statusFlags = 0;
                return true;
            } else {
                if (!UserUtils.isValidPhoneNumber(countryCode, account)) {
                    statusFlags |= 0x01;
                    return false;
                } else {
                    // Masking with 0xFE clears only bit 0x01; for example flags 0x03 become 0x02.
                    statusFlags &= 0xFE;
                    return true;
                }
            }
        } finally {
            // 刷新UI
            notifyStatus();
        }
    }

    private void notifyStatus() {
        // Bits are checked in order, so an invalid number wins over a password error when both are
        // set; with neither, a clear (tip 0) is sent only if a tip was showing.
        if (0x01 == (statusFlags & 0x01)) {    // 账号错误
            tipResId = R.string.phone_number_invalid_tip;
            this.statusCallback.onTipChanged(tipResId);
        } else if (0x02 == (statusFlags & 0x02)) {    // 密码错误
            tipResId = R.string.account_password_layout_error_password;
            this.statusCallback.onTipChanged(tipResId);
        } else if (tipResId != 0) {    // 清除错误
            tipResId = 0;
            this.statusCallback.onTipChanged(tipResId);
        }
    }

    public interface OnStatusCallback {
        // 提示文字发生变化
        void onTipChanged(int tipResId);

        // 只要有数字，认为输入不为空
        void onTextStateChanged(boolean hasText);
    }

    /**
     * 响应个点击
     */
    public interface OnClickCountryCodeListener {
        void onCountryCodeClick();
    }

    /**
     * 设置国家代码点击监听
     */
    public void setOnClickCountryCodeListener(OnClickCountryCodeListener countryCodeListener) {
        this.countryCodeListener = countryCodeListener;
    }
}
