/*
 * An animated guide bubble built from a caller-supplied layout and sized to its measured content,
 * with a transparent background. show() re-measures, records the anchor point, hides the root and
 * registers the layout listener. If the window is already visible it is placed at once; otherwise
 * it is shown at 0,0 and placed on the next layout pass. Each placement restarts the guide
 * animation. dismiss() cancels the animation and unregisters the listener unless the host Activity
 * is finishing or destroyed.
 */
package com.cmcm.cmlive.activity.popwindow;

import android.app.Activity;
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

public class PosterGuidePopWindow extends PopupWindow {
    private boolean outsideTouchable;

    private View contentView;
    private RelativeLayout rootLayout;
    private TextView descView;
    private Context context;
    private Animation animation;

    /**
     * The layout must contain a RelativeLayout with id rl_body_dance_guide and a TextView with id
     * tv_desc, because both are cast and used without checks.
     */
    public PosterGuidePopWindow(Context context, int layoutId, boolean
            outsideTouchable) {
        this.context = context;
        contentView = LayoutInflater
                .from(context)
                .inflate(layoutId, null);
        // Stored before adjustSize(), which applies it through setOutsideTouchable.
        this.outsideTouchable = outsideTouchable;
        this.setContentView(contentView);
        adjustSize();

        rootLayout = (RelativeLayout) contentView.findViewById(R.id.rl_body_dance_guide);
        descView = (TextView) contentView.findViewById(R.id.tv_desc);
    }

    private void adjustSize() {
            // Both measure specs are 0 (UNSPECIFIED), so the window takes the content's natural
            // size.
            getContentView().measure(0, 0);
            int height = getContentView()
                    .getMeasuredHeight();
            int width = getContentView()
                    .getMeasuredWidth();
            this.setBackgroundDrawable(new ColorDrawable(
                    0x00000000));
            this.setOutsideTouchable(outsideTouchable);
            this.setWidth(width);
            this.setHeight(height);
    }

    private int anchorX;
    private int anchorY;
    /**
     * Set by show() and cleared after one placement, so later layout passes leave the window where
     * it is.
     */
    private boolean needsPosition;

    public final void updatePosition() {
        if (needsPosition) {
            rootLayout.setVisibility(View.VISIBLE);

            int rootWidth = 0;
            int rootHeight = 0;

            rootWidth = rootLayout.getMeasuredWidth();
            rootHeight = rootLayout.getMeasuredHeight();

            int contentWidth = descView.getMeasuredWidth();

            // The root's left edge is at anchorX - rootWidth + descWidth / 2. For example, anchorX
            // 300, rootWidth 240 and descWidth 100 give 300 - 190 = 110; y stays at anchorY.
            int x = anchorX - (rootWidth - contentWidth / 2);
            int y = anchorY;
            update(x, y, rootWidth, rootHeight);
            needsPosition = false;
            if (rootLayout != null  && context != null) {
                // Clearing first restarts the animation from its beginning on every placement
                // instead of stacking runs.
                rootLayout.clearAnimation();
                animation = AnimationUtils.loadAnimation(context, R.anim.body_dance_guide_anim);
                rootLayout.startAnimation(animation);
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // When the context is an Activity that is finishing or destroyed, the method returns right
        // after the window closes, and the animation and listener are left as they are.
        if (context != null && (context instanceof Activity)) {
            if (((Activity) context).isFinishing()) {
                return;
            } else  if (((Activity) context).isDestroyed()) {
                return;
            }
        }
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
        // Runs only after the Activity check has passed; it stops any animation still attached to
        // the root view.
        rootLayout.clearAnimation();
        ViewTreeObserver vto = contentView.getViewTreeObserver();
        vto.removeOnGlobalLayoutListener(layoutListener);
    }

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            updatePosition();
        }
    };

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

    public final void setDescription(String text) {
        if (descView != null) {
            descView.setText(text);
        }
    }

    public final void show(View parentView, int x, int y) {
        // Re-measured on each show so the window fits text changed through setDescription().
        adjustSize();
        anchorX = x;
        anchorY = y;
        needsPosition = true;
        // Kept invisible until updatePosition() has placed it, so it is not seen at 0,0 first.
        rootLayout.setVisibility(View.INVISIBLE);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // A visible window is moved right away. A new one is shown at 0,0 and then moved by the
        // layout listener once its views are measured.
        if (isShowing()) {
            updatePosition();
        } else {
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }
}
