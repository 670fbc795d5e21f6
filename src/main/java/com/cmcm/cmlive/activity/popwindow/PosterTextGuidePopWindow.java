/*
 * A text guide bubble inflated from pop_text_poster_click_guide and sized to its content by
 * setupContent(). show() stores the anchor point and gravity, hides the root and shows the window
 * at 0,0. On the next layout pass with needsPosition set, the listener places the bubble above the
 * anchor according to gravity, clears the flag and restarts the guide animation. setDescription()
 * swaps the text and re-measures, and resetBackground() swaps the text's background.
 */
package com.cmcm.cmlive.activity.popwindow;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;

/**
 * Text guide bubble placed above an anchor point; its layout listener is created once, in the
 * constructor, and registered again on every show(), since each new window has its own observer.
 */
public class PosterTextGuidePopWindow extends PopupWindow {

    private View contentView;
    private RelativeLayout rootLayout;
    private TextView descView;
    private int anchorX;
    private int anchorY;
    /**
     * Only 1 and 2 are handled; any other value leaves both offsets at 0, so the bubble sits at
     * the window's 0,0.
     */
    private int gravity;
    private boolean needsPosition;
    private Context context;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     *
     * 初始化引导气泡
     * @param context
     */
    public PosterTextGuidePopWindow(Context context) {
        this.context = context;
        contentView = LayoutInflater
                .from(context)
                .inflate(R.layout.pop_text_poster_click_guide, null);

        // Sets and measures the content before the child views are looked up, so the first show
        // has a size.
        setupContent();

        rootLayout = (RelativeLayout) contentView.findViewById(R.id.rl_body_dance_guide);
        descView = (TextView) contentView.findViewById(R.id.tv_desc);
        ViewTreeObserver observer = contentView.getViewTreeObserver();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (needsPosition) {
                    rootLayout.setVisibility(View.VISIBLE);

                    int rootWidth = rootLayout.getMeasuredWidth();
                    int rootHeight = rootLayout.getMeasuredHeight();
                    int offsetX = 0;
                    int offsetY = 0;
                    // 1: centered above the anchor, 2: right edge at the anchor, above it
                    if (gravity == 1) {
                        // Example: anchor (400, 800) and a 200x80 root give (300, 720) for gravity
                        // 1 and (200, 720) for gravity 2.
                        offsetX = anchorX - rootWidth / 2;
                        offsetY = anchorY - rootHeight;
                    } else if (gravity == 2) {
                        offsetX = anchorX - rootWidth;
                        offsetY = anchorY - rootHeight;
                    }
                    update(offsetX, offsetY, rootWidth, rootHeight);
                    // Cleared after placing, so repeated layout passes do not move the bubble or
                    // restart the animation until show() runs again.
                    needsPosition = false;
                    if (rootLayout != null && context != null) {
                        rootLayout.clearAnimation();
                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.body_dance_guide_anim);
                        rootLayout.startAnimation(animation);
                    }
                }
            }
        };
        observer.addOnGlobalLayoutListener(layoutListener);
    }

    private void setupContent() {
        setContentView(contentView);
        // Both specs are 0 (UNSPECIFIED), so width and height come from the current text at its
        // natural size.
        getContentView().measure(0, 0);
        int height = getContentView()
                .getMeasuredHeight();
        int width = getContentView()
                .getMeasuredWidth();
        setBackgroundDrawable(new ColorDrawable(
                0x00000000));
        setOutsideTouchable(true);
        setWidth(width);
        setHeight(height);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Only the animation is stopped. The listener stays registered but does nothing while
        // needsPosition is false.
        rootLayout.clearAnimation();
    }

    @Override
    public void showAsDropDown(View anchor) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            Rect visibleFrame = new Rect();
            anchor.getGlobalVisibleRect(visibleFrame);
            int height = anchor.getResources().getDisplayMetrics().heightPixels - visibleFrame.bottom;
            setHeight(height);
        }
        super.showAsDropDown(anchor);
    }

    /**
     * 使用 strings.xml 里面预定义的内容
     * @param id
     */
    public final void setDescription(int id) {
        if (descView != null) {
            descView.setText(id);
        }

        // Re-measures after the text changes, so the window's width and height match the new
        // string before it is shown.
        setupContent();
    }

    public final void resetBackground() {
        if (descView != null) {
            // Changes only the text view's background; the window size is not re-measured here.
            descView.setBackgroundResource(R.drawable.poster_reset_guide_bg);
        }
    }

    public final void show(View parentView, int x, int y, int gravity) {
        anchorX = x;
        anchorY = y;
        this.gravity = gravity;
        needsPosition = true;
        rootLayout.setVisibility(View.INVISIBLE);
        ViewTreeObserver observer = contentView.getViewTreeObserver();
        // Removed before being added, so repeated show() calls leave exactly one registration on
        // this observer.
        observer.removeGlobalOnLayoutListener(layoutListener);
        observer.addOnGlobalLayoutListener(layoutListener);
        showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
    }
}
