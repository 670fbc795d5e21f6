/*
 * Shows a list item's image with two stacked, centre-cropped ImageViews: the bound URL loads into
 * the back one, and the front one is cleared and hidden on each bind. Loading tries the image
 * loader's memory cache; otherwise it shows the placeholder and fetches asynchronously through
 * Commons.preloadImageWithStatus. Every result is matched against the URL stored as the
 * ImageView's tag, so results for a URL the view no longer shows are dropped. When the view stops
 * being visible, the placeholder replaces the image after 10 seconds (at once on detach) and
 * fallbackState becomes 1; becoming visible or reattached makes reloadPendingImage load the bound
 * URL again.
 */
package com.cmcm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerCacheImpl;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.view.utils.OnVisibleChangeListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;

import java.util.Random;

public class ListAnimImageView extends RelativeLayout implements OnVisibleChangeListener {

    /**
     * url is the only field this class reads; it is both what gets loaded and the tag that
     * asynchronous results are checked against.
     */
    public static class UrlData {
        public long expireTime;
        public int kind;
        public String url;
        /** List position of the image and when its load started (for the load-time report). */
        public int rank;
        public long startTime;
    }
    /**
     * Initial value of fallbackState. State 0 means the back image needs no reload. State 1 is set
     * by showDefaultImage or by a first-attempt load that finishes while the view is not VISIBLE,
     * and it makes the next reloadPendingImage load urlData again and reset the state to 0.
     */
    private static final byte FALLBACK_SHOWN = (byte) 0;
    private ImageView backImage = null;
    /**
     * Posted with a 10000 ms delay whenever the view stops being visible, and unposted by
     * reloadPendingImage and onDetachedFromWindow, so it runs only if the view stays non-visible
     * for the full 10 seconds.
     */
    private Runnable defaultImageTask = new Runnable() {
        public final void run() {
            ListAnimImageView.this.showDefaultImage();
        }
    };
    private byte fallbackState = FALLBACK_SHOWN;
    private ImageView frontImage = null;
    private boolean pendingLoad = false;
    private boolean retryAfterFailed = false;
    /**
     * Only the value 1 enables the sampled load-time report in loadImage.
     */
    private int source = 0;
    public int type = -1;
    private UrlData urlData = null;

    public ListAnimImageView(Context context) {
        super(context);
        initViews();
    }

    public void setSource(int source) {
        this.source = source;
    }

