/*
 * An ImageView that clips bitmap content to a centred circle and can draw a small badge bitmap
 * near its lower right edge. loadImage shows a default resource, then fetches the URL through
 * Commons.preloadImage. A result is applied only if its URL still equals imageUrl, both in the
 * callback and again in the posted main-thread task. When the view is hidden for 30 seconds or
 * detached, it swaps to the default resource and sets state to 1. The next time it becomes
 * visible, that flag makes it reload imageUrl.
 */
package com.cm.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountInfo;
import com.nostra13.universalimageloader.core.assist.FailReason;

public class AsyncCircleImageView extends ImageView {
    /**
     * 0 while the real image (or a pending load) is shown; 1 once showDefault has replaced it with
     * the default resource, which asks onVisibilityChanged to reload.
     */
    private byte state = 0;
    /**
     * The URL of the latest loadImage call. Load callbacks compare against it to drop results for
     * URLs that have since been replaced.
     */
    String imageUrl = null;
    public static final String TAG = "AsyncCircleImageView";
    private int defaultRes = 0;
    private Animation animAlpha;
    /**
     * The last value given to setAlpha, applied again whenever a new bitmap or resource is set.
     */
    private float alpha = 1.0f;
    private BitmapDrawable labelBitmap = null;


    /**
     * Filled in by onMeasure and used by onDraw for the circle mask and badge position.
     */
    private int centerX;
    private int centerY;
    private int radius;

    public interface ImageDownloadListener {
    }

    public AsyncCircleImageView(Context context) {
        this(context, null);
    }

