/*
 * An ImageView that keeps its content while hidden and releases it later. When the view becomes
 * INVISIBLE or GONE, scheduleReset posts delayed tasks on MainThreadHandler. One task swaps the
 * src for a placeholder and the other clears the background. Becoming VISIBLE again, or
 * reattaching, runs refreshImage, which cancels those tasks and reloads whatever was cleared.
 * Reloading uses the stored network URL through Commons.preloadImage or the stored resource ids,
 * chosen by imageSource. The srcLoaded and backgroundLoaded flags decide what is worth clearing,
 * and network loads must start on the main thread.
 */
package com.cmcm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.view.utils.OnVisibleChangeListener;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.io.FileNotFoundException;

/**
 * This is used in adapters to disable the image view
 * once its parent hits invisible
 * But the src will not be cleaned up until a delay later
 * (30, 15 or 5 sec depending on strength)
 * In case of quick restore (such as scrolling the view back up)
 * We can reuse the existing src instead of loading it again
 * If the view is not made visible again within the delay, we will clean
 * up the bitmap in memory to create room for other images
 */

public class LowMemImageView extends AppCompatImageView implements OnVisibleChangeListener {
    private static final String logTag = LowMemImageView.class.getCanonicalName();
    /**
     * Read from styleable index 2 in the three-argument constructor, and any value other than 0, 1
     * or 2 falls to the 15-second default in getLatencyByStrength.
     */
    private int strength = 1;//保留时间,为0 保留30 秒,为1 保留15 秒,为2 保留 5 秒
    private Context context = null;// 全局 Context, 用于获置资源
    // src 的来源: "from_resource" 为本地资源, "from_network" 为网络加载
    private String imageSource = "from_resource";
    // 网络图片地址
    private String networkUrl = null;
    /**
     * Set by the XML src, setImageFromResource or a nonzero setDefSrcResId, and in resource mode
     * refreshImage restores defSrcResId only while this is true.
     */
    private boolean hasResourceSrc = false;// 是否已设置过该 imageview 的默认 src
    private boolean hasResourceBackground = false;// 是否在 xml 中已设置过该 imageview 的 background
    /**
     * Only 0 or 1 are used: 1 lets scheduleReset post resetSrcTask, and the 0 written by that task
     * makes refreshImage reload the src.
     */
    private int srcLoaded = 0;// src 是否已加载, 用于判断是否需要清理
    private int backgroundLoaded = 0;// background 是否已加载, 用于判断是否需要清理
    /**
     * Shown by resetSrcTask and on network failure, and replaced by any nonzero placeholder passed
     * to loadImageWithCallback.
     */
    private int placeholderResId = R.drawable.bg_low_mem_image;// 默认的图片显示 id
    private PicStatus picStatus = null;//图片文件不存在时的回调
    /**
     * Runs after the delay and drops the loaded drawable for the placeholder, or for nothing when
     * the placeholder id is 0.
     */
    private Runnable resetSrcTask = new Runnable() {
        @Override
        public final void run() {
            new StringBuilder().append(logTag).append(LowMemImageView.this.hashCode());
            if (placeholderResId != 0) {
                LowMemImageView.super.setImageResource(placeholderResId);
            } else {
                LowMemImageView.super.setImageDrawable(null);
            }

            srcLoaded = 0;
        }

    };

    /**
     * After this runs, refreshImage reapplies defBackgroundResId when hasResourceBackground is
     * set.
     */
    private Runnable resetBackgroundTask = new Runnable() {
        @Override
        public final void run() {
            new StringBuilder().append(logTag).append(LowMemImageView.this.hashCode());
            LowMemImageView.super.setBackground(null);

            backgroundLoaded = 0;
        }

    };
    /**
     * 0 keeps normal measuring, and any other value makes onMeasure derive the height from the
     * width.
     */
    private float ratio = 0;

