/*
 * Makes RadioButtons nested at any depth act as one group. After inflation it walks the view tree
 * depth-first and gathers every RadioButton into one list. It then gives each button a listener
 * that unchecks the rest of that list and passes the new id outward. The shared updating flag
 * marks the stretch in which the listener itself is unchecking the other buttons.
 */
package com.cmcm.user.account;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A radio group whose buttons may sit anywhere below it (in rows with icons and texts): checking
 * one unchecks the others and tells the listener the id of the checked one.
 */
public class ExtendedRadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(int checkedId);
    }

    private OnCheckedChangeListener listener;
    /**
     * True only while one listener's loop unchecks the other buttons; any callback arriving in
     * that stretch returns at once.
     */
    private boolean updating = false;

    public ExtendedRadioGroup(Context context) {
        super(context);
    }

    public ExtendedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Collected once, here, so buttons added to the tree after inflation are not in the list
        // and are not unchecked by the group.
        final List<RadioButton> buttons = new ArrayList<>();
        collect(this, buttons);
        for (final RadioButton button : buttons) {
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Uncheck events are ignored, so only the button that became checked runs the
                    // loop and reports.
                    if (updating || !isChecked) {
                        return;
                    }
                    updating = true;
                    for (RadioButton other : buttons) {
                        if (other != buttonView) {
                            other.setChecked(false);
                        }
                    }
                    updating = false;
                    if (listener != null) {
                        // Reports only after the others are cleared; the id is the button's view
                        // id, so a button with no id reports View.NO_ID.
                        listener.onCheckedChanged(buttonView.getId());
                    }
                }
            });
        }
    }

    /**
     * Depth-first in child order; a RadioButton is added without looking inside it, and any other
     * non-group view is skipped.
     */
    private static void collect(View view, List<RadioButton> buttons) {
        if (view instanceof RadioButton) {
            buttons.add((RadioButton) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), buttons);
            }
        }
    }
}
