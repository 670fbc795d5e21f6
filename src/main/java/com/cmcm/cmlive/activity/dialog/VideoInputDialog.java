/*
 * Shows a full-width comment input that forces the soft keyboard open on show. It closes itself
 * once the keyboard is hidden, detected by how much height the window's visible frame has lost.
 * Every text change goes to the listener. The keyboard send action runs the ContentFilter and
 * WordChecker checks, collapses whitespace and passes the result to onSend. show registers the
 * layout listener, and dismiss removes it and resets keyboardShown, so each show starts with the
 * keyboard counted as hidden.
 */
package com.cmcm.cmlive.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.common.DimenUtils;
import com.cmcm.shorts.R;
import com.cmcm.util.ContentFilter;
import com.torrovex.cmvideo.chat.wordcheck.WordChecker;

public class VideoInputDialog extends Dialog {

    private View rootView;
    /**
     * Field initialisers run after the Dialog constructor, so getContext() is already set here;
     * the height is read once per dialog.
     */
    private int screenHeight = DimenUtils.getScreenHeight(getContext());

    public OnInputListener listener;

    private String inputText;
    /**
     * Last keyboard state seen by the layout listener; only a change from shown to hidden
     * dismisses the dialog.
     */
    private boolean keyboardShown;

    public final RelativeLayout bottomLayout;
    public final View lineView;
    public final View layerView;
    public EditText commentEdit;

    /* dismisses the dialog once the soft keyboard has been hidden */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            if (getWindow() == null) {
                return;
            }
            if (getWindow().getDecorView() == null) {
                return;
            }
            Rect r = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int heightDifference = screenHeight - (r.bottom - r.top);
            new StringBuilder("heightDifference ").append(heightDifference).append(" r ").append(r.toString());
            // With a 1920 px screen, a visible frame 1000 px tall gives a difference of 920, above
            // 640, so the keyboard counts as shown; a frame 1800 px tall gives 120 and counts as
            // hidden.
            boolean isKeyboardShown = heightDifference > (screenHeight / 3);
            // Only a change of state acts: the first shown frame sets keyboardShown, and the next
            // hidden frame dismisses. If the keyboard never opens, nothing is dismissed here.
            if ((keyboardShown && isKeyboardShown) || !keyboardShown && !isKeyboardShown)
                return;

            keyboardShown = isKeyboardShown;
            if (!keyboardShown) {
                dismiss();
            }
        }
    };

    /**
     * The window is made as wide as the screen after setContentView. Tapping the root area closes
     * both the keyboard and the dialog.
     */
    public VideoInputDialog(@NonNull Context context) {
        super(context, R.style.dialog_input);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setWindowAnimations(0);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.frg_video_input);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = DimenUtils.getScreenWidth(getContext());
        dialogWindow.setAttributes(lp);

        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_comment_layout);
        lineView = findViewById(R.id.view_line);
        layerView = findViewById(R.id.view_layer);
        rootView = findViewById(R.id.root);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                hideKeyboard();
                dismiss();
            }
        });
        commentEdit = (EditText) findViewById(R.id.bottom_comment);
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public final void afterTextChanged(Editable s) {
                // Reads the whole field rather than the Editable passed in. This also fires for
                // the setText("") after a send, so the listener then receives an empty string.
                inputText = commentEdit.getText().toString();

                if (listener != null) {
                    listener.onInputChanged(inputText);
                }
            }
        });
        commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // result decides whether the dialog closes. Empty text closes it without sending,
                // and text that passes the checks closes it after sending. A failed repeat or word
                // check keeps it open with a toast. If ContentFilter says the interval has not
                // elapsed, nothing is shown and the dialog stays open.
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String text = commentEdit.getText().toString();
                    if (text == null || text.length() == 0) {
                        result = true;
                    } else {
                        if (ContentFilter.getInstance().isIntervalElapsed()) {
                            if (ContentFilter.getInstance().checkRepeat(text)) {
                                if (!WordChecker.getInstance().isMatch(text, "", true)) {
                                    // Newlines become spaces, runs of spaces shrink to one and the
                                    // ends are trimmed. For example "hi", a newline, two spaces,
                                    // "there" and a space become "hi there". Text made only of
                                    // spaces and newlines is cleared but not sent.
                                    String s = text.replace("\n", " ").replaceAll(" +", " ").trim();

                                    commentEdit.setText("");
                                    if (s != null && s.length() != 0) {
                                        if (listener != null) {
                                            listener.onSend(s);
                                        }
                                        commentEdit.setHint(getContext().getResources().getString(R.string.comment_hint));
                                    }
                                    result = true;
                                } else {
                                    Toast.makeText(getContext(), getContext().getString(R.string.contain_bad_words), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getContext(), getContext().getString(R.string.same_content_tip), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    if (result) {
                        hideKeyboard();
                        dismiss();
                    }
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * Removing the layout listener stops a closed dialog from reacting to layout changes.
     * Resetting keyboardShown lets the next show start from the hidden state.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        hideKeyboard();
        keyboardShown = false;
    }

    /**
     * Removing before adding keeps the listener registered only once across repeated shows.
     * SHOW_FORCED opens the keyboard on the focused field, and the layout listener then records it
     * as shown.
     */
    @Override
    public void show() {
        super.show();
        if (layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        if (commentEdit != null) {
            commentEdit.setFocusable(true);
            commentEdit.setFocusableInTouchMode(true);
            commentEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(commentEdit, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Clears focus, then hides the keyboard through the field's window token; nothing happens when
     * the field is null.
     */
    public final void hideKeyboard() {
        if (commentEdit != null) {
            commentEdit.clearFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
        }
    }

    /**
     * onInputChanged receives the full text after every edit, including the clear after a send.
     * onSend receives only non-empty text that passed the checks and had its whitespace collapsed.
     */
    public interface OnInputListener {
        void onInputChanged(String content);

        void onSend(String content);
    }
}
