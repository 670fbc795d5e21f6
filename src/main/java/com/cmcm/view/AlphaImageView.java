package com.cmcm.view;

import android.widget.ImageView;

public class AlphaImageView extends ImageView{

    /**
     * Selected views draw fully opaque and unselected ones at 30% alpha.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setAlpha(selected ? 1f : 0.3f);
    }

    protected AlphaImageView() {
        super(null);
    }
}
