/*
 * A caption editor panel: a line-limited EditText, a fixed row of colour swatches, a close button
 * and a choose button. Typing is checked after each change and reverted if it overflows the line
 * limit. Choose splits the text into its displayed lines and reports them, with the current colour
 * resource, to an OnEditCaptionListener. m_editType decides whether the report is addCaption,
 * setCaption or removeCurrentCaption; setEditText switches it to edit mode and resetData switches
 * it back. resetData hides the keyboard at once and, 400 ms later, tells the listener to quit and
 * clears the text and colour. The listener must be set before Choose is tapped, because that
 * handler calls it without a null check.
 */
package com.meicam.nvcheez.edit;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.cmcm.shorts.R;
import com.meicam.nvcheez.utils.SpaceItemDecoration;
import com.meicam.nvcheez.utils.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class EditCaptionLayout extends RelativeLayout {

    private static final String TAG = "EditCaption";
    /**
     * These two values select, on Choose, between adding a new caption and replacing the one being
     * edited.
     */
    private final int EDIT_TYPE_ADD = 0;
    private final int EDIT_TYPE_EDIT = 1;
    private EditText m_editTextCaption;
    private Button m_buttonClose;
    private Button m_buttonChoose;
    private RecyclerView m_recyclerviewCaptionColor;
    private ColorRecyclerViewAdapter m_colorRecyclerViewAdapter;
    private View m_clickView;
    private OnEditCaptionListener mListener;
    private int m_editType = EDIT_TYPE_ADD;
    /**
     * Tracks the last keyboard state this class requested; the click view toggles it.
     */
    private boolean m_showInput = false;

    public EditCaptionLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.nv_layout_edit_caption, this);
        // InitUIView must run first, since the other two steps use the views it looks up.
        InitUIView();
        initColorRecyclerAdapter();
        setControlListener();
    }

    private void InitUIView()
    {
        m_buttonChoose = (Button) this.findViewById(R.id.chooseButton);
        m_buttonClose = (Button) this.findViewById(R.id.closeButton);
        m_editTextCaption = (EditText) this.findViewById(R.id.captionEditText);
        m_clickView = this.findViewById(R.id.clickView);
        m_recyclerviewCaptionColor = (RecyclerView) this.findViewById(R.id.captionColorRecyclerView);

        m_editTextCaption.addTextChangedListener(new TextWatcher() {
            // Snapshot of the text and cursor taken just before each change, so LineContent can
            // restore it.
            String currentText = "";
            int selection = 0;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                currentText = (charSequence != null) ? charSequence.toString() : "";
                selection = m_editTextCaption.getSelectionStart();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Restores the previous text if the new one exceeds the max line count
                new Handler().postDelayed(new LineContent(m_editTextCaption, currentText, selection), 0);
            }
        });
    }

    private void initColorRecyclerAdapter()
    {
        // Scrolling is switched off so the swatch row stays put; items are spaced by 6 dp
        // converted to pixels.
        CustomLinearLayoutManager linearLayoutManager =
        new CustomLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        linearLayoutManager.setScrollEnabled(false);
        m_recyclerviewCaptionColor.setLayoutManager(linearLayoutManager);
        m_recyclerviewCaptionColor.addItemDecoration(new SpaceItemDecoration(Util.dip2px(getContext(), 6), 0));
        m_colorRecyclerViewAdapter = new ColorRecyclerViewAdapter(getContext());
        m_recyclerviewCaptionColor.setAdapter(m_colorRecyclerViewAdapter);

        m_colorRecyclerViewAdapter.setOnItemSelectedListener(new ColorRecyclerViewAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                int colorId = m_colorRecyclerViewAdapter.getColorByIndex(position);
                // A negative value means no colour for that position and leaves the text colour
                // unchanged; otherwise it is a colour resource id resolved through ContextCompat.
                if (colorId >= 0)
                {
                    int colorValue = ContextCompat.getColor(getContext(), colorId);
                    m_editTextCaption.setTextColor(colorValue);
                }
            }
        });
    }

    public void showInput(boolean show){
        // A repeated show request is ignored once shown, while hide requests always go through.
        if (m_showInput == show && show) return;
        if (show)
        {
            try
            {
                // Obtains the InputMethodManager instance via the hidden peekInstance()
                Class<?> clazz = Class.forName("android.view.inputmethod.InputMethodManager");
                Method m2 = clazz.getDeclaredMethod("peekInstance");
                m2.setAccessible(true);
                Object imm = m2.invoke(null);
                // Returning here, or from the catch below, leaves m_showInput unchanged, so a
                // failed show can be retried.
                if (imm == null) return;
                InputMethodManager manager = (InputMethodManager)imm;
                // Focus is requested first, because the soft keyboard is shown for the focused
                // editor.
                m_editTextCaption.requestFocus();
                manager.showSoftInput(m_editTextCaption, 0);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

        }else{
            try
            {
                Class<?> clazz = Class.forName("android.view.inputmethod.InputMethodManager");
                Method m2 = clazz.getDeclaredMethod("peekInstance");
                m2.setAccessible(true);
                Object imm = m2.invoke(null);
                if (imm == null) return;
                InputMethodManager manager = (InputMethodManager)imm;
                // Hides only when the input method is serving this editor. Unlike the show branch,
                // a failure here still records the state as hidden.
                if (manager.isActive(m_editTextCaption))
                {
                    manager.hideSoftInputFromWindow(m_editTextCaption.getWindowToken(), 0);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        m_showInput = show;
    }


    /**
     * Holds one pre-change snapshot and, when run, restores it only if the target now has more
     * lines than its maximum.
     */
    public class LineContent implements Runnable {
        private String currentText = "";
        private EditText mTarget;
        private int currentSelection;

        public LineContent(EditText target, String text, int selection){
            mTarget = target;
            currentText = text;
            currentSelection = selection;
        }

        @Override
        public void run() {
            limitLineCount();
        }

        private void limitLineCount(){
            if(mTarget.getLineCount() > mTarget.getMaxLines()){
                mTarget.setText(currentText);
                mTarget.setSelection(currentSelection);
            }
        }
    }

    /**
     * Marks the next Choose as a replacement, puts the cursor at the end of the text, and sets
     * both the text colour and the swatch selection from the colour resource id in info.
     */
    public void setEditText(EditTextInfo info)
    {
        m_editType = EDIT_TYPE_EDIT;
        m_editTextCaption.setText(info.getText());
        m_editTextCaption.setSelection(info.getText().length());
        int colorId = info.getColor();
        int colorValue = ContextCompat.getColor(getContext(), colorId);
        m_editTextCaption.setTextColor(colorValue);
        m_colorRecyclerViewAdapter.setColor(colorId);
    }

    private void setControlListener()
    {
        m_buttonClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                resetData();
            }
        });

        m_buttonChoose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String strCaption = m_editTextCaption.getText().toString();
                // Whitespace-only text removes the caption in edit mode and adds nothing in add
                // mode; both paths end in resetData.
                if (strCaption.trim().isEmpty())
                {
                    if (m_editType == EDIT_TYPE_EDIT)
                        mListener.removeCurrentCaption();
                }else{
                    // Splits by visual lines using the layout's line offsets, so wrapped text
                    // gives one string per row even without newline characters. Example: "hello
                    // world" wrapped after "hello " gives ["hello ", "world"]; a row ending in a
                    // newline keeps that character.
                    Layout layout = m_editTextCaption.getLayout();
                    int lineCount = m_editTextCaption.getLineCount();
                    ArrayList<String> captionList = new ArrayList<>();
                    for (int i = 0; i < lineCount; i++) {
                        CharSequence line = strCaption.subSequence(layout.getLineStart(i), layout.getLineEnd(i));
                        captionList.add(line.toString());
                    }
                    // A colour resource id, the same kind resetCaptionText stores into the
                    // adapter.
                    int curColor = m_colorRecyclerViewAdapter.getCurColor();
                    if (m_editType == EDIT_TYPE_ADD)
                        mListener.addCaption(captionList, curColor);
                    else
                        mListener.setCaption(captionList, curColor);
                }
                resetData();
            }
        });

        m_editTextCaption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showInput(true);
            }
        });

        m_clickView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click view toggles the keyboard from the last requested state.
                showInput(!m_showInput);
            }
        });
    }

    public void resetData()
    {
        showInput(false);
        m_editType = EDIT_TYPE_ADD;
        // The listener callback and text clearing wait 400 ms after the keyboard is hidden; if no
        // listener is set, the text is not cleared at all.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mListener != null){
                    mListener.quitEditCaption();
                    resetCaptionText();
                }
            }
        }, 400);
    }

    /**
     * Returns the editor and swatch selection to white.
     */
    private void resetCaptionText(){
        m_editTextCaption.setText("");
        m_editTextCaption.setTextColor(ContextCompat.getColor(getContext(), R.color.nv_white));
        m_colorRecyclerViewAdapter.setColor(R.color.nv_white);
    }

    /**
     * Only vertical scrolling is gated by the flag; orientation and reverse layout are applied
     * after the one-argument super constructor.
     */
    public class CustomLinearLayoutManager extends LinearLayoutManager {
        private boolean isScrollEnabled = true;

        public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context);

            this.setOrientation(orientation);
            this.setReverseLayout(reverseLayout);
        }

        public void setScrollEnabled(boolean flag) {
            this.isScrollEnabled = flag;
        }

        @Override
        public boolean canScrollVertically() {
            return isScrollEnabled && super.canScrollVertically();
        }
    }

    public void setEditCaptionListener(OnEditCaptionListener listener) {
        mListener = listener;
    }


    /**
     * Callbacks from Choose, Close and Back. The colorId values are colour resource ids taken from
     * the swatch adapter.
     */
    public interface OnEditCaptionListener
    {
        void quitEditCaption();
        void addCaption(ArrayList<String> arrCaption, int colorId);
        void setCaption(ArrayList<String> arrCaption, int colorId);
        void removeCurrentCaption();
    }
}
