/*
 * Implements the comment bar under a video: a MORE state shows share and praise, and an INPUT
 * state shows only the send button with the soft keyboard open. Touching the input enters INPUT
 * and notifies the ClickCallback. The send button or the keyboard's send action runs sendComment.
 * sendComment filters and normalizes the text, returns to MORE and hands the result and
 * replyComment to onSendComment. The text watcher shows the send button only while there is text
 * and cuts input at 140 characters. keyboardEnabled, inputMode and state decide whether
 * requestInput opens input, and TRIGGER_MODE makes showKeyboard pop a dialog.
 */
package com.cmcm.dynamic.view.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.cm.common.run.MainThreadHandler;
import com.cm.specifictracer.SpecificTracerReport;
import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.presenter.bo.CommentBO;
import com.cmcm.dynamic.presenter.util.ClickUtil;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.ContentFilter;
import com.cmcm.view.PressAlphaImageView;
import com.torrovex.cmvideo.chat.wordcheck.WordChecker;

public class DynamicBottomLayout extends LinearLayout implements TextWatcher, View.OnClickListener {
    /**
     * View states for state; NEW_TYPE is never stored, because setState records it as INPUT_TYPE
     * and only delays the keyboard.
     */
    private static final int MORE_TYPE = 0;
    private static final int INPUT_TYPE = 1;
    private static final int NEW_TYPE = 2;
    /**
     * Values for inputMode: with MUTE_MODE (the default) requestInput does nothing, and with
     * TRIGGER_MODE showKeyboard follows up with the dialog.
     */
    private static final int TRIGGER_MODE = 1;
    private static final int MUTE_MODE = 2;

    public int state = MORE_TYPE;
    public EditText inputView = null;
    //新样式发送按钮
    public TextView sendView = null;
    public ImageView praiseView = null;
    public PressAlphaImageView shareView = null;
    public boolean praiseHidden;
    private View rootView;
    private ClickCallback callback = null;
    /**
     * Passed to onSendComment together with the text and cleared after each comment that reaches
     * the send step.
     */
    public CommentBO replyComment = null;
    private Context context;
    public int inputMode = MUTE_MODE;
    /**
     * Set through setIsShowKeyBoard; when false, requestInput returns without opening input.
     */
    private boolean keyboardEnabled = true;
    private int source = 0;
    private boolean shareVisible = true;
    /**
     * Counts truncations past 140 characters and is never reset; the limit toast appears from the
     * fourth truncation on.
     */
    private int overLimitCount;
    /**
     * When set through setSubtitle, taps on the input by a logged-out user are reported under this
     * id.
     */
    private String tracerId;

    public DynamicBottomLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public DynamicBottomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public DynamicBottomLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    public void setSource(int source) {
        this.source = source;
    }

