/*
 * Builds a phone login form from an inflated layout: a country picker made of four tappable views,
 * a phone number field with a clear button, and a password field with a show-password checkbox.
 * Text watchers keep accountEmpty and passwordEmpty current, and updateFilledState reports through
 * onTextStateChanged whenever the required fields move between filled and not filled, with a
 * hidden section counting as filled. validateAll checks the number and then the password, setting
 * bits 0x01 and 0x02 of statusFlags, and notifyStatus maps those bits to one tip resource sent
 * through onTipChanged. The status callback has to be set before the user types or validation
 * runs, since those paths call it directly, and setFilter only takes effect at the next
 * show-password toggle.
 */
package com.cmcm.user.login.view.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.util.ShineUIHelper;
import com.cmcm.util.UserUtils;

public final class PhoneAccountPasswordLayout extends RelativeLayout implements View.OnClickListener {
    private ImageView triangleIcon;
    private ImageView accountIcon;
    private View accountLayout;
    private View accountInputLine;
    private View clearButton;

    private ImageView passwordIcon;
    private View passwordLayout;
    public View passwordInputLine;

    private View passwordTips;


    private EditText accountInput;
    public EditText passwordInput;

    private TextView countryCodeView;
    private OnStatusCallback statusCallback;
    private boolean digitsOnly;
    private TextView countryNameView;
    public CheckBox passwordCheckBox;
    /**
     * Last tip resource id sent to the callback; 0 means none, so a clear is sent only once.
     */
    private int tipResId;
    /**
     * Bit 0x01 marks an invalid number and bit 0x02 an invalid password; the masks 0xFE and 0xFD
     * below each clear just one of them.
     */
    private byte statusFlags = 0;

    /**
     * Last value sent through onTextStateChanged, compared in updateFilledState so repeats are not
     * sent.
     */
    private boolean allFilled;
    private OnClickCountryCodeListener countryCodeListener;
    private TextView plusView;
    /**
     * Both start as empty so the first character typed in each field counts as a change; hiding a
     * section sets its flag to false.
     */
    private boolean accountEmpty = true;
    private boolean passwordEmpty = true;
    private View countryCodeDivider;

    public void setFilter(boolean digitsOnly) {
        this.digitsOnly = digitsOnly;
    }

    public PhoneAccountPasswordLayout(Context context) {
        this(context, null, 0);
    }

