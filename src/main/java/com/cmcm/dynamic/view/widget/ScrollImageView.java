/*
 * Draws an image clipped to a rounded rectangle and, when a width-scaled network bitmap is taller
 * than the view, pans it up and down by 3 px per frame. While the view is attached, a
 * ScrollHandler message loop invalidates the view every 30 ms, and each onDraw moves scrollOffset
 * and reverses direction at either end. Images from the layout's src and background attributes are
 * re-applied on attach or on becoming visible. A delay after the view hides, they are swapped for
 * the placeholder or cleared, with the delay chosen by strength. Network images come through
 * Commons.preloadImage and are applied on the main thread only if the URL is still current and the
 * view is visible.
 */
package com.cmcm.dynamic.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.lang.ref.WeakReference;

/**
 *
 *  可滚动显示超出视图高度的图片，并按圆角裁剪。
 *  - 可以针对来源为资源文件或网络的图片进行适配
 *  - 资源图片通过布局文件的 android:src / android:background 指定，不可见时延迟释放，重新可见时再加载
 */
public class ScrollImageView extends AppCompatImageView {

    private static final String TAG = ScrollImageView.class.getCanonicalName();

    /**
     * Ranges from -(bitmapHeight - view height) to 0, where 0 shows the bitmap's top edge and
     * negative values shift it upward.
     */
    private float scrollOffset = 0; // bitmap 滚动Y轴偏移量

    private int directionDown = 1; // 向下
    private int directionUp = 2; // 向上
    /**
     * Starting upward means the first frames move the bitmap up, revealing its lower part.
     */
    private int direction = directionUp; // 当前滚动方向

    private int cornerRadius = DimenUtils.dpToPx(4); // 矩形四个圆角半径

    /**
     * Read from styleable index 0 with a default of 1; getLatencyByStrength maps 0, 1 and 2 to 30,
     * 15 and 5 seconds, and any other value to 15.
     */
    private int strength = 1; // 不可见时释放图片的延迟等级, 见 getLatencyByStrength

    private boolean hasSrcAttr = false; // 标记布局文件是否有 android:src 属性
    private boolean hasBackgroundAttr = false; // 标记布局文件是否有 android:background 属性

    /**
     * Set to 1 when an image is applied and reset to 0 by resetImageRunnable; loadImages reloads
     * while it is 0.
     */
    private int srcState = 0; // 标记 src 处于被占用 or 未被占用状态, 0 -> 未被占用; 1 -> 被占用
    private int backgroundState = 0; // 标记 background 被占用 or 未被占用状态, 0 -> 未被占用; 1 -> 被占用

    private int placeholderResId = R.drawable.bg_low_mem_image; // 默认图片资源

    /**
     * Only loadNetworkImage assigns this field, always to "from_network", and the choice decides
     * how loadImages and resetImageRunnable restore or drop the image.
     */
    private String source = "from_resource"; // 图片来源是资源文件还是网络
    private String imageUrl = null; // 图片url
    /**
     * Decides whether a loaded network bitmap is scaled into the scrolling field or set as a plain
     * image bitmap, and whether loadImages starts the scroll loop.
     */
    private boolean started = true;

    /**
     * Built on the thread that constructs the view, so its messages run on that looper.
     */
    Handler handler = new ScrollHandler(this); // 控制图片滑动, 动画实现
    /**
     * Runs a strength-based delay after the view hides; a network bitmap is recycled first, then
     * the placeholder is shown (nothing if its id is 0), and srcState 0 makes the next loadImages
     * reload the image.
     */
    private Runnable resetImageRunnable = new Runnable() {
        @Override
        public final void run() {
            if (source.equals("from_network")) {
                clearImage();
            }

            new StringBuilder().append(TAG).append(ScrollImageView.this.hashCode());

            if (placeholderResId != 0) {
                ScrollImageView.super.setImageResource(placeholderResId);
            } else {
                ScrollImageView.super.setImageDrawable(null);
            }
            srcState = 0;
        }
    };

    /**
     * Drops the background after the hide delay; backgroundState 0 lets loadImages re-apply
     * backgroundResId later.
     */
    private Runnable resetBackgroundRunnable = new Runnable() {
        @Override
        public final void run() {

            new StringBuilder().append(TAG).append(ScrollImageView.this.hashCode());

            ScrollImageView.super.setBackground(null);
            backgroundState = 0;
        }
    };