    public ListAnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ListAnimImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void initViews() {
        this.backImage = new ImageView(getContext());
        this.frontImage = new ImageView(getContext());
        addView(this.backImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(this.frontImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.backImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.frontImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public void setRetryAfterFailed(boolean shouldRetry) {
        this.retryAfterFailed = shouldRetry;
    }

    /**
     * Prefers the front image's bitmap, then the back image's; returns null when neither holds a
     * BitmapDrawable with a bitmap.
     */
    public Bitmap getCapture() {
        Drawable drawable = this.frontImage.getDrawable();
        Bitmap bitmap = null;
        if (drawable != null && (drawable instanceof BitmapDrawable)) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        if (bitmap != null) {
            return bitmap;
        }
        drawable = this.backImage.getDrawable();
        if (drawable == null || !(drawable instanceof BitmapDrawable)) {
            return bitmap;
        }
        return ((BitmapDrawable) drawable).getBitmap();
    }

    /**
     * Rebinding sets the back image's tag to the new URL, so callbacks still pending for the
     * previous URL fail their tag check and leave this view alone. The front image is emptied,
     * hidden and its animation cancelled so nothing from the previous item stays on top. callback
     * is only reached from the asynchronous paths, never for an empty URL or a memory-cache hit.
     */
    public final void bindUrlData(UrlData data, AsyncActionCallback callback) {
        this.pendingLoad = false;
        this.urlData = data;
        loadImage(this.backImage, data, callback);
        this.frontImage.setImageBitmap(null);
        this.frontImage.setVisibility(View.GONE);
        this.frontImage.animate().cancel();
    }

    protected void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        new StringBuilder("ListAnimImageView").append(hashCode());
        handleVisibility(visibility);
    }

    /**
     * 0 is View.VISIBLE: coming back into view cancels the pending fallback and reloads if the
     * placeholder had been swapped in. Any other value schedules the placeholder swap after 10
     * seconds.
     */
    private void handleVisibility(int visibility) {
        if (visibility == 0) {
            reloadPendingImage();
        } else {
            MainThreadHandler.postDelayed(this.defaultImageTask, 10000L);
        }
    }

    /**
     * Drops the loaded image for the placeholder and sets fallbackState to 1 so the next
     * reloadPendingImage loads urlData again.
     */
    private void showDefaultImage() {
        new StringBuilder("ListAnimImageView").append(hashCode());
        this.backImage.setImageResource(getDefaultImgId());
        this.fallbackState = (byte) 1;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reloadPendingImage();
    }

    /**
     * Applies the fallback immediately instead of waiting 10 seconds, so onAttachedToWindow finds
     * fallbackState 1 and reloads urlData.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MainThreadHandler.removeCallbacks(this.defaultImageTask);
        showDefaultImage();
    }

    @Override
    public final void onVisibleChanged(int visibility) {
        handleVisibility(visibility);
    }

    /**
     * Always unposts the delayed fallback, but reloads only when fallbackState is 1. It passes a
     * null callback so the caller of bindUrlData is not notified a second time. The state returns
     * to 0 even when no urlData has been bound.
     */
    private void reloadPendingImage() {
        MainThreadHandler.removeCallbacks(this.defaultImageTask);
        if (this.fallbackState == (byte) 1) {
            if (this.urlData != null) {
                new StringBuilder("ListAnimImageView").append(hashCode());
                loadImage(this.backImage, this.urlData, null);
            }
            this.fallbackState = 0;
        }
    }

    /**
     * Every path stores data.url as imageView's tag before any result arrives; that tag is the
     * token each asynchronous callback compares against. An empty or null url just shows the
     * placeholder, and a memory-cache hit sets the bitmap synchronously.
     */
    private void loadImage(final ImageView imageView, final UrlData data, final AsyncActionCallback callback) {
        if (TextUtils.isEmpty(data.url)) {
            imageView.setImageResource(getDefaultImgId());
            imageView.setTag(data.url);
            return;
        }
        imageView.setTag(data.url);
        Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(data.url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // The placeholder covers the view while the fetch runs, replacing whatever the view showed
        // before.
        imageView.setImageResource(getDefaultImgId());
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.build();
        // Up to three attempts chain through onFailed: this one, a retry, and a last retry. Each
        // later attempt runs only while the tag still matches and retryAfterFailed is set.
        Commons.preloadImageWithStatus(data.url, true, new Commons.preloadImageCallback2() {
            long startTime;

            @Override
            public final void onStart() {
                this.startTime = System.currentTimeMillis();
            }

            @Override
            public final void onLoaded(String path, final Bitmap bmp, LoadedFrom loadedFrom) {
                // Drops a result whose URL is no longer the tag, for example when the view was
                // rebound to another item while this fetch ran.
                if (data.url.equals((String) imageView.getTag())) {
                    // Only this first attempt checks the whole view's visibility. If the view is
                    // not VISIBLE, the bitmap is not applied and fallbackState becomes 1, so the
                    // image loads again, from the memory cache if the loader kept it, once the
                    // view is visible.
                    if (ListAnimImageView.this.getVisibility() == View.VISIBLE) {
                        // The callback can run off the main thread. In that case the bitmap is
                        // posted, and the tag is checked again inside the runnable because a
                        // rebind may happen before it runs.
                        if (Looper.myLooper() != Looper.getMainLooper()) {
                            MainThreadHandler.post(new Runnable() {
                                public final void run() {
                                    if (data.url.equals((String) imageView.getTag())) {
                                        imageView.setImageBitmap(bmp);
                                    }
                                }
                            });
                        } else {
                            imageView.setImageBitmap(bmp);
                        }
                    } else {
                        ListAnimImageView.this.fallbackState = (byte) 1;
                    }
                    if (callback != null) {
                        // Reported as 1 even when the bitmap was not applied because the view was
                        // hidden.
                        callback.onResult(1, data);
                    }
                    // Samples about one network load in a hundred for source 1, since nextInt(100)
                    // hits 50 with probability 1/100. alltime is measured from onStart: a start at
                    // 1000 ms and a load at 1350 ms gives 350. status is "1" for a bitmap and "2"
                    // for null.
                    if (ListAnimImageView.this.source == 1 && new Random().nextInt(100) == 50 && loadedFrom == LoadedFrom.NETWORK) {
                        long all_time = System.currentTimeMillis() - this.startTime;
                        new BaseTracerCacheImpl("shorts_130001").set("path", path).set("status", bmp != null ? "1" : "2").set("reason", "").set("downtime", "").set("downsize", "").setLong("alltime", all_time).set("contime", "").set("dnsip", "").set("pinggoogle", "").set("userid2", "").report();
                    }
                }
            }

            @Override
            public final void onFailed() {
                // Without retryAfterFailed, or after a rebind, a failure ends here: the
                // placeholder stays and callback is never called.
                if (data.url.equals((String) imageView.getTag()) && ListAnimImageView.this.retryAfterFailed) {
                    Commons.preloadImageWithStatus(data.url, false, new Commons.preloadImageCallback2() {
                        long startTime;

                        @Override
                        public final void onStart() {
                            this.startTime = System.currentTimeMillis();
                        }

                        @Override
                        public final void onLoaded(String path, final Bitmap bmp, LoadedFrom loadedFrom) {
                            if (data.url.equals((String) imageView.getTag())) {
                                // Retries check the ImageView's own visibility rather than this
                                // view's, and leave fallbackState unchanged when it is hidden.
                                if (imageView.getVisibility() == View.VISIBLE) {
                                    if (Looper.myLooper() != Looper.getMainLooper()) {
                                        MainThreadHandler.post(new Runnable() {
                                            public final void run() {
                                                if (data.url.equals((String) imageView.getTag())) {
                                                    imageView.setImageBitmap(bmp);
                                                }
                                            }
                                        });
                                    } else {
                                        imageView.setImageBitmap(bmp);
                                    }
                                }
                                if (callback != null) {
                                    callback.onResult(1, data);
                                }
                                if (ListAnimImageView.this.source == 1 && new Random().nextInt(100) == 50 && loadedFrom == LoadedFrom.NETWORK) {
                                    long all_time = System.currentTimeMillis() - this.startTime;
                                    new BaseTracerCacheImpl("shorts_130001").set("path", path).set("status", bmp != null ? "1" : "2").set("reason", "").set("downtime", "").set("downsize", "").setLong("alltime", all_time).set("contime", "").set("dnsip", "").set("pinggoogle", "").set("userid2", "").report();
                                }
                            }
                        }

                        @Override
                        public final void onFailed() {
                            if (data.url.equals((String) imageView.getTag()) && ListAnimImageView.this.retryAfterFailed) {
                                // Second and last retry
                                Commons.preloadImageWithStatus(data.url, false, new Commons.preloadImageCallback2() {
                                    long startTime;

                                    @Override
                                    public final void onStart() {
                                        this.startTime = System.currentTimeMillis();
                                    }

                                    @Override
                                    public final void onLoaded(String path, final Bitmap bmp, LoadedFrom loadedFrom) {
                                        if (data.url.equals((String) imageView.getTag())) {
                                            if (imageView.getVisibility() == View.VISIBLE) {
                                                if (Looper.myLooper() != Looper.getMainLooper()) {
                                                    MainThreadHandler.post(new Runnable() {
                                                        public final void run() {
                                                            if (data.url.equals((String) imageView.getTag())) {
                                                                imageView.setImageBitmap(bmp);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    imageView.setImageBitmap(bmp);
                                                }
                                            }
                                            if (callback != null) {
                                                callback.onResult(1, data);
                                            }
                                            if (ListAnimImageView.this.source == 1 && new Random().nextInt(100) == 50 && loadedFrom == LoadedFrom.NETWORK) {
                                                long all_time = System.currentTimeMillis() - this.startTime;
                                                new BaseTracerCacheImpl("shorts_130001").set("path", path).set("status", bmp != null ? "1" : "2").set("reason", "").set("downtime", "").set("downsize", "").setLong("alltime", all_time).set("contime", "").set("dnsip", "").set("pinggoogle", "").set("userid2", "").report();
                                            }
                                        }
                                    }

                                    @Override
                                    public final void onFailed() {
                                        // On the third failure the placeholder is set, on the main
                                        // thread with a fresh tag check when called from another
                                        // thread. callback then receives 2, its only failure
                                        // result.
                                        if (data.url.equals((String) imageView.getTag())) {
                                            if (Looper.myLooper() != Looper.getMainLooper()) {
                                                MainThreadHandler.post(new Runnable() {
                                                    public final void run() {
                                                        if (data.url.equals((String) imageView.getTag())) {
                                                            imageView.setImageResource(ListAnimImageView.this.getDefaultImgId());
                                                        }
                                                    }
                                                });
                                            } else {
                                                imageView.setImageResource(ListAnimImageView.this.getDefaultImgId());
                                            }
                                            if (callback != null) {
                                                callback.onResult(2, data);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the front image, which bindUrlData leaves empty and GONE; nothing in this class
     * loads into it.
     */
    public ImageView getIamge() {
        return this.frontImage;
    }

    /**
     * Placeholder used for empty URLs, while fetching, for the delayed or detach fallback, and
     * after the last retry fails.
     */
    public int getDefaultImgId() {
        return R.drawable.default_bg_new;
    }
}
