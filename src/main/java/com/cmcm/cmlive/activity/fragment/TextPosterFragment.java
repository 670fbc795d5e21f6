/*
 * A title-editing panel for a video poster: it reads a VideoPosterConfig and an origin code from
 * its arguments, fills a main title field and an optional sub title field, and enforces each
 * field's character and line limits as the user types. Both text watchers share mainHasText and
 * subHasText, which together gate the publish button. They also share textEdited, which records
 * user changes. Publishing writes the trimmed text back into the config and hands it to
 * textUpdateListener; goBack then hides the keyboard and, after a short delay, leaves in a way
 * that depends on the host activity type. onResume focuses the field named by focusTarget and
 * raises the keyboard.
 */
package com.cmcm.cmlive.activity.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.PublishShortVideoActivity;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.cmlive.activity.VideoPosterEditActivity;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.model.VideoPosterConfig;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.StickerDownloadManager;

public class TextPosterFragment extends BaseFra implements View.OnClickListener {

    public interface OnTextUpdateListener {
        /**
         * textEdited is true once either field has changed since this fragment filled in the initial text.
         */
        public void onTextUpdated(VideoPosterConfig config, boolean textEdited);
    }

    protected View rootView;

    /**
     * Only the value "main_title" is checked. Anything else makes onResume focus the sub field
     * when the config has a sub copy, and the keyboard is requested for the sub field.
     */
    public String focusTarget;

    /**
     * Called only on a successful publish, with the updated config and the current textEdited
     * flag; it may be left null.
     */
    public OnTextUpdateListener textUpdateListener;

    private ImageView deleteMainButton;
    private ImageView deleteSubButton;
    TextView mainLimitText;
    TextView subLimitText;
    /**
     * Character limits taken from each copy's totalLimit; they stay 0 when the config has no main
     * copy.
     */
    int mainLimit;
    int subLimit;
    EditText mainTitleEdit;
    EditText subTitleEdit;
    /**
     * True when the field holds text whose trimmed form is not "0". subHasText is forced true when
     * the sub field is hidden, so publishing then depends on the main field alone.
     */
    boolean mainHasText;
    boolean subHasText;
    /**
     * Both text watchers set this on every change. It is cleared once the initial text is filled in.
     */
    volatile boolean textEdited;

    private View publishButton;
    private View backButton;
    private View mainLine;
    private View subLine;
    private VideoPosterConfig config;
    private TextView subTitleHead;
    /**
     * Origin code from the "from" argument; a value of 1 makes a publish click send a tracking
     * event.
     */
    private int from;
    private String tag = TextPosterFragment.class.getSimpleName();
    /**
     * Line limits, replaced by each copy's lineCount; the default of 10 applies only when the
     * config does not set them.
     */
    int mainMaxLines = 10, subMaxLines = 10;


