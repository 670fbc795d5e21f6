/*
 * Rounded image view that loads a remote image over a placeholder and swaps it back to the
 * placeholder when the view is hidden or detached. loadImage records the address and placeholder
 * and starts the load. The visibility, attach and detach callbacks then reset and reload the image
 * as the view comes and goes. loadState is 0 after a reset and before any reload, and a callback
 * sets it to 1 when it starts a reload.
 */
package com.cmcm.record.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.record.game.roundedimageview.RoundedImageView;
import com.cmcm.shorts.utils.Commons;
import com.nostra13.universalimageloader.core.assist.FailReason;

/**
 * Function: 圆角图片视图, 提供loadImage接口。
 *
 */

public class GameRoundedView extends RoundedImageView {

    private String imageUrl;

    private int placeholderRes;

    // 判断是否手动调过一次加载图片，只有调过后在visibility发生变化时才请求加载
    private boolean loaded = false;
    // 标记已经调度了onVisibilityChanged之外的加载图片任务
    private volatile byte loadState = 0;
    // 定时重置图像总回调 超时时间10s
    private static final int RESET_PERIOD = 10 * 1000;

    public GameRoundedView(Context context) {
        super(context);
    }

    public GameRoundedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GameRoundedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void loadImage(String imageUrl, int resId) {
        StringBuilder sb = new StringBuilder("GameRoundedView");
        sb.append(hashCode());

        // Reloading the same address over an existing image keeps that image on screen instead of
        // flashing the placeholder.
        if (TextUtils.isEmpty(imageUrl) || !TextUtils.equals(imageUrl, this.imageUrl) || (getDrawable() == null)) {
            // 如果目前的图片地址为空或不同于需要加载的图片地址，重置图片
            // 或如果目前的图片为空，重置图片
            setImageResource(resId);
        }

        this.imageUrl = imageUrl;
        this.placeholderRes = resId;

        loaded = true;
        Commons.preloadImage(imageUrl, true, new Commons.preloadImageCallback() {
            @Override
            public void onLoaded(String imageUrl, View view, final Bitmap loadedImage) {
                // Results for an address that is no longer current are dropped, so a slow earlier
                // load cannot overwrite a newer image.
                if (!TextUtils.equals(GameRoundedView.this.imageUrl, imageUrl))
                    return;
                // A load that finishes while the view is not visible is not applied; the next
                // VISIBLE change or attach reloads it while loadState is 0 or there is no
                // drawable.
                if (getVisibility() == VISIBLE) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted so the view is changed only on the main thread; a null bitmap
                            // falls back to the placeholder.
                            if (loadedImage != null) {
                                setImageBitmap(loadedImage);
                            } else {
                                setImageResource(resId);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailed(String imageUrl, View view, FailReason failReason) {
                // A failure for an earlier URL is dropped; otherwise it reverts to the placeholder,
                // whatever the visibility.
                if (!TextUtils.equals(GameRoundedView.this.imageUrl, imageUrl))
                    return;
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setImageResource(resId);
                    }
                });
            }
        });
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        StringBuilder sb = new StringBuilder("GameRoundedView");
        sb.append(hashCode());

        if (!loaded)
            return;

        sb = new StringBuilder("GameRoundedView");
        sb.append(hashCode());
        sb = new StringBuilder();
        sb.append(visibility);
        // When the view is hidden, a reset is scheduled 10 s later, after removing any pending one
        // so only one is queued. For example, if the view stays hidden for 12 s, the image resets
        // at 10 s; if it is hidden for 5 s, the VISIBLE branch cancels the reset and the image
        // stays.
        if (visibility == GONE || visibility == INVISIBLE) {
            // 重置 延长loadImage
            // 释放内存
            MainThreadHandler.removeCallbacks(mResetTask);
            MainThreadHandler.postDelayed(mResetTask, RESET_PERIOD);
        } else if (visibility == VISIBLE) {
            // 如果visibility从stop->start，loadImage重置
            MainThreadHandler.removeCallbacks(mResetTask);
            // loadState 0 means a reset happened or no reload has run yet, so the image is
            // requested again; setting it to 1 afterwards stops repeat reloads on later VISIBLE
            // changes while a drawable is present.
            if ((loadState == 0 || getDrawable() == null) && !TextUtils.isEmpty(imageUrl)) {
                sb = new StringBuilder("GameRoundedView");
                sb.append(hashCode());
                loadImage(imageUrl, placeholderRes);
                loadState = 1;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This checks imageUrl rather than loaded, but only loadImage sets imageUrl, so nothing
        // loads here before the first explicit call.
        if ((loadState == 0 || getDrawable() == null) && !TextUtils.isEmpty(imageUrl)) {
            // 如果loadState为0，标明第一次加载时Visibility!=View.VISIBLE，不会触发onVisibilityChanged收不到回调
            //或loadState为1 但DrawAble为NULL，触发loadImage
            StringBuilder sb = new StringBuilder("GameRoundedView");
            sb.append(hashCode());
            loadImage(imageUrl, placeholderRes);
            loadState = 1;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 重置 取消延长loadImage
        // 释放内存
        MainThreadHandler.removeCallbacks(mResetTask);
        // Detaching resets at once, which sets loadState to 0 so a later attach reloads the image.
        resetImage();
    }

    private Runnable mResetTask = new Runnable() {
        @Override
        public void run() {
            resetImage();
        }
    };

    /**
     * Releases the loaded bitmap by showing the placeholder and marks the view as needing a
     * reload.
     */
    private void resetImage() {
        StringBuilder sb = new StringBuilder("GameRoundedView");
        sb.append(hashCode());
        setImageResource(placeholderRes);
        loadState = 0;
    }
}
