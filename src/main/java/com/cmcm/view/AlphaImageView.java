/*
 * An ImageView whose selection state drives its opacity: fully opaque when selected, 30% when not.
 */
package com.cmcm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AlphaImageView extends ImageView{

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Alpha is reapplied on every setSelected call, so it always matches the latest selection
        // state.
        setAlpha(selected ? 1f : 0.3f);
    }

    protected AlphaImageView() {
        super(null);
    }

    public AlphaImageView(Context context) {
        super(context);
    }

    public AlphaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
