/*
 * Shows a full-width input dialog with the soft keyboard raised, cleans up the typed comment and
 * hands it to an OnInputListener. show registers a global layout listener and forces the keyboard
 * up. That listener compares the visible window height with the screen height to notice when the
 * keyboard goes away, and then dismisses. dismiss undoes show, and listener must be set before
 * show for its callbacks to arrive.
 */
package com.cmcm.live.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cm.common.common.DimenUtils;
import com.cmcm.GlobalEnv;
import com.cmcm.shorts.R;
import com.cmcm.user.login.presenter.util.StringUtil;

public class TriviaInputDialog extends Dialog {

    private String inputText;
    private View rootView;
    private EditText commentInput;
    private View sendButton;
    public OnInputListener listener;

    /**
     * Field initializers run after the super constructor call, so getContext() already returns the
     * dialog's context here.
     */
    private int screenHeight = DimenUtils.getScreenHeight(getContext());//获取屏幕高度
    /**
     * The last keyboard state seen by layoutListener. The dialog closes only on a change from
     * shown to hidden, so layouts before the keyboard first appears do not close it.
     */
    private boolean keyboardShown;

    public TriviaInputDialog(@NonNull Context context) {
        super(context, R.style.dialog_input);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setWindowAnimations(0);
        setCanceledOnTouchOutside(true);

        setContentView(R.layout.trivia_video_input);
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = DimenUtils.getScreenWidth(getContext());
        window.setAttributes(attributes);

        rootView = findViewById(R.id.root);
        // Taps that reach the root view rather than one of its children hide the keyboard and
        // close the dialog.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                dismiss();
            }
        });

        commentInput = (EditText) findViewById(R.id.bottom_comment);
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                inputText = commentInput.getText().toString();
            }
        });
        sendButton = rootView.findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = commentInput.getText().toString();
                if (input != null && input.length() != 0) {
                    String addPrefix = null;
                    if (input != null) {
                        // Newlines become spaces, runs of spaces collapse to one, and the ends are
                        // trimmed: "a", a newline, two spaces, "b" turns into "a b". Text made
                        // only of spaces and newlines ends up empty, and nothing is submitted.
                        addPrefix = input.replace("\n", " ").replaceAll(" +", " ")
                              .trim();
                        input = addPrefix;
                    }
                    // The field is cleared before submitting, whether or not the cleaned text gets
                    // sent.
                    commentInput.setText("");
                    if (input != null && input.length() != 0) {
                        // For Japan, every U+3000 ideographic space is removed and the result goes
                        // through StringUtil.normalize before the final empty check.
                        if( GlobalEnv.isJapan(GlobalEnv.getCountryCode())) {
                            addPrefix = input.replaceAll("\u3000", "");
                            input = StringUtil.normalize(addPrefix);
                        }

                        if (!TextUtils.isEmpty(input) && listener != null) {
                            listener.onSubmit(input);
                        }
                    }

                }
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            listener.onDismiss();
        }
        // Detaching stops the listener from reacting to later layouts while hidden; dismiss can
        // itself be reached from that listener.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        hideKeyboard();
        // Reset so that the next show again waits for the keyboard to appear.
        keyboardShown = false;
    }

    @Override
    public void show() {
        super.show();
        if (listener != null) {
            listener.onShow();
        }
        // Removing first keeps repeated show calls from registering the same listener twice.
        if (layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        if (commentInput != null) {
            commentInput.setFocusable(true);
            commentInput.setFocusableInTouchMode(true);
            commentInput.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED raises the keyboard at once, so layoutListener can record it as shown.
            inputManager.showSoftInput(commentInput, InputMethodManager.SHOW_FORCED);
        }

    }

    public final void hideKeyboard() {
        if (commentInput != null) {
            commentInput.clearFocus();
            InputMethodManager inputManager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {//设置软键盘的监听


        @Override
        public void onGlobalLayout() {

            if(getWindow()!=null) {

                if(getWindow().getDecorView() == null) return;

                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                // Example: on a 1920 screen, a visible frame 1000 tall gives 920, above the 640
                // threshold, so the keyboard counts as shown. A frame near 1920 tall gives a
                // difference under 640, which counts as hidden.
                int heightDifference =  screenHeight - (r.bottom-r.top);

                StringBuilder sb = new StringBuilder().append("heightDifference ").append(heightDifference).append(" r ").append(r.toString());
                int i = screenHeight / 3;
                boolean isKeyboardShown = heightDifference > i;
                // the dialog closes once the soft keyboard has been hidden
                if ((keyboardShown && !isKeyboardShown) || (!keyboardShown && isKeyboardShown)) {
                    keyboardShown = isKeyboardShown;
                    if (!keyboardShown) {
                        dismiss();
                    }
                }
            }

        }
    };


    /**
     * onSubmit receives only the cleaned, non-empty comment; onShow and onDismiss follow show and
     * dismiss.
     */
    public interface OnInputListener {
        void onSubmit(String comment);
        void onShow();
        void onDismiss();
    }
}