    public static TextPosterFragment newInstance() {
        return new TextPosterFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_video_poster_edit_text, container, false);
        mainLimitText = (TextView) rootView.findViewById(R.id.tv_main_limit);
        subTitleHead = (TextView) rootView.findViewById(R.id.tv_sub_title_head);
        subLimitText = (TextView) rootView.findViewById(R.id.tv_sub_limit);
        mainTitleEdit = (EditText) rootView.findViewById(R.id.et_main_title);
        subTitleEdit = (EditText) rootView.findViewById(R.id.et_sub_title);
        mainLine = rootView.findViewById(R.id.mainLine);
        subLine = rootView.findViewById(R.id.subLine);
        backButton = rootView.findViewById(R.id.img_back);
        publishButton = rootView.findViewById(R.id.img_publish);
        deleteMainButton = (ImageView) rootView.findViewById(R.id.iv_del_main);
        deleteSubButton = (ImageView) rootView.findViewById(R.id.iv_del_sub);
        rootView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        publishButton.setOnClickListener(this);
        deleteMainButton.setOnClickListener(this);
        deleteSubButton.setOnClickListener(this);
        rootView.addOnLayoutChangeListener(new RootViewChangeListener());
        mainTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textEdited = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                String color;
                // Path taken when the text is within both limits. The counter turns yellow only
                // when the trimmed length equals the limit exactly, for example 20 of 20.
                if (s.length() <= mainLimit && mainTitleEdit.getLineCount() <= mainMaxLines) {
                    if (mainTitleEdit.getText().toString().trim().length() == mainLimit) {
                        color = "#FFD500";
                    } else {
                        color = "#99FFFFFF";
                    }
                } else {
                    // Cut the text down to the character limit, then to the line limit
                    String trimStr = s.toString();
                    if (s.toString().trim().length() > mainLimit) {
                        // The text is trimmed before it is cut, so leading and trailing spaces are
                        // dropped first. With a limit of 20, a 25-character paste keeps its first
                        // 20 trimmed characters. The setText call re-enters this watcher, and the
                        // nested pass sees text within the limit.
                        trimStr = s.toString().trim().substring(0, mainLimit);
                        mainTitleEdit.setText(trimStr);
                    }
                    if (mainTitleEdit.getLineCount() > mainMaxLines) {
                        // Removes one trailing character per pass and sets the text again until
                        // the laid-out line count fits. Each setText also re-enters this watcher.
                        while (mainTitleEdit.getLineCount() > mainMaxLines) {
                            trimStr = trimStr.substring(0, trimStr.length() - 1);
                            mainTitleEdit.setText(trimStr);
                        }
                    }
                    // Keeps the cursor at the end after the text was replaced.
                    mainTitleEdit.setSelection(mainTitleEdit.length());
                    if (mainTitleEdit.getText().toString().trim().length() >= mainLimit) {
                        color = "#FFD500";
                    } else {
                        color = "#99FFFFFF";
                    }
                }

