/*
 * A FrameLayout wrapping one bold, centered TextView whose background follows the enabled state.
 * Each state's rounded shape drawable is built on first use and cached in its own field, so
 * toggling setEnabled reuses the same two instances.
 */
package com.cmcm.user.login.view.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cm.common.common.DimenUtils;
import com.cmcm.shorts.R;
import com.cmcm.view.RoundRectShape;

public final class RegisterBottomButton extends FrameLayout {
    private Drawable enabledBackground;
    private Drawable disabledBackground;
    private TextView button;

    public RegisterBottomButton(Context context) {
        this(context, null);
    }

    public RegisterBottomButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public RegisterBottomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.register_btm_btn_layout, this);

        button = (TextView) findViewById(R.id.btnTv);

        // The fake-bold flag is ORed in so the paint's other flags are kept.
        button.getPaint().setFlags(button.getPaint().getFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        button.setGravity(Gravity.CENTER);

        // Sets the starting background from the view's enabled state.
        updateBackground(isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Reads isEnabled after super so the background matches the state the view actually holds.
        updateBackground(isEnabled());
    }

    public void setBtnText(int resId) {
        button.setText(resId);
    }

    public void setBtnText(CharSequence text) {
        button.setText(text);
    }

    private void updateBackground(boolean enabled) {
        button.setBackgroundDrawable(createBackground(enabled));
    }

    private Drawable createBackground(boolean enabled) {
        Drawable background;



        // Both shapes pass one color twice and the same dp size converted to pixels for the
        // screen's density; they differ only in color, the standard_yellow resource when enabled
        // and a fixed gray otherwise.
        if (enabled) {
            if (enabledBackground == null) {
                Context context = getContext();
                int strokeColor = context.getResources().getColor(R.color.standard_yellow);
                enabledBackground = new ShapeDrawable(new RoundRectShape(strokeColor, strokeColor,
                        DimenUtils.dpToPx(context, 33.33f)));
            }
            background = enabledBackground;
        } else {
            if (disabledBackground == null) {
                Context context = getContext();
                int strokeColor = Color.parseColor("#ffD3D3D3");
                disabledBackground = new ShapeDrawable(new RoundRectShape(strokeColor, strokeColor,
                        DimenUtils.dpToPx(context, 33.33f)));
            }
            background = disabledBackground;
        }

        return background;
    }

}