    /**
     * The base constructor has already applied android:src and android:background, so their raw
     * ids are recorded here and marked as loaded so that they can be cleared and restored later.
     */
    public LowMemImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        if (attrs != null) {
            // 得到 xml 中的 imageview src 的资源号
            defSrcResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
            if (defSrcResId != 0) {
                hasResourceSrc = true;
                srcLoaded = 1;
            }
            // 得到 xml 中的 imageview background 的资源号
            defBackgroundResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", 0);
            if (defBackgroundResId != 0) {
                hasResourceBackground = true;
                backgroundLoaded = 1;
            }

            // The TypedArray must be recycled once strength is read.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LowMemImageView);
            strength = typedArray.getInt(2, 1);
            typedArray.recycle();
        }
    }

    // 代码创建走此
    public LowMemImageView(Context context) {
        // With null attrs no XML ids are read, so the view starts with no restorable src or
        // background and with strength 1.
        this(context, null);
    }

    // xml inflate 创建走此
    public LowMemImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }





    /**
     * The visibility passed in can come from an ancestor, and only that value is used.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        new StringBuilder().append(logTag).append(hashCode());
        updateForVisibility(visibility);
    }



    @Override
    protected void onAttachedToWindow() {
        // onDetachedFromWindow cleared both drawables, and refreshImage brings them back because
        // it also checks for a null drawable or background.
        super.onAttachedToWindow();
        // 状态更新, 判断是否需要新加载
        refreshImage();

    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending resets are removed first so they cannot fire on the detached view. The loaded
        // flags stay as they are, and the null checks in refreshImage trigger the reload on
        // attach.
        super.onDetachedFromWindow();

        // 清空 handler
        MainThreadHandler.removeCallbacks(resetSrcTask);
        MainThreadHandler.removeCallbacks(resetBackgroundTask);
        // 清除 drawable 和 background
        setImageDrawable(null);
        setBackground(null);

    }

    /**
     * Visibility values other than VISIBLE, INVISIBLE and GONE are ignored.
     */
    private void updateForVisibility(int visibility) {
        // 可见时重新加载, 不可见时延时清理
        if (visibility == VISIBLE) {
            refreshImage();
        } else if (visibility == INVISIBLE || visibility == GONE) {
            scheduleReset();
        }
    }

    /**
     * Switches the view to resource mode. hasResourceSrc is set, so refreshImage restores
     * defSrcResId after the image has been cleared.
     */
    public final void setImageFromResource(int drawableResourceId) {
        // Changes only imageSource and the id, so a later refreshImage in this mode uses this id
        // instead of the network URL.
        imageSource = "from_resource";
        defSrcResId = drawableResourceId;
        hasResourceSrc = true;
        super.setImageDrawable(getResources().getDrawable(defSrcResId));

    }

    /**
     * Notified only when a visible network load fails with a FileNotFoundException cause.
     */
    public void setPicStatus(PicStatus picStatus) {
        this.picStatus = picStatus;
    }

    public final void loadImage(final String url) {
        loadImageWithCallback(url, R.drawable.default_bg_new, null);
    }

    /**
     * Throws unless called on the main looper. The placeholder is shown first unless the same
     * nonempty URL is already displayed, so reloading an image already on screen keeps it. A
     * placeholder of 0 leaves the stored placeholderResId unchanged.
     */
    public final void loadImageWithCallback(final String url, int placeholderResId, final Commons.preloadImageCallback cb) {
        new StringBuilder().append(logTag).append(hashCode());
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Only the original thread that created a view hierarchy can touch its views.");
        }

        imageSource = "from_network";

        if (TextUtils.isEmpty(url) || !TextUtils.equals(url, networkUrl) || getDrawable() == null) {
            //加载图片之前,先赋默认图片
            super.setImageResource(placeholderResId);
        }

        // Recorded before the asynchronous load so that both callbacks can drop results for any
        // earlier URL.
        networkUrl = url;
        if (placeholderResId != 0) {
            this.placeholderResId = placeholderResId;
        }

        // 加载网络图片
        Commons.preloadImage(url, true, new Commons.preloadImageCallback() {
            // A result is applied only if it matches the latest URL and the view is VISIBLE at
            // callback time, and the bitmap is set in a runnable posted to the main thread.
            @Override
            public void onLoaded(final String loadedUrl, final View view, final Bitmap bitmap) {
                // 确保是同一个 url
                if (TextUtils.equals(networkUrl, loadedUrl) && getVisibility() == VISIBLE) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With an empty URL a null bitmap falls back to the placeholder, and a
                            // nonempty URL sets the bitmap as delivered.
                            if (TextUtils.isEmpty(url)) {
                                if (bitmap == null) {
                                    LowMemImageView.super.setImageResource(LowMemImageView.this.placeholderResId);
                                } else {
                                    LowMemImageView.super.setImageBitmap(bitmap);
                                }

                            } else {
                                LowMemImageView.super.setImageBitmap(bitmap);
                            }

                            // The caller's callback runs only after this view has shown the
                            // result.
                            if (null != cb) {
                                cb.onLoaded(loadedUrl, view, bitmap);
                            }
                        }
                    });
                    // Set before the posted runnable runs, so a hide that arrives in between
                    // already schedules the reset.
                    srcLoaded = 1;// 说明加载过了
                }
            }

            // After the URL check the work passes through two posts to the main thread. Visibility
            // is checked between them, and the placeholder, the file-not-found notice and the
            // caller's onFailed follow.
            @Override
            public void onFailed(final String loadedUrl, final View view, final FailReason failReason) {
                // A failure for an earlier url is dropped, as in onLoaded.
                if (!TextUtils.equals(networkUrl, loadedUrl)) {
                    return;
                }
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getVisibility() == VISIBLE) {
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 如果网络加载失败,加载默认图
                                    if (LowMemImageView.this.placeholderResId != 0) {
                                        LowMemImageView.super.setImageResource(LowMemImageView.this.placeholderResId);
                                    }
                                    if (picStatus != null && failReason != null && failReason.getCause() instanceof FileNotFoundException) {
                                        picStatus.onFileNotFound();
                                    }

                                    if (null != cb) {
                                        cb.onFailed(loadedUrl, view, failReason);
                                    }
                                }
                            });

                        }
                    }
                });
            }

        });

    }

    /**
     * Cancelling the pending resets first is what lets a quick hide-and-show keep the current
     * drawable with no reload.
     */
    private void refreshImage() {
        MainThreadHandler.removeCallbacks(resetSrcTask);
        MainThreadHandler.removeCallbacks(resetBackgroundTask);

        // Any imageSource other than these two strings skips src restoration, though the
        // background is still handled below.
        if (imageSource.equals("from_network")) {
            // A srcLoaded of 0 means resetSrcTask ran, and a null drawable means a detach cleared
            // it.
            if (srcLoaded == 0 || getDrawable() == null) {
                // 网络加载的 image 保存网络地址, 需要的时候再重新加载
                if (!TextUtils.isEmpty(networkUrl)) {
                    // Here the URL equals networkUrl, so loadImageWithCallback keeps whatever
                    // placeholder is already showing.
                    loadImageWithCallback(networkUrl, placeholderResId, null);
                } else {
                    super.setImageResource(placeholderResId);
                }
            }
        } else if (imageSource.equals("from_resource")) {
            if (hasResourceSrc) {
                if ((srcLoaded == 0) || (getDrawable() == null)) {
                    new StringBuilder().append(logTag).append(hashCode());
                    super.setImageDrawable(getResources().getDrawable(defSrcResId));
                }
            }
        }

        // The background is restored whatever imageSource is.
        if (hasResourceBackground) {
            if ((backgroundLoaded == 0) || (getBackground() == null)) {
                new StringBuilder().append(logTag).append(hashCode());
                super.setBackground(getResources().getDrawable(defBackgroundResId));
            }
        }
    }

    /**
     * Each task is removed before it is posted, so repeated hides restart the timer instead of
     * queueing copies. For example, strength 2 gives 5 * 1000 = 5000 ms.
     */
    private void scheduleReset() {
        if (srcLoaded == 1) {
            MainThreadHandler.removeCallbacks(resetSrcTask);
            MainThreadHandler.postDelayed(resetSrcTask, getLatencyByStrength() * 1000);
        }

        if (backgroundLoaded == 1) {
            MainThreadHandler.removeCallbacks(resetBackgroundTask);
            MainThreadHandler.postDelayed(resetBackgroundTask, getLatencyByStrength() * 1000);
        }

    }

    private int getLatencyByStrength() {
        switch (strength) {
            case 0:
                return 30;
            case 1:
            default:
                return 15;
            case 2:
                return 5;

        }
    }

    /**
     * Lets a parent forward its own visibility so that the same refresh and reset path runs.
     */
    @Override

    public final void onVisibleChanged(int visibility) {
        updateForVisibility(visibility);
    }



    // 追加 ratio 参数,以便按比例计算高度
    public void setRatio(float ratio) {
        // Takes effect at the next measure pass.
        this.ratio = ratio;
    }

    /**
     * With a ratio the width is the spec size whatever the mode, and the height becomes the width
     * times the ratio, truncated, when the width is positive. For example, 1080 * 0.5625 = 607.5
     * gives 607.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ratio != 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            if (width > 0) {
                height = (int) (width * ratio);
            }
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Resource ids applied by refreshImage, where 0 means none, and they are set in the
     * constructor and by the setters.
     */
    private int defSrcResId;
    private int defBackgroundResId;
    /**
     * Leaves imageSource as it is, so in network mode refreshImage still reloads the URL. A zero
     * id clears the image and stops resource restoration.
     */
    public void setDefSrcResId(int resID) {
        defSrcResId = resID;
        if (defSrcResId != 0) {
            hasResourceSrc = true;
            srcLoaded = 1;
        } else {
            hasResourceSrc = false;
        }
        super.setImageDrawable(defSrcResId != 0 ? getResources().getDrawable(defSrcResId) : null);

    }

    /**
     * Called by the failure path of loadImageWithCallback.
     */
    public interface PicStatus {
        void onFileNotFound();
    }

}
