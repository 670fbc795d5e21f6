/*
 * Shows an image inside a rounded square: the image is drawn into an offscreen layer over a
 * rounded-rectangle mask using SRC_IN. The view also loads its image from a URL through
 * Commons.preloadImage and shows a placeholder resource while loading and on failure. Being hidden
 * for 10 s, or being detached, swaps the image back to the placeholder and sets loadState to 0.
 * Becoming visible or attached again starts a new load. The load callbacks apply a result only if
 * its URL is still the current one.
 */
package com.cmcm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.nostra13.universalimageloader.core.assist.FailReason;

public class RoundRectImageView extends ImageView {

    /**
     * Re-read on every draw; only a BitmapDrawable gets rounded corners.
     */
    private Drawable drawable;
    private PorterDuffXfermode xfermode;

    /**
     * Corner radius in pixels from imageCornersRadius; 0 gives square corners.
     */
    private int cornerRadius;

    private RectF bounds;


    /**
     * Set by loadImage; until then, visibility changes do not trigger loads.
     */
    private boolean loadRequested = false;

    private String url;

    /**
     * Resource shown while loading, when a load fails or returns no bitmap, and after a reset.
     */
    private int placeholderResId;

    /**
     * 0 means a load is needed (the initial state and after each reset); 1 means a load has been
     * started.
     */
    private volatile byte loadState = 0;


    public RoundRectImageView(Context context) {
        super(context);

        initAttributes(context, null);
    }

