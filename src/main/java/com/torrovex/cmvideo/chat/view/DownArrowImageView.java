/*
 * Draws its bitmap clipped to the top scrollOffset rows, so raising scrollOffset reveals the arrow
 * from the top down. ScrollRunnable drives the reveal: it adds 20 to scrollOffset, invalidates,
 * and reposts itself on handler every 3 ms until the offset reaches the view height, after which
 * onDraw paints the whole bitmap. Only the constructors that take attributes keep a
 * BitmapDrawable; one built from a context alone draws as a plain ImageView.
 */
package com.torrovex.cmvideo.chat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class DownArrowImageView extends ImageView
{
    private BitmapDrawable bitmapDrawable = null;
    /**
     * Package-visible so ScrollRunnable can post its reveal steps on the thread that created this
     * view.
     */
    Handler handler = new Handler();

    /**
     * Rows revealed so far: 0 draws nothing of the bitmap, and any value at or above getHeight()
     * shows all of it.
     */
    int scrollOffset = 0;

    public DownArrowImageView(Context context)
    {
        super(context);
    }

    public DownArrowImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Drawable drawable = getDrawable();
        // A missing or non-bitmap drawable leaves bitmapDrawable null and skips the sizing
        // listener.
        if (drawable == null || !(drawable instanceof BitmapDrawable))
            return;
        else
            bitmapDrawable = (BitmapDrawable) drawable;

        ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so the view is sized to the bitmap on the first pre-draw pass
                // only; returning false cancels that pass so the next one can use the new size.
                getViewTreeObserver().removeOnPreDrawListener(this);
                ViewGroup.LayoutParams lp = getLayoutParams();
                lp.width = bitmapDrawable.getBitmap().getWidth();
                lp.height = bitmapDrawable.getBitmap().getHeight();
                return false;
            }
        });
    }

    public DownArrowImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no bitmap drawable from the attributes there is nothing to clip, so it draws as a
        // plain ImageView.
        if (bitmapDrawable == null) {
            super.onDraw(canvas);
            return;
        }
        // while revealing, only the top scrollOffset pixels of the bitmap are drawn
        if (scrollOffset < getHeight()) {
            // Example: height 60 and scrollOffset 20 give leftOffset 40, so the source and
            // destination rectangle spans rows 0 to 20 and the top third of the bitmap is drawn in
            // place.
            int leftOffset = Math.max(0, getHeight() - scrollOffset);
            Rect srcRect = new Rect(0, 0, getWidth(), getHeight() - leftOffset);
            canvas.drawBitmap(bitmapDrawable.getBitmap(), srcRect, srcRect, bitmapDrawable.getPaint());
        } else {
            Rect srcRect = new Rect(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(bitmapDrawable.getBitmap(), srcRect, srcRect, bitmapDrawable.getPaint());

        }
    }
}
