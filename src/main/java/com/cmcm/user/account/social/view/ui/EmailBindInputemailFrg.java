/*
 * Runs the first step of binding an email. The user types an address and taps next (or presses the
 * IME next key). The address is format-checked, then a SendEmailBindVerifiMsg request is queued
 * through HttpManager. Outcomes and input changes go to the host EmailBindActivity through
 * bindStatusCall, which the host must set. Without it, the next and delete-all taps do nothing.
 * The text watcher and click handlers switch between setNormalStyle and setErrorStyle.
 * hasFormatError and the two length fields record whether an error is showing and whether the text
 * grew or shrank.
 */
package com.cmcm.user.account.social.view.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.fragment.BaseFragment;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.model.network.SnsBindModel;
import com.cmcm.user.account.social.view.activity.EmailBindActivity;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.user.login.view.ui.EmailAutoCompleteTextView;
import com.cmcm.util.UIUtil;
import com.cmcm.util.UserUtils;

public class EmailBindInputemailFrg extends BaseFragment {
    private View rootView = null;
    ImageView emailImg = null;
    ImageView deleteAllImg = null;
    TextView emailLine = null;
    private ActCustomTitleLayout titleLayout = null;
    TextView nextButton = null;
    EmailAutoCompleteTextView emailInput = null;
    /**
     * Text length seen by the previous onTextChanged call. It is compared with currentLength to
     * tell typing from deleting.
     */
    int previousLength =0;
    int currentLength =0;
    /**
     * True while the error style is shown. A failed format check or a failed send sets it, and the
     * first deletion afterwards clears it.
     */
    boolean hasFormatError = false;
    private String email;
    /**
     * Set from outside by the host. When it is null, the next and delete-all handlers skip their
     * work and isActive reports false.
     */
    public EmailBindActivity.OnBindBtnStatusCall bindStatusCall;