    public PhoneAccountPasswordLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public PhoneAccountPasswordLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.phone_account_password_layout, this);

        accountLayout = findViewById(R.id.layout_verification_code);
        accountIcon = (ImageView) findViewById(R.id.img_phone_account);

        triangleIcon = (ImageView) findViewById(R.id.img_triangle);
        triangleIcon.setOnClickListener(this);

        countryNameView = (TextView) findViewById(R.id.txt_country_name);
        countryNameView.setOnClickListener(this);

        plusView = (TextView) findViewById(R.id.txt_plus);
        plusView.setOnClickListener(this);

        countryCodeView = (TextView) findViewById(R.id.txt_country_code);
        countryCodeView.setOnClickListener(this);

        countryCodeDivider = findViewById(R.id.countryCodeDividerView);

        accountInput = (EditText) findViewById(R.id.edit_phone_account_input);
        // 输入发生变化
        accountInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Resources res = PhoneAccountPasswordLayout.this.getResources();
                accountInputLine.setBackgroundColor(res.getColor(R.color.register_line_unselected));
                countryCodeDivider.setBackgroundColor(res.getColor(R.color.register_line_unselected));
            }
        });
        accountInput.addTextChangedListener(new ShineUIHelper.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final boolean accountEmptyLast = accountEmpty;
                accountEmpty = TextUtils.isEmpty(accountInput.getText());
                updateFilledState();

                // The icon is swapped only when the field goes from empty to non-empty or back,
                // not on every keystroke.
                if (accountEmptyLast != accountEmpty) {
                    accountIcon.setImageResource(
                            accountEmpty ? R.drawable.phone_register_account_ico : R.drawable.phone_register_account_selected_ico);
                }

                // Editing the number drops both error bits, so the whole tip is cleared, unlike
                // the password watcher, which drops only bit 0x02.
                if (statusFlags != 0) {
                    statusFlags = 0;
                    notifyStatus();
                }
            }
        });
        accountInputLine = findViewById(R.id.view_verification_code_input_line);

        clearButton = findViewById(R.id.img_phone_account_clear);
        clearButton.setOnClickListener(this);


        passwordLayout = findViewById(R.id.layout_account_password);
        passwordIcon = (ImageView) findViewById(R.id.img_phone_password);
        passwordIcon.setVisibility(View.GONE);

        passwordInput = (EditText) findViewById(R.id.edit_phone_password);
        passwordInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Resources res = PhoneAccountPasswordLayout.this.getResources();
                passwordInputLine.setBackgroundColor(res.getColor(R.color.register_line_unselected));
            }
        });
        // The length filter caps the password at 20 characters, and the override drops the whole
        // inserted chunk if any character in it is a space: pasting "ab c" inserts nothing, while
        // "abc" goes on to the length check.
        passwordInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (!TextUtils.isEmpty(source)) {
                    for (int i = start; i < end; i++) {
                        if (" ".charAt(0) == source.charAt(i)) {
                            return "";  // reject input
                        }
                    }
                }
                return super.filter(source, start, end, dest, dstart, dend);
            }
        }});

        passwordInput.setTypeface(Typeface.SANS_SERIF);

        passwordInput.addTextChangedListener(new ShineUIHelper.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final boolean lastPasswordEmpty = passwordEmpty;
                passwordEmpty = TextUtils.isEmpty(passwordInput.getText());
                updateFilledState();

                if (lastPasswordEmpty != passwordEmpty) {
                    passwordIcon.setImageResource(passwordEmpty ?
					R.drawable.account_password_layout_icon_password_uncheck: R.drawable.account_password_layout_icon_password_check);
                }

                if ((statusFlags & 0x02) == 0x02) {
                    statusFlags &= 0xFD;
                    notifyStatus();
                }
            }
        });


        passwordCheckBox = (CheckBox) findViewById(R.id.check_phone_password);
        passwordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updatePasswordInputType(isChecked);
            }
        });
        // Applies the checkbox's starting state; digitsOnly is still false at this point, so the
        // digit key listener is not installed yet.
        updatePasswordInputType(passwordCheckBox.isChecked());


        // Tapping the eye area toggles the checkbox, whose listener then switches the input type.
        findViewById(R.id.layout_eye).setOnClickListener(this);

        passwordInputLine = findViewById(R.id.view_phone_password_input_line);

        passwordTips = findViewById(R.id.txt_phone_password_tips);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_triangle:
            case R.id.txt_plus:
            case R.id.txt_country_name:
            case R.id.txt_country_code: {
                if (countryCodeListener != null) {
                    countryCodeListener.onCountryCodeClick();
                }
            }
            break;
            case R.id.img_phone_account_clear: {
                // The clear action runs only while the button is visible, so a tap on a hidden one
                // does nothing.
                if (clearButton.getVisibility() == VISIBLE) {
                    accountInput.setText("");
                    passwordInput.setText("");

                    accountInput.requestFocus();

                    // After clearing, each visible section counts as empty and each hidden one as
                    // filled, matching the two visibility setters; these are assigned after
                    // setText, whose watchers have already run.
                    accountEmpty = accountLayout.getVisibility() == VISIBLE;
                    passwordEmpty = passwordLayout.getVisibility() == VISIBLE;
                    statusFlags = 0;
                    // Without a callback the flags are still reset but nothing is reported.
                    if (statusCallback != null) {

                        notifyStatus();

                        updateFilledState();
                    }
                }
            }
            break;
            case R.id.layout_eye: {
                if (passwordCheckBox.getVisibility() == View.VISIBLE) {
                    passwordCheckBox.setChecked(!passwordCheckBox.isChecked());
                }
            }
            break;
        }
    }

    public void setOnStatusCallback(OnStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }


    public void setPasswordVisibility(boolean visible) {
        passwordCheckBox.setChecked(visible);
    }

    public void setPasswordLayoutVisibility(final int visibility) {
        ShineUIHelper.setViewVisibility(passwordLayout, visibility);
        // Hiding the password section marks it filled, so the filled state then depends on the
        // number field alone; showing it again leaves passwordEmpty as it was.
        if (visibility != VISIBLE) {
            passwordEmpty = false;
            if (statusCallback == null) {
                return;
            }
            updateFilledState();
        }
    }

    public void setAccountLayoutVisibility(final int visibility) {
        ShineUIHelper.setViewVisibility(accountLayout, visibility);
        if (visibility != VISIBLE) {
            accountEmpty = false;
            if (statusCallback == null) {
                return;
            }
            updateFilledState();
        }
    }


    public void setCountryName(final String countryName) {
        // The hint is chosen from the code text currently on screen, before the early return for
        // an empty name.
        setCountryHint(countryCodeView.getText().toString());

        if (TextUtils.isEmpty(countryName)) {
            return;
        }

        countryNameView.setText(countryName);

        accountInput.requestFocus();

        // The triangle is shown only once a non-empty country name has been set.
        triangleIcon.setVisibility(VISIBLE);
    }

    public void setCountryCode(final String countryCodeText) {
        setCountryHint(countryCodeText);

        if (TextUtils.isEmpty(countryCodeText)) {
            return;
        }

        countryCodeView.setText(countryCodeText);

        accountInput.requestFocus();
    }

    public void setAccount(String account) {
        if (TextUtils.isEmpty(account)) {
            return;
        }

        // The prefix stripped below is the code label's text: with code "1", an account "15551234"
        // that fails is retried as "5551234". On success focus moves to the password field; if
        // both tries fail the field is left unchanged.
        final String countryCode = countryCodeView.getText().toString();

        if (UserUtils.isValidPhoneNumber(countryCode, account)) {
            accountInput.setText(account);
            passwordInput.requestFocus();
        } else if (account.startsWith(countryCode)) {    // 移除区号，是否有效
            account = account.substring(countryCode.length(), account.length());

            if (UserUtils.isValidPhoneNumber(countryCode, account)) {
                accountInput.setText(account);
                passwordInput.requestFocus();
            }
        } // else 非法
    }

    public void setPassword(String password) {
        // Empty passwords are ignored, so this cannot be used to clear the field.
        if (TextUtils.isEmpty(password)) {
            return;
        }

        passwordInput.setText(password);
    }


    public String getCountryCode() {
        return countryCodeView.getText().toString();
    }

    public String getCountryName() {
        return countryNameView.getText().toString();
    }

    public String getAccount() {
        return accountInput.getText().toString();
    }

    public String getPassword() {
        return passwordInput.getText().toString();
    }

    public boolean validateAll() {
        // The && short-circuits: when the number is invalid the password is not checked and its
        // bit keeps whatever value it had.
        return validateAccount() && validatePassword();
    }

    public EditText getPasswordLayout() {
        return passwordInput;
    }


    private void setCountryHint(String countryName) {
        // Only the exact code text "62" selects the alternate hint; any other value gets the
        // general phone hint.
        if ("62".equals(countryName)) {
            accountInput.setHint(R.string.account_password_layout_hint_phone_Indonesia);
        } else {
            accountInput.setHint(R.string.account_password_layout_hint_phone);
        }
    }

    private void updatePasswordInputType(final boolean visible) {
        // Visible mode uses the visible-password variation so the text shows plainly; otherwise
        // characters are masked.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | (visible ?
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                InputType.TYPE_TEXT_VARIATION_PASSWORD));

        // The typeface and cursor are set again after the type change so the field keeps a
        // sans-serif font and the cursor sits at the end of the text.
        passwordInput.setTypeface(Typeface.SANS_SERIF);
        passwordInput.setSelection(passwordInput.length());

		// With digitsOnly set, a new key listener is installed on each call, accepting only the
		// characters of the register_only_can_input string and reporting a password input type.
		if (digitsOnly) {
			passwordInput.setKeyListener(new DigitsKeyListener() {
				@Override
				protected char[] getAcceptedChars() {
					return PhoneAccountPasswordLayout.this.getResources().getString(R.string.register_only_can_input).toCharArray();
				}

				@Override
				public int getInputType() {
					return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
				}
			});
		}
    }

    private boolean validateAccount() {
        try {
            // 手机登陆？
            if (accountLayout.getVisibility() != VISIBLE) {
                statusFlags &= 0xFE;
                return true;
            }

            final String countryCode = countryCodeView.getText().toString();
            final String account = accountInput.getText().toString();
            String password = passwordInput.getText().toString();

            // The check is skipped only when both fields are empty; then every flag, the password
            // bit included, is cleared.
            if (TextUtils.isEmpty(account) && TextUtils.isEmpty(password)) {    // 未输入
                statusFlags = 0;
                return true;
            } else {
                if (!UserUtils.isValidPhoneNumber(countryCode, account)) {
                    statusFlags |= 0x01;
                    return false;
                } else {
                    statusFlags &= 0xFE;
                    return true;
                }
            }
        } finally {
            // 刷新UI
            notifyStatus();
        }
    }

    private boolean validatePassword() {
        try {
            // 手机登陆？
            if (passwordLayout.getVisibility() != VISIBLE) {
                statusFlags &= 0xFD;
                return true;
            }

            final String account = accountInput.getText().toString();
            String password = passwordInput.getText().toString();

            // As in validateAccount, two empty fields pass and clear every flag.
            if (TextUtils.isEmpty(account) && TextUtils.isEmpty(password)) {    // 未输入
                statusFlags = 0;
                return true;
            } else {
                if (!UserUtils.isValidPassword(password)) {
                    statusFlags |= 0x02;
                    return false;
                } else {
                    statusFlags &= 0xFD;
                    return true;
                }
            }
        } finally {
            // As in validateAccount, the tip is reported after the result is chosen, on every
            // path.
            notifyStatus();
        }
    }

    // 刷新UI
    private void notifyStatus() {

        // Bits are checked in order, so a number error wins over a password error; with neither
        // set, tip 0 is sent only if a tip was showing.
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

    private void updateFilledState() {
        // The form counts as filled only when neither flag is set, e.g. a typed number with the
        // password section hidden gives true; only a flip is passed to the callback.
        final boolean allFilled = !(accountEmpty || passwordEmpty);
        if (this.allFilled == allFilled) {
            return;
        }

        this.allFilled = allFilled;
        statusCallback.onTextStateChanged(this.allFilled);
    }


    public interface OnStatusCallback {
        // 提示文字发生变化
        void onTipChanged(int tipResId);

        void onTextStateChanged(boolean allFilled);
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

    public void setPasswordTipVisibility(final int visibility) {
        passwordTips.setVisibility(visibility);
    }

    public void setPasswordHint(String resetPwdHint) {
        passwordInput.setHint(resetPwdHint);

    }

}