                int parseColor = Color.parseColor(color);
                // The counter shows the trimmed length against the limit; for example, "  ab "
                // with a limit of 20 shows 2/20.
                int mainTr = mainTitleEdit.getText().toString().trim().length();
                TextView textView = mainLimitText;
                if (textView != null) {
                    textView.setText(mainTr + "/" + mainLimit);
                    textView.setTextColor(parseColor);
                }
                // Text that trims to "0" counts as empty, so a lone zero cannot enable publishing.
                mainHasText = !TextUtils.isEmpty(mainTitleEdit.getText().toString())
                        && !(mainTitleEdit.getText().toString().length() == 0)
                        && !"0".equals(mainTitleEdit.getText().toString().trim());
                // Re-evaluated on every edit of either field, using the other field's last known
                // flag.
                setPublishButtonEnabled(mainHasText && subHasText);
            }
        });
        subTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textEdited = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                String color;
                // Same limiting as the main field, driven by subLimit and subMaxLines.
                if (s.length() <= subLimit && subTitleEdit.getLineCount() <= subMaxLines) {
                    if (subTitleEdit.getText().toString().trim().length() == subLimit) {
                        color = "#FFD500";
                    } else {
                        color = "#99FFFFFF";
                    }
                } else {
                    // Cut the text down to the character limit, then to the line limit
                    String trimStr = s.toString();
                    if (s.toString().trim().length() > subLimit) {
                        trimStr = s.toString().trim().substring(0, subLimit);
                        subTitleEdit.setText(trimStr);
                    }
                    if (subTitleEdit.getLineCount() > subMaxLines) {
                        while (subTitleEdit.getLineCount() > subMaxLines) {
                            trimStr = trimStr.substring(0, trimStr.length() - 1);
                            subTitleEdit.setText(trimStr);
                        }
                    }
                    subTitleEdit.setSelection(subTitleEdit.length());
                    if (subTitleEdit.getText().toString().trim().length() >= subLimit) {
                        color = "#FFD500";
                    } else {
                        color = "#99FFFFFF";
                    }
                }

                int parseColor = Color.parseColor(color);
                int subTr = subTitleEdit.getText().toString().trim().length();
                TextView textView = subLimitText;
                if (textView != null) {
                    textView.setText(subTr + "/" + subLimit);
                    textView.setTextColor(parseColor);
                }
                subHasText = !TextUtils.isEmpty(subTitleEdit.getText().toString())
                        && !(subTitleEdit.getText().toString().length() == 0)
                        && !"0".equals(subTitleEdit.getText().toString().trim());
                setPublishButtonEnabled(mainHasText && subHasText);
            }
        });

        // Starts disabled. The watchers enable it once the initial text set below makes both flags
        // true.
        setPublishButtonEnabled(false);
        // Arguments are read only while the host activity is alive; otherwise config stays null
        // and the fields keep their inflated layout.
        if (act != null && !act.isFinishing() && !act.isDestroyed()) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                config = (VideoPosterConfig) bundle.get("config");
                from = bundle.getInt("from");
            }
            // Without a main copy, the else branch hides both fields, so publish stays disabled
            // and only back is useful.
            if (config != null && config.mainCopy != null) {
                mainLimit = config.mainCopy.totalLimit;
                mainMaxLines = config.mainCopy.lineCount;
                // The visible height is fixed at 3 lines, while the typed text may span up to
                // lineCount lines.
                mainTitleEdit.setMaxLines(3);
                // The sub field is shown only when both subCopy and subTitle are present; the same
                // pair is checked again when publishing.
                if (config.subCopy != null && config.subTitle != null) {
                    subMaxLines = config.subCopy.lineCount;
                    subTitleEdit.setMaxLines(3);
                    subLimit = config.subCopy.totalLimit;
                    subTitleHead.setVisibility(View.VISIBLE);
                    deleteSubButton.setVisibility(View.VISIBLE);
                    subLimitText.setVisibility(View.VISIBLE);
                    subTitleEdit.setVisibility(View.VISIBLE);
                    subLine.setVisibility(View.VISIBLE);
                } else {
                    subLimitText.setVisibility(View.GONE);
                    subTitleHead.setVisibility(View.GONE);
                    deleteSubButton.setVisibility(View.GONE);
                    subTitleEdit.setVisibility(View.GONE);
                    subLine.setVisibility(View.GONE);
                    subHasText = true;
                }

                if (config != null) {
                    mainTitleEdit.setText(config.mainCopy.text);
                    if (config.subCopy != null && config.subTitle != null) {
                        subTitleEdit.setText(config.subCopy.text);
                    }
                    // The setText calls above fired onTextChanged and set textEdited. Clearing it
                    // here means only later user changes count.
                    textEdited = false;
                }
            } else {
                mainLimitText.setVisibility(View.GONE);
                mainTitleEdit.setVisibility(View.GONE);
                mainLine.setVisibility(View.GONE);
                subLimitText.setVisibility(View.GONE);
                subTitleEdit.setVisibility(View.GONE);
                subTitleHead.setVisibility(View.GONE);
                deleteMainButton.setVisibility(View.GONE);
                deleteSubButton.setVisibility(View.GONE);
                subLine.setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    /**
     * Hides the keyboard first and leaves 100 ms later. The runnable rechecks the activity because
     * it may have finished in the meantime.
     */
    public final void goBack() {
        hideSoftInput();
        runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                if (act != null && !act.isDestroyed() && !act.isFinishing()) {
                    if (act instanceof VideoPosterEditActivity) {
                        VideoPosterEditActivity videoPosterEditActivity = ((VideoPosterEditActivity) act);
                        try {
                            // Removes the activity's textFragment and nulls the reference. It then
                            // calls updatePlayIcon(false) if the player was playing, or
                            // updatePlayIcon(true) if a player exists but was not playing.
                            // Exceptions from the transaction are printed and swallowed.
                            videoPosterEditActivity.getSupportFragmentManager().beginTransaction().remove(videoPosterEditActivity.textFragment).commit();
                            videoPosterEditActivity.textFragment = null;
                            if (videoPosterEditActivity.player != null && videoPosterEditActivity.wasPlaying) {
                                videoPosterEditActivity.updatePlayIcon(false);
                            } else if (videoPosterEditActivity.player != null) {
                                videoPosterEditActivity.updatePlayIcon(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (act instanceof VideoEditActivity){
                        act.onBackPressed();
                    } else if (act instanceof PublishShortVideoActivity){
                        ((PublishShortVideoActivity)act).onBackPressed();
                    }
                }
            }
        }, 100L);
    }

    /**
     * Uses clickable as the current state and only touches the button when the requested state
     * differs.
     */
    final void setPublishButtonEnabled(boolean enabled) {
        if (enabled && !publishButton.isClickable()) {
            publishButton.setClickable(true);
            publishButton.setEnabled(true);
        } else if (!enabled && publishButton.isClickable()) {
            publishButton.setClickable(false);
            publishButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        EditText focus = null;
        switch (v.getId()) {
            case R.id.img_back:
                goBack();
                break;
            case R.id.img_publish:
                // The label lets an empty sub field skip the listener and goBack, leaving the
                // panel open. The trimmed main text is already written into the config before that
                // check, so the main copy is updated even then.
                publish:
                if (config != null && mainTitleEdit.length() != 0) {
                    config.mainCopy.text = mainTitleEdit.getText().toString().trim();
                    if (config.subCopy != null && config.subTitle != null) {
                        if (subTitleEdit.length() == 0) {
                            break publish;
                        }
                        config.subCopy.text = subTitleEdit.getText().toString().trim();
                    }
                    if (textUpdateListener != null) {
                        textUpdateListener.onTextUpdated(config, textEdited);
                    }
                    goBack();
                }
                // Reported on every publish click when from is 1, whether or not the text was
                // saved.
                if (from ==1){
                    new BaseTracerImpl("shorts_video_share").put("issdk", 2)
                            .put("coverid","").put("action", 5).report();
                }
                break;
            case R.id.iv_del_main:
                focus = mainTitleEdit;
                // Clearing the field runs its watcher, which drops that field's has-text flag and
                // disables publishing.
                focus.setText("");
                break;
            case R.id.iv_del_sub:
                focus = subTitleEdit;
                focus.setText("");
                break;
            case R.id.rl_root:
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(0,
                        InputMethodManager.HIDE_NOT_ALWAYS);
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EditText focus = null;
        // Focus goes to the main field only when focusTarget is "main_title". The cursor is placed
        // after the existing text.
        if ("main_title".equals(focusTarget)) {
            mainTitleEdit.setFocusable(true);
            mainTitleEdit.requestFocus();
            focus = mainTitleEdit;
            focus.setSelection(focus.getText().length());
        } else if (config != null && config.subCopy != null) {
            subTitleEdit.setFocusable(true);
            subTitleEdit.requestFocus();
            focus = subTitleEdit;
            focus.setSelection(focus.getText().length());
        }

        // The keyboard is requested 100 ms later, after the focus change. Its target follows
        // focusTarget alone and does not check the config.
        runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput("main_title".equals(focusTarget) ? mainTitleEdit : subTitleEdit, 0);
            }
        }, 100L);

    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard closes whichever field has focus.
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void prepareStickers() {
        // Only obtains the StickerDownloadManager instance and discards it; any effect comes from
        // getInstance itself.
        StickerDownloadManager.getInstance();
    }


    /**
     * Toggles the main field's cursor from changes in the root view's bottom edge.
     */
    public class RootViewChangeListener implements View.OnLayoutChangeListener {

        // The root shrinking or growing by more than 100px means the soft keyboard was shown or hidden
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Both bottoms must be non-zero, so the first layout pass, where oldBottom is 0, is
            // ignored. A shrink shows the main field's cursor and a growth hides it.
            if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > 100)) {
                if (mainTitleEdit == null) return;
                mainTitleEdit.setCursorVisible(true);
            } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > 100)) {
                if (mainTitleEdit == null) return;
                mainTitleEdit.setCursorVisible(false);
            }
        }
    }
}
