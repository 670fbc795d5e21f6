/*
 * Inflates the star_images layout, keeps references to its five star image views and adds it as
 * the only child; no other behavior is defined here.
 */
package com.cmcm.user.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cmcm.shorts.R;

public class StarView extends FrameLayout {

    private ImageView light1;
    private ImageView light2;
    private ImageView light3;
    private ImageView light4;
    private ImageView light5;

    public StarView(Context context) {
        super(context);
        init(context);
    }

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, hence the annotation;
     * every constructor ends in init so each path builds the same children.
     */
    @TargetApi(21)
    public StarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // Inflated without a parent, so addView applies FrameLayout's default match-parent params
        // instead of the layout root's.
        View view = LayoutInflater.from(context).inflate(R.layout.star_images, null);
        light1 = view.findViewById(R.id.star_light_01);
        light2 = view.findViewById(R.id.star_light_02);
        light3 = view.findViewById(R.id.star_light_03);
        light4 = view.findViewById(R.id.star_light_04);
        light5 = view.findViewById(R.id.star_light_05);
        addView(view);
    }

}