    public AsyncCircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AsyncCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The radius is half the smaller side minus the left padding only. A 100x80 view with left
     * padding 4 gives centre (50, 40) and radius 80/2 - 4 = 36.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        centerX = getMeasuredWidth();
        centerY = getMeasuredHeight();
        radius = centerX > centerY ? centerY : centerX;
        centerX = centerX / 2;
        centerY = centerY / 2;
        radius = radius / 2 - getPaddingLeft();
    }

    /**
     * 设置右下方显示文字的图片
     *
     * @param bitmap
     */
    public void setLabelBitmap(BitmapDrawable bitmap) {
        this.labelBitmap = bitmap;
    }

    /**
     * A type with no icon maps to VERIFIED_IMG_NONE, which clears the badge. Any other icon
     * resource is cast to BitmapDrawable.
     */
    public void setVirefiedType(int virefiedType) {
        int iconRes = AccountInfo.getVerifiedIcon(virefiedType);
        setLabelBitmap(iconRes == AccountInfo.VERIFIED_IMG_NONE ? null
                : (BitmapDrawable) getContext().getResources().getDrawable(iconRes));
    }


    /**
     * The circle path runs only for a BitmapDrawable with a positive radius. Other drawables, or
     * an unmeasured view, fall back to the plain ImageView draw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null && (drawable instanceof BitmapDrawable)
                && radius > 0) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Paint paint = bitmapDrawable.getPaint();
            // Drawing into an offscreen layer makes SRC_IN combine the image with the mask circle
            // alone, not with pixels already on the window.
            int sc = canvas.saveLayer(new RectF(0, 0, getMeasuredWidth(),
                    getMeasuredHeight()), null, Canvas.ALL_SAVE_FLAG);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff000000);
            // An opaque circle is drawn with the drawable's own paint as the mask. With SRC_IN,
            // the image drawn next keeps only the pixels inside that circle.
            canvas.drawCircle(centerX, centerY, radius, paint);
            Xfermode oldXfermode = paint.getXfermode();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            super.onDraw(canvas);//调用默认onDraw
            // The paint belongs to the drawable and is reused on later draws, so its old transfer
            // mode is put back before anything else is drawn.
            paint.setXfermode(oldXfermode);
            if (labelBitmap != null) {
                int size = DimenUtils.dpToPx(11.0f);

                // extraBorder moves the badge in from the circle's bounding corner. At radius 36
                // and size 22 px (11 dp at density 2), (50.904 - 15.554 - 36) / 1.414 + 0.5 =
                // 0.04, which truncates to 0, plus 1 dp = 2. The badge box then starts at
                // getWidth()/2 + 36 - 22 - 2. size/2 is integer division.
                int extraBorder = (int) ((1.414f * radius - (size / 2)
                        * 1.414f - radius) / 1.414 + 0.5) + DimenUtils.dpToPx(1.0f);
                //计算需要绘制的区域
                Rect dstRect = new Rect(getWidth() / 2 + radius - size
                        - extraBorder, getHeight() / 2 + radius - size
                        - extraBorder, getWidth() / 2 + radius - extraBorder,
                        getHeight() / 2 + radius - extraBorder);
                canvas.drawBitmap(labelBitmap.getBitmap(), null, dstRect,
                        labelBitmap.getPaint());
            }
            // Restoring to sc composites the masked layer, badge included, back onto the canvas.
            canvas.restoreToCount(sc);
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Hiding the view schedules the switch to the default image after 30000 ms. Showing it again
     * either reloads, if that switch already ran (state 1), or cancels the pending switch.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        new StringBuilder(" this == ").append(this);
        new StringBuilder(" visibility == ").append(visibility).append(" mFlag = ").append(state);

        if (visibility != View.VISIBLE) {
            MainThreadHandler.postDelayed(placeholderRunnable, 30000);
        } else {
            if (state == 1) {
                if (TextUtils.isEmpty(imageUrl)) {
                    setImageResource(defaultRes);
                    state = 0;
                } else {
                    loadImage(imageUrl, defaultRes);
                    state = 0;
                }
            } else {
                MainThreadHandler.removeCallbacks(placeholderRunnable);
            }
        }
    }

    private Runnable placeholderRunnable = new Runnable() {
        @Override
        public void run() {
            showDefault();
        }
    };

    /**
     * Setting state to 1 is what makes the next visible transition reload imageUrl.
     */
    private void showDefault() {
        setImageResource(defaultRes);
        state = 1;
    }

    /**
     * Any delayed swap is cancelled and the default is shown at once, so a view that is attached
     * again reloads when it becomes visible.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MainThreadHandler.removeCallbacks(placeholderRunnable);
        showDefault();
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        this.alpha = alpha;
    }

    /**
     * Alpha is applied again only for a non-null bitmap; setImageResource below does the same for
     * positive resource ids.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (bm != null) {
            setAlpha(alpha);
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (resId > 0) {
            setAlpha(alpha);
        }
    }

    /**
     * In edit mode only the resource is shown, with no network load. The placeholder is set when
     * the URL is empty, differs from the previous one, or no drawable is shown yet. So repeating
     * the same URL keeps the current picture while it reloads. An empty URL also posts a
     * main-thread task that sets resId, or clears the image when resId is 0, and then returns.
     */
    public final void loadImage(final String url, final int resId) {
        String oldUrl = this.imageUrl;
        this.imageUrl = url;
        this.defaultRes = resId;
        if (isInEditMode()) {
            if (resId != 0) {
                setImageResource(resId);
            } else {
                setImageBitmap(null);
            }
            return;
        }
        if (TextUtils.isEmpty(url) ||
                !TextUtils.equals(url, oldUrl) ||
                getDrawable() == null) {
            setImageResource(resId);
        }
        if (TextUtils.isEmpty(url)) {
            MainThreadHandler.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (resId != 0) {
                        setImageResource(resId);
                    } else {
                        setImageBitmap(null);
                    }
                }
            });
            return;
        }


        getMaxSpace();

        Commons.preloadImage(url, true, new Commons.preloadImageCallback() {
            final ImageDownloadListener listener = null;
            final boolean animate = false;

            @Override
            public void onLoaded(final String s, View view, final Bitmap bitmap) {
                // imageUrl is checked in the loader callback and again inside the posted task,
                // because another loadImage call can replace it before the task runs.
                if (s.equals(imageUrl)) {
                    if (bitmap != null) {
                        if (s.equals(imageUrl)) {
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (bitmap != null && s.equals(imageUrl)) {
                                        if (animate) {
                                            Animation animation = getAnimAlpha();
                                            if (animation.hasStarted()) {
                                                animation.cancel();
                                            }
                                            animation.start();
                                        }
                                        // A result that arrives while the view is not VISIBLE is
                                        // dropped. The delayed default swap and reload on show
                                        // then take over.
                                        if (AsyncCircleImageView.this.getVisibility() == VISIBLE) {
                                            setImageBitmap(bitmap);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onFailed(String s, View view, FailReason failReason) {
                // A failure for the current URL shows resId, or clears the image when resId is 0;
                // failures for replaced URLs are ignored.
                if (s.equals(imageUrl)) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (resId != 0) {
                                setImageResource(resId);
                            } else {
                                setImageBitmap(null);
                            }
                        }
                    });
                }
            }
        }
        );
    }

    /**
     * The animation is loaded on first use and then reused.
     */
    final Animation getAnimAlpha() {
        if (animAlpha == null)
            animAlpha = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim);
        return animAlpha;
    }

    private int maxSpace;

    /**
     * 50 dp is converted to pixels once and cached; later calls return the cached value because it
     * stays positive.
     */
    private int getMaxSpace() {
        if (maxSpace <= 0) {
            maxSpace = com.cm.common.common.DimenUtils.dpToPx(getContext(), 50.0f);
        }
        return maxSpace;
    }

    /**
     * 设置默认图标
     *
     * @param defaultRes 默认图标资源id
     */
    public void setDefaultRes(int defaultRes) {
        // The new default is shown at once and also becomes what showDefault and failed loads fall
        // back to.
        this.defaultRes = defaultRes;
        setImageResource(defaultRes);
    }
}
