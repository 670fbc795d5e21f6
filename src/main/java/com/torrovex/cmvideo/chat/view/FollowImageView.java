/*
 * ImageView that stores a followed flag set through setFollowed. Its three constructors forward
 * unchanged to ImageView's, covering creation in code and XML inflation with or without a default
 * style.
 */
package com.torrovex.cmvideo.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FollowImageView extends ImageView {
    private boolean followed;

    public FollowImageView(Context context) {
        super(context);
    }

    public FollowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FollowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }
}
