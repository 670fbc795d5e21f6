/*
 * Image-loader listener that fades a loaded bitmap into its view over 500 ms the first time each
 * URI completes. It remembers shown URIs so later loads of the same URI appear without the
 * animation.
 */
package com.cmcm.letter.gallery.core;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AnimateFirstDisplayListener
        extends SimpleImageLoadingListener {

    /**
     * Shared by every load this listener handles, so it is wrapped for concurrent access; each
     * lookup scans the list linearly.
     */
    public final List<String> displayedImageUris = Collections.synchronizedList(
            new LinkedList<String>());

    @Override
    public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
    {
        // A failed load with no bitmap leaves the view untouched. The view must be an ImageView or
        // the cast throws.
        if (loadedImage != null)
        {
            ImageView imageView = (ImageView)view;
            // fade in only the first time an image is shown
            if (!this.displayedImageUris.contains(imageUri))
            {
                FadeInBitmapDisplayer.animate(imageView, 500);
                this.displayedImageUris.add(imageUri);
            }
        }
    }
}
