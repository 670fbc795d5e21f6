/*
 * Runs the phone-number step of a web register or password-recovery flow. onCreateView builds the
 * input screen, rewrites links in the terms text so they call the listener, and enables Continue
 * only when the input is longer than five characters. Continue starts a RegisterTask; if it
 * returns code 0, showConfirmDialog asks the user to confirm the number, and its confirm button
 * starts a SendCodeTask whose result goes to the listener. The listener is taken from the base
 * class in onAttach and cleared in onDetach, so every async callback checks it first.
 */
package com.ralravel.zalo.zalosdk.oauth.register;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.R;
import com.ralravel.zalo.zalosdk.core.helper.Utils;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.WebLoginActivity;

/**
 * Holds the input views, the mode flag and the selected country label. The dialling code is parsed
 * from that label each time it is needed.
 */
public class ZaloWebRegisterFragment extends ZaloWebLoginBaseFragment {

    private EditText phoneInput;
    private TextView continueButton;
    private TextView countryView;
    private TextView termsView;
    /**
     * Chooses the title in onResume and is sent with both RegisterTask and SendCodeTask requests.
     */
    boolean forgotPassword;
    /**
     * Number to prefill and confirm at once when the view is created; it is emptied after use so
     * the dialog opens only once.
     */
    String forgotPhoneNumber;
    /**
     * Full country label as shown in countryView; getCountryCode expects the code inside
     * parentheses.
     */
    String regionCode = "";

    ZaloWebRegisterFragmentListener listener;

