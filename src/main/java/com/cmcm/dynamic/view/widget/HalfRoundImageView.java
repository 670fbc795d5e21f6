/*
 * Draws an ImageView whose two corners on one chosen side are rounded. onDraw paints a mask into
 * an offscreen layer and draws the image over it with SRC_IN. The view also loads a remote image
 * through Commons.preloadImage, showing a placeholder until the bitmap arrives. Attach and
 * visibility changes share loadPending, loadState and resetTask to reload the image or fall back
 * to the placeholder. The image is reset after 10 seconds hidden and at once on detach.
 */
package com.cmcm.dynamic.view.widget;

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

public class HalfRoundImageView extends ImageView {

    /**
     * Corner radius in pixels from styled attribute index 1, default 0, which gives square
     * corners.
     */
    private int cornerRadius;
    private PorterDuffXfermode xfermode;

    private Drawable drawable;
    private RectF bounds;
    private Direction direction = Direction.TOP;

    public HalfRoundImageView(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public HalfRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public HalfRoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HalfRoundImageView);
            cornerRadius = a.getDimensionPixelSize(1, 0);
            // The stored int is used as an index into Direction.values(), so it must be 0 to 3;
            // the default is TOP.
            int direOrdinal = a.getInt(0, Direction.TOP.ordinal());
            direction = Direction.values()[direOrdinal];
            a.recycle();
        }
        if (xfermode == null) {
            xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawable = getDrawable();
        // Non-bitmap drawables and views not yet laid out are drawn normally, without rounding.
        if (drawable == null || !(drawable instanceof BitmapDrawable) || getWidth() == 0) {
            super.onDraw(canvas);
            return;//没好，走super
        }

        Paint bitmapPaint = ((BitmapDrawable) drawable).getPaint();
        // The drawable's bounds are mapped through the image matrix to get the rectangle the image
        // occupies in the view.
        bounds = new RectF(drawable.getBounds());
        getImageMatrix().mapRect(bounds);

        RectF imgRect;
        // A non-square image is masked to its centered square; for example 200 by 100 gives
        // squareL 100 and distance 50, so the mask spans left+50 to left+150 and top to top+100.
        if (bounds.width() != bounds.height()) {
            float squareL;//正方形一边长度

            imgRect = new RectF();
            float imgW = bounds.right - bounds.left;
            float imgH = bounds.bottom - bounds.top;
            squareL = (imgW > imgH) ? imgH : imgW;

            float distance = Math.abs(imgW - imgH) / 2.0f;
            if (imgW > imgH) {
                imgRect.set(bounds.left + distance, bounds.top, bounds.left + distance + squareL, bounds.top + squareL);
            } else {
                imgRect.set(bounds.left, bounds.top + distance, bounds.left + squareL, bounds.top + distance + squareL);
            }
        } else {
            imgRect = bounds;
        }

        // The layer covers the image bounds so SRC_IN composites the image against the mask alone,
        // not against what is already on the canvas.
        int sc = canvas.saveLayer(bounds, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        bitmapPaint.setAntiAlias(true);
        // The new layer starts fully transparent so only the mask shapes are opaque.
        canvas.drawARGB(0, 0, 0, 0);
        bitmapPaint.setColor(Color.BLACK);
        float horizontalMargin;
        float verticalMargin;
        float imgWidth;
        float imgHeight;
        // imgWidth and imgHeight hold the right and bottom coordinates of the mask area, not
        // sizes.
        horizontalMargin = imgRect.left;
        verticalMargin = imgRect.top;
        imgWidth = imgRect.right;
        imgHeight = imgRect.bottom;
        // Each side draws a rounded rect two radii thick along that edge plus a plain rect from
        // one radius inward, so only that edge's corners are round; for TOP with radius 10 over 0
        // to 100, the rounded part spans 0 to 20 and the plain part spans 10 to 100.
        if (direction == Direction.LEFT) {
            imgRect.set(horizontalMargin, verticalMargin, horizontalMargin + cornerRadius * 2, imgHeight);
            canvas.drawRoundRect(imgRect, cornerRadius, cornerRadius, bitmapPaint);
            imgRect.set(horizontalMargin + cornerRadius, verticalMargin, imgWidth, imgHeight);
            canvas.drawRect(imgRect, bitmapPaint);
        } else if (direction == Direction.TOP) {
            imgRect.set(horizontalMargin, verticalMargin, imgWidth, verticalMargin + cornerRadius * 2);
            canvas.drawRoundRect(imgRect, cornerRadius, cornerRadius, bitmapPaint);
            imgRect.set(horizontalMargin, verticalMargin + cornerRadius, imgWidth, imgHeight);
            canvas.drawRect(imgRect, bitmapPaint);

        } else if (direction == Direction.RIGHT) {
            imgRect.set(imgWidth - cornerRadius * 2, verticalMargin, imgWidth, imgHeight);
            canvas.drawRoundRect(imgRect, cornerRadius, cornerRadius, bitmapPaint);
            imgRect.set(horizontalMargin, verticalMargin, imgWidth - cornerRadius, imgHeight);
            canvas.drawRect(imgRect, bitmapPaint);

        } else if (direction == Direction.BOTTOM) {
            imgRect.set(horizontalMargin, imgHeight - cornerRadius * 2, imgWidth, imgHeight);
            canvas.drawRoundRect(imgRect, cornerRadius, cornerRadius, bitmapPaint);
            imgRect.set(horizontalMargin, verticalMargin, imgWidth, imgHeight - cornerRadius);
            canvas.drawRect(imgRect, bitmapPaint);
        }
        // The drawable's own paint gets SRC_IN only for the image draw and is then restored, so
        // later draws with that paint are unaffected.
        Xfermode mode = bitmapPaint.getXfermode();
        bitmapPaint.setXfermode(xfermode);
        super.onDraw(canvas);
        bitmapPaint.setXfermode(mode);
        // Restoring the layer composites the masked image onto the view's canvas.
        canvas.restoreToCount(sc);
    }

    public enum Direction {
        LEFT, TOP, RIGHT, BOTTOM
    }

    private String imageUrl;
    /**
     * Becomes true on the first setImageUrl; before that, visibility changes do nothing.
     */
    private boolean loadPending = false;//是否已设置过图片
    private int placeholderRes;//占位图
    /**
     * 0 means the image needs loading; attach and visibility reloads set it to 1, and
     * showPlaceholder sets it back to 0.
     */
    private volatile byte loadState = 0;//是否已经执行过一次加载
    private Runnable resetTask = new Runnable() {
        //长时间不可见时重置为占位图
        @Override
        public void run() {
            showPlaceholder();
        }
    };//延时任务

    /**
     * @param url         图片URL
     * @param placeholder 占位图
     */
    public final void setImageUrl(final String url, final int placeholder) {
        // The placeholder goes up first when the URL is empty, changed, or nothing is shown; the
        // same URL with a drawable keeps the current image while it reloads.
        if (TextUtils.isEmpty(url) || !TextUtils.equals(url, imageUrl) || getDrawable() == null) {
            setImageResource(placeholder);//提前设置占位图
        }
        imageUrl = url;
        placeholderRes = placeholder;
        loadPending = true;
        Commons.preloadImage(url, true, new Commons.preloadImageCallback() {
            @Override
            public void onLoaded(String loadedUrl, View view, final Bitmap bitmap) {
                // A bitmap is only applied if its URL is still current and the view is visible,
                // and it is applied on the main thread; a null bitmap falls back to the
                // placeholder.
                if (TextUtils.equals(imageUrl, loadedUrl) && (getVisibility() == View.VISIBLE)) {
                    MainThreadHandler.post(new Runnable() {
                        public void run() {
                            if (bitmap != null) {
                                setImageBitmap(bitmap);
                            } else {
                                setImageResource(placeholder);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailed(String url, View view, FailReason failReason) {
                // On a failed load of the current URL the placeholder is shown.
                if (!TextUtils.equals(imageUrl, url)) {
                    return;
                }
                MainThreadHandler.post(new Runnable() {
                    public void run() {
                        setImageResource(placeholder);
                    }
                });
            }
        });
    }

    /**
     * Resetting loadState makes the next attach or visible change load the URL again.
     */
    private void showPlaceholder() {
        setImageResource(placeholderRes);
        loadState = 0;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        //当有图片需要加载的时候，才判断图片是否可见
        if (loadPending) {
            // Becoming visible cancels any pending reset and reloads when a reset happened or
            // nothing is shown.
            if (visibility == View.VISIBLE) {
                MainThreadHandler.removeCallbacks(resetTask);
                if ((loadState == 0 || getDrawable() == null) && !TextUtils.isEmpty(imageUrl)) {
                    setImageUrl(imageUrl, placeholderRes);
                    loadState = 1;
                }
            } else if (visibility == View.INVISIBLE || visibility == View.GONE) {
                MainThreadHandler.removeCallbacks(resetTask);
                // Staying hidden for 10 seconds swaps in the placeholder; becoming visible sooner
                // cancels this.
                MainThreadHandler.postDelayed(resetTask, 10 * 1000);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching reloads under the same condition as becoming visible.
        if ((loadState == 0 || getDrawable() == null) && !TextUtils.isEmpty(imageUrl)) {
            setImageUrl(imageUrl, placeholderRes);
            loadState = 1;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching cancels the pending reset and shows the placeholder at once, leaving loadState
        // 0 so the next attach reloads.
        MainThreadHandler.removeCallbacks(resetTask);
        showPlaceholder();
    }
}