    public RoundRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);
    }

    public RoundRectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs);
    }

    /**
     * With null attrs, cornerRadius stays 0.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        if (null != attrs) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.roundRectImageView);
            //图片圆角大小
            cornerRadius = typedArray.getDimensionPixelSize(
                    R.styleable.roundRectImageView_imageCornersRadius, 0);
            typedArray.recycle();
        }
        if (xfermode == null)
            xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawable = getDrawable();
        // Non-bitmap drawables, and views not yet laid out, are drawn plainly without rounding.
        if (drawable == null || !(drawable instanceof BitmapDrawable) || getWidth() == 0) {
            super.onDraw(canvas);
            return;
        }

        Paint localPaint = ((BitmapDrawable) drawable).getPaint();
        // The drawable bounds are mapped through the image matrix so the mask follows where the
        // image actually lands in the view after scaling.
        bounds = new RectF(drawable.getBounds());
        getImageMatrix().mapRect(bounds);

        RectF rectF = new RectF();

        // For a non-square image, the mask is the largest centred square. For example, w 200 and h
        // 100 give min 100 and offset 50, so the mask spans left+50 to left+150 across and top to
        // top+100 down.
        if (bounds.width() != bounds.height()) {
            float w = bounds.right - bounds.left;
            float h = bounds.bottom - bounds.top;
            float min = w > h ? h : w;
            float offset = Math.abs(w - h) / 2;
            if (w > h) {
                rectF.set(bounds.left + offset, bounds.top, bounds.left + offset + min, bounds.top + min);
            } else {
                rectF.set(bounds.left, bounds.top + offset, bounds.left + min, bounds.top + offset + min);
            }
        } else {
            // rectF is the same object as bounds here, so adding the padding also changes the
            // layer rectangle passed to saveLayer below.
            rectF = bounds;
            rectF.set(bounds.left + getPaddingLeft(), bounds.top + getPaddingTop(), bounds.right + getPaddingRight(), bounds.bottom + getPaddingBottom());
        }
        //在图片区域保存一个离屏图层
        int saveFlags = Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG |
                Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                Canvas.CLIP_TO_LAYER_SAVE_FLAG;
        // Everything drawn until restoreToCount is composited together, so SRC_IN only interacts
        // with the mask in this layer.
        int sc = canvas.saveLayer(bounds, null, saveFlags);

        localPaint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        // Only the mask's coverage matters for SRC_IN; the opaque colour leaves the image's own
        // alpha intact inside the mask.
        localPaint.setColor(Color.BLACK);

        //在新layer上画上需要显示出来的圆角矩形，作为“盖子”
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, localPaint);
        //以SRC_IN模式绘制图片，只保留与圆角矩形相交的部分
        Xfermode localXfermode = localPaint.getXfermode();

        localPaint.setXfermode(xfermode);

        // super.onDraw draws through the drawable's own paint, which is localPaint, so the SRC_IN
        // mode set just above applies to the image pixels.
        super.onDraw(canvas);

        // Restores the drawable's previous transfer mode so its paint is left unchanged for later
        // draws.
        localPaint.setXfermode(localXfermode);
        //恢复画布
        canvas.restoreToCount(sc);
    }


    /**
     * Posted with a delay when the view is hidden; resets the view to the placeholder.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            resetImage();
        }
    };

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        new StringBuilder("RoundRectImageView").append(this.hashCode());
        if (!loadRequested) {
            return;
        }
        new StringBuilder("RoundRectImageView").append(this.hashCode());
        new StringBuilder().append(visibility);
        // Becoming visible cancels any pending reset, then reloads if a reset already happened or
        // no drawable is set.
        if (visibility == VISIBLE) {
            MainThreadHandler.removeCallbacks(resetRunnable);
            if (loadState == 0 || getDrawable() == null) {
                if (!TextUtils.isEmpty(url)) {
                    new StringBuilder("RoundRectImageView").append(this.hashCode());
                    loadImage(url, this.placeholderResId);
                    loadState = 1;
                }
            }
        } else if (visibility == INVISIBLE || visibility == GONE) {
            // Restarts the 10000 ms timer, so only a view that stays hidden that long drops its
            // image; showing it again sooner cancels the reset.
            MainThreadHandler.removeCallbacks(resetRunnable);
            MainThreadHandler.postDelayed(resetRunnable, 10000);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reloads on attach under the same rule as becoming visible; this does not depend on
        // loadRequested.
        if (loadState == 0 || getDrawable() == null) {
            if (!TextUtils.isEmpty(this.url)) {
                new StringBuilder("RoundRectImageView").append(this.hashCode());
                loadImage(this.url, this.placeholderResId);
                loadState = 1;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching cancels the delayed reset and resets at once.
        MainThreadHandler.removeCallbacks(resetRunnable);
        resetImage();
    }

    public final void loadImage(String url, final int placeholderResId) {

        new StringBuilder("RoundRectImageView").append(this.hashCode());
        // The placeholder is posted only for an empty or changed URL, or when no drawable is set,
        // so reloading the same URL keeps the current image in place.
        if (TextUtils.isEmpty(url) || !TextUtils.equals(url, this.url) || getDrawable() == null) {
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    setImageResource(placeholderResId);
                }
            });

        }
        // The URL is recorded before the request starts, so the callbacks compare incoming results
        // against it.
        this.url = url;
        this.placeholderResId = placeholderResId;

        this.loadRequested = true;

        Commons.preloadImage(

                url, true, new Commons.preloadImageCallback() {

                    @Override public void onLoaded(final String imageUri, View view, final Bitmap loadedImage) {

                        // A result is kept only for the current URL and only while the view is
                        // visible.
                        if (TextUtils.equals(RoundRectImageView.this.url, imageUri)&&RoundRectImageView.this.getVisibility() == VISIBLE) {

                            MainThreadHandler.post(new Runnable() {
                                // Checks the URL again on the main thread, because it may have
                                // changed between the callback and this run.
                                @Override public void run() {
                                    // A result for a URL that is no longer current is ignored.
                                    if (!TextUtils.equals(RoundRectImageView.this.url, imageUri)) {
                                        return;
                                    }
                                    // A null bitmap falls back to the placeholder.
                                    if (loadedImage != null) {
                                        setImageBitmap(loadedImage);
                                    } else {
                                        setImageResource(placeholderResId);
                                    }
                                }
                            });
                        }
                    }

                    // A failure shows the placeholder, but only if its URL is still current both
                    // when it arrives and when the posted task runs.
                    @Override public void onFailed(final String imageUri, View view, FailReason failReason) {
                        // A failure for an earlier URL is dropped, like its result above.
                        if (!TextUtils.equals(RoundRectImageView.this.url, imageUri)) {
                            return;
                        }
                        MainThreadHandler.post(new Runnable() {
                            @Override public void run() {
                                // A failure for a URL that is no longer current is ignored.
                                if (TextUtils.equals(RoundRectImageView.this.url, imageUri)) {
                                    setImageResource(placeholderResId);
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Setting loadState to 0 makes the next attach or visible event load the URL again.
     */
    private void resetImage() {
        new StringBuilder("RoundRectImageView").append(this.hashCode());
        setImageResource(placeholderResId);
        loadState = 0;
    }

    /**
     * Stores the URL only. The load starts at the next attach, or on becoming visible once
     * loadImage has been called.
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
