/*
 * A SimpleDraweeView subclass whose shorter constructors chain to the three-argument one, passing
 * null attributes and a zero default style.
 */
package com.cmcm.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

public class AsImageView extends SimpleDraweeView {


    public AsImageView(Context context) {
        this(context, null);
    }

    public AsImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AsImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setReverseFrames(int reverseFrames) {

    }
}
