/*
 * Reveals the view's bitmap upward from its bottom edge. The three-argument constructor keeps a
 * BitmapDrawable from the attributes and sizes the layout to it before the first draw; the
 * one-argument constructor skips this, so the view draws as a plain ImageView. startArrowAnimation
 * resets scrollOffset and posts revealRunnable, which adds 10 per tick and invalidates, while
 * onDraw paints only the bottom scrollOffset rows.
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

public class UpArrowImageView extends ImageView {

    private BitmapDrawable drawable = null;
    /**
     * Bound to the constructing thread's Looper; revealRunnable and UpArrowImageView$2 both post
     * through it.
     */
    public Handler handler = new Handler();
    int scrollOffset = 0;

    public UpArrowImageView(Context context) {
        super(context);
    }

    public UpArrowImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UpArrowImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Drawable tmp = getDrawable();
        if (tmp != null) {
            if (tmp instanceof BitmapDrawable) {
                this.drawable = (BitmapDrawable) tmp;
                // Layout params may not exist yet in the constructor, so sizing waits for the
                // first pre-draw pass.
                getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public final boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                        ViewGroup.LayoutParams params = getLayoutParams();
                        params.width = drawable.getBitmap().getWidth();
                        params.height = drawable.getBitmap().getHeight();
                        // Returning false cancels this frame, so the view is never drawn once at
                        // its old size.
                        return false;
                    }
                });
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no bitmap drawable from the attributes there is nothing to clip, so it draws as a
        // plain ImageView.
        if (drawable == null) {
            super.onDraw(canvas);
            return;
        }
        if (scrollOffset < getHeight()) {
            // Top of the visible band: height 60 and offset 20 give 40, so bitmap rows 40 to 60
            // show.
            int offset = Math.max(0, getHeight() - scrollOffset);
            Rect src = new Rect(0, offset, getWidth(), getHeight());
            canvas.drawBitmap(drawable.getBitmap(), src, src, drawable.getPaint());
        } else {
            Rect src = new Rect(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(drawable.getBitmap(), src, src, drawable.getPaint());
        }
    }

    /**
     * Reveals the arrow from the bottom up, 10 rows a tick, until the whole view shows.
     */
    public void startArrowAnimation() {
        // Dropping any pending tick stops a restart from running two loops at double speed.
        handler.removeCallbacks(revealRunnable);
        scrollOffset = 0;
        handler.post(revealRunnable);
    }

    private final Runnable revealRunnable = new Runnable() {
        @Override
        public void run() {
            scrollOffset += 10;
            invalidate();
            // Height 45 stops after five ticks at offset 50; a view not yet laid out has height 0
            // and stops after one tick.
            if (scrollOffset < getHeight()) {
                handler.postDelayed(this, 16);
            }
        }
    };
}
