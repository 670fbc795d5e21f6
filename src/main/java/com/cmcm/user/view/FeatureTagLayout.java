/*
 * A full-width, wrap-height home-page strip that inflates its layout and exposes scrollContainer,
 * so callers can add tag item views to it.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cmcm.shorts.R;

/**
 * 首页功能标签区域
 */
public class FeatureTagLayout extends LinearLayout {

    public Context context;
    public LinearLayout scrollContainer;

    public FeatureTagLayout(Context context) {
        super(context);
        this.context = context;
        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(R.layout.layout_feature_tag, this);
        // Public so that the owner can fill it directly.
        this.scrollContainer = findViewById(R.id.scroll_container);
    }
}