    /**
     * Only these two argument keys are written here, and onCreate reads both back, so onCreate
     * needs arguments to be set.
     */
    public static ZaloWebRegisterFragment newInstance(boolean forgotPassword, String phone) {
        ZaloWebRegisterFragment fragment = new ZaloWebRegisterFragment();
        Bundle args = new Bundle();
        args.putBoolean("isForgotPassword", forgotPassword);
        args.putString("forgotPhoneNumber", phone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        forgotPassword = args.getBoolean("isForgotPassword");
        forgotPhoneNumber = args.getString("forgotPhoneNumber");
        // Default label, used until onCreateView or setRegionCode replaces it.
        regionCode = getString(Utils.getResourceId(getActivity(), "txt_default_select_country", "string"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.zalo_web_regis_input_phone, container, false);

        phoneInput = (EditText) v.findViewById(R.id.edti_phonenumber);
        countryView = (TextView) v.findViewById(R.id.popup_select_country);
        continueButton = (TextView) v.findViewById(R.id.btn_continue);
        termsView = (TextView) v.findViewById(R.id.term);

        final String terms = getString(Utils.getResourceId(getActivity(), "txt_condition", "string"));
        CharSequence sequence = Html.fromHtml(terms);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Collects the link spans that Html.fromHtml produced from the terms markup, so they can
        // be swapped for in-app handlers.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        // Replace the links of the terms text with spans that notify the listener
        for (URLSpan span : urls) {
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            int flags = strBuilder.getSpanFlags(span);
            ClickableSpan clickable = new ClickableSpan() {
                public void onClick(View view) {
                    if (listener != null) {
                        Utils.hideKeyboard(getActivity());
                        listener.onTermsClicked();
                    }
                }

                public void updateDrawState(TextPaint tp) {
                    tp.setColor(Color.BLACK);
                }
            };
            // The new span reuses the old range and flags. The URLSpan is then removed so a tap
            // only calls the listener and does not also open the link.
            strBuilder.setSpan(clickable, start, end, flags);
            strBuilder.removeSpan(span);
        }
        termsView.setText(strBuilder);
        // Without LinkMovementMethod, ClickableSpan.onClick is never called for taps on the
        // TextView.
        termsView.setMovementMethod(LinkMovementMethod.getInstance());

        Bundle args = getArguments();
        if (args != null) {
            // A missing or empty "regioncode" argument falls back to the default label.
            // setRegionCode then shows whichever value is used.
            regionCode = args.getString("regioncode");
            if (TextUtils.isEmpty(regionCode)) {
                regionCode = getString(Utils.getResourceId(getActivity(), "txt_default_select_country", "string"));
            }
            setRegionCode(regionCode);
        }

        phoneInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Drawable[] compoundDrawables = phoneInput.getCompoundDrawables();
                    // Index 2 of the compound drawables is the right-hand one, which is the clear
                    // icon set in afterTextChanged.
                    if (compoundDrawables != null && compoundDrawables[2] != null) {
                        int drawableWidth = compoundDrawables[2].getBounds().width();
                        // A tap counts as a clear tap if it lands within three icon widths of the
                        // right edge. For example, with getRight 1000 and an icon width of 40, any
                        // raw x of 880 or more clears the text.
                        int actionRegion = phoneInput.getRight() - (3 * drawableWidth);
                        if (event.getRawX() >= actionRegion) {
                            phoneInput.setText("");
                        }
                    }
                }
                // Returning false lets the EditText still handle the touch itself, for focus and
                // cursor.
                return false;
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity());
                // Non-digits are stripped, so "090 123-45" becomes "09012345". The empty check
                // below uses the raw trimmed text instead.
                String phone = getPhoneDigits();
                String countryCode = getCountryCode();

                boolean valid = true;
                if (phoneInput.getText().toString().trim().length() == 0) {
                    valid = false;
                    onLoginSuccess(getString(R.string.txt_thong_bao_upper), getString(R.string.txt_input_phone_number));
                }
                if (valid) {
                    RegisterTask.RegisterParams params = new RegisterTask.RegisterParams();
                    params.phoneNumber = phone;
                    params.countryCode = countryCode;
                    params.forgotPassword = forgotPassword;
                    // onBackPressed runs before the task starts and onClosePressed when its result
                    // arrives. Both come from the base class.
                    onBackPressed();
                    new RegisterTask(
                            getContext(),
                            new RegisterTask.RegisterListener() {
                                @Override
                                public void onResult(RegisterTask.RegisterResult result) {
                                    onClosePressed();
                                    if (listener == null) {
                                        return;
                                    }
                                    // -1030 sends the account error to the listener, 0 moves on to
                                    // the confirm dialog, and any other code shows the server
                                    // message through onLoginSuccess.
                                    if (result.errorCode == -1030) {
                                        if (listener != null) {
                                            listener.onAccountError(result.accountError);
                                        }

                                    } else if (result.errorCode == 0) {
                                        showConfirmDialog(phone, countryCode);
                                    } else {
                                        onLoginSuccess(getString(R.string.txt_thong_bao_upper), result.message);
                                    }

                                }
                            }
                    ).execute(params);
                }
            }
        });
        countryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity());
                listener.onCountryClicked();
            }
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                final String text = editable.toString();
                // Continue turns on at six or more characters, spaces and symbols included. For
                // example, "12345" leaves it disabled.
                if (text.length() > 5) {
                    continueButton.setEnabled(true);
                    continueButton.getBackground().setAlpha(255);
                } else {
                    disableContinue();
                }
                // The clear icon shows from three characters up. So at "12345" the icon is visible
                // while Continue stays disabled.
                if (editable.toString().length() > 2) {
                    phoneInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, Utils.getResourceId(getActivity(), "zalosdk_icon_x", "drawable"), 0);
                } else {
                    clearPhoneIcon();
                }
            }
        });
        // Sets the starting state before any text is typed, since the watcher runs only on later
        // changes.
        disableContinue();
        clearPhoneIcon();
        setKeyboardDismissOnTouch(v, "parent0");
        setKeyboardDismissOnTouch(v, "parent1");
        // Keeps the keyboard hidden when the screen opens and pans the window, rather than
        // resizing it, when the keyboard does appear.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after onCreateView, so phoneInput already exists. Setting the text fires the
        // watcher, which enables Continue and the clear icon as usual.
        if (!TextUtils.isEmpty(forgotPhoneNumber)) {
            phoneInput.setText(forgotPhoneNumber);
            showConfirmDialog(getPhoneDigits(), getCountryCode());
            forgotPhoneNumber = "";
        }
    }

    private void clearPhoneIcon() {
        phoneInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Returns an empty string when the view or its text is not available yet.
     */
    private String getPhoneDigits() {
        String result = "";
        if (phoneInput != null && phoneInput.getText() != null) {
            result = phoneInput.getText().toString();
            return result.replaceAll("\\D", "");
        }
        return result;
    }

    /**
     * Skips the "(" and the character after it, then takes everything up to the last ")". For
     * example, "Name (+84)" gives "84". A label without a closing parenthesis after the opening
     * one returns "".
     */
    private String getCountryCode() {
        String str = "";
        String text = regionCode;
        int pos1 = text.indexOf("(");
        if (pos1 >= 0) {
            int pos2 = text.lastIndexOf(")");
            if (pos2 >= 0 && pos2 > pos1) {
                str = text.substring(pos1 + 1 + 1, pos2);
            }
        }
        return str;
    }

    private void disableContinue() {
        continueButton.setEnabled(false);
        // An alpha of 51 out of 255 dims the button background to about a fifth of full opacity.
        // afterTextChanged sets it back to 255.
        continueButton.getBackground().setAlpha(51);
    }

    /**
     * Writes to countryView, so it must be called only after onCreateView has inflated the layout.
     */
    public final void setRegionCode(String region) {
        regionCode = region;
        countryView.setText(regionCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        int resId;
        if (forgotPassword) {
            resId = Utils.getResourceId(getActivity(), "txt_lost_pass", "string");
        } else {
            resId = Utils.getResourceId(getActivity(), "txt_regis_acc", "string");
        }
        setTitle(getString(resId));
        // Runs every time the fragment resumes, after the title is set, so both match the current
        // mode.
        onRegisterPressed();
    }

    /**
     * The visible text uses the code parsed from the current regionCode, shown as "(+84) " plus
     * the formatted number. The countryCode parameter is what is actually sent to SendCodeTask.
     */
    final void showConfirmDialog(final String phoneNumber, final String countryCode) {

        //display to view
        String countryCodeView = getCountryCode();

        String phoneNumberView = Utils.formatPhoneNumber(phoneNumber, getCountryCode());
        String phoneView = "(+" + countryCodeView + ") " + phoneNumberView;

        // After the activity and the click handler, the strings passed are the title, the
        // formatted number, the confirm_regis text, and two button labels.
        listener.showDialog(
                getActivity(),
                new WebLoginActivity.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                if (listener != null) {
                    SendCodeTask.SendCodeParams params = new SendCodeTask.SendCodeParams();
                    params.phoneNumber = phoneNumber;
                    params.countryCode = countryCode;
                    params.forgotPassword = forgotPassword;
                    onBackPressed();
                    new SendCodeTask(
                            getContext(),
                            new SendCodeTask.SendCodeListener() {
                                @Override
                                public void onResult(SendCodeTask.SendCodeResult result) {
                                    onClosePressed();
                                    if (listener == null) {
                                        return;
                                    }
                                    // -1030 sends an account error, and -1031 still counts as
                                    // success but passes result.message as a warning. 0 is a plain
                                    // success with a null warning, and any other code shows the
                                    // message.
                                    if (result.errorCode == -1030) {
                                        if (listener != null) {
                                            listener.onAccountError(result.accountError);
                                        }

                                    } else if (result.errorCode == -1031) {
                                        if (listener != null) {
                                            listener.onRegisterSuccess(phoneNumber, countryCode, result.token, forgotPassword, result.message);
                                        }
                                    } else if (result.errorCode == 0) {
                                        listener.onRegisterSuccess(phoneNumber, countryCode, result.token, forgotPassword, null);
                                    } else {
                                        onLoginSuccess(getString(Utils.getResourceId(getActivity(), "txt_thong_bao_upper", "string")), result.message);
                                    }

                                }
                            }
                    ).execute(params);
                }
            }
        },
                getString(Utils.getResourceId(getActivity(), "txt_confirm_upper", "string")),
                phoneView,
                getString(R.string.confirm_regis),
                getString(Utils.getResourceId(getActivity(), "txt_confirm_change", "string")),
                getString(Utils.getResourceId(getActivity(), "txt_confirm_upper", "string"))
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Narrows the listener held by the base class to this fragment's interface. If the
            // cast fails, only an error is logged and this field is left as it was.
            listener = (ZaloWebRegisterFragmentListener) super.listener;
        } catch (ClassCastException ex) {
            Log.logError(context.getClass().getSimpleName() +
                    " must implement " + ZaloWebRegisterFragmentListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Setting the listener to null makes any task result that arrives after detach return
        // early in its callback.
        listener = null;
        Utils.hideKeyboard(getActivity());
    }

    /**
     * Implemented by the hosting activity. It receives the outcomes of both tasks and the clicks
     * on the terms and country views.
     */
    public interface ZaloWebRegisterFragmentListener extends ZaloWebLoginBaseFragmentListener {

        public void onRegisterSuccess(String phoneNumber, String countryCode, String token, boolean forgot, String warningMessage);

        public void onAccountError(String errorCode);

        void onTermsClicked();

        void onCountryClicked();
    }
}