    //初始化界面
    private void initViews() {
        setOrientation(HORIZONTAL);
        // The layout is inflated with this bar as its parent, which is what lets the findViewById
        // calls below reach its views.
        LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.layout_new_dynamic_bottom, this);
        rootView = findViewById(R.id.ll_rootView);
        inputView = (EditText) findViewById(R.id.tv_input);
        sendView = (TextView) findViewById(R.id.tv_send_button);
        praiseView = (ImageView) findViewById(R.id.iv_praise);
        shareView = (PressAlphaImageView) findViewById(R.id.iv_share);
        praiseView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        sendView.setOnClickListener(this);
        inputView.setHintTextColor(Color.parseColor("#4D232323"));
        inputView.setTextColor(getResources().getColor(R.color.black));
        inputView.addTextChangedListener(this);
        setBackgroundColor(Color.parseColor("#FFFFFF"));
        inputView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // A logged-out user is sent to login; the touch listener below has already
                // switched to INPUT on ACTION_DOWN, before this click fires.
                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginMainActivity.startWithParam(context, 0, 17);
                    if (!TextUtils.isEmpty(tracerId)) {
                        SpecificTracerReport.getInstance().addCommentEvent(tracerId,"");
                    }
                }
            }
        });
        inputView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the EditText, so cursor placement and the
                // click listener above still run.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setState(INPUT_TYPE);
                    notifyInputClick();
                }
                return false;
            }
        });
        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Empty text with the send action is consumed without sending; other actions
                // return false, so the editor applies its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String content = inputView.getText().toString();
                    if (content == null) {
                        return true;
                    } else if (content.length() == 0) {
                        return true;
                    }
                    sendComment();
                }
                return false;
            }
        });
    }

    public final void notifyInputClick() {
        if (callback != null) {
            callback.onInputClick();
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.tv_send_button:
                sendComment();
                break;
            case R.id.iv_share:
                if (callback != null) {
                    callback.onShareClick();
                }
                break;
            case R.id.iv_praise:
                if (!ClickUtil.isFastClick()) {
                    if (callback != null) {
                        callback.onPraiseClick();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Requests for the current state are ignored; NEW_TYPE is never equal to state, so it always
     * runs.
     */
    public final synchronized void setState(int newState) {
        if (state == newState) {
            return;
        }
        switch (newState) {
            case INPUT_TYPE:
                // Focus is taken before showKeyboard so showSoftInput targets a focused view.
                state = INPUT_TYPE;
                // 1.获取焦点
                inputView.setFocusable(true);
                inputView.setFocusableInTouchMode(true);
                inputView.requestFocus();
                // 2.设置发送按钮样式
                showSendOnly();
                // 3.弹出输入法
                showKeyboard();
                break;
            case MORE_TYPE:
                state = MORE_TYPE;
                // Moving focus to the root takes it away from the input before the keyboard is
                // hidden.
                rootView.setFocusable(true);
                rootView.setFocusableInTouchMode(true);
                rootView.requestFocus();
                // Share and praise return according to shareVisible and praiseHidden, so
                // setShareBtnShow and the praiseHidden field keep effect after each input session.
                if (shareVisible) {
                    shareView.setVisibility(View.VISIBLE);
                } else {
                    shareView.setVisibility(View.GONE);
                }
                if (praiseHidden) {
                    praiseView.setVisibility(View.GONE);
                } else {
                    praiseView.setVisibility(View.VISIBLE);
                }
                sendView.setVisibility(View.GONE);
                hideKeyboard();
                if (this.callback != null) {
                }
                break;
            case NEW_TYPE:
                // State is recorded as INPUT at once, but the send button and keyboard only appear
                // 500 ms later; showKeyboard requests focus itself.
                state = INPUT_TYPE;
                MainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSendOnly();
                        showKeyboard();
                    }
                }, 500);
                break;
            default:
                break;
        }
    }

    /**
     * Opens input only from MORE; with source 1 the callback's onInputClick also fires 500 ms
     * later through this view's own message queue.
     */
    public final void requestInput(int source) {
        if (!keyboardEnabled) {
            return;
        }
        if (inputMode == MUTE_MODE) {
            return;
        }
        if (state == MORE_TYPE) {
            setState(INPUT_TYPE);
            if (source == 1) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyInputClick();
                    }
                },500);
            }
        }
    }

    //打开键盘
    private void showKeyboard() {
        // Running the input's click listener here sends a logged-out user to login whenever the
        // keyboard is opened.
        inputView.performClick();
        try {
            // Failures from the input method service are printed and ignored so the state change
            // still completes.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputView.requestFocus();
            imm.showSoftInput(inputView, InputMethodManager.SHOW_FORCED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // In TRIGGER_MODE a dialog appears 300 ms after the keyboard. Its result returns the bar
        // to MORE_TYPE through setState, which also hides the keyboard. The cast
        // needs the view's context to be an Activity.
        if (inputMode == TRIGGER_MODE) {
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.createCommentBlockFailedDialog((Activity)context, new AsyncActionCallback() {
                        @Override
                        public void onResult(int result, Object obj) {
                            setState(MORE_TYPE);
                        }
                    }).show();
                }
            }, 300);

        }
    }

    //隐藏键盘
    private void hideKeyboard() {
        try {
            // The keyboard is closed through the input's window token with no flags.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSendOnly() {
        shareView.setVisibility(View.GONE);
        praiseView.setVisibility(View.GONE);
        sendView.setVisibility(View.VISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s == null) {
            return;
        }
        if (s.length() > 0) {
            // 8 is the value of View.GONE; the send button shows as soon as text exists and hides
            // when the text is cleared, including after a send.
            if (8 == sendView.getVisibility()) {
                sendView.setVisibility(View.VISIBLE);
            }
        } else {
            if (sendView.getVisibility() == View.VISIBLE) {
                sendView.setVisibility(View.GONE);
            }
        }
        // Pasting 150 characters keeps the first 140 and moves the cursor to the end; the setText
        // call reenters this method with exactly 140 characters, which does not trigger another
        // cut.
        if (s != null && s.toString().length() > 140) {
            overLimitCount++;
            if (overLimitCount > 3) {
                Toast.makeText(context, getResources().getString(R.string.comment_character_limit), Toast.LENGTH_SHORT).show();
            }
            inputView.setText(s.toString().substring(0, 140));
            inputView.setSelection(inputView.getText().toString().length());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public void setCallback(@NonNull ClickCallback callback) {
        this.callback = callback;
    }

    public interface ClickCallback {
        public void onSendComment(String comment, CommentBO replyComment);

        public void onShareClick();

        public void onInputClick();

        public void onPraiseClick();
    }


    public void setInputTxtHint(String hintText) {
        inputView.setHint(hintText);
        // The click runs the login check, so setting a hint also sends a logged-out user to login.
        inputView.performClick();
    }

    public void setInputText(String text) {
        inputView.setText(text);
        inputView.performClick();
    }

    public void setIsShowKeyBoard(boolean isShow) {
        keyboardEnabled = isShow;
    }

    //发送评论
    private void sendComment() {
        // Checks run in order: send interval, repeat, sensitive words, then normalization; any
        // failed check returns with the text left in the input.
        final String content = inputView.getText().toString();

        // Too soon after the last send returns silently, with no toast.
        if (!ContentFilter.getInstance().isIntervalElapsed()) {
            return;
        }

        // 重复评论
        if (!ContentFilter.getInstance().checkRepeat(content)) {
            Toast.makeText(context, context.getString(R.string.same_content_tip), Toast.LENGTH_LONG).show();
            return;
        }
        // 屏蔽敏感词
        if (WordChecker.getInstance().isMatch(content, "", true)) {
            // Rejected text stays in the input so the user can edit it.
            Toast.makeText(context, context.getString(R.string.contain_bad_words), Toast.LENGTH_LONG).show();
            return;
        }
        final String result = normalizeText(content);
        // 清空EditText
        inputView.setText("");

        // The input is already cleared, so whitespace-only text such as "  \n " normalizes to ""
        // and is dropped without a send or a state change.
        if (result == null) {
            return;
        } else if (result.length() == 0) {
            return;
        }

        // Returning to MORE hides the keyboard before the callback runs; the tracking event and
        // onSendComment both fire only when a callback is set.
        setState(MORE_TYPE);
        if (callback != null) {
            AppsFlyerLib.getInstance().trackEvent(this.context, "videocomment", null);
            callback.onSendComment(result, replyComment);
        }
        // Resetting the hint and clearing replyComment makes the next comment a top-level one.
        inputView.setHint(getResources().getString(R.string.comment_hint));
        replyComment = null;
    }

    //换行转为空格并合并多余空格
    private static String normalizeText(String src) {
        // Null stays null; for example "a\n\n  b " becomes "a    b " after replacing newlines,
        // then "a b " after collapsing runs of spaces, then "a b" after trim.
        String ret = src;
        if (src != null) {
            ret = src.replace("\n", " ");
            ret = ret.replaceAll(" +", " ");
            ret = ret.trim();
        }
        return ret;
    }

    public void setShareBtnShow(boolean showShareBtn) {
        // Stored so that each later return to MORE reapplies this visibility.
        this.shareVisible = showShareBtn;
        shareView.setVisibility(showShareBtn ? View.VISIBLE : View.GONE);
    }

    public final void resetHint() {
        if (inputView != null) {
            inputView.setHint(getResources().getString(R.string.comment_hint));
        }
    }

    /** The video's subtitle is the channel its comment events are traced under. */
    public void setSubtitle(String cRef) {
        this.tracerId = cRef;
    }
}
