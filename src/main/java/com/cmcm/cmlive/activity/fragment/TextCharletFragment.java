/*
 * Lets the user enter a text overlay. Typed text is mirrored live into a preview TextView, the
 * user picks one of seven colors, and on publish the preview is captured as a bitmap. An existing
 * WrapText passed in the arguments under "data" is loaded for editing in onResume. The result is
 * settled in onDestroyView: publish with non-empty trimmed text creates a new WrapText (type 2) or
 * updates the loaded one (type 1), and anything else reports type 0. The result goes to
 * textUpdateListener, and then the state is reset. Across onStop, typed text and the chosen color
 * are kept in savedText and savedColorIndex, which onResume applies again.
 */
package com.cmcm.cmlive.activity.fragment;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.widget.TextView;

import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.ralviria.recordlib.service.model.base.WrapText;

public class TextCharletFragment extends EditBaseFra implements View.OnClickListener {
    /**
     * Size in sp for new input. When an existing text is updated, it is stored after conversion to
     * pixels.
     */
    float defaultTextSize = 40.005f;
    EditText textInput;
    TextView previewText;
    /**
     * Receives the result from onDestroyView. When it is null, the result is dropped.
     */
    public OnTextUpdateListener textUpdateListener;
    /**
     * Index into colors and colorMarks, from 0 to 6.
     */
    int selectedColorIndex;
    String lastText;
    private View rootView;
    private View backButton;
    private View publishButton;
    private View[] colorViews;
    private View[] colorMarks;
    /**
     * Indexed like colorViews and colorMarks, so index i in all three refers to the same swatch.
     */
    int[] colors;
    /**
     * Set by the publish button and cleared on each resume. onDestroyView builds or updates a
     * WrapText only when it is true.
     */
    private boolean publishRequested;
    /**
     * Non-null from onStop until onDestroyView. onResume applies it over any argument text.
     */
    private String savedText;
    private int savedColorIndex;
    private WrapText editingText;
    /**
     * 0 means nothing was published, 1 means an existing text was updated, 2 means a new text was
     * created. It is passed to the listener.
     */
    private int updateType;

    public static TextCharletFragment newInstance() {
        TextCharletFragment fragment = new TextCharletFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_video_edit_text, container, false);

        // Index 0, white, is the default selection.
        colors = new int[] {
                Color.parseColor("#FFFFFFFF"),
                Color.parseColor("#FFFF2B00"),
                Color.parseColor("#FFFFC900"),
                Color.parseColor("#FF22CF84"),
                Color.parseColor("#FF0A9BEB"),
                Color.parseColor("#FF7D21D9"),
                Color.parseColor("#FFFE3F8A")
        };
        textInput = (EditText) rootView.findViewById(R.id.et_text);
        backButton = rootView.findViewById(R.id.img_back);
        publishButton = rootView.findViewById(R.id.img_publish);
        previewText = (TextView) rootView.findViewById(R.id.tv_final_text);
        // Each change copies the text into the preview, which is the view later captured as the
        // bitmap.
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                previewText.setText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Filled in the same order as colors, so selectColor(i) can show mark i and apply
        // colors[i].
        colorViews = new View[7];
        colorMarks = new View[7];
        colorViews[0] = rootView.findViewById(R.id.color_white);
        colorMarks[0] = rootView.findViewById(R.id.v_color_white);
        colorViews[1] = rootView.findViewById(R.id.color_red);
        colorMarks[1] = rootView.findViewById(R.id.v_color_red);
        colorViews[2] = rootView.findViewById(R.id.color_yellow);
        colorMarks[2] = rootView.findViewById(R.id.v_color_yellow);
        colorViews[3] = rootView.findViewById(R.id.color_green);
        colorMarks[3] = rootView.findViewById(R.id.v_color_green);
        colorViews[4] = rootView.findViewById(R.id.color_blue);
        colorMarks[4] = rootView.findViewById(R.id.v_color_blue);
        colorViews[5] = rootView.findViewById(R.id.color_purple);
        colorMarks[5] = rootView.findViewById(R.id.v_color_purple);
        colorViews[6] = rootView.findViewById(R.id.color_pink);
        colorMarks[6] = rootView.findViewById(R.id.v_color_pink);