    @Override public @Nullable View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        rootView = View.inflate(getActivity(),R.layout.fragment_email_bind_input_em,null);
        titleLayout = (ActCustomTitleLayout) rootView.findViewById(R.id.layout_title_email_bind);
        nextButton = (TextView) rootView.findViewById(R.id.email_bind_input_botton_btn);
        nextButton.setClickable(false);
        emailInput = (EmailAutoCompleteTextView) rootView.findViewById(R.id.edit_email_account_input);
        emailImg = (ImageView) rootView.findViewById(R.id.email_bind_email_img);
        emailLine = (TextView) rootView.findViewById(R.id.email_bind_line);
        deleteAllImg = (ImageView) rootView.findViewById(R.id.email_bind_delete_all);
        deleteAllImg.setVisibility(View.GONE);
        titleLayout.enableTitleBack().enableTitleText().setTitleText(getString(R.string.email_bind_input_e_title));
        titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override
            public final void onComponentClick(byte componentId) {
                // component 2 closes the screen
                if (componentId != 2) {
                    return;
                }
                // Only a host that is an EmailBindActivity and not already finishing is closed,
                // using its animated finish.
                if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof EmailBindActivity) {
                    ((EmailBindActivity)getActivity()).finishActWithAnim();
                }
            }
        });
        nextButton.setOnClickListener(clickListener);
        deleteAllImg.setOnClickListener(clickListener);
        // Picks a style from the length change. Going from 0 to 1 character, or any change that
        // does not shrink the text, gives the normal style with the pink icon. Empty text gives
        // the gray icon. Shrinking only acts while an error is shown. Example: typing "a" into an
        // empty box gives currentLength 1 and previousLength 0, so the pink icon appears.
        emailInput.addTextChangedListener(new UIUtil.SimpleTextWatcher() {
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                currentLength = s.length();
                if(currentLength == 1 && previousLength == 0){
                    MainThreadHandler.post(new Runnable() {
                        @Override public final void run() {
                            setNormalStyle(true);
                        }
                    });
                }else {
                    if (currentLength == 0) {
                        MainThreadHandler.post(new Runnable() {
                            @Override public final void run() {
                                setNormalStyle(false);
                            }
                        });
                    } else if(currentLength < previousLength){
                        // Deleting while no error is shown leaves the style unchanged. Without a
                        // callback, the error flag also stays set.
                        if(hasFormatError && bindStatusCall != null) {
                            bindStatusCall.onStatusChanged(EmailBindActivity.BindStatus.E_INPUT_CHANGE);
                            MainThreadHandler.post(new Runnable() {
                                @Override public final void run() {
                                    setNormalStyle(true);
                                }
                            });
                            hasFormatError = false;
                        }
                    } else{
                        MainThreadHandler.post(new Runnable() {
                            @Override public final void run() {
                                setNormalStyle(true);
                            }
                        });
                    }
                }
                // Stored last so the next call compares against this change. For example, deleting
                // from 5 to 4 characters then sees 4 < 5.
                previousLength = s.length();
            }
        });
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Any exception from the click or the keyboard service is printed and swallowed,
                // so the key press cannot crash the screen.
                try {
                    // The IME next key behaves like tapping the next button and then hides the
                    // keyboard. Returning false leaves the action unconsumed.
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        nextButton.performClick();
                        InputMethodManager imm = (InputMethodManager) BloodEyeApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        return rootView;
    }

    /**
     * Shows delete-all, the wrong-email icon and the error colors. It also turns the next button
     * gray and unclickable until the watcher or delete-all restores the normal style.
     */
    private void setErrorStyle(){
        deleteAllImg.setVisibility(View.VISIBLE);
        emailImg.setImageResource(R.drawable.email_bind_email_wrong_ico);
        emailLine.setBackgroundColor(Color.parseColor("#FFFF1C65"));
        emailInput.setTextColor(Color.parseColor("#FFFF1C65"));
        nextButton.setBackground(getResources().getDrawable(R.drawable.bg_email_bind_gray_bottom_btn));
        nextButton.setTextColor(Color.parseColor("#4D333333"));
        nextButton.setClickable(false);
    }

    /**
     * Hides delete-all and restores the default colors with a red, clickable next button.
     * highlightIcon chooses the pink icon for typed text and the gray one for empty or cleared
     * text.
     */
    private void setNormalStyle(boolean highlightIcon){
        deleteAllImg.setVisibility(View.GONE);
        emailLine.setBackgroundColor(Color.parseColor("#FFB3B4B3"));
        emailInput.setTextColor(Color.parseColor("#FF000000"));
        nextButton.setBackgroundResource(R.drawable.bg_email_bind_red_bottom_btn);
        nextButton.setTextColor(Color.parseColor("#FFFFFFFF"));
        nextButton.setClickable(true);
        emailImg.setImageResource(highlightIcon?R.drawable.email_bind_pink_email:R.drawable.email_bind_gray_email);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override public final void onClick(final View view) {
            switch (view.getId()){
                case R.id.email_bind_input_botton_btn:
                    if (bindStatusCall != null) {
                        email = emailInput.getText().toString();

                        // An invalid address sends no request. It sets hasFormatError and reports
                        // E_FORMAT_ERROR, and the watcher clears the error on the next deletion.
                        if (!UserUtils.isEmailValid(email)) {
                            hasFormatError = true;
                            bindStatusCall.onStatusChanged(EmailBindActivity.BindStatus.E_FORMAT_ERROR);
                            MainThreadHandler.post(new Runnable() {
                                @Override public final void run() {
                                    setErrorStyle();
                                }
                            });
                        } else {
                            // Captured in a final local so the async callback stores exactly the
                            // address that was sent, even if another tap changes email meanwhile.
                            final String verificationEmail = email;
                            // The request only starts when a live EmailBindActivity hosts this
                            // fragment. Otherwise the tap does nothing and no loading indicator
                            // appears.
                            if (bindStatusCall != null && getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof EmailBindActivity) {
                                ((EmailBindActivity) getActivity()).showLoading();
                                SnsBindModel.SendEmailBindVerifiMsg msg = new SnsBindModel.SendEmailBindVerifiMsg(email, new AsyncActionCallback() {
                                    @Override
                                    public void onResult(final int resultCode, final Object data) {
                                        // The result is handled through MainThreadHandler. Both
                                        // branches first check isActive, because the fragment may
                                        // have detached or the activity may be finishing by the
                                        // time the request completes, and the casts below need a
                                        // live EmailBindActivity.
                                        MainThreadHandler.post(new Runnable() {
                                            @Override public final void run() {
                                                // Result code 1 is the only success path. The
                                                // address is handed to the activity before
                                                // E_OPENVERIFI_PAGE is reported, so the verification
                                                // step can read it.
                                                if (resultCode == 1) {
                                                    if (!isActive()) {
                                                        return;
                                                    }
                                                    ((EmailBindActivity)getActivity()).hideLoading();
                                                    ((EmailBindActivity)getActivity()).email = verificationEmail;
                                                    bindStatusCall.onStatusChanged(EmailBindActivity.BindStatus.E_OPENVERIFI_PAGE);
                                                } else {
                                                    if (!isActive()) {
                                                        return;
                                                    }
                                                    ((EmailBindActivity)getActivity()).hideLoading();

                                                    MainThreadHandler.post(new Runnable() {
                                                        @Override public final void run() {
                                                            setErrorStyle();
                                                        }
                                                    });

                                                    // Any other result code is treated like a format
                                                    // error. The next deletion will therefore report
                                                    // E_INPUT_CHANGE and restore the normal style.
                                                    hasFormatError = true;
                                                    bindStatusCall.onStatusChanged(EmailBindActivity.BindStatus.E_NOT_SEND);

                                                }
                                            }
                                        });
                                    }
                                });
                                // Queues the request. The loading indicator stays up until the
                                // callback hides it.
                                HttpManager.getInstance().add(msg);
                            }
                        }
                    }
                    break;
                // Restores the gray normal style. When a callback is set, clearing the text also
                // runs the watcher with length 0, which resets previousLength to 0 before
                // E_DELET_ALL is reported.
                case R.id.email_bind_delete_all:
                    MainThreadHandler.post(new Runnable() {
                        @Override public final void run() {
                            setNormalStyle(false);
                        }
                    });

                    if(bindStatusCall!=null) {
                        emailInput.setText("");
                        bindStatusCall.onStatusChanged(EmailBindActivity.BindStatus.E_DELET_ALL);
                    }
                    break;

            }
        }
    };


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }

    /**
     * True only when attached to a non-finishing EmailBindActivity with a callback set. The
     * request callback uses it before casting getActivity().
     */
    final boolean isActive() {
        return getActivity() != null && getActivity() instanceof EmailBindActivity&& !getActivity().isFinishing() && bindStatusCall != null;
    }

}
