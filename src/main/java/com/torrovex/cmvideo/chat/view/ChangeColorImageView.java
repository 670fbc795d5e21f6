/*
 * ImageView that decodes resource ids to bitmaps itself and drops null bitmaps instead of passing
 * them on to ImageView.
 */
package com.torrovex.cmvideo.chat.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class ChangeColorImageView extends ImageView {

    @Override
    public void setImageResource(int resId) {
        Bitmap src = BitmapFactory.decodeResource(getResources(), resId);
        setImageBitmap(src);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // decodeResource yields null when the resource can't be decoded as a bitmap, so such ids
        // leave the current image as it was.
        if (bitmap == null) {
            return;
        }
        super.setImageBitmap(bitmap);
    }

    protected ChangeColorImageView() {
        super(null);
    }
}