        rootView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        publishButton.setOnClickListener(this);
        // The swatch containers take the clicks, and onClick maps each one to a color index.
        rootView.findViewById(R.id.rl_white).setOnClickListener(this);
        rootView.findViewById(R.id.rl_red).setOnClickListener(this);
        rootView.findViewById(R.id.rl_yellow).setOnClickListener(this);
        rootView.findViewById(R.id.rl_green).setOnClickListener(this);
        rootView.findViewById(R.id.rl_blue).setOnClickListener(this);
        rootView.findViewById(R.id.rl_purple).setOnClickListener(this);
        rootView.findViewById(R.id.rl_pink).setOnClickListener(this);
        rootView.addOnLayoutChangeListener(new RootViewChangeListener());
        return rootView;
    }

    /**
     * Shows only the mark at index, hides the other six, and applies the color to both the input
     * and the preview.
     */
    private void selectColor(int index) {
        selectedColorIndex = index;
        int colorIndex = selectedColorIndex;

        for (int idx = 0; idx < colorMarks.length; idx++) {
            if (idx == colorIndex) {
                colorMarks[idx].setVisibility(View.VISIBLE);
            } else {
                colorMarks[idx].setVisibility(View.INVISIBLE);
            }
        }
        textInput.setTextColor(colors[selectedColorIndex]);
        previewText.setTextColor(colors[selectedColorIndex]);
    }

    @Override
    protected final void refreshEditActivity() {
        super.refreshEditActivity();
        hideKeyboard();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_publish:
                // Only sets the flag. The WrapText itself is built later, in onDestroyView.
                publishRequested = true;
                refreshEditActivity();
                break;
            case R.id.img_back:
                refreshEditActivity();
                break;
            case R.id.rl_blue:
                selectColor(4);
                break;
            case R.id.rl_green:
                selectColor(3);
                break;
            case R.id.rl_pink:
                selectColor(6);
                break;
            case R.id.rl_purple:
                selectColor(5);
                break;
            // A click on rl_root toggles the soft keyboard instead of choosing a color.
            case R.id.rl_root:
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.rl_red:
                selectColor(1);
                break;
            case R.id.rl_white:
                selectColor(0);
                break;
            case R.id.rl_yellow:
                selectColor(2);
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        textInput.setFocusable(true);
        textInput.requestFocus();

        // Cleared on every resume, so only a publish made after this resume counts.
        publishRequested = false;
        Bundle arguments = getArguments();
        WrapText oldTextInfo = null;
        if (arguments != null) {
            oldTextInfo = arguments.getParcelable("data");
        }
        // An argument text is loaded only if it has text. Its pixel size becomes sp for the input.
        // Its color selects a swatch only on an exact match with one of the seven; otherwise the
        // current selection stays.
        if (oldTextInfo != null && !TextUtils.isEmpty(oldTextInfo.getText())) {
            textInput.setText(oldTextInfo.getText());
            textInput.setTextSize(DimenUtils.pxToSp(oldTextInfo.getSize()));
            textInput.setSelection(textInput.getText().length());
            int index = -1;
            int color = oldTextInfo.getColor();
            for (int i = 0; i < colors.length; i++) {
                if (color == colors[i]) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                selectColor(index);
            }
            // Keeping this reference makes onDestroyView update this object instead of creating a
            // new one.
            editingText = oldTextInfo;
        } else {
            // A new entry starts empty, in white, at the default size.
            textInput.setText("");
            selectedColorIndex = 0;
            textInput.setTextColor(colors[selectedColorIndex]);
            previewText.setTextColor(colors[selectedColorIndex]);
            textInput.setTextSize(defaultTextSize);
            selectColor(0);
        }

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.showSoftInput(textInput, 0);
        textInput.performClick();

        // Text saved by onStop takes precedence over both branches above. It restores what was
        // typed before the stop, with the cursor at the end.
        if (savedText != null) {
            textInput.setText(savedText);
            textInput.setSelection(textInput.getText().length());
            selectColor(savedColorIndex);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Whitespace-only text trims to empty, so nothing is published.
        String editString = textInput.getText().toString().trim();
        if (publishRequested && !TextUtils.isEmpty(editString)) {
            if (editingText == null) {
                // A new text stores the input's current text size in pixels, truncated to int,
                // along with the captured preview.
                editingText = new WrapText(editString, colors[selectedColorIndex], (int)
                        textInput.getTextSize(), captureBitmap());
                updateType = 2;
            } else {
                updateType = 1;
                editingText.setUpdate(true);
                editingText.setText(editString);
                editingText.setColor(colors[selectedColorIndex]);
                // An update stores defaultTextSize converted to pixels, not the input's current
                // size.
                editingText.setSize(DimenUtils.spToPx(defaultTextSize));
                editingText.setBitmap(captureBitmap());
            }
        } else {
            updateType = 0;
        }
        // With type 0, the text passed is whatever editingText held: null for a new entry, or the
        // loaded WrapText when its edit was abandoned.
        if (textUpdateListener != null) {
            textUpdateListener.onTextUpdated(editingText, updateType);
        }

        // Clearing savedText here means the next open starts from the arguments, not from the text
        // typed this time.
        selectedColorIndex = 0;
        editingText = null;
        savedText = null;
        textInput.setText("");
        ((VideoEditActivity) getActivity()).showFuncContainer();
    }

    /**
     * Copies the preview's drawing cache into a new bitmap before the cache is destroyed. When an
     * existing text has a location and a previous bitmap, that bitmap's center is recorded: left
     * 100 with width 200 gives oldCenterX 200.
     */
    private Bitmap captureBitmap() {
        previewText.setDrawingCacheEnabled(true);
        Bitmap cacheBitmap = previewText.getDrawingCache();
        Bitmap b = Bitmap.createBitmap(cacheBitmap);
        previewText.destroyDrawingCache();
        previewText.setDrawingCacheEnabled(false);
        if (editingText != null && editingText.getLoc() != null) {
            if (editingText.getBitmap() != null) {
                //保存上一个bitmap的中心
                editingText.setOldCenterX(editingText.getLoc().left + editingText
                        .getBitmap().getWidth() / 2);
                editingText.setOldCenterY(editingText.getLoc().top + editingText
                        .getBitmap().getHeight() / 2);
                new StringBuilder().append("  oldCenterX:").append(editingText.getLoc().left +
                        editingText.getBitmap().getWidth() / 2)
                        .append("   oldCenterY:").append(editingText.getLoc().top +
                        editingText.getBitmap().getHeight() / 2)
                        .append("   left:").append(editingText.getLoc().left)
                        .append("   width:").append(editingText.getBitmap().getWidth());
            }
        }
        return b;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService
                (Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard is hidden whichever view has focus.
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the fragment leaves the foreground.
        hideKeyboard();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Keeps the typed text and the chosen color so that onResume can restore them.
        if (textInput != null) {
            savedText = textInput.getText().toString();
            savedColorIndex = selectedColorIndex;
        }
    }

    /**
     * updateType is 0, 1 or 2, with the meanings given on the updateType field.
     */
    public interface OnTextUpdateListener {
        void onTextUpdated(WrapText text, int updateType);
    }

    /**
     * Infers keyboard changes from the root's bottom edge. A shrink of more than 100 px, such as
     * bottom 1800 to 1000, shows the cursor, and a growth of more than 100 px hides it. Layouts
     * where either bottom is 0 are ignored.
     */
    public class RootViewChangeListener implements View.OnLayoutChangeListener {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int
                oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > 100)) { //键盘弹出
                if (textInput == null) {
                    return;
                }
                textInput.setCursorVisible(true);
            } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > 100)) { //键盘收起
                if (textInput == null) {
                    return;
                }
                textInput.setCursorVisible(false);
            }
        }
    }
}
