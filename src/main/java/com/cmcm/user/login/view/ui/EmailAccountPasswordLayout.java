/*
 * Combines an email field and a password field into one form widget that reports its state through
 * OnStatusCallback. Text watchers on both inputs track whether each field is empty, swap the
 * checked and unchecked icons, and wipe any error bits. notifyStatusChanged reports valid only
 * when neither field counts as empty, and only when that state flips. validateInputs checks the
 * account and then the password; each check sets or clears a bit in errorFlags and calls
 * notifyError. notifyError calls the callback without a null check, so a callback must be set
 * before validateInputs runs.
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
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cmcm.shorts.R;
import com.cmcm.util.ShineUIHelper;
import com.cmcm.util.UIUtil;
import com.cmcm.util.UserUtils;

public final class EmailAccountPasswordLayout extends RelativeLayout implements OnClickListener {
    private static final String CLASS_TAG = EmailAccountPasswordLayout.class.getCanonicalName();//NOPMD
    private RelativeLayout accountLayout;
    private ImageView accountIcon;
    public EmailAutoCompleteTextView accountInput;
    private View accountInputLine;
    private View accountClearButton;
    private View passwordLayout;
    private ImageView passwordIcon;
    private CheckBox passwordVisibilityCheck;
    private EditText passwordInput;
    private View passwordInputLine;
    private View passwordTipView;
    /**
     * Bit 1 marks an invalid account and bit 2 an invalid password; any edit in either field
     * resets both bits to zero.
     */
    private byte errorFlags = 0;
    /**
     * Both flags start true so the first valid state is false; hiding a sub-layout sets its flag
     * false so that field no longer blocks validity.
     */
    private boolean accountEmpty = true;
    private boolean passwordEmpty = true;
    /**
     * Read only inside updatePasswordVisibility, so setFilter takes effect on the next visibility
     * toggle, not immediately.
     */
    private boolean digitsOnly;
    /**
     * String resource last sent to onErrorChanged, or 0 when no error is shown; this lets
     * notifyError send a clear only once.
     */
    private int errorResId;
    /**
     * Last value passed to onValidChanged; starts false, matching both empty flags starting true.
     */
    private boolean lastValidState;
    private OnStatusCallback statusCallback;

    public EmailAccountPasswordLayout(Context context) {
        this(context, null);
    }

    public EmailAccountPasswordLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmailAccountPasswordLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        View root = LayoutInflater.from(context).inflate(R.layout.layout_email_account_password,
                this);

        accountLayout = (RelativeLayout) findViewById(R.id.layout_verification_code);
        accountIcon = (ImageView) findViewById(R.id.img_phone_account);
        accountInput = (EmailAutoCompleteTextView) findViewById(R.id.edit_phone_account_input);

        // Highlights the account underline while the field has focus and dims it otherwise.
        accountInput.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Resources resources = getResources();
                int colorId = hasFocus ? R.color.register_line_selected
                        : R.color.register_line_unselected;
                accountInputLine.setBackgroundColor(resources.getColor(colorId));
            }
        });
        accountInput.addTextChangedListener(new UIUtil.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The icon changes only on an empty/non-empty transition, while
                // notifyStatusChanged runs on every edit and filters out unchanged states itself.
                boolean isEmpty = accountEmpty;
                accountEmpty = TextUtils.isEmpty(accountInput.getText());
                notifyStatusChanged();
                if (isEmpty != accountEmpty) {
                    int imageId = accountEmpty ? R.drawable.ic_email_account_unchecked
                            : R.drawable.ic_email_account_checked;
                    accountIcon.setImageResource(imageId);
                }

                // clear button
                accountClearButton.setVisibility(accountEmpty ? View.INVISIBLE : View.VISIBLE);

                // reset error status
                if (errorFlags != 0) {
                    // Typing clears errors from a prior validateInputs; notifyError then sends 0
                    // if an error message was showing.
                    errorFlags = 0;
                    notifyError();
                }
            }
        });
        // The listeners above read these views only when they fire, which happens after
        // construction has assigned them.
        accountInputLine = root.findViewById(R.id.view_verification_code_input_line);
        accountClearButton = root.findViewById(R.id.img_phone_account_clear);
        accountClearButton.setOnClickListener(this);

        passwordLayout = root.findViewById(R.id.layout_account_password);

        passwordIcon = (ImageView) findViewById(R.id.img_phone_password);
        passwordInput =  (EditText)root.findViewById(R.id.edit_phone_password);

        passwordInput.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Resources resources = getResources();
                int colorId = hasFocus ? R.color.register_line_selected
                        : R.color.register_line_unselected;
                passwordInputLine.setBackgroundColor(resources.getColor(colorId));
            }
        });

        // Caps the password at 20 characters; the override rejects a whole inserted chunk if it
        // holds any space, so pasting "ab cd" inserts nothing.
        passwordInput.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(20) {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {
                        if (!TextUtils.isEmpty(source)) {
                            for (int i = start; i < end; i++) {
                                if (" ".charAt(0) == source.charAt(i))
                                    return "";
                            }
                        }
                        return super.filter(source, start, end, dest, dstart, dend);
                    }
                }
        });
        passwordInput.setTypeface(Typeface.SANS_SERIF);
        passwordInput.addTextChangedListener(new UIUtil.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isEmpty = passwordEmpty;
                passwordEmpty = TextUtils.isEmpty(passwordInput.getText());
                notifyStatusChanged();
                if (isEmpty != passwordEmpty) {
                    int imageId = passwordEmpty ? R.drawable.account_password_layout_icon_password_uncheck
                            : R.drawable.account_password_layout_icon_password_check;
                    passwordIcon.setImageResource(imageId);
                }

                // visibility button
                passwordVisibilityCheck.setVisibility(passwordEmpty ? View.INVISIBLE : View.VISIBLE);

                // reset error status
                if (errorFlags != 0) {
                    errorFlags = 0;
                    notifyError();
                }
            }
        });
        // Assigned after the password watcher is registered; the watcher uses it only on later
        // edits.
        passwordVisibilityCheck = (CheckBox) root.findViewById(R.id.check_phone_password);
        passwordVisibilityCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updatePasswordVisibility(isChecked);
            }
        });
        // Applies the checkbox's starting state to the input type before any toggle happens.
        updatePasswordVisibility(passwordVisibilityCheck.isChecked());

        // The eye area forwards clicks to onClick, which toggles the checkbox only while it is
        // visible, that is, while a password is typed.
        root.findViewById(R.id.layout_eye).setOnClickListener(this);

        passwordInputLine = root.findViewById(R.id.view_phone_password_input_line);
        passwordTipView = root.findViewById(R.id.txt_phone_password_tips);

    }

    public final void setFilter(boolean digitsOnly) {
        this.digitsOnly = digitsOnly;
    }
    @Override
    public void onClick(View v) {
        boolean isChecked;
        switch (v.getId()) {
            case R.id.layout_eye:
                if (passwordVisibilityCheck.getVisibility() == View.VISIBLE) {
                    isChecked = !passwordVisibilityCheck.isChecked();
                    passwordVisibilityCheck.setChecked(isChecked);
                }
                break;
            case R.id.img_phone_account_clear:
                // setText("") fires the watchers, but the flags are then overwritten: a field
                // counts as empty only if its layout is visible, so a hidden field still counts as
                // filled.
                if (accountClearButton.getVisibility() == View.VISIBLE) {
                    accountInput.setText("");
                    passwordInput.setText("");

                    accountInput.requestFocus();

                    accountEmpty = accountLayout.getVisibility() == View.VISIBLE;
                    passwordEmpty = passwordLayout.getVisibility() == View.VISIBLE;

                    errorFlags = 0;
                    // Error and status notices are sent only when a callback is set.
                    if (statusCallback != null) {
                        notifyError();
                        notifyStatusChanged();
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void setOnStatusCallback(OnStatusCallback callback) {
        statusCallback = callback;
    }

    /**
     * Goes through the checkbox listener, which updates the input type.
     */
    public final void setPasswordVisibility(boolean visible) {
        passwordVisibilityCheck.setChecked(visible);
    }

    /**
     * Hiding marks the password as filled; showing it again does not reset passwordEmpty, which
     * changes only on the next password edit.
     */
    public final void setPasswordLayoutVisibility(int visibility) {
        ShineUIHelper.setViewVisibility(passwordLayout, visibility);
        // don't need to validate password
        if (visibility != View.VISIBLE) {
            passwordEmpty = false;

            if (statusCallback == null) {
                return;
            }
            notifyStatusChanged();
        }
    }

    public final void setAccountLayoutVisibility(int visibility) {
        ShineUIHelper.setViewVisibility(accountLayout, visibility);

        // don't need to validate account
        if (visibility != View.VISIBLE) {
            accountEmpty = false;

            if (statusCallback == null) {
                return;
            }
            notifyStatusChanged();
        }
    }

    /**
     * Null or empty input is ignored and keeps the current text; otherwise focus moves on to the
     * password field.
     */
    public final void setAccount(String account) {
        if (TextUtils.isEmpty(account)) {
            return;
        }
        accountInput.setText(account);
        passwordInput.requestFocus();
    }
    public final void setAccountHint(String hint){
        accountInput.setHint(hint);
    }

    public final void setPasswordHint(String hint) {
        passwordInput.setHint(hint);
    }

    public final String getAccount() {
        return accountInput.getText().toString();
    }

    public final String getPassword() {
        return passwordInput.getText().toString();
    }

    /**
     * Null or empty input is ignored; otherwise the password is filled and focused.
     */
    public final void setPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return;
        }
        passwordInput.setText(password);
        passwordInput.requestFocus();
    }

    /**
     * Short-circuits: when the account check fails, validatePassword is not run and the password
     * bit keeps its old value.
     */
    public final boolean validateInputs() {
        return ((validateAccount() && validatePassword()));
    }

    /**
     * Switches between the visible and hidden password variations, then puts the cursor back at
     * the end of the text.
     */
    private void updatePasswordVisibility(boolean shown) {
        int inputType = InputType.TYPE_CLASS_TEXT |
                (shown ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setInputType(inputType);
        passwordInput.setTypeface(Typeface.SANS_SERIF);
        int cursorPosition = passwordInput.length();
        passwordInput.setSelection(cursorPosition);

        // In digits-only mode, the key listener accepts only the characters in a string resource
        // and always reports the hidden password variation.
        if (digitsOnly) {
            passwordInput.setKeyListener((new DigitsKeyListener() {
                @Override
                protected char[] getAcceptedChars() {
                    return getResources().getString(R.string.register_only_can_input).toCharArray();
                }

                @Override
                public int getInputType() {
                    return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
            }));
        }
    }

    private boolean validateAccount() {
        // The finally block makes notifyError run on every return path.
        try {
            if (accountLayout.getVisibility() != View.VISIBLE) {
                errorFlags = (byte) (errorFlags & ~1);
                return true;
            }

            String account = accountInput.getText().toString();
            String password = passwordInput.getText().toString();
            // With both fields empty, every error bit is cleared and the check passes, so an
            // untouched form shows no error.
            if (TextUtils.isEmpty(account) && TextUtils.isEmpty(password)) {
                errorFlags = 0;
                return true;
            }

            // For example, "name@" fails UserUtils.isEmailValid if that method rejects it, setting
            // bit 1 and returning false.
            if (!UserUtils.isEmailValid(account)) {
                errorFlags = (byte) (errorFlags | 1);
                return false;
            }

            errorFlags = (byte) (errorFlags & ~1);
            return true;
        } finally {
            notifyError();
        }
    }

    private boolean validatePassword() {
        try {
            //not display
            if (passwordLayout.getVisibility() != View.VISIBLE) {
                errorFlags = (byte) (errorFlags & ~2);

                return true;
            }
            String account = accountInput.getText().toString();
            String password = passwordInput.getText().toString();

            // Same rule as the account check: an untouched form passes and clears all bits.
            if (TextUtils.isEmpty(account) && TextUtils.isEmpty(password)) {
                errorFlags = 0;
                return true;
            }
            if (!UserUtils.isValidPassword(password)) {
                errorFlags = (byte) (errorFlags | 2);
                return false;
            }

            errorFlags = (byte) (errorFlags & ~2);
            return true;
        } finally {
            notifyError();
        }
    }
    /**
     * Returns the password EditText itself, not its container.
     */
    public final EditText getPasswordLayout(){
          return  passwordInput;
    }

    private void notifyError() {
        // The account error wins: with errorFlags 3, only the account message is sent.
        if (1 == (errorFlags & 1)) {
            // display account error
            errorResId = R.string.account_password_layout_error_account;
            statusCallback.onErrorChanged(errorResId);
        } else if (2 == (errorFlags & 2)) {
            // display password error
            errorResId = R.string.account_password_layout_error_password;
            statusCallback.onErrorChanged(errorResId);
        } else if (errorResId != 0) {
            // clear error display
            errorResId = 0;
            statusCallback.onErrorChanged(errorResId);

        }

    }

    private void notifyStatusChanged() {
        if (statusCallback == null) {
            return;
        }
        // For example, with the account filled and the password layout hidden (passwordEmpty
        // false), the state is valid and onValidChanged(true) fires once.
        boolean newValidState = (!accountEmpty && !passwordEmpty);
        if (lastValidState == newValidState) {
            return;
        }

        lastValidState = newValidState;
        statusCallback.onValidChanged(lastValidState);
    }

    public final void setPasswordTipVisibility(int visibility) {
        passwordTipView.setVisibility(visibility);
    }

    /**
     * onErrorChanged receives a string resource id, or 0 to clear the error; onValidChanged
     * receives whether neither field counts as empty.
     */
    public interface OnStatusCallback {
        void onErrorChanged(int errorResId);

        void onValidChanged(boolean isValid);
    }
}
