/*
 * Shows a bitmap fetched through Commons.preloadImage, frees it when the view stays out of sight,
 * and reloads it later from the stored url. The flag field ties the steps together: clearImage and
 * a load that finishes while hidden both set it to 1, and the next VISIBLE change uses url to
 * reload. Hiding schedules clearRunnable on MainThreadHandler after 30 seconds, and showing again
 * cancels it. Detaching cancels it and clears at once, and attaching reloads. Bitmaps are applied
 * on the main thread through a posted runnable, and the optional callback hears only of successful
 * loads.
 */
package com.cmcm.user.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.torrovex.tasksystem.banner.BannerItemData;
import com.nostra13.universalimageloader.core.assist.FailReason;

public class AdaptiveImageView extends ImageView {

    private Context context;
    private int defaultWidth;
    private AdaptiveImageViewCallBack callBack;

    private String url;

    public String getmUrl() {
        return url;
    }

    public void setmUrl(String mUrl) {
        this.url = mUrl;
    }

    private BannerItemData data;
    /**
     * 1 means the view was emptied or a load was discarded while hidden, and the next VISIBLE must
     * reload url; 0 means nothing is
     * pending.
     */
    private byte flag = 0;

    public AdaptiveImageView(Context context) {
        super(context);
        init(context);
    }

    public AdaptiveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdaptiveImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public AdaptiveImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public void setDefaultWidth(int defaultWidth) {
        this.defaultWidth = defaultWidth;
    }

    private void init(Context context) {
        this.context = context;
        defaultWidth = DimenUtils.getScreenWidth();
    }

    private Runnable clearRunnable = new Runnable() {
        @Override
        public final void run() {
            clearImage();
        }
    };

    @Override
    protected void onVisibilityChanged(View changedView, int visible) {
        super.onVisibilityChanged(changedView, visible);
        new StringBuilder(" this == ").append(AdaptiveImageView.this);
        new StringBuilder(" visible == ").append(visible).append(" mFlag = ").append(flag);
        // Visible with flag 1 means the image was dropped or never shown, so it is reloaded.
        // Visible with flag 0 means the image is still there, so only a pending clear is
        // cancelled. Example: hidden at 0 s and shown at 10 s keeps the bitmap, while shown at 40
        // s finds it cleared and reloads.
        if (visible == VISIBLE) {
            if (flag == 1) {
                if (!TextUtils.isEmpty(url)) {
                    // Passing null replaces any callback set by an earlier loadUrl or setCallBack,
                    // so reloads started here never notify it.
                    loadUrl(url, null);
                }
                flag = 0;
            } else {
                MainThreadHandler.removeCallbacks(clearRunnable);
            }
        } else {
            // Release the image if the view stays hidden for 30 seconds
            MainThreadHandler.postDelayed(clearRunnable, 30000);
        }
    }

    /**
     * Drops the drawable and marks the url for reload; runs either from the 30-second timer or
     * directly on detach.
     */
    private void clearImage() {
        setImageDrawable(null);
        flag = 1;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the pending clear first so the timer no longer fires for this view, then clears
        // right away.
        MainThreadHandler.removeCallbacks(clearRunnable);
        clearImage();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the image cleared by onDetachedFromWindow when a url is known.
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url, null);
        }
    }

    public final void loadUrl(final String url, AdaptiveImageViewCallBack callBack) {
        // Both fields are overwritten on every call, so only the latest url and callback count.
        this.url = url;
        this.callBack = callBack;

        Commons.preloadImage(url, true, new Commons.preloadImageCallback() {

            @Override
            public final void onLoaded(String imageUri, View view, final Bitmap loadedImage) {
                // Compares with this call's url argument, not the field, and skips null bitmaps;
                // such results leave the view and flag unchanged.
                if (imageUri.equals(url) && loadedImage != null) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // Checks only this view's own visibility; when hidden the old drawable
                            // stays and flag is set so the next VISIBLE reloads.
                            if (getVisibility() == VISIBLE) {
                                setImageBitmap(loadedImage);
                            } else {
                                flag = 1;
                            }
                            // Reads the field when the runnable runs, so a callback replaced after
                            // the request is the one notified.
                            if (AdaptiveImageView.this.callBack != null) {
                                AdaptiveImageView.this.callBack.onLoadComplete();
                            }
                        }
                    });
                }
            }

            @Override
            public final void onFailed(String imageUri, View view, FailReason failReason) {
                if (AdaptiveImageView.this.callBack != null) {
                    AdaptiveImageViewCallBack adaptiveImageViewCallBack = AdaptiveImageView.this.callBack;
                }
            }
        });
    }

    public void setData(BannerItemData data) {
        this.data = data;
    }

    public BannerItemData getData() {
        return data;
    }

    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    private void setAdaptiveLayoutParams(Bitmap bitmap) {
        if (bitmap != null) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = bitmap.getWidth();
            params.height = bitmap.getHeight();
            setLayoutParams(params);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setCallBack(AdaptiveImageViewCallBack callBack) {
        this.callBack = callBack;
    }

    public interface AdaptiveImageViewCallBack {
        void onLoadComplete();
    }
}
