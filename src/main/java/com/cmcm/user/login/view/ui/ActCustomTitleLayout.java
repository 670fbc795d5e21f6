/*
 * Title bar that inflates a fixed layout and reports clicks on four of its areas to a single
 * OnComponentClicked listener as a byte id: 1 for the bar, 2 for back, 3 for menu, 4 for contact.
 * The back arrow, title text and menu icon are created on demand by the enable methods, which
 * return this so they can be chained after construction. setCustomStyle switches the bar
 * background between a colour and a drawable and records the current style so repeated calls do
 * nothing. setTitleText only works after enableTitleText has added the title view it looks up.
 */
package com.cmcm.user.login.view.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.common.DimenUtils;
import com.cmcm.shorts.R;

public class ActCustomTitleLayout extends RelativeLayout implements android.view.View.OnClickListener {
    public static final class Style {
    }

    public static class ComponentID {
    }

    public interface OnComponentClicked {
        /**
         * Receives 1 for the bar, 2 for the back frame, 3 for the menu frame and 4 for the contact
         * icon.
         */
        void onComponentClick(byte componentID);
    }

    /**
     * Zero until style 0 is first applied, when it is set to the orange colour.
     */
    private int defaultColor;
    protected FrameLayout backFrame;
    protected OnComponentClicked componentListener;
    protected ImageView contactIcon;
    protected FrameLayout menuFrame;
    protected RelativeLayout titleLayout;
    protected RelativeLayout centerLayout;
    /**
     * Starts at 0 in the constructor and only changes through setCustomStyle.
     */
    private byte style;

    public ActCustomTitleLayout(final Context context) {
        this(context, null);
    }

    public ActCustomTitleLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActCustomTitleLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.style = 0x0;
        // Inflating with this as root attaches the layout's children here, so the findViewById
        // calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.shine_act_custom_title_layout, this);

        this.titleLayout = (RelativeLayout) findViewById(R.id.custom_title_layout);
        titleLayout.setOnClickListener(this);
        this.backFrame = (FrameLayout) findViewById(R.id.custom_title_back_frame);
        backFrame.setOnClickListener(this);
        this.menuFrame = (FrameLayout) findViewById(R.id.custom_title_menu_frame);
        menuFrame.setOnClickListener(this);
        this.contactIcon = (ImageView) findViewById(R.id.custom_title_contact);
        contactIcon.setOnClickListener(this);
        
        centerLayout = (RelativeLayout) findViewById(R.id.custom_title_center_layout);
    }

    /**
     * Each call adds another back arrow to backFrame, and the same holds for the other two enable
     * methods.
     */
    public final ActCustomTitleLayout enableTitleBack() {
        setupTitleBack(getContext());
        return this;
    }

    public final ActCustomTitleLayout enableTitleText() {
        setupTitleText(getContext());
        return this;
    }

    public final ActCustomTitleLayout enableMenu() {
        setupMenuView(getContext());
        return this;
    }

    public final void setOnComponentClicked(final OnComponentClicked l) {
        this.componentListener = l;
    }

    public void setCustomStyle(final byte style) {
        // Since style starts at 0, a call with 0 returns here until another style has been
        // applied. Unknown values fall to default and return without recording anything.
        if (this.style == style) {
            return;
        }
        switch (style) {
        case 0:
            if (this.defaultColor == 0) {
                this.defaultColor = Color.parseColor("#ff7129");
            }
            titleLayout.setBackgroundColor(defaultColor);
            break;
        case 1:
            titleLayout.setBackgroundResource(R.drawable.icon_detail_title_bg2);
            break;
        default:
            return;
        }
        this.style = style;
    }

    public final void setTitleText(final String text) {
        // The id is assigned in setupTitleText, so before enableTitleText has run the lookup finds
        // nothing and the method returns without effect.
        final TextView textView = (TextView) centerLayout.findViewById(R.id.shine_act_custom_title_tv);
        if (textView == null) {
            return;
        }
        textView.setTextColor(-13684938);
        // Uses the same text colour as setupTitleText but a smaller size, 16 instead of 21.
        textView.setTextSize(16.0f);
        // A null title clears the text instead of passing null on.
        if (text == null) {
            textView.setText("");
            return;
        }
        textView.setText(text);
    }

    public final byte getStyle() {
        return style;
    }

    @Override
    public void onClick(final View v) {
        // With no listener set, all clicks are dropped.
        if (this.componentListener == null) {
            return;
        }
        final OnComponentClicked listener;
        byte componentID = 0;
        switch (v.getId()) {
        case R.id.custom_title_layout:
            listener = this.componentListener;
            componentID = 1;
            break;
        case R.id.custom_title_back_frame:
            listener = this.componentListener;
            componentID = 2;
            break;
        case R.id.custom_title_menu_frame:
            listener = this.componentListener;
            componentID = 3;
            break;
        case R.id.custom_title_contact:
            listener = this.componentListener;
            componentID = 4;
            break;
        default:
            return;
        }
        listener.onComponentClick(componentID);
    }

    protected final void setupTitleBack(final Context context) {
        final ImageView ivBack = new ImageView(context);
        ivBack.setImageResource(R.drawable.message_back_ic);
        ivBack.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Left non-clickable so the touch passes through to backFrame, which owns the click
        // listener; the menu icon does the same.
        ivBack.setClickable(false);
        LinearLayout.LayoutParams liparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        liparams.setMargins(0,0,0,0);
        ivBack.setLayoutParams(liparams);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        backFrame.addView(ivBack, params);
        backFrame.setVisibility(View.VISIBLE);
    }

    protected final void setupTitleText(final Context context) {
        final TextView title = new TextView(context);
        title.setBackgroundColor(Color.TRANSPARENT);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setTextColor(-13684938);
        title.setTextSize(21.0f);
        
        LinearLayout.LayoutParams liparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        liparams.setMargins(30,0,0,0);
        title.setLayoutParams(liparams);
        
        // setTitleText finds the title through this id.
        title.setId(R.id.shine_act_custom_title_tv);
        // The MATCH_PARENT height lets CENTER_VERTICAL gravity centre the text within the
        // bar's height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = DimenUtils.dp2px(context, 13.0f);
        centerLayout.addView(title, params);
        centerLayout.setVisibility(View.VISIBLE);
    }

    protected final void setupMenuView(final Context context) {
        final ImageView ivMenu = new ImageView(context);
        ivMenu.setImageResource(R.drawable.menu_more);
        ivMenu.setClickable(false);
        // The menu icon is a 34dp square centred in its frame.
        final int dp = DimenUtils.dp2px(context, 34.0f);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp, dp);
        params.gravity = Gravity.CENTER;
        menuFrame.addView(ivMenu, params);
        menuFrame.setVisibility(View.VISIBLE);
    }
}