    /**
     * Width-scaled copy that onDraw pans over; while it is null, onDraw falls back to normal
     * ImageView drawing. bitmapHeight caches its height for the scroll range.
     */
    private Bitmap bitmap;
    private int bitmapHeight;
    private final Paint paint = new Paint();
    private int srcResId; // src resource ID
    private int backgroundResId; // background resource ID
    /**
     * SRC_IN keeps bitmap pixels only where the white rounded rectangle was already drawn in the
     * layer, which produces the rounded corners.
     */
    private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);


    /**
     * Reads the raw android:src and android:background resource ids so they can be reloaded after
     * release; a nonzero id marks that slot as present and occupied, because the superclass
     * constructor has already applied it.
     */
    public ScrollImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            srcResId = attrs.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res/android", "src", 0);
            if (srcResId != 0) {
                hasSrcAttr = true;
                srcState = 1;
            }

            backgroundResId = attrs.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res/android", "background", 0);
            if (backgroundResId != 0) {
                hasBackgroundAttr = true;
                backgroundState = 1;
            }

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollImageView);
            strength = a.getInt(0, 1);
            a.recycle();
        }
    }

    /**
     * Works in an offscreen layer so SRC_IN composites against the rounded rectangle alone, not
     * against whatever lies beneath the view. Example: a 900 px bitmap in a 300 px view gives max
     * 600, so the offset runs from 0 to -600 in 200 steps of 3 px, then back.
     */
    @Override
    public void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int max = Math.max(0, bitmapHeight - height);

        RectF clipRect = new RectF(0, 0, width, height);

        int count = canvas.saveLayer(clipRect, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(clipRect, cornerRadius, cornerRadius, paint);

        Xfermode oldXfermode = paint.getXfermode();
        paint.setXfermode(xfermode);

        if (bitmap != null) {
            Matrix matrix = new Matrix();

            if (direction == directionUp) {
                scrollOffset -= 3;

                // Clamps at the bottom end and reverses; when the bitmap is no taller than the
                // view, max is 0 and the offset stays at 0.
                if (scrollOffset < -max) {
                    scrollOffset = -max;
                    direction = directionDown;
                }
            } else {
                scrollOffset += 3;

                // Clamps at the top edge and reverses, so the offset never goes above 0.
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                    direction = directionUp;
                }
            }

            // drawBitmap already applies the canvas transform, so the matrix carries only the
            // offset, in view coordinates.
            matrix.preTranslate(0, scrollOffset);
            canvas.drawBitmap(bitmap, matrix, paint);
        } else {
            super.onDraw(canvas);
        }

        // Restoring the old mode matters because the next frame's rounded rectangle, drawn with
        // SRC_IN into the cleared layer, would leave nothing for the bitmap to show through.
        paint.setXfermode(oldXfermode);

        canvas.restoreToCount(count);
    }

    private void startScrolling() {
        stopScrolling(); // ensure only one scroll message is pending
        // The first tick comes after 50 ms; ScrollHandler then reposts every 30 ms.
        handler.sendEmptyMessageDelayed(119, 50);
    }

    private void stopScrolling() {
        // Passing null removes every pending message and callback of this handler, which ends the
        // loop.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Affects only later image loads and loadImages calls; it does not stop a loop that is already
     * running.
     */
    public void setStart(boolean start){
        this.started = start;
    }
    
    /**
     * Recycles and nulls the scaled bitmap so onDraw stops drawing it, then clears the drawable
     * and background; srcState and backgroundState are left unchanged.
     */
    private void clearImage() {
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }

        setImageDrawable((Drawable) null);
        setBackground(null);
    }

    public final void loadNetworkImage(String url, final int placeholderResId) {
        // Must be called on the main thread; an empty URL still switches source to network but
        // keeps the previous imageUrl.
        if (Looper.myLooper() !=Looper.getMainLooper() ){
            throw new RuntimeException("Only the original thread that created a view hierarchy can touch its views.");
        }
        this.source = "from_network";
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final String url1 = url;
        this.imageUrl = url1;
        Commons.preloadImage(url, true, new Commons.preloadImageCallback() {
            @Override
            public void onLoaded(final String s, View view, final Bitmap bitmap) {
                // Results for a replaced URL, or that arrive while the view is not visible, are
                // dropped.
                if (TextUtils.equals(imageUrl,s) && getVisibility()==VISIBLE) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null) {
                                srcState = 1;
                                if (started) {
                                    Bitmap resultBitmap = null;
                                    if (bitmap != null) {
                                        // Scales to the view's measured width, e.g. a 540x1200
                                        // bitmap in a 1080 px wide view gives scale 2 and a
                                        // 1080x2400 result, which becomes the scroll source.
                                        float scale = getMeasuredWidth() * 1.0f / bitmap.getWidth();

                                        Matrix matrix = new Matrix();
                                        matrix.postScale(scale, scale);
                                        resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                    }
                                    ScrollImageView.this.bitmap = resultBitmap;
                                    if (ScrollImageView.this.bitmap != null) {
                                        bitmapHeight = ScrollImageView.this.bitmap.getHeight();
                                        startScrolling();
                                    }
                                } else {
                                    // When not started, the bitmap is shown as a plain image
                                    // without panning.
                                    setImageBitmap(bitmap);
                                }
                            } else {
                                // A null bitmap shows the placeholder passed in.
                                setImageResource(placeholderResId);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailed(String s, View view, FailReason failReason) {
                // A failure for a URL that has since been replaced is dropped.
                if (!TextUtils.equals(imageUrl, s)) {
                    return;
                }
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setImageResource(placeholderResId);
                    }
                });

            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-attaching restores released images and restarts the scroll loop.
        loadImages();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop and drops the images now, so any pending delayed resets are cancelled as
        // redundant.
        stopScrolling();
        clearImage();
        MainThreadHandler.removeCallbacks(resetImageRunnable);
        MainThreadHandler.removeCallbacks(resetBackgroundRunnable);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // The visibility passed in may come from an ancestor changing, not only this view.
        if (visibility == View.VISIBLE) {
            loadImages();
        } else if (visibility == View.INVISIBLE || visibility == View.GONE) {
            stopScrolling();

            if (srcState == 1) {
                // Removing the runnable first means repeated hides restart one delay instead of
                // queuing several; strength 2, for example, gives 5000 ms.
                MainThreadHandler.removeCallbacks(resetImageRunnable);
                MainThreadHandler.postDelayed(resetImageRunnable, getLatencyByStrength() * 1000);
            }

            if (backgroundState == 1) {
                MainThreadHandler.removeCallbacks(resetBackgroundRunnable);
                MainThreadHandler.postDelayed(resetBackgroundRunnable, getLatencyByStrength() * 1000);
            }
        }
    }

    /**
     * Restarts scrolling and cancels a pending image reset, so a quick hide and show keeps the
     * current image.
     */
    private void loadImages() {
        if(started){
            startScrolling(); // 处于窗口时才滚动，窗口隐藏或自身不可见时stop
        }

        // ------------------------ set image ------------------------
        MainThreadHandler.removeCallbacks(resetImageRunnable);

        if (source.equals("from_network")) {
            // Reloads when the image was released, or when neither a drawable nor a scrolling
            // bitmap is present.
            if ((srcState == 0 || (getDrawable() == null && bitmap == null)) && !TextUtils
                    .isEmpty(imageUrl)) {
                loadNetworkImage(imageUrl, placeholderResId);
            }
        } else if (source.equals("from_resource")) {
            // Inflates the layout's src again only when it was released or the drawable has gone
            // missing.
            if (hasSrcAttr && (srcState == 0 || getDrawable() == null)) {
                new StringBuilder().append(TAG).append(hashCode());
                super.setImageDrawable(getResources().getDrawable(srcResId));
                srcState = 1;
            }
        }

        // ----------------------- set background ------------------------
        if (hasBackgroundAttr) {
            // Re-applies the layout background when it was released or is now null.
            if ((backgroundState == 0 || getBackground() == null) ) {
                new StringBuilder().append(TAG).append(hashCode());
                super.setBackground(getResources().getDrawable(backgroundResId));
                backgroundState = 1;
            }
        }
    }

    /**
     * Holds the view weakly, so pending messages do not keep a discarded view reachable.
     */
    static final class ScrollHandler extends Handler {
        private WeakReference<ScrollImageView> viewRef;

        ScrollHandler(ScrollImageView view) {
            this.viewRef = new WeakReference(view);
        }

        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 119) {
                if (this.viewRef != null) {
                    if (this.viewRef.get() != null) {
                        ScrollImageView owner = this.viewRef.get();
                        if (ViewCompat.isAttachedToWindow(owner)) {
                            // Reposts only while the view is attached, so detaching ends the loop;
                            // each tick invalidates, and onDraw moves the image 3 px, roughly 100
                            // px per second at 30 ms per tick.
                            owner.handler.sendEmptyMessageDelayed(119, 30);
                            owner.invalidate();
                        }

                    }
                }
            }
        }
    }

    // 单位秒
    private int getLatencyByStrength() {
        // Delay in seconds before hidden images are released; callers multiply by 1000 for
        // milliseconds.
        int latency = 15;

        switch (strength) {
            case 0:
                latency = 30;
                break;
            case 1:
                latency = 15;
                break;
            case 2:
                latency = 5;
                break;
        }

        return latency;
    }

}
